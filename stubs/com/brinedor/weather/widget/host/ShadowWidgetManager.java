package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the system's widget service under Robolectric: a push by ComponentName reaches
 * every placed instance, reapplied on the same view as a launcher does, and an instance the
 * launcher removed is no longer listed.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    public void removeWidget(int appWidgetId) {
        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(appWidgetId);
    }
}
