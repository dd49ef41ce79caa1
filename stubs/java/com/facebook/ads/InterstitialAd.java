package com.facebook.ads;

import android.content.Context;

/** Stand-in for the Audience Network SDK, which is not served here: it never loads an ad. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {}
    public void loadAd() {}

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
