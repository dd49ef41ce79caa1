package com.startapp.android.publish.adsCommon;

import android.app.Activity;

/** Stand-in for the StartApp SDK, which is not served here: it never loads an ad. */
public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean enableReturnAds) {}
}
