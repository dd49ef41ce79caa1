/*
 * Exit dialog that shows a native ad from whichever ad network globalAds reports as active, with a
 * button that leaves through the ExitListener. setGlobalAds must be called before the view is
 * created, and onExit before the button is pressed. Pressing the button first tries to show an
 * interstitial; only when none is shown does the dialog close and the listener run.
 */
package com.welvetix.music.pragmen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.welvetix.music.R;
import com.welvetix.music.support.AdmobLib;
import com.welvetix.music.support.FacebookLib;
import com.welvetix.music.support.GlobalSupport;
import com.welvetix.music.support.StartAppLib;

public class NativePragment extends DialogFragment {

    private GlobalSupport globalAds;
    private ExitListener exitListener;

    /**
     * Run when the user confirms exit and no interstitial was shown.
     */
    public interface ExitListener {
        void onExit();
    }

    public void onExit(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // is done here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.native_prakmen, container);

        FrameLayout frameLayout = view.findViewById(R.id.fl_adplaceholder);
        TextView exitInfo = view.findViewById(R.id.exitInfo);
        Button buttonRight = view.findViewById(R.id.buttonRight);

        // Values 0, 1 and 2 each select an ad source, and any other value leaves the placeholder
        // empty. Only the third source shows the exitInfo text.
        int adActive = globalAds.getAdActive();

        if (adActive == 0) {
            AdmobLib googleLibs = globalAds.getGoogleLibs();
            NativeExpressAdView nativeAd = googleLibs.getNative();
            exitInfo.setVisibility(View.GONE);
            setLayout(frameLayout, nativeAd);
        } else if (adActive == 1) {
            FacebookLib facebookLibs = globalAds.getFacebookLibs();
            View nativeAd = facebookLibs.getNativeView();
            exitInfo.setVisibility(View.GONE);
            setLayout(frameLayout, nativeAd);
        } else if (adActive == 2) {
            StartAppLib startAppLibs = globalAds.getStartAppLibs();
            View nativeAd = startAppLibs.getBanner3D();
            exitInfo.setVisibility(View.VISIBLE);
            setLayout(frameLayout, nativeAd);
        }

        // ---------------------------------------------------------------- LISTENER

        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an interstitial is shown, the dialog stays open and the listener is not
                // called.
                if (!globalAds.showInterstitial()) {
                    dismiss();
                    exitListener.onExit();
                }
            }
        });

        return view;
    }

    public void setGlobalAds(GlobalSupport globalAds) {
        this.globalAds = globalAds;
    }

    /**
     * An ad view can still be attached to an earlier layout. A view can have only one parent and
     * addView throws otherwise, so the view is detached first; a null view leaves the placeholder
     * empty.
     */
    private void setLayout(FrameLayout frameLayout, View view) {
        frameLayout.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frameLayout.addView(view);
        }
    }
}
