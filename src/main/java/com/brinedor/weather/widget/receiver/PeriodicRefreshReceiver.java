/*
 * Runs a repeating, roughly half-hourly weather refresh. schedulePeriodicRefresh requests weather
 * from WeatherClientService at once, then replaces any existing alarm with an inexact repeating
 * one whose PendingIntent starts that service with PERIODIC_ALARM_ACTION. cancelPeriodicRefresh
 * rebuilds an equal PendingIntent to remove that alarm. onReceive turns the same action into a
 * weather request, but only while WidgetSwitch and AppStateUtil.isRefreshEnabled are both on.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.WidgetSwitch;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long ONE_MILLION = 1000000L;

    /**
     * Millisecond units: HOUR_MS is 1000 * 60 * 60 = 3,600,000, well within int range.
     */
    public static final int SECOND_MS = 1000;
    public static final int MINUTE_MS = SECOND_MS * 60;
    public static final int HOUR_MS = MINUTE_MS * 60;

    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.house.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The switch checks come before the null checks, so while refresh is off every broadcast
        // is dropped.
        if(!WidgetSwitch.isEnabled() || !AppStateUtil.isRefreshEnabled(context)){
            return;
        }
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context
                        , "com.weather.widget.houseservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    public static void schedulePeriodicRefresh(Context context) {
        if(!WidgetSwitch.isEnabled()){
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);


        // Also, fire refresh.
        WeatherClientService.startWithAction(context, "com.weather.widget.houseservice.REQUEST_WEATHER_DAT");
        // Request code 0 with the same component and action matches the PendingIntent built in
        // cancelPeriodicRefresh, so each can find the other's alarm.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, new Intent(context, WeatherClientService.class)
                        .setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling first means repeated calls keep a single alarm instead of stacking them.
        // Those calls come from widget updates, clicks, screen-on and install.
        am.cancel(pendingIntent);
        // The elapsed-realtime clock counts deep sleep and wakes the device, and the first run
        // comes one interval after scheduling.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent);

    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, new Intent(context, WeatherClientService.class)
                        .setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

}
