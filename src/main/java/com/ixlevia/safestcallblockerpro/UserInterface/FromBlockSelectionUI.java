/*
 * Shows a phone-keypad text field in a dialog. On OK, the trimmed text becomes a block-list entry
 * stamped with the current time, and DatabaseUtils adds it to the cache and the database. Blank
 * input is ignored, and the number is kept as typed, with its formatting.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ixlevia.safestcallblockerpro.BlockedContact;
import com.ixlevia.safestcallblockerpro.DatabaseUtils;
import com.ixlevia.safestcallblockerpro.R;

/**
 * Asks for a number and adds it to the block list.
 */
public class FromBlockSelectionUI {

    public static void showAlert(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_number)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        // The number becomes the database key, so an empty one is never written. A
                        // number already listed is overwritten, not duplicated.
                        if (!number.isEmpty()) {
                            BlockedContact contact = new BlockedContact();
                            contact.setNumber(number);
                            contact.setTimeBlocked(System.currentTimeMillis());
                            DatabaseUtils.addNumberToDB(activity, contact);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
