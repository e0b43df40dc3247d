package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetSwitch {

    /**
     * The widget is enabled while at least one instance of it is placed.
     */
    public static boolean isEnabled() {
        App app = App.getInstance();
        return AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length > 0;
    }
}
