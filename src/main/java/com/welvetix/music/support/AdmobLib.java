/*
 * Wraps the Google Mobile Ads SDK for banner, interstitial and native express ads, all driven by
 * ids and settings read from SmartPreferences. The constructor does all setup once. Only when a
 * stored app id is present does it initialize MobileAds, build one AdRequest and create the shared
 * AdView, InterstitialAd, AdLoader.Builder and NativeExpressAdView; otherwise hasSetup stays
 * false. Every public method checks hasSetup first and does nothing or returns null or false when
 * setup was skipped, so callers can invoke them freely. The same AdRequest is reused for every
 * load, and the random bounds read here gate how often showInterstitial actually shows an ad.
 */
package com.welvetix.music.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.welvetix.music.R;
import com.welvetix.music.activity.ActivitySecurity;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.smart.SmartPreferences;

public class AdmobLib {

    /**
     * Set only in the constructor; it is the one guard that keeps the other methods from touching
     * ad objects that were never created.
     */
    private boolean hasSetup = false;
    private AdRequest adRequest;
    private final Context context;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private AdLoader.Builder builder;
    private NativeExpressAdView nativeExpressAdView;
    /**
     * Bounds and target for the random draw in showInterstitial; an interstitial shows only when
     * the draw equals adSelected.
     */
    private int adStart, adFinish, adSelected;
    private GlobalUtils globalUtils;
    /**
     * Kept as a field, unlike the other ids, because bannerList builds a fresh AdView with it on
     * each call.
     */
    private String bannerID;

    public AdmobLib(Context context){
        this.context = context;
        globalUtils = new GlobalUtils(context);
        ActivitySecurity nganjukUtils = new ActivitySecurity(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);
        Resources res = context.getResources();

        String getAppId = smartPreferences.getGoogleAppId();

        // A missing or empty app id leaves every ad field null and hasSetup false, so no SDK call
        // is made at all.
        if(getAppId != null && !getAppId.isEmpty()){
            hasSetup = true;
            String appId = nganjukUtils.smartAds(getAppId);

            // decode the stored ad unit ids
            bannerID = nganjukUtils.smartAds( smartPreferences.getGoogleBannerId() );
            String interstitialID = nganjukUtils.smartAds( smartPreferences.getGoogleInterstitialId() );
            String nativeId = nganjukUtils.smartAds( smartPreferences.getGoogleNativeId() );

            boolean adtest = res.getBoolean(R.bool.adtest);
            // get your test device id
            String adtest_id = res.getString(R.string.admob_test);
            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            // The SDK is initialized before any ad object is created or loaded.
            MobileAds.initialize(context, appId);
            // When the adtest resource is true, the stored test device id is added so requests
            // count as test traffic; either way the single request built here is reused by every
            // load in this class.
            if(adtest){
                adRequest = new AdRequest.Builder().addTestDevice(adtest_id).build();
            }else{
                adRequest = new AdRequest.Builder().build();
            }

            // banner
            adView = new AdView(context);
            adView.setAdUnitId(bannerID);

            // interstitial
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(interstitialID);

            // native
            builder = new AdLoader.Builder(context, nativeId);

            // native express
            nativeExpressAdView= new NativeExpressAdView(context);
            nativeExpressAdView.setAdUnitId(nativeId);
        }

    }

    /**
     * Configures and loads the shared native express view as a medium rectangle whose video starts
     * muted; callers fetch the view afterwards through getNative.
     */
    public void nativeExpressAdView(){
        if(hasSetup){
            nativeExpressAdView.setAdSize( AdSize.MEDIUM_RECTANGLE );
            nativeExpressAdView.setVideoOptions(
                    new VideoOptions.Builder().setStartMuted(true).build()
            );
            // Each callback only defers to the base AdListener, so load success or failure is not
            // acted on in this class.
            nativeExpressAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });
                    nativeExpressAdView.loadAd(adRequest);
        }
    }

    public NativeExpressAdView getNative(){
        return hasSetup? nativeExpressAdView: null;
    }

    public boolean getSetup(){
        return hasSetup;
    }

    public AdRequest adRequest(){
        return hasSetup? adRequest: null;
    }

    public AdLoader.Builder builder(){
        return hasSetup? builder: null;
    }

    /**
     * Loads the shared banner with the given size and adds it to the layout
     * @param adview LinearLayout as a Parent of AdmobView, so we don't have to change it's parameters
     */
    public void setBanner(LinearLayout adview, AdSize adSize){
        // Uses the single shared AdView, which can have only one parent at a time, so this suits
        // one layout per instance; bannerList is the variant that builds a new view per call.
        if(hasSetup){
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            adview.addView(adView);
        }

    }

    /**
     * Creates a new banner, loads it and adds it to the layout
     * @param adview parent layout of the banner
     */
    public void bannerList(LinearLayout adview, AdSize adSize){
        // A fresh AdView per call lets several banners, for example one per list row, load
        // independently with the same unit id and request.
        if(hasSetup){
            AdView adViewList = new AdView(context);
            adViewList.setAdUnitId(bannerID);
            adViewList.setAdSize(adSize);
            adViewList.loadAd(adRequest);
            adview.addView(adViewList);
        }

    }

    /**
     * Loads the interstitial if it is not loaded yet
     */
    public void loadInterstitial() {
        if(hasSetup){
            // If interstitial not loaded, than load for first time
            if(!interstitialAd.isLoaded()){
                interstitialAd.loadAd(adRequest);
            }
        }

    }

    /**
     * Show interstitial ads
     *
     * @return boolean
     */
    public boolean showInterstitial() {
        if(hasSetup){
            // if interstitialAd is already loaded, show Ads
            if(interstitialAd.isLoaded()){
                // Example: with adStart 1, adFinish 5 and adSelected 3, only a draw of 3 shows the
                // ad; any other value returns false and keeps the loaded ad for a later call.
                int randInt = globalUtils.randInt(adStart, adFinish);
                Log.i("CHECK", "randInt "+randInt);

                if(randInt == adSelected){
                    interstitialAd.show();
                    // A new load is requested right after showing, so the next call that wins the
                    // draw has an ad ready.
                    interstitialAd.loadAd(adRequest);
                    return true;
                }else{
                    return false;
                }
            }else{
                // if interstitialAd is not loaded, request now
                interstitialAd.loadAd(adRequest);
                return false;
            }
        }else{
            return false;
        }

    }

    // init, and load ads
    public AdView admobAdView(AdSize adSize){
        // Loads and returns the same shared AdView that setBanner uses, for callers that place it
        // themselves; null when setup was skipped.
        if(hasSetup){
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            return adView;
        }else{
            return null;
        }

    }

    // init, and load interstitial
    public InterstitialAd admobInt(){
        if(hasSetup){
            // Unlike loadInterstitial, this requests a load even when an ad is already loaded.
            interstitialAd.loadAd(adRequest);
            return interstitialAd;
        }else{
            return null;
        }

    }
}
