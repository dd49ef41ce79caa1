/*
 * Loads a drawable resource with the context's theme: through VectorDrawableCompat before Lollipop
 * and through the framework's themed getDrawable from Lollipop on. Returns null when the context
 * or its theme is null.
 */
package com.welvetix.music.plug;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class VectorImage {

    public Drawable getDrawable(Context context, Resources resources, int id) {
        Drawable drawable = null;
        if (context != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = VectorDrawableCompat.create(resources, id, context.getTheme());
                } else {
                    drawable = resources.getDrawable(id, context.getTheme());
                }
            }
        }
        return drawable;
    }
}
