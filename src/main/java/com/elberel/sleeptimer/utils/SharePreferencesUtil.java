/*
 * Thin wrapper around one SharedPreferences file, with typed getters and setters; the static
 * factories are the only way to create one. Each factory call builds a new wrapper.
 * Context.getSharedPreferences returns the same underlying object for a given file name, so values
 * written through one wrapper are seen by the others. Writes use apply(), which updates memory at
 * once and saves to disk asynchronously.
 */
package com.elberel.sleeptimer.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferencesUtil {
    public static final String APP_DATA = "app_data";
    public static final String BATERRY = "battery_enable";
    public static final String BATERRY_RESTRICTION = "battery_value";
    public static final String DARK_THEME = "dark_theme";
    public static final String EVERY_DAYS = "every_days";
    public static final String PREMIUM_DATE = "premium_date";
    public static final String SHOW_GUIDE = "show_guide";

    private SharedPreferences sharedPreferences;

    /**
     * Private, so the preferences field is always set by a factory before any getter or setter
     * runs.
     */
    private SharePreferencesUtil() {
    }

    public static SharePreferencesUtil newInstance(Context context, String filename) {
        SharePreferencesUtil sharePreferencesUtil = new SharePreferencesUtil();
        sharePreferencesUtil.sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

        return sharePreferencesUtil;
    }

    /**
     * Equivalent to the two-argument factory with APP_DATA.
     */
    public static SharePreferencesUtil newInstance(Context context) {
        SharePreferencesUtil sharePreferencesUtil = new SharePreferencesUtil();
        sharePreferencesUtil.sharedPreferences = context.getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);

        return sharePreferencesUtil;
    }

    /**
     * A missing key reads as false; getInt(key) likewise reads 0.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Each put opens and applies its own editor, so several puts in a row are separate
     * asynchronous commits.
     */
    public void putBoolen(String key, boolean bool) {
        sharedPreferences.edit().putBoolean(key, bool).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sharedPreferences.getBoolean(key, def);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return sharedPreferences.getInt(key, def);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns def, which may be null, when the key is absent; a value of another type stored under
     * the key makes the getter throw ClassCastException.
     */
    public String getString(String key, String def) {
        return sharedPreferences.getString(key, def);
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
