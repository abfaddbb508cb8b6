/*
 * Leads the user from a two-item choice to a screen that picks allowed numbers. Choosing the call
 * log opens the call-log picker at once. Choosing a contact first needs contact access; it then
 * lists every contact by display name in a second dialog and passes the picked contact's id and
 * name on. Both paths mark the intent with the outgoing-calls list type.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.R;

import java.util.ArrayList;

/**
 * Offers where to pick allowed numbers from: the call log, or one of the phone's contacts.
 */
public class FromAllowSelectionUI {

    public static void showAlert(final Activity activity) {
        String[] choices = {activity.getString(R.string.from_call_log), activity.getString(R.string.from_contact)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the call-log item, matching the order of choices above; any
                        // other index means contacts.
                        if (which == 0) {
                            Intent intent = new Intent(activity, SelectAllowedFromCallLogActivity.class);
                            intent.putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
                            activity.startActivity(intent);
                        } else {
                            showContacts(activity);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void showContacts(final Activity activity) {
        // Without contact access, the request is made and no dialog is shown, so the user has to
        // choose contacts again after granting access.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 0);
            return;
        }
        // These are parallel lists: dialog row i shows names[i] and sends ids[i], so they must
        // always be filled together.
        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // Sorting by display name puts the dialog in alphabetical order. Columns 0 and 1 are the
        // id and the name, in the order of the projection.
        Cursor contacts = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (contacts != null) {
            while (contacts.moveToNext()) {
                ids.add(contacts.getString(0));
                names.add(contacts.getString(1));
            }
            contacts.close();
        }
        // With no contacts, or no cursor, the dialog opens with an empty list and only cancel does
        // anything.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.from_contact)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SelectAllowedFromContactsListingActivity.class);
                        intent.putExtra(Constants.EXTRA_PHONE_ID, ids.get(which));
                        intent.putExtra(Constants.EXTRA_NAME, names.get(which));
                        intent.putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
