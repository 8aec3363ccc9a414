/*
 * Static access to the default SharedPreferences of the application context. Typed getters return
 * the stored value or the caller's default, setters write one value each with apply(), and change
 * listeners attach to the same store.
 */
package com.mobile.mother.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mobile.mother.app.MainApplication;

/**
 * Reads and writes the default SharedPreferences, where the settings screen keeps its values too.
 */
public class PrefUtils {

    /**
     * Looked up on each call through MainApplication.getContext(), so that context must be in
     * place before first use.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory store at once and writes to disk later, so a read right
        // after sees the new value.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void registerOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
