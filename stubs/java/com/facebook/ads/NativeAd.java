package com.facebook.ads;

import android.content.Context;

/** Stand-in for the Audience Network SDK, which is not served here: it never loads an ad. */
public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {}
    public void setAdListener(AdListener adListener) {}
    public void loadAd() {}
}
