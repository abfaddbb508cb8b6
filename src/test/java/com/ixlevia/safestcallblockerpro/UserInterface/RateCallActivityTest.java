/*
 * Tests RateCallActivity.showAlert, which schedules an 'Unwanted call detected' notification two
 * seconds after a call. It uses the static mReentrySentinel to hold back a second alert while one
 * is pending. The rate-call screen is tested as well. Looper time is advanced by hand so the delay
 * can be checked on both sides.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixlevia.safestcallblockerpro.AppTestCase;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.DatabaseUtils;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class RateCallActivityTest extends AppTestCase {

    @Before
    public void noAlertPending() {
        // The flag is static and outlives each test, so it is cleared first; a leftover true could
        // hold back the first alert.
        RateCallActivity.mReentrySentinel = false;
    }

    private List<Notification> notificationsAfterTheDelay() {
        // Runs everything posted to the main looper within the next two seconds, which covers the
        // notification's delay after a fresh showAlert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void hungUpNotificationFollowsTwoSecondsLaterAndTheNextAlertWaitsForIt() {
        assertTrue(RateCallActivity.showAlert(app, "5551234", "Ann"));
        // At 1.9 seconds nothing is shown yet, and a second alert in this window is refused with
        // false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(RateCallActivity.showAlert(app, "5559999", "Bea"));
        // Idling two more seconds passes the mark, and the notification carries the first caller's
        // number, not the refused one.
        Notification shown = notificationsAfterTheDelay().get(0);
        assertEquals("Unwanted call detected", shadowOf(shown).getContentTitle().toString());
        assertEquals("5551234", shadowOf(shown).getContentText().toString());

        // The rate-call screen was never opened; the next call is still notified.
        assertTrue(RateCallActivity.showAlert(app, "5559999", "Bea"));
        assertEquals("5559999", shadowOf(notificationsAfterTheDelay().get(0)).getContentText().toString());
    }

    @Test
    public void noNotificationForABlockedNumberAtTheThresholdWithTheSettingOffOrNeverAgain() {
        // Each of the four cases below returns true yet posts nothing: the number is already in
        // the database, the count is at CALL_BLOCK_THRESHOLD, the setting is off, or never-again
        // is ticked.
        DatabaseUtils.addNumberToDB(app, contact("5551234", "Ann"));
        assertTrue(RateCallActivity.showAlert(app, "5551234", "Ann"));

        // The count lives in default preferences under 'call_count_' plus the number; commit()
        // writes it before showAlert reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("call_count_5552222", Constants.CALL_BLOCK_THRESHOLD).commit();
        assertTrue(RateCallActivity.showAlert(app, "5552222", "Bea"));

        PersistentSettings.getInstance(app).putBoolean(Constants.SETTINGS_SHOW_CALL_COUNT_NOTIFICATIONS, false);
        assertTrue(RateCallActivity.showAlert(app, "5553333", "Cid"));

        PersistentSettings.getInstance(app).putBoolean(Constants.SETTINGS_SHOW_CALL_COUNT_NOTIFICATIONS, true);
        Robolectric.buildActivity(RateCallActivity.class).setup().get()
                .findViewById(R.id.check_box_never_show_again).performClick();
        assertTrue(RateCallActivity.showAlert(app, "5554444", "Dee"));

        assertTrue(notificationsAfterTheDelay().isEmpty());
        assertFalse(RateCallActivity.mReentrySentinel);
    }

    @Test
    public void screenShowsTheCallerStoresNeverAgainAndEitherButtonCloses() {
        RateCallActivity.showAlert(app, "5551234", "Ann");
        // Built with no intent extras, the screen takes its caller from the last showAlert.
        RateCallActivity screen = Robolectric.buildActivity(RateCallActivity.class).setup().get();
        assertEquals("Ann", ((EditText) screen.findViewById(R.id.edit_view_name)).getText().toString());
        assertEquals("5551234", ((EditText) screen.findViewById(R.id.edit_view_number)).getText().toString());

        screen.findViewById(R.id.check_box_never_show_again).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rate_call_never_again", false));

        screen.findViewById(R.id.button_save).performClick();
        // Save and Cancel both finish the screen and clear the sentinel.
        assertTrue(screen.isFinishing());
        assertFalse(RateCallActivity.mReentrySentinel);

        RateCallActivity.showAlert(app, "5551234", "Ann");
        screen = Robolectric.buildActivity(RateCallActivity.class).setup().get();
        screen.findViewById(R.id.button_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(RateCallActivity.mReentrySentinel);
    }
}
