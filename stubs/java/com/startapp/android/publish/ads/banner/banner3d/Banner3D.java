package com.startapp.android.publish.ads.banner.banner3d;

import android.content.Context;
import android.view.View;

import com.startapp.android.publish.ads.banner.BannerListener;

/** Stand-in for the StartApp SDK, which is not served here: it never loads an ad. */
public class Banner3D extends View {
    public Banner3D(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener bannerListener) {}
}
