/*
 * Holds the static state and helpers for call blocking: a device-keyed Firebase reference, a
 * blocked-number list cached in memory, an allowed-number list and a blocked-call log kept as JSON
 * in default shared preferences, plus helpers that end calls, post notifications and read or edit
 * the call log and contacts. The lookup methods all go through getBlockedNumbers or
 * getAllowedNumbers, which read from the static caches. The blocked cache stays null until
 * setSafeCachedBlackList fills it; until then getBlockedNumbers returns null and starts a database
 * read. Each preference helper first calls initSharedPrefs lazily, so static methods can be used
 * before the service has started.
 */
package com.ixlevia.safestcallblockerpro;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.safestcallblockerpro.UserInterface.MainActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockNumberService extends Service {
    /**
     * Log tag shared by every method here.
     */
    private static String DEBUG_TAG = BlockNumberService.class.getName();
    /**
     * The cached database reference. It is built once from the device identifier and then reused,
     * unless setDatabaseRef replaces it.
     */
    private static DatabaseReference mLocalReference = null;
    /**
     * Preferences and editor are static and shared by all helpers. A null editor is the sign that
     * initSharedPrefs has not run yet.
     */
    private static SharedPreferences appSharedPrefs;
    private static SharedPreferences.Editor prefsEditor;

    public static void setDatabaseRef(DatabaseReference dbRef) {
        mLocalReference = dbRef;
    }

    public static DatabaseReference getDatabaseReference(Context context) {
        DatabaseReference databaseReference;
        if (mLocalReference != null) {
            Log.d(DEBUG_TAG, "::getDatabaseReference: " + mLocalReference.toString());
            databaseReference = mLocalReference;
        } else {
            // Firebase only accepts setPersistenceEnabled before the database is first used. The
            // shared flag makes this path call it at most once per process.
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            if (!DatabaseUtils.mFirstRead) {
                database.setPersistenceEnabled(true);
                DatabaseUtils.mFirstRead = true;
            }
            String uid = getSafeDeviceIdentifier(context);
            // Each device gets its own child under the blocked-lists node, keyed by
            // getSafeDeviceIdentifier, so two devices with different identifiers never share a
            // list.
            mLocalReference = database.getReference("blocked_number_lists_by_phone_number" + "/" + Constants.KEY_BLOCKED_NUMBERS + "_" + uid);
            Log.d(DEBUG_TAG, "::getDatabaseReference: " + mLocalReference.toString());
            databaseReference = mLocalReference;
        }
        return databaseReference;
    }

    private static void initSharedPrefs(Context context) {
        // The application context is used so that the static preferences never keep a short-lived
        // Activity or service alive.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefsEditor = appSharedPrefs.edit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ends the current call by reflection and returns true if every reflective step succeeded. It
     * returns false, and logs to Crashlytics, if any lookup or invoke throws.
     */
    public static boolean killCall(Context context) {
        boolean result = true;

        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

            // Dynamically get the class that implements the ITelephony interface
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            // getITelephony is not public on TelephonyManager, so it is looked up by name on the
            // runtime class and made accessible before it is invoked.
            Method methodGetITelephony = telephonyClass.getDeclaredMethod("getITelephony");
            methodGetITelephony.setAccessible(true);
            Object telephonyService = methodGetITelephony.invoke(telephonyManager);

            // Invoke endCall()
            Class<?> telephonyServiceClass = Class.forName(telephonyService.getClass().getName());
            // endCall is resolved on the concrete class of the returned telephony object, not on a
            // compile-time interface.
            Method methodEndCall = telephonyServiceClass.getDeclaredMethod("endCall");
            methodEndCall.invoke(telephonyService);

        } catch (Exception ex) {
            // Any failure, such as a missing method or a denied invoke, is reported through the
            // return value and is not rethrown.
            result = false;
            Log.d(DEBUG_TAG, "PhoneStateReceiver **" + ex.toString());
            Crashlytics.logException(ex);
        }
        return result;
    }

    public static void answerPhoneHeadsethook(Context context) {
        // On FROYO and later only a key-up headset-hook event is sent. Earlier versions send only
        // a key-down event. The ordered broadcast reaches only receivers that hold
        // CALL_PRIVILEGED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

        } else {
            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
        }

    }

    static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the first blocked entry whose number loosely matches the incoming number. It returns
     * null when nothing matches, and also when the blocked cache has not loaded yet, so callers
     * must handle null.
     */
    public static BlockedContact getBlockedContact(Context context, String incomingNumber) {
        ArrayList<BlockedContact> blacklist = BlockNumberService.getBlockedNumbers(context);
        BlockedContact blockedContact = null;
        if (blacklist == null) {
            return null;
        }
        // The loop stops at the first match, so with duplicate numbers in the list the earlier
        // entry wins.
        for (BlockedContact current : blacklist) {
            String number = current.getNumber();
            if (PhoneUtilsExt.compareLoosely(number, incomingNumber)) {
                blockedContact = current;
                break;
            }
        }
        return blockedContact;
    }


    /**
     * Same loose match as getBlockedContact, reduced to a boolean. An unloaded cache counts as not
     * blocked.
     */
    public static boolean isInBlockedList(Context context, String incomingNumber) {
        boolean result = false;
        ArrayList<BlockedContact> blacklist = BlockNumberService.getBlockedNumbers(context);
        if (blacklist != null) {
            for (BlockedContact current : blacklist) {
                String number = current.getNumber();
                if (PhoneUtilsExt.compareLoosely(number, incomingNumber)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Like isInBlockedList, but it uses compareStrictly with the flag set to true. Numbers that
     * only match loosely give false here.
     */
    public static boolean isInBlockedListStrictCompare(Context context, String incomingNumber) {
        boolean result = false;
        ArrayList<BlockedContact> blacklist = BlockNumberService.getBlockedNumbers(context);
        if (blacklist != null) {
            for (BlockedContact current : blacklist) {
                String number = current.getNumber();
                if (PhoneUtilsExt.compareStrictly(number, incomingNumber, true)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlike the blocked list, the allowed list is read from preferences on demand, so there is no
     * not-yet-loaded case. The first loose match returns true.
     */
    public static boolean isInAllowedList(Context context, String incomingNumber) {
        ArrayList<BlockedContact> whitelist = BlockNumberService.getAllowedNumbers(context);
        for (BlockedContact current : whitelist) {
            String number = current.getNumber();
            if (PhoneUtilsExt.compareLoosely(number, incomingNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The strict-compare version of isInAllowedList.
     */
    public static boolean isInAllowedListStrictCompare(Context context, String incomingNumber) {
        ArrayList<BlockedContact> whitelist = BlockNumberService.getAllowedNumbers(context);
        for (BlockedContact current : whitelist) {
            String number = current.getNumber();
            if (PhoneUtilsExt.compareStrictly(number, incomingNumber, true)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(DEBUG_TAG, ":::onCreate() called");

        // The migration flag is persisted, so the legacy list is pushed to the database once per
        // install. Later starts go straight to the database read.
        PersistentSettings prefs = PersistentSettings.getInstance(this);
        boolean migrated = prefs.getBoolean(Constants.BLOCKED_NUMBERS_MIGRATED_TO_CLOUD, false);

        if (!migrated) {
            // After a migration no read query is started here. getBlockedNumbers starts one later,
            // the first time it finds the cache empty.
            BlockNumberService.migrateOldBlockedNumbers(this);
            prefs.putBoolean(Constants.BLOCKED_NUMBERS_MIGRATED_TO_CLOUD, true);
        } else {
            DatabaseUtils.initReadQuery(this);
        }

    }

    @Override
    public void onDestroy() {
        Log.d(DEBUG_TAG, ":::onDestroy() called");
        // Lets any receiver registered for this restart action respond to the service being
        // destroyed.
        Intent broadcastIntent = new Intent("com.ixlevia.safestcallblockerpro.restart");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DEBUG_TAG, ":::onStartCommand() called");
        // A restarted service may find the static editor null, because statics are lost with the
        // process.
        if (prefsEditor == null) {
            initSharedPrefs(this);
        }
        // START_STICKY restarts can deliver a null intent, so it is checked before its extras are
        // read.
        if (intent!=null) {
            Bundle bundle = intent.getExtras();
            if(bundle!=null) {
                Intent startFetchAddressIntent = new Intent(this, FetchAddressService.class);
                this.sendBroadcast(startFetchAddressIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    /**
     * Displays a notification that we have blocked a call
     * @param context context
     */
    public static void displayNotification(Context context, String incomingNumber) {
        // Posts a "call blocked" notification. Tapping it opens MainActivity with the show-log
        // extra.
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setClass(context, MainActivity.class);
        notificationIntent.putExtra(Constants.ACTION_SHOW_LOG,"show_log");

        // Both notification methods use Constants.NOTIFICATION_ID, so a newer notification
        // replaces the one shown before. FLAG_CANCEL_CURRENT swaps in the fresh intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                Constants.NOTIFICATION_ID,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Null numbers and numbers shorter than two characters are shown as the private-number
        // string. For example, "" or "7" becomes private, while "12" is shown as given.
        if (incomingNumber == null || incomingNumber.length()<2) {
            incomingNumber = res.getString(R.string.private_number);
        }

        String tickerText = incomingNumber + res.getString(R.string.call_blocked);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.mipmap.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher));
        mBuilder.setTicker(tickerText);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(res.getString(R.string.call_blocked_title));
        mBuilder.setContentText(incomingNumber + res.getString(R.string.call_blocked));

        Notification nt = mBuilder.build();

        // Adds a green LED that is on for 300 ms and off for 1000 ms. Auto-cancel removes the
        // notification once it is tapped.
        nt.defaults |= Notification.DEFAULT_LIGHTS;
        nt.ledARGB = Color.GREEN;
        nt.ledOnMS = 300;
        nt.ledOffMS = 1000;
        nt.flags |= Notification.FLAG_SHOW_LIGHTS;
        nt.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Constants.NOTIFICATION_ID, nt);
    }

    /**
     * Displays a notification that we have ended a call
     * @param context context
     */
    public static void displayHungUpCallNotification(Context context, String incomingNumber) {
        // Same layout as displayNotification, but the wording is for a call that was hung up as a
        // nuisance. The ticker reads the nuisance text followed by the number in brackets.
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setClass(context, MainActivity.class);
        notificationIntent.putExtra(Constants.ACTION_SHOW_LOG,"show_log");

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                Constants.NOTIFICATION_ID,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (incomingNumber == null || incomingNumber.length()<2) {
            incomingNumber = res.getString(R.string.private_number);
        }

        String tickerText = res.getString(R.string.nuisance_call_detected) + " (" + incomingNumber + ")";
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.mipmap.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher));
        mBuilder.setTicker(tickerText);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(res.getString(R.string.bad_call_detected));
        mBuilder.setContentText(incomingNumber);

        Notification nt = mBuilder.build();

        nt.defaults |= Notification.DEFAULT_LIGHTS;
        nt.ledARGB = Color.GREEN;
        nt.ledOnMS = 300;
        nt.ledOffMS = 1000;
        nt.flags |= Notification.FLAG_SHOW_LIGHTS;
        nt.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Constants.NOTIFICATION_ID, nt);
    }

    /**
     * Appends one entry, stamped with the current time, to the stored log and saves it back.
     * getBlockedListLog returns the list sorted, so the saved list is the sorted old entries
     * followed by the new one.
     */
    public static void updateBlockedLog(Context context, String incomingNumber) {
        BlockedContact blockedContact = new BlockedContact();
        blockedContact.setNumber(incomingNumber);
        blockedContact.setTimeBlocked(System.currentTimeMillis());

        ArrayList<BlockedContact> blockedList = BlockNumberService.getBlockedListLog(context);
        blockedList.add(blockedContact);
        BlockNumberService.saveBlockedLog(context, blockedList);
    }

    public static void removeFromPhoneLog(Context context, String phoneNumber) {
        // From Android M on, the method returns without doing anything if READ_CALL_LOG is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The number is formatted before the loose comparison against each call-log entry.
        String formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
        // Retrieve the call log content provider
        Uri callContent = android.provider.CallLog.Calls.CONTENT_URI;
        Cursor c = context.getContentResolver().query(callContent, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);

        if (c == null) {
            return;
        }

        // Every matching row is deleted, not only the most recent one. Each delete targets a
        // single row by its _ID.
        while (c.moveToNext()) {
            String callLogID = c.getString(c.getColumnIndex(android.provider.CallLog.Calls._ID));
            String callNumber = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
            if (PhoneUtilsExt.compareLoosely(callNumber, formattedNumber)) {
                int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "='" + callLogID + "'", null);
                Log.d(DEBUG_TAG,"Deleted " + deleted);
            }
        }
        // The cursor is closed only after the full scan. An exception thrown inside the loop would
        // leave it open.
        c.close();
    }

    public static String getSafeDeviceIdentifier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // If getLine1Number throws, for example without phone permission, the empty default sends
        // the code to the fallbacks below.
        String telNumber = "";
        try {
            telNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
            // Ignore
        }
        // The SIM serial is used when the line number is missing, empty or not a well-formed
        // address. A device with neither, such as one without a SIM, uses its Android ID, so such
        // devices don't share one database path.
        if (telNumber == null || ("".equals(telNumber)) || !PhoneNumberUtils.isWellFormedSmsAddress(telNumber)) {
            telNumber = telephonyManager.getSimSerialNumber();
        }
        if (telNumber == null || "".equals(telNumber)) {
            telNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return telNumber;
    }

    /**
     * Replaces the whole stored log with the serialized list and commits it synchronously. It then
     * broadcasts UPDATE_BLOCKED_LIST so that listeners reload.
     */
    public static void saveBlockedLog(Context context, ArrayList<BlockedContact> list) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();
        String jsonText = gson.toJson(list);

        // Save the serialized list.
        prefsEditor.putString(Constants.KEY_BLOCKED_LOG, jsonText);
        prefsEditor.commit();
        context.sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
    }
    /**
     * Saves the adapter's items in their displayed order. Unlike the list overload, it sends no
     * update broadcast.
     */
    public static void saveBlockedLog(Context context, ArrayAdapter<?> adapter) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        List<Object> list = new ArrayList<Object>();
        for (int arrayIndex=0;arrayIndex < adapter.getCount();arrayIndex++) {
            list.add( adapter.getItem(arrayIndex) );
        }

        String jsonText = gson.toJson(list);

        // Save the serialized list.
        prefsEditor.putString(Constants.KEY_BLOCKED_LOG, jsonText);
        prefsEditor.commit();
    }

    /**
     * Returns an empty list when nothing is stored. Otherwise it returns the stored log, sorted by
     * BlockedContact's natural order.
     */
    public static ArrayList<BlockedContact> getBlockedListLog(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        ArrayList<BlockedContact> blockedList = new ArrayList<>();

        String jsonText = appSharedPrefs.getString(Constants.KEY_BLOCKED_LOG, "");

        if (jsonText != null && !"".equals(jsonText)) {
            Type type = new TypeToken<List<BlockedContact>>(){}.getType();
            blockedList = gson.fromJson(jsonText, type);
            Collections.sort(blockedList);
        }

        return blockedList;
    }

    /**
     * Fills the adapter with the sorted log. If nothing is stored, the adapter is left as it was
     * instead of being cleared.
     */
    public static void readBlockedListLog(Context context, ArrayAdapter<BlockedContact> blockedArrayAdapter) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        ArrayList<BlockedContact> blockedList;

        String jsonText = appSharedPrefs.getString(Constants.KEY_BLOCKED_LOG, "");

        if (jsonText != null && !"".equals(jsonText)) {
            Type type = new TypeToken<List<BlockedContact>>(){}.getType();
            blockedList = gson.fromJson(jsonText, type);
            Collections.sort(blockedList);

            blockedArrayAdapter.clear();
            for (int index = 0; index < blockedList.size(); index++) {
                BlockedContact current = blockedList.get(index);
                blockedArrayAdapter.add(current);
            }
        }
    }

    /**
     * Reads the allowed list straight from preferences, sorted, or returns an empty list when none
     * is stored. getAllowedNumbers caches the result.
     */
    public static ArrayList<BlockedContact> readAllowedNumbers(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        ArrayList<BlockedContact> allowedNumbers = new ArrayList<>();

        String jsonText = appSharedPrefs.getString(Constants.KEY_ALLOWED_NUMBERS, "");

        if (jsonText != null && !"".equals(jsonText)) {
            Type type = new TypeToken<List<BlockedContact>>(){}.getType();
            allowedNumbers = gson.fromJson(jsonText, type);
            Collections.sort(allowedNumbers);
        }

        return allowedNumbers;
    }

    /**
     * Matches the shape of the old locally stored JSON. Gson maps by field name, so these names
     * must stay exactly as they are for old data to load.
     */
    class LegacyBlockedNumber {
        boolean mBlockCall;
        boolean mBlockSms;
        String number;
        long timeBlocked;
        boolean mSendToVoiceMail;
    }

    /**
     * Converts each legacy entry to a BlockedContact and adds it to the database. The legacy JSON
     * is left in preferences. Running the migration only once depends on the flag that onCreate
     * sets.
     */
    public static void migrateOldBlockedNumbers(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        ArrayList<LegacyBlockedNumber> blockedList = new ArrayList<>();

        // Read the locally stored legacy list.
        String jsonText = appSharedPrefs.getString(Constants.KEY_BLOCKED_NUMBERS, "");


        if (jsonText != null && !"".equals(jsonText)) {
            Type type = new TypeToken<List<LegacyBlockedNumber>>(){}.getType();
            blockedList = gson.fromJson(jsonText, type);
            for (LegacyBlockedNumber blockedNumber : blockedList) {
                BlockedContact contact = new BlockedContact(context, blockedNumber);
                DatabaseUtils.addNumberToDB(context, contact);
            }
        }
    }

    /**
     * Persists the allowed list and points the in-memory cache at the same list object, so
     * getAllowedNumbers sees the change without reading it again. It then broadcasts
     * UPDATE_ALLOWED_LIST.
     */
    public static void saveAllowedNumbers(Context context, ArrayList<BlockedContact> list) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();
        String jsonText = gson.toJson(list);

        // Save the serialized list.
        prefsEditor.putString(Constants.KEY_ALLOWED_NUMBERS, jsonText);
        prefsEditor.commit();
        BlockNumberService.mCachedWhiteList = list;
        context.sendBroadcast(new Intent().setAction(Constants.UPDATE_ALLOWED_LIST));
    }

    /**
     * Shows allowed numbers in reverse stored order, so the last saved entry comes first. Unlike
     * readAllowedNumbers, it does not sort them.
     */
    public static void readAllowedNumbersList(Context context, ArrayAdapter<BlockedContact> blockedArrayAdapter) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        Gson gson = new Gson();

        ArrayList<BlockedContact> allowedNumbersList;

        String jsonText = appSharedPrefs.getString(Constants.KEY_ALLOWED_NUMBERS, "");

        if (jsonText != null && !"".equals(jsonText)) {
            Type type = new TypeToken<List<BlockedContact>>(){}.getType();
            allowedNumbersList = gson.fromJson(jsonText, type);

            blockedArrayAdapter.clear();
            Collections.reverse(allowedNumbersList);
            for (int index = 0; index < allowedNumbersList.size(); index++) {
                BlockedContact current = allowedNumbersList.get(index);
                blockedArrayAdapter.add(current);
            }
        }
    }

    /**
     * Null means the blocked list has not been loaded. getBlockedNumbers uses that to start a
     * database read.
     */
    private static ArrayList<BlockedContact> mCachedBlackList = null;

    /**
     * Returns an empty list instead of null before the cache is loaded.
     */
    public static ArrayList<BlockedContact> getCachedBlackList() {
        if (mCachedBlackList != null) {
            return mCachedBlackList;
        }

        return new ArrayList<>();
    }

    /**
     * When a list already exists, the swap runs while holding the lock of the old list object. The
     * first assignment takes no lock.
     */
    public static void setSafeCachedBlackList(ArrayList<BlockedContact> blackList) {
        if (mCachedBlackList == null) {
            mCachedBlackList = blackList;
        } else {
            synchronized (mCachedBlackList) {
                Log.d(DEBUG_TAG, ":::blockedCacheSet: " + mCachedBlackList.toString());
                mCachedBlackList = blackList;
            }
        }
    }

    /**
     * Returns the cached blocked list. If the cache is empty it starts DatabaseUtils.initReadQuery
     * and returns null for this call, so the first lookups after start can report nothing blocked.
     */
    public static ArrayList<BlockedContact> getBlockedNumbers(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        if (BlockNumberService.mCachedBlackList != null) {
            return BlockNumberService.mCachedBlackList;
        } else {
            DatabaseUtils.initReadQuery(context);
        }
        return null;
    }

    /**
     * Lazily loads the allowed list from preferences on the first call and serves the cached list
     * afterwards.
     */
    public static ArrayList<BlockedContact> getAllowedNumbers(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }

        ArrayList<BlockedContact> whiteList;
        if (BlockNumberService.mCachedWhiteList != null) {
            whiteList = BlockNumberService.mCachedWhiteList;
        } else {
            whiteList = readAllowedNumbers(context);
            BlockNumberService.mCachedWhiteList = whiteList;

        }
        return whiteList;
    }

    /**
     * Public static cache of the allowed list. saveAllowedNumbers and getAllowedNumbers both
     * assign it.
     */
    public static ArrayList<BlockedContact> mCachedWhiteList = null;
    /**
     * Returns true if any phone number in Contacts matches according to PhoneNumberUtils.compare.
     * A query failure is logged and counts as no match.
     */
    public static boolean compareToContactsList(Context context, final String phoneNumber)
    {
        boolean result = false;
        Cursor contacts = null;
        try {
            contacts = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,null,null, null);
            if (contacts != null) {
                while (contacts.moveToNext()) {
                    String number = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (PhoneNumberUtils.compare(phoneNumber,number)) {
                        // Returning here still runs the finally block, so the cursor is closed on
                        // an early match too.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }
        return result;
    }

    /**
     * Returns the number of the first call-log row in the default sort order. It returns "" for an
     * empty log (after showing a toast), for a null cursor or on any exception. On M and later it
     * returns null after asking for the permission, if READ_CALL_LOG is missing.
     */
    public static String getLastCallNumber(Activity activity){
        String lastCallNumber;
        try
        {
            lastCallNumber = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestCallLogPermissions(activity, activity.findViewById(android.R.id.content));
                    return null;
                }
            }

            Uri callLogUri = CallLog.Calls.CONTENT_URI;
            Cursor managedCursor = activity.getContentResolver().query( callLogUri, null, null,null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if ( managedCursor!=null ) {
                // The cursor is moved once. If it lands after the last row, the call log is empty.
                managedCursor.moveToNext();
                if (managedCursor.isAfterLast()) {
                    String message = activity.getString(R.string.call_log_empty);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    lastCallNumber = "";
                } else {
                    lastCallNumber = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                }
                managedCursor.close();
            }
        }
        catch (Exception e)
        {
            lastCallNumber = "";
        }
        return lastCallNumber;
    }

}
