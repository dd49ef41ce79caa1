/*
 * Wraps the StartApp SDK for 3D banners and full-screen ads, configured from SmartPreferences.
 * When a stored StartApp id is present, the constructor sets hasSetup, initializes the SDK with
 * the auto-ad flag, and then applies the splash and auto-interstitial switches; otherwise every
 * method does nothing or returns null. setBanner and banner3D create new banner views directly,
 * while reqBanner3d only registers a listener whose received view is later read through
 * getBanner3D. showInterstitial shows ads behind the same random draw as the other wrappers,
 * whereas showInt shows one on every call.
 */
package com.welvetix.music.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.welvetix.music.activity.ActivitySecurity;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.smart.SmartPreferences;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppLib {

    private boolean hasSetup = false;
    private GlobalUtils globalUtils;
    private Context context;
    private Activity activity;
    private int adStart, adFinish, adSelected;
    private View banner3Dview;

    public StartAppLib(Context context){
        this.context = context;
        // The cast runs before any id check, so the context must be an Activity even when StartApp
        // is not configured; any other Context throws ClassCastException.
        activity = (Activity) context;
        globalUtils = new GlobalUtils(context);
        ActivitySecurity nganjukUtils = new ActivitySecurity(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);

        String startappID = smartPreferences.getStappId();

        if(startappID !=null && !startappID.isEmpty()){
            hasSetup = true;

            String stapp_id = nganjukUtils.smartAds( startappID );
            // get condition;
            boolean stapp_disableSplash = smartPreferences.getStappDisableSplash();
            boolean stapp_disableAutoInterstitial = smartPreferences.getStappDisableAutoInterstitial();
            boolean stapp_enableAutoAd = smartPreferences.getStappEnableAutoAd();
            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            // disableSplash and disableAutoInterstitial are applied after init, and only when
            // their stored flags are true.
            StartAppSDK.init(activity, stapp_id, stapp_enableAutoAd);
            if(stapp_disableSplash){
                StartAppAd.disableSplash();
            }

            if(stapp_disableAutoInterstitial){
                StartAppAd.disableAutoInterstitial();
            }
        }

    }

    /**
     * Adds a 3D banner to the given layout
     * @param adview parent layout of the banner
     */
    public void setBanner(LinearLayout adview){
        if(hasSetup){
            // A new banner is added on every call, so calling twice on one layout gives two
            // banners.
            Banner3D banner3D = new Banner3D(context);
            adview.addView(banner3D);
        }
    }

    /**
     * Shows an interstitial when the random draw matches; always returns false
     */
    public boolean showInterstitial(){
        if(hasSetup){
            int randInt = globalUtils.randInt(adStart, adFinish);
            Log.i("CHECK", "randInt "+randInt);
            // Only a draw equal to adSelected shows an ad; for example, with bounds 1 to 5 and
            // adSelected 3, only a draw of 3 does.
            if(randInt == adSelected){
                StartAppAd.showAd(context);
            }
        }
        return false;

    }

    /**
     * Requests a 3D banner; the received view is kept for getBanner3D()
     */
    public void reqBanner3d(){
        if(hasSetup){
            Banner3D banner3D = new Banner3D(context);
            // banner3Dview is set only from onReceiveAd and is replaced by each received ad. A
            // failed receive keeps any earlier view, and until the first success getBanner3D
            // returns null.
            banner3D.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    // keep the view so it can be added to another layout
                    banner3Dview = view;
                }

                @Override
                public void onFailedToReceiveAd(View view) {

                }

                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    /**
     * Get banner3D view
     * @return the received banner view, or null
     */
    public View getBanner3D(){
        return hasSetup? banner3Dview: null;
    }

    /**
     * Creates a new 3D banner view
     */
    public Banner3D banner3D(){
        return hasSetup? new Banner3D(context) : null;
    }

    /**
     * Shows an ad on every call, skipping the random draw used by showInterstitial.
     */
    public void showInt(){
        if(hasSetup){
            StartAppAd.showAd(context);
        }
    }
}
