/*
 * Runs each widget job end to end through WidgetHost: steps drive install, placement, taps, alarms
 * and screen events, and assertions read the first placed instance's views, the alarm queue, the
 * short names of service starts and the last started activity. Weather comes either from the
 * provider's JSON file or from a broadcast sent here directly.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.WidgetHost;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each job of shared/jobs.md, run through the widget as the launcher and the system drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {

    /**
     * The service action's last dot-separated segment, which is how the host records each start.
     */
    private static final String REQUEST = "REQUEST_WEATHER_DAT";
    /**
     * How the host records a start of the main app's launcher activity: its component in short
     * form.
     */
    private static final String LAUNCHER = "com.brinedor.temperature.weather/.MainActivity";

    private final WidgetHost host = new WidgetHost();
    /**
     * The widget's own preferences file, used to flip settings or stamps that the widget reads.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences(PreferenceUtil.PREFS_NAME, 0);

    @After
    public void restoreWeatherFile() {
        System.clearProperty("weather");
    }

    private void steps(String... steps) throws Exception {
        for (String step : steps) {
            host.perform(step);
        }
    }

    private String text(String view) {
        return host.text(host.view(view));
    }

    private boolean showing(String view) {
        return host.view(view).getVisibility() == View.VISIBLE;
    }

    private Bitmap image(String view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) host.view(view)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * Renders the expected text with the widget's typeface, size and white, then compares pixels,
     * since the temperature is drawn as a bitmap.
     */
    private boolean tempShows(String text) {
        int px = host.app.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        return image("temp").sameAs(BitmapUtil.textToBitmap(host.app, text, FontUtil.getTypeface(), px, Color.WHITE));
    }

    /** Broadcasts weather for Thursday noon UTC and six days after, as the service does. */
    private void sendWeather(double current, double todayMax, double todayMin) {
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Day i gets max and min raised by i and icon 15 - i, so day 1 of a -3.7 max has -2.7
            // and icon 14, which maps to rain.
            days.add(new WeatherDailyModel.WeatherDailyInfo(1797508800L + 86400L * i, todayMax + i, todayMin + i, 15 - i));
        }
        host.app.sendBroadcast(new Intent("com.weather.widget.house.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA",
                new WeatherSetModel(new WeatherModel("Oslo", "Snow", current, 15), new WeatherDailyModel(days))));
        host.settle();
    }

    @Test
    public void placingTheWidgetArmsTheAlarmAndDrawsTheMainAppsWeather() throws Exception {
        steps("install");
        // Drops the starts caused by install, so the request checked below comes from placing.
        host.services.clear();
        steps("place");
        assertNotNull(shadowOf(host.alarms()).peekNextScheduledAlarm());
        assertTrue(host.services.contains(REQUEST));
        // Lisbon comes from the provider's default JSON file, since no broadcast is sent in this
        // test.
        assertEquals("Lisbon", text("city"));
        assertFalse(showing("loading_error"));
    }

    @Test
    public void weatherBroadcastDrawsCelsiusTruncatedTowardZeroWithRowsForDaysOneToFour() throws Exception {
        steps("install", "place", "background:src/main/res/mipmap/rain.png");
        // Truncation makes -3.7 show as -3, not the rounded -4, and today's min of -8.2 as -8.
        sendWeather(-3.7, -3.7, -8.2);
        steps("restart");
        assertNotNull(image("widget_background"));
        assertEquals("icon_settings", host.icon(host.view("iv_setting")));
        assertEquals("Snow", text("weather_des"));
        assertEquals("snow", host.icon(host.view("icon_weather")));
        assertTrue(tempShows("-3°"));
        assertEquals("-3°/-8°", text("max_min"));
        // Today is left out: day 3's max of -0.7 and day 4's 0.3 both show as 0°, and the bar
        // after Monday proves there are four rows.
        assertTrue(host.describe().contains("rows: Fri rain -2°/-7°; Sat rain -1°/-6°; Sun rain 0°/-5°; Mon rain 0°/-4° |"));

        // An update with no extra leaves the last drawn weather in place.
        host.app.sendBroadcast(new Intent("com.weather.widget.house.ACTION_UPDATE_WEATHER"));
        host.settle();
        assertEquals("Oslo", text("city"));
    }

    @Test
    public void anyOtherUnitDrawsFahrenheit() throws Exception {
        File file = File.createTempFile("weather", ".json");
        // Works only while the default file spells the unit exactly as "unit": 0.
        Files.write(file.toPath(), new String(Files.readAllBytes(Paths.get("stubs/weather.json")), "UTF-8")
                .replace("\"unit\": 0", "\"unit\": 1").getBytes("UTF-8"));
        System.setProperty("weather", file.getPath());
        steps("install", "place");
        // In °F, -3.7 gives 25.34, so 25°; -25.5 gives -13.9, so -13; -30 gives -22; day 1's -24.5
        // and -29 give -12.1 and -20.2.
        sendWeather(-3.7, -25.5, -30);
        assertTrue(tempShows("25°"));
        assertEquals("-13°/-22°", text("max_min"));
        assertTrue(host.describe().contains("rows: Fri rain -12°/-20°;"));
    }

    @Test
    public void refreshShowsTheSpinnerRequestsWeatherAndRearmsTheAlarm() throws Exception {
        steps("install", "place");
        host.services.clear();
        // After seven minutes, the alarm set at placing no longer equals a fresh one, so the check
        // below proves that the tap rearmed it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7));
        steps("click:iv_refresh");
        assertTrue(showing("progress"));
        assertFalse(showing("iv_refresh"));
        assertTrue(host.services.contains(REQUEST));
        assertEquals(SystemClock.elapsedRealtime() + 1800000L, shadowOf(host.alarms()).peekNextScheduledAlarm().triggerAtTime);
        // The spinner must be gone within 5.5 seconds, and the restart shows that the change was
        // kept for redraw.
        steps("wait:5500", "restart");
        assertTrue(showing("iv_refresh"));
        assertFalse(showing("progress"));
        assertEquals("Lisbon", text("city"));
    }

    @Test
    public void skinSetsTheStoredBackgroundScaledDownByTwoAndAnEmptyKeyNone() throws Exception {
        // An empty stored path leaves no background image.
        steps("install", "place", "background:", "click:iv_skin");
        assertNull(image("widget_background"));
        steps("background:src/main/res/mipmap/rain.png", "click:iv_skin");
        // 24 is the image file's width halved with integer division.
        assertEquals(24, image("widget_background").getWidth());
    }

    @Test
    public void tappingTheBodyOpensTheMainApp() throws Exception {
        steps("install", "place");
        // Installing already launched the main app, so the mark is reset to prove that the tap
        // does it.
        host.lastActivity = "none";
        steps("click:relativeLayout");
        assertEquals(LAUNCHER, host.lastActivity);
    }

    @Test
    public void tappingTheCornerOpensTheMainAppsSettings() throws Exception {
        steps("install", "place", "click:iv_setting");
        // The settings intent names a package but no component, so the host records its action.
        assertEquals("com.brinedor.temperature.weather.SETTINGS", host.lastActivity);
    }

    @Test
    public void installingTheMainAppShowsSettingsLaunchesItAndRefreshesWhileOtherPackagesAreIgnored() throws Exception {
        steps("place");
        assertTrue(showing("loading_error"));
        host.services.clear();
        steps("install:com.other.app");
        // An unrelated package leaves the corner icon hidden or empty, starts no activity and asks
        // for no weather.
        assertEquals("-", host.icon(host.view("iv_setting")));
        assertEquals("none", host.lastActivity);
        assertTrue(host.services.isEmpty());
        steps("install");
        assertEquals("icon_settings", host.icon(host.view("iv_setting")));
        assertEquals(LAUNCHER, host.lastActivity);
        assertTrue(host.services.contains(REQUEST));
    }

    @Test
    public void removingTheMainAppShowsTheLogoAndTheBodyTapFallsBack() throws Exception {
        steps("install", "place", "uninstall");
        // Reset after uninstalling, so only the tap below could set it.
        host.lastActivity = "none";
        assertEquals("weather_logo", host.icon(host.view("iv_setting")));
        steps("click:relativeLayout");
        assertEquals("none", host.lastActivity);
    }

    @Test
    public void theAlarmRequestsWeatherUnlessTheRefreshSettingIsOffOrNoWidgetIsPlaced() throws Exception {
        steps("install", "place");
        host.services.clear();
        steps("alarm");
        // The alarm's own start leads to exactly one weather request, in that order.
        assertEquals(List.of("PERIODIC_ALARM", REQUEST), host.services);

        prefs.edit().putBoolean(AppStateUtil.KEY_REFRESH_ENABLED, false).apply();
        host.services.clear();
        steps("alarm");
        assertFalse(host.services.contains(REQUEST));

        prefs.edit().putBoolean(AppStateUtil.KEY_REFRESH_ENABLED, true).apply();
        steps("remove");
        // Removing the last widget cancels the alarm, so the service is started by hand to reach
        // the no-widget check.
        WeatherClientService.startWithAction(host.app, PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
        host.settle();
        assertFalse(host.services.contains(REQUEST));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutesThroughTheRefreshButtonWithoutTheMainApp() throws Exception {
        // Without the main app, a screen-on refresh still shows the spinner.
        steps("place", "screen_on");
        assertTrue(showing("progress"));
        steps("wait:5500", "install");
        // Backdates the widget's screen-on stamp by ten minutes of wall-clock time, so the first
        // screen_on below may refresh and the second may not.
        prefs.edit().putLong("screen_on", System.currentTimeMillis() - 600000L).apply();
        host.services.clear();
        steps("screen_on", "screen_on");
        assertEquals(1, Collections.frequency(host.services, REQUEST));
        // With the main app installed, this refresh leaves the spinner hidden.
        assertFalse(showing("progress"));
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() throws Exception {
        steps("place", "place", "remove");
        assertNotNull(shadowOf(host.alarms()).peekNextScheduledAlarm());
        // The first removal left one instance, so the alarm stayed; this removal empties the
        // widget.
        steps("remove");
        assertNull(shadowOf(host.alarms()).peekNextScheduledAlarm());
        assertTrue(host.services.contains("stop"));
    }

    @Test
    public void weatherIconIdsMapToTheirIconsAndAnyOtherIdToClear() {
        String[] expected = ("clear nt_clear fewclouds nt_fewclouds scatteredclouds nt_scatteredclouds brokenclouds"
                + " brokenclouds fog fog hazy rain rain rain rain snow tstorms snow snow rain clear").split(" ");
        WidgetProvider provider = new WidgetProvider();
        // Starting at -1 checks an id below the list, which must fall back to clear like id 0.
        for (int id = -1; id < expected.length; id++) {
            assertEquals("id " + id, expected[Math.max(id, 0)],
                    host.app.getResources().getResourceEntryName(provider.getWeatherIconResource(id)));
        }
    }
}
