package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    /**
     * Decodes the image file at path; null when there is none.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The bitmap scaled down by n; null stays null.
     */
    public static Bitmap transform(Bitmap bitmap, int n) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / n),
                Math.max(1, bitmap.getHeight() / n), true);
    }

    /**
     * Draws the text in the given typeface, pixel size and colour into a bitmap just large
     * enough for it.
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int px, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(px);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, metrics.bottom - metrics.top), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }
}
