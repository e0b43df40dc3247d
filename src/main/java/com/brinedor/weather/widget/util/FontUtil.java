package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {

    /**
     * The temperature's typeface: the system family sans-serif-light.
     */
    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
