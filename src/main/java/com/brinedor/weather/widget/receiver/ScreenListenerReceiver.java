/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a wall-clock
 * time saved under the screen_on preference. With the main app installed it reschedules the
 * periodic refresh, which also fires one at once. Otherwise it asks the widget to run its
 * refresh-click handling.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PreferenceUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        // A default of 0 lets the first screen-on always pass.
        long lastRefreshTime = PreferenceUtil.getLong(context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();

        // With 600,000 ms as the gap, a last time of 1,000,000 and a current time of 1,500,000
        // differ by only 500,000, so nothing happens.
        if ((currentTime - lastRefreshTime) >= REFRESH_INTERVAL_MS) {
            PreferenceUtil.putLong(context, "screen_on", currentTime);
            if (AppStateUtil.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.house.CLICK_REFRESH");
            }
        }
    }
}
