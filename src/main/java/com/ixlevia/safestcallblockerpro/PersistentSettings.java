/*
 * Wraps the default SharedPreferences of the application context, so every instance reads and
 * writes the same store and holds on to no activity. Writes use apply, which changes the values in
 * memory at once and saves them to disk in the background.
 */
package com.ixlevia.safestcallblockerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class PersistentSettings {
    private final SharedPreferences mPrefs;

    private PersistentSettings(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static PersistentSettings getInstance(Context context) {
        return new PersistentSettings(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }
}
