package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdOpened() {}
    public void onAdLoaded() {}
}
