/*
 * Shows the user's allowed-number list and keeps the stored list, the service's cached copy and
 * the screen in step. onCreateView loads the list from BlockNumberService, wraps it in
 * AllowedContactArrayAdapter and registers three broadcast receivers; onDestroyView must
 * unregister the same three. Each receiver gets a JSON array of CallLogModel, merges it into or
 * removes it from a freshly read list, saves that list, reloads it into the adapter and resets the
 * ListView. Tapping a row opens dialogs to remove or rename an entry, and these changes are saved
 * the same way. The toggle switches between allow-list and block-list mode by writing the two
 * settings as opposites.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.BlockedContact;
import com.ixlevia.safestcallblockerpro.BlockedContactTapListener;
import com.ixlevia.safestcallblockerpro.CallLogModel;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.PersistentSettings;
import com.ixlevia.safestcallblockerpro.PhoneUtilsExt;
import com.ixlevia.safestcallblockerpro.R;

import java.io.InputStream;
import java.util.ArrayList;

public class AddAllowNumberFragment extends Fragment {
	/**
	 * Not read anywhere in this class.
	 */
	private String TAG =  AddAllowNumberFragment.class.getSimpleName();
	private ListView mListView;
	/**
	 * Set from the host activity in onCreateView; the receivers and the photo lookup use it, so
	 * they depend on the view having been created.
	 */
	private Context mContext;
	private ToggleButton mEnableButton = null;
	/**
	 * Root view kept so the add-last-call button can pass it to PhoneUtilsExt.getLastCallNumber.
	 */
	private View mLayout;

    /**
     * Adapter that draws each allowed entry with its name, formatted number and contact photo, and
     * owns the tap dialogs.
     */
    public class AllowedContactArrayAdapter extends ArrayAdapter<BlockedContact> {
    	/**
    	 * Held by reference, so adapter edits change the same list object that is later passed to
    	 * saveAllowedNumbers.
    	 */
    	ArrayList<BlockedContact> mAllowedList;
    	
    	public AllowedContactArrayAdapter(Context context, ArrayList<BlockedContact> itemsArrayList) {
    		// Rows use list_item_call_block, with text_view_number as the base adapter's text
    		// field.
    		super(context, R.layout.list_item_call_block, R.id.text_view_number, itemsArrayList );
    		mAllowedList =itemsArrayList;
    	}
    	/**
    	 * Builds a dialog for the tapped row: Remove always, Cancel always, and Rename for every
    	 * entry except the special all-contacts entry.
    	 */
    	BlockedContactTapListener tapListener  = new BlockedContactTapListener(){
    		public void itemTap( final int position) {
    			// Offer removal or renaming of the tapped entry.
    			android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(getActivity());
    			// The all-contacts entry is recognised only by comparing its display name with the
    			// localized all_contacts string.
    			final BlockedContact contact = mAllowedArrayAdapter.getItemAt(position);
    			final String name = contact.getName(getActivity());
    			dlg.setTitle(name);
    			dlg.setMessage(PhoneNumberUtils.formatNumber(contact.getNumber()));
    			dlg.setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which) {
    					// The object is fetched before removal so the same instance can then be
    					// removed from the service cache.
    					BlockedContact removeObject = mAllowedArrayAdapter.getItemAt(position);
    					mAllowedArrayAdapter.removeItem(mAllowedArrayAdapter.getItemAt(position));
    					// Remove from the cache, as it is reloaded from there.
    					if(BlockNumberService.mCachedWhiteList !=null) { 
    						BlockNumberService.mCachedWhiteList.remove(removeObject);
    					}
    					// Removing the all-contacts entry also turns off the allow-all-contacts
    					// setting, so that entry and the flag stay consistent.
    					if(name.equals(getResources().getString(R.string.all_contacts))) {
    						 PersistentSettings.getInstance(mContext).putBoolean(Constants.SETTINGS_ALLOW_ALL_CONTACTS, false);
    					}
    					BlockNumberService.saveAllowedNumbers(getActivity(),mAllowedList);
    					// Resetting the adapter forces the ListView to redraw after the list
    					// shrank.
    					mListView.setAdapter( mAllowedArrayAdapter);
    				}});
    			dlg.setCancelable(true);
    			dlg.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}});
    			if(!name.equals(getResources().getString(R.string.all_contacts))) {
    				dlg.setNeutralButton(getResources().getString(R.string.rename_blocked_item), new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialogInterface, int i) {
    						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    						builder.setTitle(getResources().getString(R.string.rename_blocked_item));
    						final EditText input = new EditText(getActivity());
    						input.setText(name);
    						input.setInputType(InputType.TYPE_CLASS_TEXT);
    						builder.setView(input);
    						// Set up the buttons
    						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								// Renaming changes the object in place and writes it back at
    								// the same index in both the adapter list and the cache, then
    								// saves the whole list.
    								BlockedContact renameObject = mAllowedArrayAdapter.getItemAt(position);
    								renameObject.setName(input.getText().toString());
    								mAllowedList.set(position, renameObject);
    								if(BlockNumberService.mCachedWhiteList!=null) {
    									BlockNumberService.mCachedWhiteList.set(position, renameObject);
    								}
 
    								BlockNumberService.saveAllowedNumbers(getActivity(),mAllowedList);
    								mListView.setAdapter( mAllowedArrayAdapter);
    							}});
    						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
    							}});
    						
    						builder.show();
    					}});
    			}
    			dlg.show();
    		}};
    		
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// The row from the base class is discarded; the row is built or recycled below.
    		super.getView(position, convertView, parent);
    		
    		LayoutInflater inflater = (LayoutInflater) getActivity()
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;

    		if (convertView == null) {
    			// No view to recycle, inflate a new row
    			rowView = inflater.inflate(R.layout.list_item_call_block, null);
    			boolean animations = PersistentSettings.getInstance(getActivity()).getBoolean(Constants.SETTINGS_ANIMATIONS_ON, true);
    			if(animations) {
    				Animation slideIn = AnimationUtils.loadAnimation( getActivity() , R.anim.slide_in); 
    				rowView.startAnimation(slideIn);
    			}
    		}
    		// The listener is set on every bind because a recycled row would otherwise keep the
    		// position of the entry it showed before.
    		rowView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				tapListener.itemTap(position);
    			}
    		});
    		

    		// Any failure while filling the row is logged to Crashlytics, and the row is still
    		// returned, possibly partly filled.
    		try {
    			BlockedContact contact =  mAllowedList.get(position);
    			String number = contact.getNumber();
    			TextView nameTextView = rowView.findViewById(R.id.text_view_number);
    			nameTextView.setText(contact.getName(getActivity()));
    			TextView numberTextView = rowView.findViewById(R.id.text_view_name);
    			numberTextView.setText(PhoneNumberUtils.formatNumber(number));
    			ImageView imageView = rowView.findViewById(R.id.image_view_contact);

    			// The photo is looked up with the formatted number, through the contacts
    			// PhoneLookup filter.
    			Bitmap bitmap = getContactPhoto(mContext, PhoneNumberUtils.formatNumber(number));
    			imageView.setImageBitmap(bitmap);
    		} catch (Exception e) {
    			Crashlytics.logException(e);
    		}
    		return rowView;
    	}

    	public void addItem(int position, BlockedContact item) {
    		mAllowedList.add(position, item);
    	}

    	public BlockedContact getItemAt(int position) {
    		// Returns null for a position at or past the end of the list instead of throwing.
    		return position < mAllowedList.size()? mAllowedList.get(position) : null;
    	}

    	@Override
    	public int getCount() {
    		return mAllowedList.size();
    	}

    	public void removeItem(BlockedContact item) {
    		// indexOf finds the first entry equal to item by equals; if none is found the list is
    		// left unchanged.
    		int position = mAllowedList.indexOf(item);      

    		if(position >= 0 && position < mAllowedList.size()) {
    			mAllowedList.remove(position);      
    		}
    	}
    	
    	/**
    	 * Return a contact photo for a number, or a default icon.
    	 */
    	private Bitmap getContactPhoto(Context context, String number ) {
    		// Only the contact _ID column is read; DISPLAY_NAME is requested but not used.
    		String[] projection = new String[] {
    				ContactsContract.PhoneLookup.DISPLAY_NAME,
    				ContactsContract.PhoneLookup._ID };
    		Uri personUri =  Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
    				Uri.encode(number));
    		Bitmap returnBitmap;
    		// A null or empty number gets the blocked-user icon. The other fallbacks (no matching
    		// contact, no photo, or any exception) get the allow icon.
    		if ( personUri == null || number == null || "".equals(number)){
    			returnBitmap = BitmapFactory.decodeResource(getResources(),
    					R.mipmap.ic_menu_blocked_user);
    		} else {
    			try {
    				Cursor  cur = context.getContentResolver().query(personUri, projection, null, null, null);

    				if (cur!= null && cur.moveToFirst()) {
    					String contactId = cur.getString(cur.getColumnIndex(
    							ContactsContract.PhoneLookup._ID));
    					final Uri uri = ContentUris.withAppendedId( 
    							ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
    					final InputStream photoDataStream =
    							ContactsContract.Contacts.openContactPhotoInputStream( context.getContentResolver(), uri);
    					returnBitmap = BitmapFactory.decodeStream(photoDataStream);
    					if ( photoDataStream != null ) {
    						photoDataStream.close();
    					}
    					if ( returnBitmap == null ) {
    						returnBitmap = BitmapFactory.decodeResource(getResources(),
    								R.mipmap.ic_header_allow);
    					}
    				}  else {
    					returnBitmap = BitmapFactory.decodeResource(getResources(),
    							R.mipmap.ic_header_allow);
    				}
    				if (cur != null) {
    					cur.close();
    				}
    			} catch (Exception e) {
    				returnBitmap = BitmapFactory.decodeResource(getResources(),
    						R.mipmap.ic_header_allow);
    			}
    		}
    		return returnBitmap;
    	}
    	
    }
    private AllowedContactArrayAdapter mAllowedArrayAdapter;
	/**
	 * Fixed tab title, not taken from string resources.
	 */
	public String getTitle() {
		return "Add";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_add_allowed_number, container, false);
		mLayout = rootView;
		mContext = getActivity();
		View addButton = rootView.findViewById(R.id.add_button);
		View addLastButton = rootView.findViewById(R.id.add_last_button);

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// The add button hands the user off to FromAllowSelectionUI.
				FromAllowSelectionUI.showAlert(getActivity());
			}});

		addLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLastCallNumber(getActivity(), mLayout);
			}});
		
		mEnableButton= rootView.findViewById(R.id.enable_button);
		// The toggle starts unchecked when KEY_USE_WHITE_LIST has never been saved.
		boolean isChecked = PersistentSettings.getInstance(mContext).getBoolean(Constants.KEY_USE_WHITE_LIST, false);
		mEnableButton.setChecked(isChecked);
		mEnableButton.forceLayout();
		mEnableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked =mEnableButton.isChecked();
				// The white-list and black-list flags are always written as opposites, so one mode
				// is active at a time.
				PersistentSettings.getInstance(mContext).putBoolean(Constants.KEY_USE_WHITE_LIST, isChecked);
				PersistentSettings.getInstance(mContext).putBoolean(Constants.KEY_USE_BLACK_LIST, !isChecked);
				if(isChecked) {
					Snackbar.make(rootView, R.string.only_allow_calls_from_allow_list, Snackbar.LENGTH_SHORT)
					.show();
				} else {
					Snackbar.make(rootView, R.string.block_calls_on_block_list, Snackbar.LENGTH_SHORT)
					.show();
				}
				
			}});
		mListView = rootView.findViewById(R.id.list_blocked_numbers);
		// The adapter is set both before and after readAllowedNumbersList, so the list is shown
		// right away and shown again after the reload.
		ArrayList<BlockedContact>  list = BlockNumberService.getAllowedNumbers(mContext);
		mAllowedArrayAdapter = new AllowedContactArrayAdapter (mContext, list );
		mListView.setAdapter(mAllowedArrayAdapter);
		BlockNumberService.readAllowedNumbersList(mContext,mAllowedArrayAdapter);
		mListView.setAdapter(mAllowedArrayAdapter);

		// Receivers for adding and removing allowed numbers, from this app only.
		getActivity().registerReceiver(mNewAllowedNumberManually, 
				new IntentFilter(Constants.NEW_ALLOWED_NUMBER_MANUALLY), Constants.ALLOWED_NUMBERS_PERMISSION, null);
		// Receivers are registered with ALLOWED_NUMBERS_PERMISSION, so only senders holding that
		// permission can reach them.
		getActivity().registerReceiver(mNewAllowedNumbers, 
				new IntentFilter(Constants.NEW_ALLOWED_NUMBERS), Constants.ALLOWED_NUMBERS_PERMISSION, null);
		getActivity().registerReceiver(mRemoveAllowedNumbers, 
				new IntentFilter(Constants.REMOVE_ALLOWED_NUMBERS), Constants.ALLOWED_NUMBERS_PERMISSION, null);

		if(Constants.ads )  {
			loadAdView(rootView);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mNewAllowedNumberManually);
		getActivity().unregisterReceiver(mNewAllowedNumbers);
		getActivity().unregisterReceiver(mRemoveAllowedNumbers);
	}

	public void loadAdView(View parentView) {
		AdView mAdView = parentView.findViewById(R.id.adLayout);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_add_number, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Only item_check_last_number is handled here; any other item goes to the superclass and
		// its result is returned.
		switch (item.getItemId()) {
		case R.id.item_check_last_number:
			String  number = BlockNumberService.getLastCallNumber(getActivity());
			// The search runs only when the service returns a non-empty last number; the number is
			// URL-encoded into a Google web search.
			if(!"".equals(number)){
				String url = "http://www.google.com/#q=" + Uri.encode(number);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	

	/**
	 * Adds every call in the EXTRA_NEW_CALL JSON array that is not already allowed.
	 */
	BroadcastReceiver mNewAllowedNumbers = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();

				String jsonCalls = "";
				if(extras != null) {
					jsonCalls = extras.getString(Constants.EXTRA_NEW_CALL);
				}

				Gson gson = new Gson();
				// Gson returns null for an empty or missing string, and the receiver then returns
				// without touching the list.
				CallLogModel[]  theNumbers = gson.fromJson(jsonCalls,CallLogModel[].class);
				if(theNumbers == null) {
					return;
				}
				for(int callIndex = 0; callIndex < theNumbers.length; callIndex++) {
					// Read the old ones to a list.
					ArrayList<BlockedContact> allowedNumbersList = BlockNumberService.readAllowedNumbers(mContext);
					// New contact, or null if already allowed
					BlockedContact contactToAdd = checkAndCreateUniqueAllowedContact(theNumbers[callIndex], allowedNumbersList);
					if(contactToAdd !=null) {
						allowedNumbersList.add(contactToAdd);
						// Write it back only now.
						BlockNumberService.saveAllowedNumbers(context, allowedNumbersList);
						// Read it back so the application and display uses the same source.
						BlockNumberService.readAllowedNumbersList(mContext,mAllowedArrayAdapter);
					}
				}
				// These refresh steps are inside the try, so they are skipped when any step
				// throws.
				mListView.setAdapter(mAllowedArrayAdapter);
				mAllowedArrayAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

	};

	
	/**
	 * Removes every allowed entry whose number matches, by PhoneNumberUtils.compare, any call in
	 * the EXTRA_REMOVE_CALL JSON array.
	 */
	BroadcastReceiver mRemoveAllowedNumbers = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();

				String jsonCalls = "";
				if(extras != null) {
					jsonCalls = extras.getString(Constants.EXTRA_REMOVE_CALL);
				}

				Gson gson = new Gson();
				CallLogModel[]  theNumbers = gson.fromJson(jsonCalls,CallLogModel[].class);
				if(theNumbers == null) {
					return;
				}
				// Read the old ones to a list.
				ArrayList<BlockedContact> allowedNumbersList = BlockNumberService.readAllowedNumbers(mContext);
				for(int callIndex = 0; callIndex < theNumbers.length; callIndex++) {
					BlockedContact contact = new BlockedContact();
					CallLogModel call = theNumbers[callIndex] ;
					contact.setName(call.getName());
					contact.setNumber(call.getNumber());
					for(int i = 0; i < allowedNumbersList.size(); i++) {
						String number = allowedNumbersList.get(i).getNumber();
						if(PhoneNumberUtils.compare(number, contact.getNumber())){
							allowedNumbersList.remove(i);
							// Stepping i back rechecks the slot that the next entry moved into.
							// For example, with [A, B] where both match, removing index 0 sets i
							// to -1, the loop raises it to 0, and B is checked.
							i--;
						}
					}
				}
				// Write it back only now.
				BlockNumberService.saveAllowedNumbers(context, allowedNumbersList);
				// Read it back so the application and display uses the same source.
				BlockNumberService.readAllowedNumbersList(mContext,mAllowedArrayAdapter);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			// The display refresh is outside the try, so it runs even when parsing or saving
			// failed.
			mListView.setAdapter(mAllowedArrayAdapter);
			mAllowedArrayAdapter.notifyDataSetChanged();
		}
	};


	void onActivityCreate(Bundle savedInstanceState) {
		// Calls the superclass onActivityCreated and refreshes mContext from the host activity.
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
	}

	/**
	 * Notification receiver for manual added entries.
	 */
	BroadcastReceiver mNewAllowedNumberManually = new BroadcastReceiver() {
		// Handles the single number sent by getLastCallNumber. Unlike the other receivers, it has
		// no try/catch.
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			
			String jsonCalls = "";
			if(extras != null) {
				jsonCalls = extras.getString(Constants.EXTRA_NEW_CALL);
			}

			Gson gson = new Gson();
			CallLogModel[]  theNumbers = gson.fromJson(jsonCalls,CallLogModel[].class);
			if(theNumbers != null) {
				// Read the old ones to a list.
				CallLogModel callModel = theNumbers[0];
				
				ArrayList<BlockedContact> allowedNumbersList = BlockNumberService.readAllowedNumbers(mContext);
				// New contact, or null if already allowed
				BlockedContact contactToAdd = checkAndCreateUniqueAllowedContact(callModel, allowedNumbersList);
				if(contactToAdd !=null) {
					allowedNumbersList.add(contactToAdd);
					// Write it back only now.
					BlockNumberService.saveAllowedNumbers(context, allowedNumbersList);
					// Read it back so the application and display uses the same source.
					BlockNumberService.readAllowedNumbersList(mContext,mAllowedArrayAdapter);
				}
				mListView.setAdapter(mAllowedArrayAdapter);
				mAllowedArrayAdapter.notifyDataSetChanged();

				// The toast is shown whenever the JSON parsed, even when the number was already
				// allowed and nothing was added.
				Toast.makeText(context, context.getResources().getString(R.string.number_added),Toast.LENGTH_SHORT).show();
			}
		}
	};


	/**
	 * Returns a new BlockedContact copied from the call, or null when either input is null or the
	 * number is already allowed.
	 */
	protected BlockedContact checkAndCreateUniqueAllowedContact(CallLogModel callLogData, ArrayList<BlockedContact> allowedNumbersList) {
		BlockedContact returnContact = null;
		if(callLogData == null || allowedNumbersList == null) {
			return returnContact;
		}
		// The test does not use i. It runs once for each existing entry, and an empty list skips
		// it, so a contact is always created in that case.
		for(int i=0 ; i < allowedNumbersList.size() ; i++) {
			// The duplicate check asks the service with a strict compare, not the passed list.
			if( BlockNumberService.isInAllowedListStrictCompare(getActivity(), callLogData.getNumber()) ) {
				return returnContact;
			}
		}
		// Create a new entry
		returnContact = new BlockedContact();
		returnContact.setName(callLogData.getName());
		returnContact.setNumber(callLogData.getNumber());
		return returnContact;
	}

	/**
	 * Wraps the last call in a one-element JSON list and broadcasts it as
	 * NEW_ALLOWED_NUMBER_MANUALLY, which mNewAllowedNumberManually receives.
	 */
	static void getLastCallNumber(Activity activity, View layout) {
		CallLogModel number = PhoneUtilsExt.getLastCallNumber(activity,layout);
		if ( number != null ) {	
			ArrayList<CallLogModel> calls = new ArrayList<CallLogModel>();
			Intent i = new Intent();
			calls.add(number);
			i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(calls));
			i.setAction(Constants.NEW_ALLOWED_NUMBER_MANUALLY);
			activity.sendBroadcast(i);
			// When the remove-from-logs setting is on (default off), the number is also deleted
			// from the phone's call log after the broadcast is sent.
			if( PersistentSettings.getInstance(activity).getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, false)){ 
				BlockNumberService.removeFromPhoneLog(activity, number.getNumber());
			}
		}
	}


	
}
