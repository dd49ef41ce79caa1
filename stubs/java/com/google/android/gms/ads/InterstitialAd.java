package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class InterstitialAd {
    public InterstitialAd(Context context) {}
    public void setAdUnitId(String adUnitId) {}
    public void loadAd(AdRequest adRequest) {}

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
