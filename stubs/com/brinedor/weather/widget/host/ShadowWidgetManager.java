/*
 * Keeps, per widget id, the last full RemoteViews and each partial one after it, so
 * restartLauncher, which AppWidgetManager itself lacks, can rebuild each instance from fresh
 * views.
 */
package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system's widget service under Robolectric: a push by ComponentName reaches
 * each placed instance. It keeps the last full update and the partial ones since, from which a
 * restarted launcher redraws.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    private final Map<Integer, List<RemoteViews>> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, new ArrayList<>(List.of(views)));
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            kept.get(id).add(views);
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    public void restartLauncher() {
        setAlwaysRecreateViewsDuringUpdate(true);
        for (int id : kept.keySet()) {
            List<RemoteViews> views = kept.get(id);
            updateAppWidget(id, views.get(0));
            for (RemoteViews partial : views.subList(1, views.size())) {
                partiallyUpdateAppWidget(new int[]{id}, partial);
            }
        }
        setAlwaysRecreateViewsDuringUpdate(false);
    }

    public void removeWidget(int appWidgetId) {
        kept.remove(appWidgetId);
        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(appWidgetId);
    }
}
