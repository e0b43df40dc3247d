/*
 * Handles each start on the main thread by its action and returns START_NOT_STICKY, so the system
 * does not recreate the service just to redeliver nothing. A weather request reads the main app's
 * data across processes and broadcasts it; alarm, refresh and skin actions go back to
 * WidgetProvider as broadcasts; the two taps start the main app or its settings screen.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * Takes the widget's taps and the periodic alarm, and fetches the main app's weather for the
 * provider.
 */
public class WeatherClientService extends Service {

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "com.weather.widget.houseservice.REQUEST_WEATHER_DAT":
                Intent update = new Intent("com.weather.widget.house.ACTION_UPDATE_WEATHER");
                // The extra is null when the main app is absent or has nothing to give, and the
                // broadcast is sent anyway.
                update.putExtra("INTENT_KEY_DATA", WeatherDataManager.getInstance(this).getWeatherSetModel());
                sendBroadcast(update);
                break;
            // PeriodicRefreshReceiver and the provider decide what these do.
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.house.CLICK_REFRESH":
            case "com.weather.widget.house.CLICK_SKIN":
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.weather.widget.house.CLICK_WIDGET":
                new WidgetProvider().openMainApp(this);
                break;
            case "com.weather.widget.house.CLICK_SETTING":
                try {
                    // NEW_TASK is required to start an activity from a service context; if the
                    // main app lacks this screen, the exception is only printed.
                    startActivity(new Intent("com.brinedor.temperature.weather.SETTINGS")
                            .setPackage("com.brinedor.temperature.weather")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
        return START_NOT_STICKY;
    }
}
