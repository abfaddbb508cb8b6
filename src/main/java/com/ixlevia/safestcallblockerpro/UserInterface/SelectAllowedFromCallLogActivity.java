/*
 * Lets the user tick numbers from the device call log to add to the allowed list or remove from
 * it, and reports the result by broadcast. getData reads the call log newest first, adds one row
 * per distinct formatted number, and records the rows whose number is already allowed; the adapter
 * ticks exactly those rows. Ticking and unticking move a row's model between mAllowedCallNumbers
 * and mRemoveAllowedContactNumbers. OK sends both lists as JSON in two broadcasts before closing,
 * while Cancel closes without sending.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.CallLogModel;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.PermissionUtil;
import com.ixlevia.safestcallblockerpro.R;

import java.util.ArrayList;

public class SelectAllowedFromCallLogActivity extends Activity {
    protected ListView mListView;
    protected ArrayAdapter<CallLogModel> listAdapter;

    protected Button mOkButton;
    protected Button mCancelButton;

    protected Resources mResources;

    /**
     * Rows to report as allowed. It starts with the already-allowed rows from getData and is then
     * kept in step with the checkboxes; it holds the same model objects the adapter holds.
     */
    ArrayList<CallLogModel> mAllowedCallNumbers = new ArrayList<CallLogModel>();
    /**
     * Rows to report for removal: those whose box went from ticked to unticked, so a row never
     * ticked is not sent.
     */
    ArrayList<CallLogModel> mRemoveAllowedContactNumbers = new ArrayList<CallLogModel>();
    /**
     * Formatted numbers already listed, used to keep one row per number.
     */
    ArrayList<String> listCheckHack = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_add_from);

        mListView = findViewById(R.id.listview_items);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mResources = this.getResources();

        Bundle extras = getIntent().getExtras();

        // The adapter and the row-tap handling are set up only when the list type is
        // OUTGOING_CALLS.
        int val = extras.getInt(Constants.ADD_LIST_TYPE);
        if (val == Constants.OUTGOING_CALLS) {
            listAdapter = new FromCallLogsArrayAdapter(this, R.layout.list_item_call_log);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Tapping anywhere on the row flips its checkbox, which runs the listener set
                    // in getView, so a row tap and a box tap update the lists the same way.
                    CheckBox cb = view.findViewById(R.id.checkbox_multiselect);
                    boolean on = !cb.isChecked();
                    cb.setChecked(on);
                }
            });
        }

        // Loads before the adapter is attached to the list; without the permission this only
        // requests it, and the list is loaded once it is granted.
        getData(this, this.findViewById(android.R.id.content));

        mOkButton = findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each model is rebuilt with duration "0" and an empty date, so only the name and
                // number are sent.
                ArrayList<CallLogModel> calls = new ArrayList<CallLogModel>();
                for(CallLogModel item:mAllowedCallNumbers)
                {
                    String name = item.getName();
                    String number = item.getNumber();
                    CallLogModel newCall = new CallLogModel(name, number, "0", "");
                    calls.add(newCall);
                }
                Intent i = new Intent();
                i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(calls));
                i.setAction(Constants.NEW_ALLOWED_NUMBERS);
                // Sent even when a list is empty, in which case the extra holds an empty JSON
                // array.
                sendBroadcast(i);

                ArrayList<CallLogModel> removeCalls = new ArrayList<CallLogModel>();
                for(CallLogModel item:mRemoveAllowedContactNumbers)
                {
                    String name = item.getName();
                    String number = item.getNumber();
                    CallLogModel newCall = new CallLogModel(name, number, "0", "");
                    removeCalls.add(newCall);
                }
                Intent removeIntent = new Intent();
                removeIntent.putExtra(Constants.EXTRA_REMOVE_CALL, new Gson().toJson(removeCalls));
                removeIntent.setAction(Constants.REMOVE_ALLOWED_NUMBERS);
                sendBroadcast(removeIntent);

                finish();
            }
        });

        mCancelButton = findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without broadcasting, so ticks made on this screen are dropped.
                finish();
            }
        });

        // Rows that getData added earlier already sit in the adapter and appear once it is
        // attached.
        mListView.setAdapter(listAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Loads the list once the user has granted the permission that getData asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getData(this, this.findViewById(android.R.id.content));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;

        // Widens the window to at least 90% of the screen in each direction; a negative layout
        // size such as MATCH_PARENT or WRAP_CONTENT always loses to the percentage. For a 1080 x
        // 1920 screen this gives 972 x 1728 pixels.
        int new_window_width = (screen_width * 90) / 100;
        int new_window_height = (screen_height * 90) / 100;

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.width = Math.max(layout.width, new_window_width);
        layout.height = Math.max(layout.height, new_window_height);

        getWindow().setAttributes(layout);
    }


    /**
     * On API level M and later without READ_CALL_LOG, it only requests the permission. Otherwise
     * it empties the adapter and refills it from the call log.
     */
    private void getData(Activity activity, View content) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.requestCallLogPermissions(activity, content);
        } else {
            listAdapter.clear();
            Uri callUri = android.provider.CallLog.Calls.CONTENT_URI;
            ContentResolver cr = getContentResolver();

            // Sorted by date descending, so when a number occurs several times, the row kept comes
            // from its most recent call, with that call's name and date. For example, calls from
            // one number yesterday and last week give a single row dated yesterday.
            Cursor c = cr.query(callUri, null, null, null, android.provider.CallLog.Calls.DATE + " DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));        //You get the caller name
                    String number = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));        //You get the caller number

                    long dateMillis = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DATE));    //Get the date of call in Milliseconds
                    long durationSeconds = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DURATION)); //Get the duration of the call in seconds

                    // Both strings are only stored in the model; the row hides the date and does
                    // not show the duration.
                    String duration = DateUtils.formatDateTime(this, DateUtils.SECOND_IN_MILLIS * durationSeconds, DateUtils.FORMAT_ABBREV_RELATIVE);
                    String date = DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE);

                    // A call with no number gets the platform's empty-number text, so formatNumber
                    // gets a value.
                    if (number == null) {
                        number = getResources().getString(android.R.string.emptyPhoneNumber);
                    }

                    // Rows are keyed by this formatted number.
                    String phn_no = PhoneNumberUtils.formatNumber(number);

                    if (name == null) {
                        name = getResources().getString(R.string.not_a_contact);
                    }

                    CallLogModel callLogModel = new CallLogModel(name, phn_no, duration, date);
                    // Only list each number once
                    if (!listCheckHack.contains(phn_no)) {
                        listCheckHack.add(phn_no);
                        listAdapter.add(callLogModel);

                        // Checked for the listed call only, so that unticking its row drops the
                        // number from mAllowedCallNumbers.
                        boolean ok = BlockNumberService.isInAllowedList(this, phn_no);
                        if (ok){
                            mAllowedCallNumbers.add(callLogModel);
                        }
                    }
                }
                c.close();
            }
        }
    }



    /**
     * Builds a fresh row view for every position and ignores convertView, so each row's checkbox
     * listener closes over that row's own model.
     */
    public class FromCallLogsArrayAdapter extends ArrayAdapter<CallLogModel>
    {
        LayoutInflater mInflater;

        public FromCallLogsArrayAdapter(Context context, int resource)
        {
            super(context, resource);

            mInflater= LayoutInflater.from(context);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final CallLogModel callLogModel = getItem(position);
            final View view = mInflater.inflate(R.layout.list_item_call_log, null);

            TextView nameTV = view.findViewById(R.id.text_view_number);
            TextView numberTV = view.findViewById(R.id.text_view_name);
            TextView dateTV = view.findViewById(R.id.text_view_date);
            ImageView imageView = view.findViewById(R.id.image_view_contact);

            imageView.setImageDrawable(mResources.getDrawable(R.mipmap.ic_menu_call));

            String number = PhoneNumberUtils.formatNumber(callLogModel.getNumber());

            if ("-1".equals(number) || "-2".equals(number)) {
                number = getResources().getString(R.string.private_number);
            }

            nameTV.setText(callLogModel.getName());
            numberTV.setText(number);

            dateTV.setVisibility(View.INVISIBLE);
            dateTV.setText(callLogModel.getDate());

            CheckBox checkbox = view.findViewById(R.id.checkbox_multiselect);
            // Ticking adds the model to the allowed list and takes it off the remove list;
            // unticking does the reverse. The contains checks keep both lists free of duplicates.
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        if (!mAllowedCallNumbers.contains(callLogModel)) {
                            mAllowedCallNumbers.add(callLogModel);
                        }
                        mRemoveAllowedContactNumbers.remove(callLogModel);
                    } else {

                        if (!mRemoveAllowedContactNumbers.contains(callLogModel)) {
                            mRemoveAllowedContactNumbers.add(callLogModel);
                        }
                        mAllowedCallNumbers.remove(callLogModel);
                    }
                }
            });


            // The listener is attached first, so setChecked(true) on the new, unticked box runs
            // it, and the contains check prevents a second entry. setChecked(false) changes
            // nothing and runs no listener, which keeps untouched rows off the remove list.
            if (mAllowedCallNumbers.contains(callLogModel)) {
                checkbox.setChecked(true);
            }
            else {
                checkbox.setChecked(false);
            }

            return view;
        }
    }
}
