package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Asks the main app's provider for what it serves, across processes. Each answer is null while
 * the main app is absent or has nothing to give.
 */
public class WeatherDataManager {

    public static final Uri PROVIDER_URI = Uri.parse("content://com.brinedor.temperature.weather.provider");
    public static final String METHOD_WEATHER = "getWeatherSetModel";
    public static final String METHOD_CONFIG = "getWeatherConfig";
    public static final String KEY_DATA = "data";

    private static WeatherDataManager instance;

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager(context);
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return (WeatherSetModel) call(METHOD_WEATHER);
    }

    public WeatherConfig getWeatherConfig() {
        return (WeatherConfig) call(METHOD_CONFIG);
    }

    private Object call(String method) {
        try {
            Bundle bundle = context.getContentResolver().call(PROVIDER_URI, method, null, null);
            if (bundle == null) {
                return null;
            }
            bundle.setClassLoader(WeatherDataManager.class.getClassLoader());
            return bundle.get(KEY_DATA);
        } catch (IllegalArgumentException e) {
            // On a device, an authority that nobody serves throws.
            return null;
        }
    }
}
