/*
 * Answers the two call methods named in WeatherDataManager from a JSON file read again on each
 * call, so a test can swap files; any other method gets an empty Bundle, and a read or parse error
 * is rethrown unchecked.
 */
package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the main weather app (another program): serves the weather and its settings from
 * the JSON file named by -Dweather (default stubs/weather.json), read at each call.
 */
public class MainAppProvider extends ContentProvider {

    public static final String AUTHORITY = "com.brinedor.temperature.weather.provider";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("weather", "stubs/weather.json"))), "UTF-8"));
            Bundle bundle = new Bundle();
            if (WeatherDataManager.METHOD_CONFIG.equals(method)) {
                bundle.putSerializable(WeatherDataManager.KEY_DATA, new WeatherConfig(json.getInt("unit")));
            } else if (WeatherDataManager.METHOD_WEATHER.equals(method)) {
                List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
                JSONArray array = json.getJSONArray("days");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject day = array.getJSONObject(i);
                    days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"),
                            day.getDouble("max"), day.getDouble("min"), day.getInt("icon")));
                }
                bundle.putParcelable(WeatherDataManager.KEY_DATA, new WeatherSetModel(
                        new WeatherModel(json.getString("city"), json.getString("description"),
                                json.getDouble("temp"), json.getInt("icon")),
                        new WeatherDailyModel(days)));
            }
            return bundle;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
