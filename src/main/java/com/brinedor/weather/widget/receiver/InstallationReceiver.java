/*
 * Listens for package added and removed broadcasts and acts only when the affected package is the
 * one named in the checks below. On install it notifies the widget, launches that app when
 * AppStateUtil reports it installed, and starts the periodic refresh. On removal it only notifies
 * the widget.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppLogger;
import com.brinedor.weather.widget.util.AppStateUtil;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts name the package in their data URI, so without data there is nothing
        // to match.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // For a URI such as package:a.b, the scheme-specific part is a.b.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    AppLogger.logEvent("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.house.INSTALLED_MAINAPP");
                    if (AppStateUtil.isMainAppInstalled(context)) {
                        PackageManager pm = context.getPackageManager();
                        // A failed launch is ignored so the refresh scheduling below still runs.
                        try {
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                        }
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    AppLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.house.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
