/*
 * Checks the ad helper GlobalSupport against stored configuration. With the start check's
 * configuration, the main page gets a banner and a rectangle ad and the exit dialog gets a native
 * ad, while navigation still works. For several ad_active values, banner50 adds a different ad
 * view or none, and showInterstitial returns false each time.
 */
package com.welvetix.music.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;
import com.welvetix.music.Host;
import com.welvetix.music.R;
import com.welvetix.music.activity.MainPage;
import com.welvetix.music.smart.SmartPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalSupportTest {

    @Test
    public void configuredAdMobFillsScreenAndExitDialogButNeverBlocks() {
        Host.startBehindCheck();
        MainPage page = Robolectric.setupActivity(MainPage.class);
        LinearLayout banner = page.findViewById(R.id.adView);
        // The banner slot's first child shows which ad view was chosen.
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        LinearLayout rectangle = page.findViewById(R.id.fbads);
        assertTrue(rectangle.getChildAt(0) instanceof com.facebook.ads.AdView);

        page.findViewById(R.id.buttonListMusic).performClick();
        // A started activity shows that the ads do not stand in the way of navigation.
        assertTrue(shadowOf(page).getNextStartedActivity() != null);

        // exitApp shows the exit dialog, whose placeholder then holds a native ad.
        page.exitApp();
        FrameLayout placeholder = Host.exitDialog(page).getDialog()
                .findViewById(R.id.fl_adplaceholder);
        assertTrue(placeholder.getChildAt(0) instanceof NativeExpressAdView);
    }

    @Test
    public void adActivePicksTheNetwork() throws Exception {
        Host.startBehindCheck();
        MainPage page = Robolectric.setupActivity(MainPage.class);
        SmartPreferences preferences = new SmartPreferences(page);
        // Each pair gives an ad_active value and the view class banner50 is expected to add, and
        // for 7 nothing is added.
        Object[][] cases = {{1, com.facebook.ads.AdView.class}, {2, Banner3D.class}, {7, null}};
        for (Object[] c : cases) {
            // The rest of the configuration is the same in every case, so only ad_active varies.
            JSONObject config = new JSONObject().put("ad_active", c[0]).put("fb_banner", "fb-banner")
                    .put("stapp_id", "stapp").put("admob_app_id", "admob-app").put("random_finish", 1);
            preferences.updateConfig(config);
            // A new GlobalSupport is built after each update, on the configuration just stored.
            GlobalSupport support = new GlobalSupport(page);
            LinearLayout layout = new LinearLayout(page);
            support.banner50(layout);
            assertEquals(c[1], layout.getChildCount() == 0 ? null : layout.getChildAt(0).getClass());
            // With random_finish set to 1, showInterstitial returns false in every case.
            assertFalse(support.showInterstitial());
        }
    }
}
