/*
 * Drives the widget as the launcher and the system would, one named step at a time, then delivers
 * every broadcast and service start that follows before returning. Unlike the system, package
 * changes go straight to a new InstallationReceiver instead of being broadcast, so no other
 * receiver hears them.
 */
package com.brinedor.weather.widget.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.RemoteViews;

import com.brinedor.temperature.weather.MainAppProvider;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launcher and the system that host the widget, under Robolectric. Runs the
 * steps of -Dsteps in order and prints after each one what the widget shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {

    public static final String MAIN_APP = "com.brinedor.temperature.weather";

    public final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(app, WidgetProvider.class);
    private final List<Integer> placed = new ArrayList<>();
    private int nextId = 1;
    public String lastActivity = "none";
    /** The service's start actions, and "stop" where it stopped, in order. */
    public final List<String> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                int from = services.size();
                perform(step);
                System.out.println(step + " | " + describe() + " | service: " + services.subList(from, services.size()));
            }
        }
    }

    /** Does what the launcher or the system would for one step, then delivers all that follows. */
    public void perform(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        String pkg = arg == null ? MAIN_APP : arg;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        switch (parts[0]) {
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                packages.installPackage(info);
                if (MAIN_APP.equals(pkg)) {
                    ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
                    packages.addActivityIfNotPresent(launcher);
                    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                    filter.addCategory(Intent.CATEGORY_LAUNCHER);
                    packages.addIntentFilterForActivity(launcher, filter);
                    Robolectric.setupContentProvider(MainAppProvider.class, MainAppProvider.AUTHORITY);
                }
                new InstallationReceiver().onReceive(app,
                        new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
                break;
            case "uninstall":
                packages.deletePackage(pkg);
                if (MAIN_APP.equals(pkg)) {
                    ShadowContentResolver.registerProviderInternal(MainAppProvider.AUTHORITY, null);
                }
                new InstallationReceiver().onReceive(app,
                        new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
                break;
            case "place":
                int id = nextId++;
                widgets().bindAppWidgetId(id, provider);
                AppWidgetManager.getInstance(app).updateAppWidget(id,
                        new RemoteViews(app.getPackageName(), R.layout.weather_widget));
                placed.add(id);
                if (placed.size() == 1) {
                    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
                }
                app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
                break;
            case "remove":
                // Only ACTION_APPWIDGET_DISABLED is sent, after the last removal; the system would
                // also send ACTION_APPWIDGET_DELETED for each removed id, which this step never
                // does.
                widgets().removeWidget(placed.remove(placed.size() - 1));
                if (placed.isEmpty()) {
                    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
                }
                break;
            case "click":
                view(arg).performClick();
                break;
            case "restart":
                widgets().restartLauncher();
                break;
            case "alarm":
                // Fires the earliest alarm's PendingIntent at once, without moving the clock to
                // its trigger time as the system would, and leaves it scheduled.
                shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
                break;
            case "screen_on":
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                break;
            case "wait":
                Thread.sleep(Long.parseLong(arg));
                ShadowSystemClock.advanceBy(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "background":
                app.getSharedPreferences(PreferenceUtil.PREFS_NAME, 0).edit()
                        .putString("KEY_LASTEST_WIDGET_BACKGROUND", arg).apply();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** Delivers broadcasts and runs each service the app started, as the system would. */
    public void settle() {
        for (Intent service; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((service = shadowOf(app).getNextStartedService()) == null) {
                break;
            }
            services.add(service.getAction().substring(service.getAction().lastIndexOf('.') + 1));
            // Each start builds a new service instance with onCreate and start id 1, whereas the
            // system reuses a running instance and counts start ids up.
            Robolectric.buildService(WeatherClientService.class, service).create().startCommand(0, 1);
        }
        if (shadowOf(app).getNextStoppedService() != null) {
            services.add("stop");
        }
        for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; ) {
            lastActivity = activity.getComponent() != null
                    ? activity.getComponent().flattenToShortString() : activity.getAction();
        }
    }

    public ShadowWidgetManager widgets() {
        return Shadow.extract(AppWidgetManager.getInstance(app));
    }

    public AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    /** The view of that id on the first placed instance. */
    public View view(String name) {
        return widgets().getViewFor(placed.get(0))
                .findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    public String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    /** The name of the icon resource an image view shows. */
    public String icon(View view) {
        int resource = ReflectionHelpers.getField(view, "mResource");
        return view.getVisibility() != View.VISIBLE || resource == 0
                ? "-" : app.getResources().getResourceEntryName(resource);
    }

    public String describe() {
        String after = " | activity: " + lastActivity + " | alarm: "
                + (shadowOf(alarms()).peekNextScheduledAlarm() != null ? "armed" : "none");
        if (placed.isEmpty()) {
            return "no widget placed" + after;
        }
        StringBuilder rows = new StringBuilder();
        ViewGroup list = (ViewGroup) view("linearLayout");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i == 0 ? "" : "; ").append(text(row.findViewById(R.id.item_week))).append(' ')
                    .append(icon(row.findViewById(R.id.item_weather))).append(' ')
                    .append(text(row.findViewById(R.id.item_temp)));
        }
        StringBuilder showing = new StringBuilder();
        for (String name : new String[]{"loading_error", "iv_refresh", "progress", "relativeLayout"}) {
            showing.append(view(name).getVisibility() == View.VISIBLE ? " " + name : "");
        }
        return text(view("city")) + ", " + text(view("weather_des")) + ", " + text(view("max_min"))
                + " | rows: " + rows + " | icons: weather=" + icon(view("icon_weather"))
                + " corner=" + icon(view("iv_setting")) + " | showing:" + showing + " | background: "
                + (((ImageView) view("widget_background")).getDrawable() != null ? "set" : "none") + after;
    }
}
