/*
 * Drives the home-screen weather widget for every instance of this provider at once. onReceive
 * dispatches custom actions: a skin click reloads the saved background, a refresh click shows a
 * spinner for five seconds and reschedules refresh, and an update action renders the
 * WeatherSetModel it carries. Main-app install or removal swaps the corner icon and the body click
 * target. Lifecycle callbacks start the periodic refresh on enable and update, and stop the
 * service and alarm on disable. Rendering pushes one full RemoteViews, then layers background,
 * icons and click PendingIntents on top with partial updates.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppLogger;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PreferenceUtil;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Key of the saved background image, re-read from preferences each time applySkinBackground
     * runs.
     */
    private String backgroundKey;
    /**
     * Set true by updateWidgetViews once it has a weather model; onUpdate checks it only after
     * scheduling refresh.
     */
    private boolean isUpdating = false;

    /**
     * Sends an implicit broadcast carrying only the action, used for the action strings handled in
     * onReceive. Any exception is printed and swallowed, so callers never see a failure.
     */
    public static void sendBroadcastAction(Context context, String actionString) {

        try {
            Intent intent = new Intent(actionString);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts reach onUpdate, onEnabled,
        // onDeleted and onDisabled; those actions then match no case below.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.house.CLICK_SKIN":
                applySkinBackground(context);
                break;
            case "com.weather.widget.house.CLICK_REFRESH"://点击刷新图标
                AppLogger.logEvent("点击刷新按钮");
                showRefreshProgress(context);
                break;
            case "com.weather.widget.house.ACTION_UPDATE_WEATHER":
                // The model comes as a Parcelable extra; if it is absent the argument is null and
                // updateWidgetViews returns at once.
                updateWidgetViews(
                        context, -1,
                                intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.weather.widget.house.INSTALLED_MAINAPP":
                AppLogger.logEvent("激活天气主app");
                // Both steps are partial updates, so the rest of the rendered widget is kept.
                showSettingsIcon(context);
                setupWidgetClick(context);
                break;
            case "com.weather.widget.house.REMOVE_MAINAPP":
                AppLogger.logEvent("移除主天气app");
                showWeatherLogo(context);
                setupWidgetClickInFallback(context);
                break;
        }
    }

    private void applySkinBackground(Context context) {
        backgroundKey = PreferenceUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A missing or empty key leaves the current background as it is.
        if (backgroundKey != null && !backgroundKey.equals("")) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap bitmap = BitmapUtil.loadBitmap(backgroundKey);
            bitmap = BitmapUtil.transform(bitmap, 2);
            updateViews.setImageViewBitmap(R.id.widget_background, bitmap);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Only the background image changes, on every instance of the widget.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // This runs before the isUpdating check, so each update reschedules the alarm and fires a
        // service refresh even when rendering is skipped.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (isUpdating) {
            return;
        }

        WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();

        // With no cached model the widget stays as it is until an ACTION_UPDATE_WEATHER broadcast
        // brings data.
        if (weatherSetModel != null) {
            updateWidgetViews(context, 0, weatherSetModel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. The service is stopped and the repeating alarm
        // cancelled, so no refresh fires with no widget to show it.
        AppLogger.logEvent("移除桌面小部件");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Shows a spinner in place of the refresh icon and swaps them back after 5000 ms, whether or
     * not new data has arrived by then.
     */
    private void showRefreshProgress(final Context context) {
        RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        updateView.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        updateView.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // A new Timer is created on each click. The restore runs on its thread and then ends it.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

                updateView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                updateView.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateView);
                timer.cancel();
            }
        };
        timer.schedule(task, 5000);

        // The spinner is pushed only after the timer is set. This is also a partial update, so the
        // weather content stays.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateView);
    }

    /**
     * Renders a model into the widget: current city, description, icon and temperature, today's
     * max and min, and up to four later days as rows. Nothing happens without a weather model or a
     * WeatherConfig from App.
     */
    public void updateWidgetViews(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null || weatherSetModel.getWeatherModel() == null) {
            return;
        }

        // Set before the config check, so it is already true if rendering stops for want of a
        // config.
        isUpdating = true;

        WeatherModel weather = weatherSetModel.getWeatherModel();
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();

        if (weatherConfig == null) {
            return;
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        updateViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        updateViews.setViewVisibility(R.id.loading_error, View.GONE);
        updateViews.setTextViewText(R.id.city, weather.getCity());
        updateViews.setTextViewText(R.id.weather_des, weather.getWeatherDesc());

        // Pixel size for the temperature text drawn into a bitmap below.
        int px = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        updateViews.setImageViewResource(R.id.icon_weather, getWeatherIconResource(weather.getWeatherIconID()));
        // A unit of 0 selects the plain temperature fields and any other value the Fahrenheit
        // ones; the same rule is repeated for each daily row. Drawing the text as a bitmap lets it
        // use FontUtil's typeface. The int cast truncates toward zero, so 23.7 shows as 23° and
        // -2.5 as -2°.
        if (weatherConfig.getTemperatureUnit() == 0) {

            updateViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context
                    , String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTemp())
                    , FontUtil.getTypeface(), px, Color.WHITE));

        } else {
            updateViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context
                    , String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTempFah())
                    , FontUtil.getTypeface(), px, Color.WHITE));

        }

        WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> daysList;
            // At most five days are used: with seven entries, indexes 0 to 4 are kept. The first
            // fills the max/min text and the other four become rows.
            if (dailyModel.getWeathers().size() > 5) {
                daysList = dailyModel.getWeathers().subList(0, 5);
            } else {
                daysList = dailyModel.getWeathers();
            }

            // Rows are cleared first so repeated renders do not keep adding rows to the container.
            updateViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < daysList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherInfo = daysList.get(i);
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherInfo.getTempMax(), (int) weatherInfo.getTempMin()));
                    } else {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherInfo.getTempMaxFah(), (int) weatherInfo.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemRemoteView = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        itemRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherInfo.getTempMax(), (int) weatherInfo.getTempMin()));

                    } else {
                        itemRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherInfo.getTempMaxFah(), (int) weatherInfo.getTempMinFah()));
                    }
                    // The row label is the weekday formatted from the entry's dt value.
                    itemRemoteView.setTextViewText(R.id.item_week, DateFormatUtil.formatWeekday(weatherInfo.getDt()));
                    itemRemoteView.setImageViewResource(R.id.item_weather, getWeatherIconResource(weatherInfo.getWeatherIconID()));
                    updateViews.addView(R.id.linearLayout, itemRemoteView);
                }
            }
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A full update replaces the whole layout, dropping anything set earlier only by partial
        // updates, so those are applied again below.
        manager.updateAppWidget(thisWidget, updateViews);
        // Background, corner icon and clicks go on top as partial updates, so they stay.
        applySkinBackground(context);
        RemoteViews clickViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        bindClickHandlers(context, clickViews);
        // clickViews holds only the skin and refresh click targets, so this partial update leaves
        // the freshly rendered content intact.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), clickViews);
    }

    /**
     * Maps a weather icon ID to a drawable. Several IDs share an icon: 6 and 7 are broken clouds,
     * 8 and 9 fog, 11 to 14 and 19 rain, and 15, 17 and 18 snow. An ID with no case, such as 0 or
     * 25, keeps the clear icon; for example, 13 returns rain.
     */
    public int getWeatherIconResource(int weatherIconID) {

        int weatherIcon = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                weatherIcon = R.mipmap.nt_clear;
                break;
            case 2:
                weatherIcon = R.mipmap.fewclouds;
                break;
            case 3:
                weatherIcon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                weatherIcon = R.mipmap.scatteredclouds;
                break;
            case 5:
                weatherIcon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
            case 7:
                weatherIcon = R.mipmap.brokenclouds;
                break;
            case 8:
            case 9:
                weatherIcon = R.mipmap.fog;
                break;
            case 10:
                weatherIcon = R.mipmap.hazy;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                weatherIcon = R.mipmap.rain;
                break;
            case 15:
                weatherIcon = R.mipmap.snow;
                break;
            case 16:
                weatherIcon = R.mipmap.tstorms;
                break;
            case 17:
            case 18:
                weatherIcon = R.mipmap.snow;
                break;
            case 19:
                weatherIcon = R.mipmap.rain;
                break;
        }
        return weatherIcon;
    }

    /**
     * Launches the app named below on a new task, clearing activities above it. If no launch
     * intent exists, the resulting exception is printed and swallowed.
     */
    public void openMainApp(Context context) {

        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the weather logo in the corner slot and points its click at the service with
     * CLICK_WIDGET, the same action used for the widget body. This is the look used when the main
     * app is absent.
     */
    public void showWeatherLogo(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            updateViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(
                    context, 0, new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.house.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
    }

    /**
     * Shows the settings icon in the corner slot with a CLICK_SETTING click to the service; used
     * when the main app is present.
     */
    public void showSettingsIcon(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        updateViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(
                context, 0, new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.house.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
    }

    /**
     * Sets the widget body click to the same CLICK_WIDGET service action as setupWidgetClick. This
     * version only adds a guard that prints and swallows any exception while building it.
     */
    public void setupWidgetClickInFallback(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            updateViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(
                    context, 0, new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.house.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
    }

    public void setupWidgetClick(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(
                context, 0, new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.house.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
    }

    /**
     * The icon and body-click helpers push their own partial updates. The skin and refresh targets
     * are only set on updateViews and take effect when the caller pushes it.
     */
    private void bindClickHandlers(Context context, RemoteViews updateViews) {
        // The main-app check picks which icon helper runs, and the check after it picks the body
        // click helper; each helper pushes its own partial update at once.
        if (!AppStateUtil.isMainAppInstalled(context)) {
            showWeatherLogo(context);
        } else {
            showSettingsIcon(context);
        }
        if (!AppStateUtil.isMainAppInstalled(context)) {
            setupWidgetClickInFallback(context);
        } else {
            setupWidgetClick(context);
        }
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.house.CLICK_SKIN");
        // Every service PendingIntent in this class uses request code 0. The differing actions
        // keep them apart, so FLAG_UPDATE_CURRENT on one never replaces another.
        updateViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(
                context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.house.CLICK_REFRESH");

        updateViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(
                context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
