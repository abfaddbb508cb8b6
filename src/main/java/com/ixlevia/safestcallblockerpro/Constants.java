/*
 * Gathers the values the app's parts must agree on, so the sender and receiver of an intent, or
 * the reader and writer of a preference, use the same key. Changing a key here changes where
 * stored values are looked for, and values saved under the old key are no longer found.
 */
package com.ixlevia.safestcallblockerpro;

/**
 * Intent actions and extras, preference keys and settings keys shared by the service and the
 * screens.
 */
public class Constants {
    // This is the Pro build, which shows no ads.
    public static final boolean ads = false;

    /**
     * Used as the notification id, so each blocked-call notification replaces the one before it.
     */
    public static final int NOTIFICATION_ID = 1;
    // Hung-up call notifications stop once a number has called this many times.
    public static final int CALL_BLOCK_THRESHOLD = 3;

    // Intent actions
    public static final String UPDATE_BLOCKED_LIST = "com.ixlevia.safestcallblockerpro.UPDATE_BLOCKED_LIST";
    public static final String UPDATE_ALLOWED_LIST = "com.ixlevia.safestcallblockerpro.UPDATE_ALLOWED_LIST";
    public static final String NEW_ALLOWED_NUMBERS = "com.ixlevia.safestcallblockerpro.NEW_ALLOWED_NUMBERS";
    public static final String NEW_ALLOWED_NUMBER_MANUALLY = "com.ixlevia.safestcallblockerpro.NEW_ALLOWED_NUMBER_MANUALLY";
    public static final String REMOVE_ALLOWED_NUMBERS = "com.ixlevia.safestcallblockerpro.REMOVE_ALLOWED_NUMBERS";
    /** Signature permission that senders of the three allowed-number broadcasts must hold. */
    public static final String ALLOWED_NUMBERS_PERMISSION = "com.ixlevia.safestcallblockerpro.permission.ALLOWED_NUMBERS";

    // Intent extras
    public static final String ACTION_SHOW_LOG = "action_show_log";
    public static final String ADD_LIST_TYPE = "add_list_type";
    /**
     * The value both selection dialogs put under ADD_LIST_TYPE.
     */
    public static final int OUTGOING_CALLS = 1;
    public static final String EXTRA_NEW_CALL = "extra_new_call";
    public static final String EXTRA_REMOVE_CALL = "extra_remove_call";
    /**
     * The picked contact's id, sent with EXTRA_NAME to the contacts listing screen.
     */
    public static final String EXTRA_PHONE_ID = "extra_phone_id";
    public static final String EXTRA_NAME = "extra_name";

    // Preference keys
    public static final String KEY_BLOCKED_NUMBERS = "blocked_numbers";
    public static final String KEY_ALLOWED_NUMBERS = "allowed_numbers";
    public static final String KEY_BLOCKED_LOG = "blocked_log";
    public static final String KEY_USE_BLACK_LIST = "use_black_list";
    public static final String KEY_USE_WHITE_LIST = "use_white_list";
    /**
     * Once set, later service starts read the database and do not move the legacy list again.
     */
    public static final String BLOCKED_NUMBERS_MIGRATED_TO_CLOUD = "blocked_numbers_migrated_to_cloud";

    // Settings keys
    public static final String SETTINGS_REMOVE_FROM_LOGS = "settings_remove_from_logs";
    public static final String SETTINGS_ANIMATIONS_ON = "settings_animations_on";
    public static final String SETTINGS_BLOCK_NONCONTACTS = "settings_block_noncontacts";
    public static final String SETTINGS_ALLOW_ALL_CONTACTS = "settings_allow_all_contacts";
    public static final String SETTINGS_SHOW_CALL_COUNT_NOTIFICATIONS = "settings_show_call_count_notifications";
}
