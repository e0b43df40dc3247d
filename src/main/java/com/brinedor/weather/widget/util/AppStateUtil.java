/*
 * Tells whether the main app's package is installed and whether refresh is switched on in the
 * widget's preferences.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppStateUtil {
    public static final String KEY_REFRESH_ENABLED = "refresh_enabled";

    public static boolean isMainAppInstalled(Context context) {
        try {
            // A missing package throws NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The refresh setting reads as on until it is stored as off.
     */
    public static boolean isRefreshEnabled(Context context) {
        return PreferenceUtil.getBoolean(context, KEY_REFRESH_ENABLED, true);
    }
}
