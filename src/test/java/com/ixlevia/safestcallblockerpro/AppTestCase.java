/*
 * Gives every Robolectric test the phone that Start prepares, then clears state that outlives one
 * test: the database's listeners and data, the cached block and allow lists, and the service's
 * preference handles. Helpers add call-log and contact rows, read the call log back, read one
 * stored block-list entry, and drive the tap, rename and remove dialogs on a list row. Results of
 * database reads and broadcasts appear only after the main looper runs, so the reading helpers
 * call idle.
 */
package com.ixlevia.safestcallblockerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone as the start sets it up, with the app's static caches emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void setUpPhone() throws Exception {
        app = Start.setUpPhone();
        // The database stand-in lives as long as the process: drop earlier tests' listeners and data.
        for (String name : new String[]{"mListenedPaths", "mListeners"}) {
            // The private fields are reached by reflection. If either one is renamed,
            // getDeclaredField throws and every test fails in setup.
            Field field = FirebaseDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(FirebaseDatabase.getInstance())).clear();
        }
        // The reference is reset before the removal below, which clears the whole block-list path.
        BlockNumberService.setDatabaseRef(null);
        BlockNumberService.getDatabaseReference(app).removeValue();
        // With both caches empty, a test's first lookup starts from nothing; for example, the
        // first block-list lookup returns null.
        BlockNumberService.setSafeCachedBlackList(null);
        BlockNumberService.mCachedWhiteList = null;
        // The service keeps its preferences and their editor in static fields. Nulling them stops
        // one test's handles from reaching the next test.
        for (String name : new String[]{"appSharedPrefs", "prefsEditor"}) {
            Field field = BlockNumberService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs every task queued on the main looper, where database listener calls and broadcast
     * receivers run.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every row is an incoming 30-second call. The date is in milliseconds, and a larger date
     * means a newer call.
     */
    protected void addCall(String number, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 30);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * No sort order is given, so rows come back in the provider's own order.
     */
    protected List<String> callLogNumbers() {
        List<String> numbers = new ArrayList<>();
        Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        while (calls.moveToNext()) {
            numbers.add(calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        calls.close();
        return numbers;
    }

    /**
     * Inserts the contact and then one phone row that points to it by id, and returns that id.
     */
    protected long addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        return id;
    }

    /**
     * The block-list entry stored in the database under number, or null. The main looper runs
     * first, so that the listener calls of earlier changes, and this read's own, are made.
     */
    protected BlockedContact storedBlocked(String number) {
        // The one-item array lets the anonymous listener store a result that the method can
        // return.
        final BlockedContact[] found = new BlockedContact[1];
        DatabaseReference entry = BlockNumberService.getDatabaseReference(app).child(number);
        entry.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot.getValue(BlockedContact.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return found[0];
    }

    /**
     * Taps the row at position, then renames it through the dialogs that follow.
     */
    protected static void renameRow(ListView list, int position, String name) {
        // Building the row's view and clicking it runs the list's tap handling without drawing the
        // list.
        list.getAdapter().getView(position, null, list).performClick();
        // In the tap dialog, the neutral button opens the rename dialog, whose view is a single
        // EditText.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps the row at position, then removes it.
     */
    protected static void removeRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The block time stays 0. Equality uses only the number, so this works as an expected value in
     * list comparisons.
     */
    protected static BlockedContact contact(String number, String name) {
        BlockedContact contact = new BlockedContact();
        contact.setNumber(number);
        contact.setName(name);
        return contact;
    }
}
