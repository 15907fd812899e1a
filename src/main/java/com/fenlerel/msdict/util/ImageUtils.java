package com.fenlerel.msdict.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    // Downloads the image and scales it to width by height; null when it cannot be had.
    public static Bitmap loadBitmap(URL url, int width, int height) {
        try {
            InputStream in = url.openStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
