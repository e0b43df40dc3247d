/*
 * Logs each event at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "WeatherWidget";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
