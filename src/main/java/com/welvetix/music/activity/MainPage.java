/*
 * Home screen offering a text search and a button into the music list, with ad slots around them.
 * When offline it shows only the no-internet panel and attaches no listeners. Otherwise it loads
 * the ads and wires the search field, the search button and the list button. Both buttons first
 * call showInterstitial and move on only when it returns false, while the keyboard search action
 * goes to getSearch directly. getSearch passes the typed text to Search under the "query" extra.
 */
package com.welvetix.music.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.welvetix.music.R;
import com.welvetix.music.plug.GlobalUtils;

public class MainPage extends Menu {

    private EditText editText_search;
    private GlobalUtils globalUtils;
    private Toolbar toolbar;
    private Context context;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);
        context = this;
        res = getResources();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.nama_app));
        globalUtils = new GlobalUtils(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_cd));
        }
        editText_search = findViewById(R.id.editText_search);
        Button buttonSearch = findViewById(R.id.buttonSearch);
        Button buttonListMusic = findViewById(R.id.buttonListMusic);
        LinearLayout fbads = findViewById(R.id.fbads);
        NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);
        LinearLayout noinet = findViewById(R.id.noinet);
        LinearLayout adView = findViewById(R.id.adView);

        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // The interstitial is loaded here, before the buttons below can ask showInterstitial
            // for it.
            globalAds.loadInterstitial();
            globalAds.banner50(adView);
            globalAds.requestNative();
            globalAds.fbBanner(fbads, AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);

            editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action is consumed; returning false for other
                    // actions leaves their default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        getSearch(v);
                        handled = true;
                    }
                    return handled;
                }
            });

            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When showInterstitial returns true this click opens nothing, and the search
                    // starts only on a later press.
                    if (!globalAds.showInterstitial()) {
                        getSearch(v);
                    }
                }
            });

            buttonListMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!globalAds.showInterstitial()) {
                        Intent intent = new Intent(context, ListLagu.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                }
            });
        }
    }

    private void getSearch(View v) {
        globalUtils.HideKeyboard(v);
        String query = editText_search.getText().toString();
        // Only a zero-length query is rejected; a query of spaces alone is passed on to Search.
        if (!query.isEmpty()) {
            Intent intent = new Intent(context, Search.class);
            intent.putExtra("query", query);
            startActivity(intent);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } else {
            // The hint text fills the placeholder of the general_error string resource.
            Toast.makeText(context, res.getString(R.string.general_error, "Please check your keyword"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the toolbar's overflow menu instead of leaving this screen.
        toolbar.showOverflowMenu();
    }

    @Override
    protected void onDestroy() {
        // Ad resources are released before the superclass tears the activity down.
        globalAds.fbDestroy();
        super.onDestroy();
    }
}
