/*
 * Shows the music list screen by placing one LaguPragment in the container, with the toolbar
 * titled from a string resource and an Up arrow. It relies on Menu for the ad support object and
 * for the handling of the Up and Exit menu items.
 */
package com.welvetix.music.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.welvetix.music.R;
import com.welvetix.music.pragmen.LaguPragment;

/**
 * Music list screen: one LaguPragment with the newest files first.
 */
public class ListLagu extends Menu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Menu.onCreate has to run first, because it creates the globalAds object that is handed
        // to the fragment below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_lagu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.list_music));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On a recreated activity the fragment manager restores the fragment it already holds, so
        // adding another here would put two lists in the container.
        if (savedInstanceState == null) {
            LaguPragment laguPragment = new LaguPragment();
            laguPragment.setGlobalAds(globalAds);
            Bundle bundle = new Bundle();
            // The string goes into the fragment's arguments exactly as written, leading minus
            // included.
            bundle.putString("sortOrder", "-modified");
            laguPragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, laguPragment).commit();
        }
    }
}
