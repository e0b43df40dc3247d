/*
 * Wraps one private preferences file with typed reads that return the caller's default when the
 * key is absent, and one long write.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's settings, all in one private SharedPreferences file.
 */
public class PreferenceUtil {
    public static final String PREFS_NAME = "weather_widget";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply updates memory at once and disk in the background, so a read right after sees the
        // new value.
        prefs(context).edit().putLong(key, value).apply();
    }
}
