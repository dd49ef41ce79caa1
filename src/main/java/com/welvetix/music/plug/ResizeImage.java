/*
 * Scales a bitmap to the screen width reported by GlobalUtils while keeping its aspect ratio.
 */
package com.welvetix.music.plug;

import android.content.Context;
import android.graphics.Bitmap;

public class ResizeImage {
    private final Context context;

    public ResizeImage(Context context) {
        this.context = context;
    }

    public Bitmap matchWidth(Bitmap bitmap) {
        Bitmap result = null;

        if (context != null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            GlobalUtils globalUtils = new GlobalUtils(context);
            int screenWidth = globalUtils.getScreenWidth();

            // For a 540 by 300 image on a screen 1080 pixels wide, the factor is 2.0, which gives
            // a 1080 by 600 result; the int cast truncates the height.
            float scaleFactor = (float) screenWidth / (float) imageWidth;

            int newHeight = (int) (imageHeight * scaleFactor);

            result = Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, true);
        }

        // Null is returned when the object was constructed with a null context.
        return result;
    }
}
