/*
 * Exercises the block-list page that MainActivity shows first. It covers numbers typed into the
 * add dialog, rows renamed and removed, and live updates written straight to the database. It also
 * covers the block/allow mode switch and the two call-log actions. Database listener calls are
 * posted to the main looper, so each write is followed by idle() before the list or stored entries
 * are read.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlevia.safestcallblockerpro.AppTestCase;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class AddBlockNumberFragmentTest extends AppTestCase {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        list = activity.findViewById(R.id.list_blocked_numbers);
    }

    private void typeNumber(String number) {
        activity.findViewById(R.id.add_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() delivers the posted database events that refresh the list.
        idle();
    }

    private String rowText(int position, int id) {
        // Builds a fresh row with no view to reuse, so the text reflects the adapter's data even
        // for rows that are not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void typedNumberIsAddedAndAnEmptyOneIsNot() {
        typeNumber("5551234");
        assertEquals("5551234", storedBlocked("5551234").getNumber());
        assertEquals(1, list.getAdapter().getCount());
        // The number is stored as typed and shown formatted; a number with no matching contact is
        // named 'Not a contact'.
        assertEquals("555-1234", rowText(0, R.id.text_view_number));
        assertEquals("Not a contact", rowText(0, R.id.text_view_name));

        typeNumber("  ");
        // A number of spaces only is ignored, so the count stays 1.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tappedRowIsRenamedThenRemoved() {
        typeNumber("5551111");
        typeNumber("5552222");
        typeNumber("5553333");
        // The database reports the change once the save has gone through every entry; the
        // renamed entry then moves to the end of the list.
        renameRow(list, 0, "Spam Co");
        assertEquals("Spam Co", storedBlocked("5551111").getName(app));
        // Row 2 is the last of three: the renamed 5551111 now sits after 5552222 and 5553333.
        assertEquals("555-1111", rowText(2, R.id.text_view_number));
        assertEquals("Spam Co", rowText(2, R.id.text_view_name));

        removeRow(list, 2);
        assertNull(storedBlocked("5551111"));
        assertEquals(2, list.getAdapter().getCount());
        // The cached block list keeps the other two, in order, with null names.
        assertEquals(Arrays.asList(contact("5552222", null), contact("5553333", null)),
                BlockNumberService.getCachedBlackList());
    }

    @Test
    public void databaseChangesFromElsewhereShowInTheList() {
        // Writes under the number's key directly, bypassing the page's own dialogs.
        BlockNumberService.getDatabaseReference(app).child("5553333").setValue(contact("5553333", "Ann"));
        idle();
        TextView shown = list.getChildAt(0).findViewById(R.id.text_view_name);
        assertEquals("Ann", shown.getText().toString());
        // A true visible rectangle shows the row is laid out on screen, not only held by the
        // adapter.
        assertTrue(shown.getGlobalVisibleRect(new Rect()));
        BlockNumberService.getDatabaseReference(app).child("5553333").setValue(contact("5553333", "Bea"));
        idle();
        assertEquals("Bea", rowText(0, R.id.text_view_name));
        BlockNumberService.getDatabaseReference(app).child("5553333").removeValue();
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aRecreatedScreenLeavesNoDatabaseListenerBehind() throws Exception {
        // mListeners is the database's private listener list, read by reflection.
        Field listeners = FirebaseDatabase.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        controller.recreate();
        idle();
        // Exactly one listener after recreate() shows that the destroyed screen removed its own
        // listener and the new screen added one.
        assertEquals(1, ((List<?>) listeners.get(FirebaseDatabase.getInstance())).size());
    }

    @Test
    public void toggleStoresBlockListModeOrAllowListMode() {
        activity.findViewById(R.id.enable_blacklist_button).performClick();
        PersistentSettings settings = PersistentSettings.getInstance(app);
        // Defaults opposite to the expected values make each check fail if the key was never
        // written; the second click below flips both back.
        assertFalse(settings.getBoolean(Constants.KEY_USE_BLACK_LIST, true));
        assertTrue(settings.getBoolean(Constants.KEY_USE_WHITE_LIST, false));

        activity.findViewById(R.id.enable_blacklist_button).performClick();
        assertTrue(settings.getBoolean(Constants.KEY_USE_BLACK_LIST, false));
        assertFalse(settings.getBoolean(Constants.KEY_USE_WHITE_LIST, true));
    }

    @Test
    public void addLastBlocksTheNewestCallerAndRemovesItFromTheLogWhenSet() {
        addCall("5551111", 1000);
        addCall("5552222", 2000);
        PersistentSettings.getInstance(app).putBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, true);
        activity.findViewById(R.id.add_last_button).performClick();
        idle();
        assertEquals("5552222", storedBlocked("5552222").getNumber());
        // With SETTINGS_REMOVE_FROM_LOGS on, the newer call at 2000 is blocked and removed from
        // the call log, so only 5551111 stays.
        assertEquals(Arrays.asList("5551111"), callLogNumbers());
    }

    @Test
    public void checkLastNumberOpensItsLookupPage() {
        addCall("5552222", 2000);
        activity.findViewById(R.id.item_check_last_number).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://safecaller.com/detail.php?number=5552222", browser.getDataString());
    }
}
