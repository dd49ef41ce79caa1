/*
 * Gives Java callers access to four native routines in the library loaded by the static block.
 * Each public method passes the stored Context plus its own arguments straight to a native
 * counterpart and returns that result unchanged.
 */
package com.welvetix.music.activity;

import android.content.Context;

public class ActivitySecurity {
    /**
     * Held for the object's life and passed as the first argument to every native call.
     */
    private final Context context;

    public ActivitySecurity(Context context) {
        this.context = context;
    }

    public boolean appValidator(String packagename){
        return ValidatorSecurity(context, packagename);
    }

    public String smartAds(String adUrl){
        return smartAd(context, adUrl);
    }

    public String getSignature(String noncenya, String nstamp){
        return nganjukSignature(context, noncenya, nstamp);
    }

    public String getAuthorization(String nganjukKey, String urlPath, String urlParam, String consumerKey, String consumerScreet, String pvtToken, String pvtTokenScret, String token, String tokenSecret) {
        return Authorization(context, nganjukKey, urlPath, urlParam, consumerKey, consumerScreet, pvtToken, pvtTokenScret, token, tokenSecret);
    }

    static {
        // Runs once when the class is initialised, before any native method can be called; if the
        // library cannot be found, loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("MusicNew4sharedCom");
    }

    private native boolean ValidatorSecurity(Context context, String packagename);
    private native String smartAd(Context context, String adsUrl);
    private native String nganjukSignature(Context context, String noncenya, String nstamp);
    private native String Authorization(Context context, String nganjukKey, String urlPath, String urlParam, String consumerKey, String consumerScreet, String pvtToken, String pvtTokenScret, String token, String tokenSecret);
}
