/*
 * Decides after a call whether to schedule a delayed hung-up-call notification for the number, and
 * provides a screen that shows the caller's name and number with a never-show-again box. showAlert
 * stores the settings object, the name and the number in static fields that onCreate later reads,
 * so the screen shows what the latest showAlert call stored. While a notification is pending, the
 * static mReentrySentinel stays set and showAlert does nothing. Either the scheduled task or
 * either button clears it.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.R;

public class RateCallActivity extends Activity {

    private static String DEBUG_TAG = RateCallActivity.class.getName();

    /**
     * Static so that showAlert, which has no instance, and the checkbox listener can share it;
     * whichever of onCreate or showAlert ran last set it.
     */
    private static PersistentSettings mSharedPrefs;

    private CheckBox mNeverAgainCheck;
    private Context mContext;
    private AlertDialog mDlg;

    /**
     * Written only by showAlert and read only by onCreate, so the screen shows a caller only if it
     * opens after a showAlert call.
     */
    private static String mNumber;
    private static String mName;
    private static int mRank;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_rate_call);

        mSharedPrefs = PersistentSettings.getInstance(this);

        mNeverAgainCheck = findViewById(R.id.check_box_never_show_again);
        // The choice is saved on every toggle, not when a button is pressed, so closing with
        // either button keeps it.
        mNeverAgainCheck.setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);

        Button acceptButton = findViewById(R.id.button_save);
        acceptButton.setOnClickListener(mPositiveClickListener);

        Button rejectButton = findViewById(R.id.button_cancel);
        rejectButton.setOnClickListener(mNegativeClickListener);

        EditText name = findViewById(R.id.edit_view_name);
        name.setText(mName);

        EditText number = findViewById(R.id.edit_view_number);
        number.setText(mNumber);
    }

    private CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            mSharedPrefs.putBoolean(RATE_CALL_NEVER_AGAIN, isChecked);
        }
    };

    private View.OnClickListener mNegativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clearing the flag lets the next showAlert call act again.
            mReentrySentinel = false;
            finish();

        }
    };

    /**
     * Has the same effect as the cancel button: it clears the flag and closes the screen without
     * reading the edit fields.
     */
    private View.OnClickListener mPositiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mReentrySentinel = false;
            finish();
        }
    };

    /**
     * Key for the never-again choice; showAlert reads it with a default of false, so nothing is
     * suppressed until the box is first ticked.
     */
    private static String RATE_CALL_NEVER_AGAIN = "rate_call_never_again";
    private static String RATE_CALL_NUMBER = "rate_call_number";
    private static String RATE_CALL_RATING = "rate_call_rating";

    /**
     * Set by showAlert after it schedules a notification and cleared once the notification is
     * shown (or by the two buttons), so it blocks repeat alerts while one is pending.
     */
    static boolean mReentrySentinel = false;

    /**
     * Returns false only while an earlier call's notification is still pending, and true
     * otherwise, whether or not a notification was scheduled. It creates a Handler on the calling
     * thread, so that thread needs a Looper, as the main thread has.
     */
    public static boolean showAlert(final Context context, String number, String name) {

        if (!mReentrySentinel) {

            mSharedPrefs = PersistentSettings.getInstance(context);
            mName = name;
            mNumber = number;

            // A number never counted reads as 0, which passes the threshold test for any positive
            // threshold.
            int callCount = mSharedPrefs.getInt("call_count_" + number, 0);

            // Notifications are skipped once the count reaches the threshold, when the setting
            // is off (on by default) or when the user chose never to see them again.
            if ((callCount < Constants.CALL_BLOCK_THRESHOLD)
                    && mSharedPrefs.getBoolean(Constants.SETTINGS_SHOW_CALL_COUNT_NOTIFICATIONS, true)
                    && !mSharedPrefs.getBoolean(RATE_CALL_NEVER_AGAIN, false)) {

                // A blocked number returns at once, schedules nothing and leaves the flag clear.
                if (BlockNumberService.isInBlockedList(context, number)) {

                    return true;
                }

                // Show the hung-up notification after a short delay
                Handler handler = new Handler();

                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {

                        // Reads the static mNumber when the task runs, not the number argument of
                        // the call that posted it.
                        BlockNumberService.displayHungUpCallNotification(context,
                                mNumber);
                        mReentrySentinel = false;
                    }
                };

                handler.postDelayed(runnableCode,2000);

                // Set after posting, so any call made in the next 2000 ms returns false until the
                // task runs.
                mReentrySentinel = true;

                return true;

            } else {

                // The skipped cases also return true and leave the flag clear.
                return true;
            }
        }

        return false;

    }
}
