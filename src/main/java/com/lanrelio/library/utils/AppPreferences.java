/*
 * Every call fetches the default preferences of the kept context anew, and each add opens its own
 * editor and commits with apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.lanrelio.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the application's default shared preferences.
 */
public class AppPreferences {

    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void add(String key, boolean value) {
        getDefaultSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public void add(String key, int value) {
        getDefaultSharedPreferences().edit().putInt(key, value).apply();
    }

    /**
     * A key stored with another type, such as an int from add, makes this throw
     * ClassCastException.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getDefaultSharedPreferences().getBoolean(key, defValue);
    }
}
