package com.torritor.feedbacktool.sdk;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds screenshots in memory under a generated key, so only the key is handed between screens.
 */
public class ScreenshotBitmapCache {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized String putBitmap(Bitmap bitmap) {
        String key = UUID.randomUUID().toString();
        bitmaps.put(key, bitmap);
        return key;
    }

    public static synchronized Bitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    public static synchronized void removeBitmap(String key) {
        bitmaps.remove(key);
    }
}
