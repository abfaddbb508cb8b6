/*
 * Lists the phone numbers of one contact, given by id and name in the launching intent, so the
 * user can tick which of them to add to the allowed list or remove from it. getData queries the
 * contact's phone rows, adds one row per distinct number string and records the numbers already
 * allowed; the adapter ticks exactly those rows. Checkbox changes move each row's model between
 * mAllowedContactNumbers and mRemoveAllowedContactNumbers. OK broadcasts both lists as JSON before
 * closing, while Cancel just closes.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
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
import com.ixlevia.safestcallblockerpro.R;

import java.util.ArrayList;

public class SelectAllowedFromContactsListingActivity extends Activity {
    protected ListView mListView;
    protected ArrayAdapter<CallLogModel> listAdapter;

    protected Button mOkButton;
    protected Button mCancelButton;

    protected Resources mResources;

    /**
     * Rows to report as allowed. getData seeds it with the numbers already allowed, and it is then
     * kept in step with the checkboxes; it holds the adapter's own model objects.
     */
    ArrayList<CallLogModel> mAllowedContactNumbers = new ArrayList<CallLogModel>();
    /**
     * Rows whose box went from ticked to unticked.
     */
    ArrayList<CallLogModel> mRemoveAllowedContactNumbers = new ArrayList<CallLogModel>();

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
                public void onItemClick(AdapterView<?> adapterView, View view, int i,long l) {
                    // A row tap flips the checkbox, whose listener from getView then updates the
                    // lists.
                    CheckBox cb = view.findViewById(R.id.checkbox_multiselect);
                    boolean on = !cb.isChecked();
                    cb.setChecked(on);
                }
            });
        }

        // Runs before setAdapter; the rows wait in the adapter and appear once it is attached.
        getData();

        mOkButton = findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<CallLogModel> calls = new ArrayList<CallLogModel>();
                for(CallLogModel item:mAllowedContactNumbers)
                {
                    String name = item.getName();
                    String number = item.getNumber();
                    // Only the name and number carry over; the duration becomes "0" and the date
                    // is empty.
                    CallLogModel newCall = new CallLogModel(name, number, "0", "");
                    calls.add(newCall);
                }

                Intent i = new Intent();
                i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(calls));
                i.setAction(Constants.NEW_ALLOWED_NUMBERS);
                sendBroadcast(i);

                ArrayList<CallLogModel> removeCalls = new ArrayList<CallLogModel>();
                for(CallLogModel item:mRemoveAllowedContactNumbers)
                {
                    String name = item.getName();
                    String number = item.getNumber();
                    CallLogModel newCall = new CallLogModel(name, number, "0", "");
                    removeCalls.add(newCall);
                }
                Intent intent = new Intent();
                intent.putExtra(Constants.EXTRA_REMOVE_CALL, new Gson().toJson(removeCalls));
                intent.setAction(Constants.REMOVE_ALLOWED_NUMBERS);
                // Both broadcasts go out even with empty lists, carrying empty JSON arrays.
                sendBroadcast(intent);

                finish();
            }
        });

        mCancelButton = findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mListView.setAdapter(listAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;

        int new_window_width = (screen_width * 90) / 100;
        // The window becomes at least 90% of the screen width and 60% of its height, so a 1080 x
        // 1920 screen gives 972 x 1152 pixels. Negative layout sizes such as MATCH_PARENT always
        // lose to the percentage.
        int new_window_height = (screen_height * 60) / 100;

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.width = Math.max(layout.width, new_window_width);
        layout.height = Math.max(layout.height, new_window_height);

        getWindow().setAttributes(layout);
    }


    /**
     * Rebuilds the adapter from the phone rows whose CONTACT_ID equals the EXTRA_PHONE_ID extra,
     * and every row takes the EXTRA_NAME extra as its name. A missing id reaches the query as the
     * text "null".
     */
    public void getData() {


        listAdapter.clear();
        final String id = getIntent().getStringExtra(Constants.EXTRA_PHONE_ID);
        final String name = getIntent().getStringExtra(Constants.EXTRA_NAME);
        // Local, so duplicates are checked within one load only. Numbers are compared as stored,
        // unformatted: "555-1234" and "5551234" make two rows, while two identical entries make
        // one.
        ArrayList<String> listCheckHack = new ArrayList<String>();
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
        while (phones.moveToNext() && !phones.isAfterLast()) {
            String phn_no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            final CallLogModel callLogModel = new CallLogModel(name, phn_no, "0", "");

            // Only list each number once
            if (!listCheckHack.contains(phn_no)) {
                listCheckHack.add(phn_no);
                listAdapter.add(callLogModel);

                // Checked for the listed row only, so that unticking it drops the number.
                boolean ok = BlockNumberService.isInAllowedList(this, phn_no);
                if (ok){
                    mAllowedContactNumbers.add(callLogModel);
                }
            }
        }
        phones.close();
    }



    public class FromCallLogsArrayAdapter extends ArrayAdapter<CallLogModel>
    {
        LayoutInflater mInflater;

        /**
         * Inflates a fresh row view for every position and ignores convertView, so each checkbox
         * listener closes over that row's own model.
         */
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
            // Ticking adds the model to the allowed list once and drops it from the remove list;
            // unticking does the reverse.
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        if (!mAllowedContactNumbers.contains(callLogModel)) {
                            mAllowedContactNumbers.add(callLogModel);
                        }
                        mRemoveAllowedContactNumbers.remove(callLogModel);
                    } else {

                        if (!mRemoveAllowedContactNumbers.contains(callLogModel)) {
                            mRemoveAllowedContactNumbers.add(callLogModel);
                        }
                        mAllowedContactNumbers.remove(callLogModel);
                    }
                }
            });

            // The listener is attached first, so setChecked(true) runs it, and the contains check
            // stops a duplicate. setChecked(false) on the fresh, unticked box runs nothing, so
            // untouched rows are not queued for removal.
            if (mAllowedContactNumbers.contains(callLogModel)) {
                checkbox.setChecked(true);
            }
            else {
                checkbox.setChecked(false);
            }

            return view;
        }
    }
}
