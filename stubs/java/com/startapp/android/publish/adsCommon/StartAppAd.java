package com.startapp.android.publish.adsCommon;

import android.content.Context;

/** Stand-in for the StartApp SDK, which is not served here: it never loads an ad. */
public class StartAppAd {
    public static void disableSplash() {}
    public static void disableAutoInterstitial() {}
    public static void showAd(Context context) {}
}
