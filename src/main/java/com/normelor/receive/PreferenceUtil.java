package com.normelor.receive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default preferences. init must run once, when the app starts, before
 * any getter.
 */
public class PreferenceUtil {
    /**
     * Null until init runs, so any getter called earlier throws NullPointerException.
     */
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(String key, int defValue) {
        return sPreferences.getInt(key, defValue);
    }

    public static void commitInt(String key, int value) {
        // commit writes synchronously, so the value is stored by the time this returns.
        sPreferences.edit().putInt(key, value).commit();
    }
}
