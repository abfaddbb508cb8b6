/*
 * Drives the allow-list page of MainActivity under Robolectric and checks each way a number
 * reaches or leaves the allowed list that BlockNumberService stores. Every test starts with one
 * allowed entry, 5551111, saved before the activity is built. The page's root view is then found
 * by switching the pager to page 1 and scanning the fragment manager. Selection activities are
 * built directly with the intents the page would send, and rows are toggled by their displayed
 * text. Results are read back through readAllowedNumbers, the page's list adapter and the
 * broadcasts the shadow application recorded.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.safestcallblockerpro.AppTestCase;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.BlockedContact;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddAllowNumberFragmentTest extends AppTestCase {
    /**
     * Kept so a test can call recreate(); after that, activity and page point at the old screen
     * until showTheAllowList runs again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    @Before
    public void startOnTheAllowList() {
        // Saved before the activity is built, so the page loads with this one row; every expected
        // list below begins with 5551111.
        BlockNumberService.saveAllowedNumbers(app, new ArrayList<>(Arrays.asList(contact("5551111", "Ann"))));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showTheAllowList();
    }

    private void showTheAllowList() {
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        // If no AddAllowNumberFragment is attached, page keeps its previous value, which is null
        // on the first call.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddAllowNumberFragment) {
                page = fragment.getView();
            }
        }
    }

    private List<String> allowedNumbers() {
        List<String> numbers = new ArrayList<>();
        // Numbers come back in stored order, and the list comparisons in the tests depend on that
        // order.
        for (BlockedContact allowed : BlockNumberService.readAllowedNumbers(app)) {
            numbers.add(allowed.getNumber());
        }
        return numbers;
    }

    /**
     * Ticks or unticks the row of number on a selection screen, then presses OK.
     */
    private void toggleAndConfirm(Activity selection, String number) {
        ListView rows = selection.findViewById(R.id.listview_items);
        // Only rows the ListView has laid out as children are searched. Every row whose name view
        // equals number is clicked, so two matching rows would both toggle.
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (((TextView) row.findViewById(R.id.text_view_name)).getText().toString().equals(number)) {
                rows.performItemClick(row, position, position);
            }
        }
        // OK is pressed even when no row matched, which confirms the screen with its starting
        // ticks.
        selection.findViewById(R.id.button_ok).performClick();
        idle();
    }

    @Test
    public void addOffersTheCallLogOrAContact() {
        long id = addContact("Bob", "5552222");
        page.findViewById(R.id.add_button).performClick();
        // Item 0 of the chooser is the call log; item 1, below, opens a second dialog that lists
        // contact names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent callLog = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectAllowedFromCallLogActivity.class.getName(), callLog.getComponent().getClassName());
        assertEquals(Constants.OUTGOING_CALLS, callLog.getIntExtra(Constants.ADD_LIST_TYPE, 0));

        page.findViewById(R.id.add_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", contacts.getListView().getAdapter().getItem(0));
        shadowOf(contacts).clickOnItem(0);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectAllowedFromContactsListingActivity.class.getName(), contact.getComponent().getClassName());
        // The contact's row id travels as a string, together with its name.
        assertEquals(String.valueOf(id), contact.getStringExtra(Constants.EXTRA_PHONE_ID));
        assertEquals("Bob", contact.getStringExtra(Constants.EXTRA_NAME));
        assertEquals(Constants.OUTGOING_CALLS, contact.getIntExtra(Constants.ADD_LIST_TYPE, 0));
    }

    @Test
    public void callLogRowsTickedAreAllowedAndUntickedAreRemoved() {
        addCall("5552222", 1000);
        addCall("5552222", 2000);
        addCall("5553333", 3000);
        ContentValues label = new ContentValues();
        label.put(CallLog.Calls.CACHED_NUMBER_LABEL, "Work");
        // With no selection this labels every call row 'Work'. Rows are still found by a name text
        // of '555-2222', so the label must not take the number's place there.
        app.getContentResolver().update(CallLog.Calls.CONTENT_URI, label, null, null);
        Intent pick = new Intent(app, SelectAllowedFromCallLogActivity.class)
                .putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
        toggleAndConfirm(Robolectric.buildActivity(SelectAllowedFromCallLogActivity.class, pick).setup().get(), "555-2222");
        // The call-log path stores the number as shown, '555-2222', while the contacts path below
        // stores '5554444'. The number called twice gives only one entry.
        assertEquals(Arrays.asList("5551111", "555-2222"), allowedNumbers());
        // Two rows show that the page refreshed after the selection screen closed, without the
        // page view being fetched again.
        assertEquals(2, ((ListView) page.findViewById(R.id.list_blocked_numbers)).getAdapter().getCount());

        // The row starts ticked because its number is already allowed, so the same click now
        // unticks it.
        toggleAndConfirm(Robolectric.buildActivity(SelectAllowedFromCallLogActivity.class, pick).setup().get(), "555-2222");
        assertEquals(Arrays.asList("5551111"), allowedNumbers());
        // The number called twice is sent as removed only, not also as allowed.
        String added = null;
        // The last NEW_ALLOWED_NUMBERS broadcast wins; if none was sent, added stays null and the
        // check fails.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Constants.NEW_ALLOWED_NUMBERS.equals(sent.getAction())) {
                added = sent.getStringExtra(Constants.EXTRA_NEW_CALL);
            }
        }
        assertEquals("[]", added);
    }

    @Test
    public void callLogIsListedOnceItsPermissionIsGranted() {
        addCall("5552222", 2000);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        SelectAllowedFromCallLogActivity selection = Robolectric.buildActivity(SelectAllowedFromCallLogActivity.class,
                new Intent().putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS)).setup().get();
        ListView rows = selection.findViewById(R.id.listview_items);
        // With the permission denied, the screen opens with an empty list rather than failing.
        assertEquals(0, rows.getAdapter().getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The result callback is called directly with request code 1. It must reload the adapter
        // of the ListView fetched above, because the count is read from that same view.
        selection.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void contactNumbersTickedAreAllowedAndUntickedAreRemoved() {
        long id = addContact("Bob", "5554444");
        Intent pick = new Intent(app, SelectAllowedFromContactsListingActivity.class)
                .putExtra(Constants.EXTRA_PHONE_ID, String.valueOf(id))
                .putExtra(Constants.EXTRA_NAME, "Bob")
                .putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
        toggleAndConfirm(Robolectric.buildActivity(SelectAllowedFromContactsListingActivity.class, pick).setup().get(), "555-4444");
        assertEquals(Arrays.asList("5551111", "5554444"), allowedNumbers());
        assertTrue(BlockNumberService.isInAllowedList(app, "5554444"));

        toggleAndConfirm(Robolectric.buildActivity(SelectAllowedFromContactsListingActivity.class, pick).setup().get(), "555-4444");
        assertEquals(Arrays.asList("5551111"), allowedNumbers());
    }

    @Test
    public void addLastAllowsTheNewestCaller() {
        addCall("5552222", 2000);
        page.findViewById(R.id.add_last_button).performClick();
        idle();
        assertEquals("Number added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("5551111", "5552222"), allowedNumbers());

        // A recreated screen leaves no receivers behind: the next one is added once.
        controller.recreate();
        showTheAllowList();
        addCall("5553333", 3000);
        page.findViewById(R.id.add_last_button).performClick();
        idle();
        // Two is the toast from the first press plus exactly one for this press.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tappedRowIsRenamedWithAnEmptyBlockListThenRemoved() {
        ListView list = page.findViewById(R.id.list_blocked_numbers);
        ShadowCloseGuard.reset();
        // A row is built with no view to reuse, after the CloseGuard record was cleared, so any
        // warning comes from building this row.
        list.getAdapter().getView(0, null, list);
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
        renameRow(list, 0, "Annie");
        assertEquals("Annie", BlockNumberService.readAllowedNumbers(app).get(0).getName(app));
        // Renaming must work with no block list and must not add the entry to it.
        assertTrue(BlockNumberService.getCachedBlackList().isEmpty());

        removeRow(list, 0);
        assertTrue(allowedNumbers().isEmpty());
        assertFalse(BlockNumberService.isInAllowedList(app, "5551111"));
    }

    @Test
    public void toggleStoresAllowListModeOrBlockListMode() {
        page.findViewById(R.id.enable_button).performClick();
        PersistentSettings settings = PersistentSettings.getInstance(app);
        // The defaults are the opposite of the expected values, so each check fails if its key was
        // never written.
        assertTrue(settings.getBoolean(Constants.KEY_USE_WHITE_LIST, false));
        assertFalse(settings.getBoolean(Constants.KEY_USE_BLACK_LIST, true));
    }

    @Test
    public void checkLastNumberSearchesTheWebForIt() {
        addCall("5552222", 2000);
        activity.findViewById(R.id.item_check_last_number).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The allow page searches the web for the last call's number; the block page opens a
        // different lookup page.
        assertEquals("http://www.google.com/#q=5552222", browser.getDataString());
    }
}
