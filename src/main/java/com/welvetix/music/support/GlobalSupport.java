/*
 * Picks one ad network from the adActive value stored in SmartPreferences and forwards banner,
 * native and interstitial calls to the matching wrapper. The constructor builds all three wrappers
 * up front. Each one decides for itself whether it has the ids it needs, so a wrapper without ids
 * silently ignores the calls routed to it. Native requests are only started here; callers read the
 * result from the wrapper returned by the matching getter. An adActive outside 0 to 2 makes every
 * switch-routed call do nothing, and showInterstitial then returns false.
 */
package com.welvetix.music.support;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.welvetix.music.smart.SmartPreferences;

public class GlobalSupport {

    private FacebookLib facebookLibs;
    private AdmobLib googleLibs;
    private StartAppLib startAppLibs;
    private NativeExpressAdView nativeExpressAdView;
    private int adActive;
    private Context context;

    public GlobalSupport(Context context){
        this.context = context;

        SmartPreferences smartPreferences = new SmartPreferences(context);
        adActive = smartPreferences.getAdActive();

        // StartAppLib casts the context to Activity, so this class must also be given an Activity.
        facebookLibs = new FacebookLib(context);
        googleLibs = new AdmobLib(context);
        startAppLibs = new StartAppLib(context);

    }

    // adActive: 0 = AdMob, 1 = Facebook, 2 = StartApp
    public void requestNative(){
        switch (adActive){
            case 1:
                facebookLibs.nativeRequest();
                break;
            case 0:
                googleLibs.nativeExpressAdView();
                break;
            case 2:
                startAppLibs.reqBanner3d();
                break;
        }
    }

    // getLibs
    public AdmobLib getGoogleLibs(){
        return googleLibs;
    }

    public FacebookLib getFacebookLibs(){
        return facebookLibs;
    }

    public StartAppLib getStartAppLibs(){
        return startAppLibs;
    }

    // get which active ad
    public int getAdActive(){
        return adActive;
    }

    /**
     * AdMob gets the shared banner view at smart size, Facebook a new 50-high banner, and StartApp
     * a new 3D banner.
     */
    public void banner50(LinearLayout adView){
        switch (adActive){
            case 1:
                facebookLibs.setBanner(adView, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                break;
            case 0:
                googleLibs.setBanner(adView, AdSize.SMART_BANNER);
                break;
            case 2:
                startAppLibs.setBanner(adView);
                break;
        }

    }

    /**
     * Routes exactly like bannerList: AdMob and Facebook each get a new banner at the given size,
     * while StartApp ignores both sizes.
     */
    public void banner250(LinearLayout adView, AdSize admobAdsize, com.facebook.ads.AdSize fbAdSize){
        switch (adActive){
            case 1:
                facebookLibs.setBanner(adView, fbAdSize);
                break;
            case 0:
                googleLibs.bannerList(adView, admobAdsize);
                break;
            case 2:
                startAppLibs.setBanner(adView);
                break;
        }
    }

    public void bannerList(LinearLayout adView, AdSize adSize, com.facebook.ads.AdSize fbadSize){
        switch (adActive){
            case 1:
                facebookLibs.setBanner(adView, fbadSize);
                break;
            case 0:
                googleLibs.bannerList(adView, adSize);
                break;
            case 2:
                startAppLibs.setBanner(adView);
                break;
        }

    }

    public void loadInterstitial(){
        switch (adActive){
            case 1:
                facebookLibs.loadInterstitial();
                break;
            case 0:
                googleLibs.loadInterstitial();
                break;
            // StartApp has no preload step, so this case does nothing.
            case 2:
                break;
        }
    }

    public boolean showInterstitial(){
        boolean result = false;
        switch (adActive){
            case 1:
                result = facebookLibs.showInterstitial();
                break;
            case 0:
                result = googleLibs.showInterstitial();
                break;
            case 2:
                // StartApp's showInterstitial returns false even when it shows an ad, so a true
                // result here only comes from AdMob or Facebook.
                result = startAppLibs.showInterstitial();
                break;
        }

        return result;
    }

    /**
     * Ignores adActive and uses the first wrapper that has its ids, in the order Facebook, AdMob,
     * StartApp. StartApp is called even without ids, and its own check then makes the call a
     * no-op.
     */
    public void fbBanner(LinearLayout adView, AdSize admobAdsize, com.facebook.ads.AdSize fbAdSize){

        if(facebookLibs.getSetup()){
            facebookLibs.setBanner(adView, fbAdSize);
        }else if(googleLibs.getSetup()){
            googleLibs.bannerList(adView, admobAdsize);
        }else{
            startAppLibs.setBanner(adView);
        }
    }

    // destroys the Facebook banner views
    public void fbDestroy(){
        // Only Facebook banners are tracked for destruction; the other wrappers have no release
        // step here.
        facebookLibs.onDestroy();
    }


}
