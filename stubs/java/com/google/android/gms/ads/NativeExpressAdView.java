package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setVideoOptions(VideoOptions videoOptions) {}
    public void setAdListener(AdListener adListener) {}
}
