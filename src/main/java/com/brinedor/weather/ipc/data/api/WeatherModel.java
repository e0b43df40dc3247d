/*
 * Holds the current weather as a serializable value in °C and owns the one Celsius-to-Fahrenheit
 * formula, which the daily entries reuse.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather. Temperatures are in °C; the Fahrenheit value is worked out from them.
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final double currentTemp;
    private final int weatherIconID;

    public WeatherModel(String city, String weatherDesc, double currentTemp, int weatherIconID) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.currentTemp = currentTemp;
        this.weatherIconID = weatherIconID;
    }

    public static double toFahrenheit(double celsius) {
        // Worked in double arithmetic: 0 gives 32, -3.7 gives 25.34 and -40 gives -40.
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }
}
