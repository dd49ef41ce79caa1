/*
 * Wraps the Facebook Audience Network SDK for banners, an interstitial and a native ad, configured
 * from ids in SmartPreferences. Setup hinges on the stored banner id alone. When it is present,
 * the constructor decodes all three ids, reads the random show bounds and creates the
 * interstitial; otherwise hasSetup stays false and every method becomes a no-op returning null or
 * false. Banners made by setBanner, or registered through addAdViewList, are collected in
 * adViewList so onDestroy can release them together. The native ad loads asynchronously, and its
 * rendered view is only available from getNativeView after the load callback runs.
 */
package com.welvetix.music.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.welvetix.music.R;
import com.welvetix.music.activity.ActivitySecurity;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.smart.SmartPreferences;

import java.util.ArrayList;

public class FacebookLib {

    private String banner_id, interstitial_id, native_id;
    /**
     * Holds every banner that onDestroy must destroy; banners from fbAdView are only included if
     * passed to addAdViewList.
     */
    private ArrayList<AdView> adViewList;
    private InterstitialAd interstitialAd;
    private int adStart, adFinish, adSelected;
    private NativeAd nativeAd;
    private View nativeAdView;
    private GlobalUtils globalUtils;
    private Context context;
    private boolean hasSetup = false;

    public FacebookLib(Context context){
        this.context = context;
        globalUtils = new GlobalUtils(context);
        ActivitySecurity nganjukUtils = new ActivitySecurity(context);
        Resources res = context.getResources();
        SmartPreferences smartPreferences = new SmartPreferences(context);

        String bannerID = smartPreferences.getFbBannerId();
        // Only the banner id is checked; the interstitial and native ids are decoded whatever
        // their stored values.
        if(bannerID != null && !bannerID.isEmpty()){
            hasSetup = true;
            // decode the stored ad unit ids
            banner_id = nganjukUtils.smartAds( bannerID );
            interstitial_id = nganjukUtils.smartAds( smartPreferences.getFbInterstitialId() );
            native_id = nganjukUtils.smartAds( smartPreferences.getFbNativeId() );

            boolean adtest = res.getBoolean(R.bool.adtest);
            adStart = smartPreferences.getRandomStart();
            adFinish = smartPreferences.getRandomFinish();
            adSelected = smartPreferences.getRandomSelected();

            adViewList = new ArrayList<>();

            // The test device is registered on the static AdSettings, so it applies SDK-wide
            // rather than to this instance only.
            if(adtest){
                String adtest_fb = res.getString(R.string.fb_test);
                AdSettings.addTestDevice(adtest_fb);
            }

            interstitialAd = new InterstitialAd(context, interstitial_id);
        }

    }

    public boolean getSetup(){
        return hasSetup;
    }

    public void setBanner(LinearLayout adview, AdSize adSize){
        if(hasSetup){
            // Each call creates a new banner, attaches it to the layout before loading, and
            // records it for onDestroy.
            AdView adView = new AdView(context, banner_id, adSize);
            if(adView != null){
                adview.addView(adView);
                adView.loadAd();
                adViewList.add(adView);
            }
        }

    }

    /**
     * Destroys all banner views created so far
     */
    public void onDestroy(){
        // Each tracked banner is destroyed and the list is then cleared, so a second call finds it
        // empty and does nothing.
        if(hasSetup && adViewList.size() > 0){
            for(int i=0 ; i<adViewList.size() ; i++){
                AdView adView = adViewList.get(i);
                if(adView != null){
                    adView.destroy();
                }
            }
            adViewList.clear();
        }

    }

    public void loadInterstitial() {
        if(hasSetup){
            // An already loaded ad is kept rather than replaced.
            if(!interstitialAd.isAdLoaded()){
                interstitialAd.loadAd();
            }
        }

    }

    public boolean showInterstitial() {
        if(!hasSetup){
            return false;
        }
        // Uses the same draw rule as the AdMob wrapper, but nothing is reloaded after a successful
        // show; the next ad comes from loadInterstitial, fbInt or the not-loaded branch below.
        if(interstitialAd.isAdLoaded()){
            int randInt = globalUtils.randInt(adStart, adFinish);
            Log.i("CHECK", "randInt "+randInt);
            if(randInt == adSelected){
                // If show throws IllegalStateException, a new ad is requested and the call reports
                // that nothing was shown.
                try{
                    interstitialAd.show();
                    return true;
                }catch(IllegalStateException e){
                    interstitialAd.loadAd();
                    return false;
                }
            }else{
                return false;
            }
        }else{
            interstitialAd.loadAd();
            return false;
        }
    }

    public void nativeRequest(){
        if(hasSetup){
            // request ad
            nativeAd = new NativeAd(context, native_id);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Renders into the SDK's fixed 300-height template; this is the only place
                    // nativeAdView is assigned.
                    nativeAdView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_300);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

            });
            nativeAd.loadAd();
        }

    }

    /**
     * Returns the rendered native ad view
     * @return the native ad view, or null if not set up or not loaded yet
     */
    public View getNativeView(){
        return hasSetup? nativeAdView : null;
    }

    /**
     * The returned banner is loaded but neither attached nor tracked; pass it to addAdViewList so
     * onDestroy releases it.
     */
    public AdView fbAdView(AdSize adSize){
        if(hasSetup){
            // init and load ads
            AdView adView = new AdView(context, banner_id, adSize);
            adView.loadAd();
            return adView;
        }else{
            return null;
        }
    }

    public void addAdViewList(AdView adView){
        if(hasSetup){
            adViewList.add(adView);
        }
    }

    public InterstitialAd fbInt(){
        if(hasSetup){
            try{
                // An IllegalStateException from loadAd is ignored and the interstitial is still
                // returned, so callers must check isAdLoaded before showing.
                interstitialAd.loadAd();
            }catch (IllegalStateException ise){
                // do nothing
            }
            return interstitialAd;
        }else{
            return null;
        }
    }
}
