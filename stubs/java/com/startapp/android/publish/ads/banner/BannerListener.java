package com.startapp.android.publish.ads.banner;

import android.view.View;

/** Stand-in for the StartApp SDK, which is not served here: it never loads an ad. */
public interface BannerListener {
    void onReceiveAd(View view);
    void onFailedToReceiveAd(View view);
    void onClick(View view);
}
