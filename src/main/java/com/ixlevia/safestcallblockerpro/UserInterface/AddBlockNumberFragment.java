/*
 * Shows the block list and lets the user add entries, remove or rename them, and switch between
 * block-list and allow-list mode. Numbers come from an add dialog, the last call, or database
 * events. The list is driven by a Firebase child listener: each event updates the shared cached
 * list held by BlockNumberService, then a new BlockedContactArrayAdapter is built over that cache
 * and set on the list view. Taps on a row open dialogs that delete the database child, which comes
 * back as a removal event, or rename the entry locally and save the whole list. The listener is
 * attached in onCreateView and detached in onDestroyView, so list updates run only while the view
 * exists.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.BlockedContact;
import com.ixlevia.safestcallblockerpro.BlockedContactTapListener;
import com.ixlevia.safestcallblockerpro.CallLogModel;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.DatabaseUtils;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.PhoneUtilsExt;
import com.ixlevia.safestcallblockerpro.R;

import java.io.InputStream;
import java.util.ArrayList;

public class AddBlockNumberFragment extends Fragment {

    private String TAG = AddBlockNumberFragment.class.getSimpleName();
    /**
     * Root view kept so the last-call button can pass it to getLastCallNumber; stays null until
     * onCreateView runs.
     */
    private View mLayout = null;
    /**
     * The hosting activity, captured in onCreateView. It is used later by database callbacks,
     * adapter construction and settings writes, so it is null before the view is created.
     */
    private Context mContext = null;
    /**
     * Toggle whose checked state mirrors KEY_USE_BLACK_LIST; it is read back in its own click
     * handler.
     */
    private ToggleButton mEnableButton = null;
    private ListView mListView = null;
    /**
     * Replaced by a new instance on every database event. The tap listener reads rows through this
     * field, so it always sees the latest adapter rather than the one that owns the listener.
     */
    private BlockedContactArrayAdapter mBlockedArrayAdapter;

    public AddBlockNumberFragment() {
        // Required empty public constructor
    }

    /**
     * Fixed labels for the fragment: a literal title, a localizable string resource and a platform
     * icon.
     */
    public String getTitle() {
        return "Add";
    }
    public int getTitleStringId() {
        return R.string.add;
    }
    public int getIconResourceId() {
        return android.R.drawable.ic_menu_add;
    }

    /**
     * Wires the add, last-call and mode buttons, then attaches the database listener that fills
     * the list. The list view must be found before the listener is attached, because every child
     * event sets its adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_add_blocked_number, container, false);
        mLayout = rootView;
        mContext = getActivity();
        View addNumberButton = rootView.findViewById(R.id.add_button);
        addNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the selection dialog for adding a number; the result is expected to arrive
                // back through the database listener rather than being added to the list here.
                FromBlockSelectionUI.showAlert(getActivity());
            }
        });
        View fromLastNumber = rootView.findViewById(R.id.add_last_button);
        fromLastNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLastCallNumber(getActivity(), mLayout);
            }
        });
        mEnableButton = rootView.findViewById(R.id.enable_blacklist_button);
        // The default of true means block-list mode is on when the setting has never been written.
        boolean isChecked = PersistentSettings.getInstance(mContext).getBoolean(Constants.KEY_USE_BLACK_LIST, true);
        mEnableButton.setChecked(isChecked);
        mEnableButton.forceLayout();
        mEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = mEnableButton.isChecked();
                // The two mode flags are always written as opposites, so block-list and allow-list
                // mode cannot both be on. Checking the toggle sets black list true and white list
                // false.
                PersistentSettings.getInstance(mContext).putBoolean(Constants.KEY_USE_WHITE_LIST, !isChecked);
                PersistentSettings.getInstance(mContext).putBoolean(Constants.KEY_USE_BLACK_LIST, isChecked);
                // The snackbar names whichever mode was just chosen.
                if (isChecked) {
                    Snackbar.make(rootView, R.string.block_calls_on_block_list, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView, R.string.only_allow_calls_from_allow_list, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        mListView = rootView.findViewById(R.id.list_blocked_numbers);

        // the list is populated as the database reports its entries
        DatabaseReference databaseReference = BlockNumberService.getDatabaseReference(getActivity());
        // A Firebase child listener reports onChildAdded once for every existing child when it is
        // attached, and afterwards reports adds, changes and removals, so this single call both
        // loads and keeps the list current.
        databaseReference.addChildEventListener(mDBValueChanged);

        // The banner ad is requested only when the build-wide ads flag is set.
        if (Constants.ads) {
            loadAdView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here pairs with the attach in onCreateView. Without it, events would keep
        // rebuilding adapters for a list view that no longer exists, and each recreation of the
        // view would stack another listener.
        BlockNumberService.getDatabaseReference(getActivity()).removeEventListener(mDBValueChanged);
    }

    public void loadAdView(View parentView) {
        AdView mAdView = parentView.findViewById(R.id.adLayout);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Shared handler for database events. Each handled event edits the cached list in
     * BlockNumberService, stores it back, and builds a fresh adapter over the cache instead of
     * notifying the old one.
     */
    private ChildEventListener mDBValueChanged = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            ArrayList<BlockedContact> blockedList = BlockNumberService.getCachedBlackList();
            BlockedContact number = snapshot.getValue(BlockedContact.class);
            // Membership is judged by BlockedContact.equals, so an entry the cache already holds
            // is not appended a second time when the listener replays existing children.
            if (!blockedList.contains(number)) {
                blockedList.add(number);
                BlockNumberService.setSafeCachedBlackList(blockedList);
            }
            // A new adapter also resets the list view, so scroll position and row views are
            // rebuilt on every added child.
            mBlockedArrayAdapter = new BlockedContactArrayAdapter(mContext, BlockNumberService.getCachedBlackList());
            mListView.setAdapter(mBlockedArrayAdapter);
            mBlockedArrayAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            BlockedContact number = snapshot.getValue(BlockedContact.class);
            ArrayList<BlockedContact> blockedList = BlockNumberService.getCachedBlackList();
            // Remove-then-add moves the changed entry to the end of the list. For example, [A, B,
            // C] with B changed becomes [A, C, B']. Row positions shift as a result, and taps
            // address entries by position. Removal matches by equals, so B' must equal the old B
            // for the stale copy to go.
            blockedList.remove(number);
            blockedList.add(number);
            BlockNumberService.setSafeCachedBlackList(blockedList);
            mBlockedArrayAdapter = new BlockedContactArrayAdapter(mContext, BlockNumberService.getCachedBlackList());
            mListView.setAdapter(mBlockedArrayAdapter);
            mBlockedArrayAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            BlockedContact number = snapshot.getValue(BlockedContact.class);
            ArrayList<BlockedContact> blockedList = BlockNumberService.getCachedBlackList();
            // Removal matches by equals; a value not in the cache leaves the list unchanged, but
            // the adapter is still rebuilt.
            blockedList.remove(number);
            BlockNumberService.setSafeCachedBlackList(blockedList);
            mBlockedArrayAdapter = new BlockedContactArrayAdapter(mContext, BlockNumberService.getCachedBlackList());
            mListView.setAdapter(mBlockedArrayAdapter);
            mBlockedArrayAdapter.notifyDataSetChanged();
        }

        // Child moves are ignored, and a cancelled listener leaves the list as last built.
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu whose item looks up the last caller's number.
        inflater.inflate(R.menu.menu_add_number, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; unknown items fall through to the superclass.
        boolean retValue = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_check_last_number:
                String recentNumber = BlockNumberService.getLastCallNumber(getActivity());
                // An empty string from getLastCallNumber means there is no number to look up.
                // Uri.encode escapes characters such as a leading plus sign, which becomes %2B.
                if (!"".equals(recentNumber)) {
                    // look up the last caller's number on the web
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://safecaller.com/detail.php?number=" + Uri.encode(recentNumber)));
                    startActivity(browserIntent);
                }
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /*************************************************
     *
     * static utility methods
     *
     *************************************************/
    static void getLastCallNumber(Activity activity, View layout) {
        // Takes the most recent call log entry and writes it to the database; it reaches the list
        // only through the database listener's onChildAdded. A null result from PhoneUtilsExt
        // means nothing is added or removed.
        CallLogModel number = PhoneUtilsExt.getLastCallNumber(activity, layout);
        if (number != null) {
            BlockedContact blockedContact = new BlockedContact(number);
            DatabaseUtils.addNumberToDB(activity, blockedContact);
            // remove from phone log
            if (PersistentSettings.getInstance(activity).getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, false)) {
                BlockNumberService.removeFromPhoneLog(activity, number.getNumber());
            }
        }
    }

    /**
     * This class takes care of list management. It populates the list view, handles taps and promps for stuff.
     *
     * <p>
     * This class is a combination of ArrayAdapter with the notion of a list that can have items removed,
     * and handling the clicking of the items themselves.
     */
    public class BlockedContactArrayAdapter extends ArrayAdapter<BlockedContact> {

        int mItemCounter = 0;
        /**
         * The same list object is handed to the ArrayAdapter superclass and kept here. getCount,
         * getView and the tap dialogs read this field, and edits to it are visible through both.
         */
        private ArrayList<BlockedContact> mBlockedList = null;

        public BlockedContactArrayAdapter(Context context, ArrayList<BlockedContact> blockedList) {
            // The text view id tells ArrayAdapter where its own binding would put each item's
            // string; getView below overwrites that with a formatted number.
            super(context, R.layout.list_item_call_block, R.id.text_view_number, blockedList);
            this.mBlockedList = blockedList;
        }

        /**
         * Perform the view inflating for this custom list view adapter.
         *
         * @param position    the position in the array that we are inflating
         * @param convertView the prior view that if non-null we do no need to inflate
         * @param parent      the parent view for the list.
         * @return returns the custom view for the list item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View retVal;
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            super.getView(position, convertView, parent);

            // Animation runs only when a row is freshly inflated, so recycled rows scrolling back
            // into view do not slide in again. The user can turn it off through
            // SETTINGS_ANIMATIONS_ON.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_call_block, null);
                boolean animations = PersistentSettings.getInstance(getActivity()).getBoolean(Constants.SETTINGS_ANIMATIONS_ON, true);
                if (animations) {
                    Animation rowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                    convertView.startAnimation(rowAnimation);
                }
            }
            // The click listener is set on every bind, not only on inflation, because recycled
            // views move between positions and the captured position must match the current row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapListener.itemTap(position);
                }
            });

            retVal = convertView;
            // Any failure while filling the row is reported to Crashlytics, and the row is still
            // returned, possibly showing stale or partial content.
            try {
                BlockedContact dataItem = mBlockedList.get(position);
                String phoneNumber = dataItem.getNumber();
                // Lookup the ui from the row in the view
                TextView textViewItem = convertView.findViewById(R.id.text_view_number);
                TextView contactViewItem = convertView.findViewById(R.id.text_view_name);
                textViewItem.setText(PhoneNumberUtils.formatNumber(phoneNumber));
                contactViewItem.setText(dataItem.getName(getActivity()));
                ImageView imageBadge = convertView.findViewById(R.id.image_view_contact);
                // The contact photo lookup uses the formatted number, the same text shown in the
                // row.
                Bitmap badge = getContactPhoto(mContext, PhoneNumberUtils.formatNumber(phoneNumber));
                imageBadge.setImageBitmap(badge);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return retVal;
        }

        /**
         * Inserts into the shared list without notifying the adapter, so the list view is not
         * refreshed by this call.
         */
        public void addItem(int location, BlockedContact num) {
            mBlockedList.add(location, num);
        }

        public BlockedContact getItemAt(int position) {
            // A position at or beyond the end yields null instead of throwing.
            return (position < mBlockedList.size()) ? mBlockedList.get(position) : null;
        }

        @Override
        public int getCount() {
            // A null backing list counts as empty rather than throwing.
            return (mBlockedList == null) ? 0 : mBlockedList.size();
        }

        public void removeItem(BlockedContact number) {
            // indexOf returns -1 when no element equals the contact, so a missing entry makes this
            // a no-op.
            int index = mBlockedList.indexOf(number);
            if ((index >= 0) && (index < mBlockedList.size())) {
                mBlockedList.remove(index);
            }
        }

        /**
         * This tap listener allows removing and renaming entries of the block list, including
         * the dialog prompts for user interaction with the list. The tap listener is embedded
         * within the custom list view adapter so we have direct access to the class associated
         * with the data.
         */
        BlockedContactTapListener tapListener = new BlockedContactTapListener() {
            @Override
            public void itemTap(final int position) {
                // getActivity is null once the fragment is detached; a tap then does nothing.
                if (getActivity() != null) {
                    final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    // The entry is read through the latest adapter, so the dialog reflects the
                    // list as rebuilt by the most recent database event.
                    final BlockedContact dataItem = mBlockedArrayAdapter.getItemAt(position);

                    final String name = dataItem.getName(getActivity());
                    dlg.setTitle(name);
                    dlg.setMessage(PhoneNumberUtils.formatNumber(dataItem.getNumber()));
                    dlg.setPositiveButton(getResources().getString(R.string.remove),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // remove from the database
                                    BlockedContact numToRemove = mBlockedArrayAdapter.getItemAt(position);
                                    if (numToRemove == null) {
                                        return;
                                    }
                                    DatabaseReference databaseReference = BlockNumberService.getDatabaseReference(getActivity());
                                    // Only the database child keyed by the number is deleted. The
                                    // local list and cache change when onChildRemoved fires for
                                    // that child.
                                    databaseReference.child(numToRemove.getNumber()).removeValue();

                                    // The not-a-contact entry stands for the block-non-contacts
                                    // setting, so removing it also switches that setting off.
                                    if (name.equals(getResources().getString(R.string.block_not_a_contact))) {
                                        // unset the actual preference.
                                        PersistentSettings.getInstance(mContext)
                                                .putBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, false);
                                    }
                                }
                            });
                    dlg.setCancelable(true);
                    dlg.setNegativeButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Rename is not offered for the not-a-contact entry, since its name is the
                    // marker string compared against above.
                    if (!name.equals(getResources().getString(R.string.block_not_a_contact))) {
                        dlg.setNeutralButton(getResources().getString(R.string.rename_blocked_item),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getResources().getString(R.string.rename_blocked_item));

                                    // Set up the input
                                    final EditText input = new EditText(getActivity());
                                    // plain text input, prefilled with the current name
                                    input.setText(name);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                                    builder.setView(input);

                                    // Set up the buttons
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // update the local copy
                                            BlockedContact listItem = mBlockedArrayAdapter.getItemAt(position);
                                            if (listItem == null) {
                                                return;
                                            }
                                            listItem.setName(input.getText().toString());
                                            mBlockedList.set(position, listItem);
                                            if (BlockNumberService.getCachedBlackList() != null) {
                                                BlockNumberService.getCachedBlackList().set(position, listItem);
                                            }
                                            // The whole list is saved through DatabaseUtils,
                                            // rather than only the renamed child.
                                            DatabaseUtils.saveBlockedNumbers(getActivity(), mBlockedList);
                                            // Setting the adapter again makes the list view redraw
                                            // with the new name.
                                            mListView.setAdapter(mBlockedArrayAdapter);
                                        }
                                    });
                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                }
                            });
                    }
                    dlg.show();
                }
            }
        };

        /**
         * Resolves a number to a contact through PhoneLookup, then to that contact's photo stream,
         * and decodes it. A missing contact, a contact without a photo, or any exception yields
         * the ic_header_block image. A null or empty number yields ic_menu_blocked_user instead.
         */
        private Bitmap getContactPhoto (Context context, String number){
            Bitmap bm;
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID };
            Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            if ((contactUri != null) && (number != null) && !("").equals(number)) {
                try {
                    ContentResolver resolver = context.getContentResolver();
                    Cursor cursor = resolver.query(contactUri, projection, null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {

                        // PhoneLookup._ID is read as a string and parsed to a long to build the
                        // contact URI.
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                        // When the contact has no photo this stream is null. decodeStream then
                        // returns null, which leads to the ic_header_block image below.
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
                        // if the photo is not found use the default
                        bm = BitmapFactory.decodeStream(input);
                        if (input != null) {
                            input.close();
                        }
                        if (bm == null) {
                            bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_header_block);
                        }
                    } else {
                        bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_header_block);
                    }
                    // The cursor is closed after both the match and the no-match branch.
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch(Exception e) {
                    bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_header_block);
                }
            } else {
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_menu_blocked_user);
            }
            return bm;
        }

    }
}
