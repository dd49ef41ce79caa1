/*
 * Base activity for the other screens. onCreate builds a GlobalSupport from the activity, which
 * subclasses then pass to their fragments. The options menu comes from main_menu: Exit opens the
 * exit dialog, and Up finishes only the current screen. The exit dialog closes the whole task only
 * when it reports back through its listener.
 */
package com.welvetix.music.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welvetix.music.R;
import com.welvetix.music.pragmen.NativePragment;
import com.welvetix.music.support.GlobalSupport;

/**
 * Base of every screen: holds the ad support made from the activity, and the options menu whose
 * Exit item shows the exit dialog; Up closes the screen.
 */
public class Menu extends AppCompatActivity {

    /**
     * This is null until onCreate runs, so subclasses may read it only after calling
     * super.onCreate.
     */
    protected GlobalSupport globalAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalAds = new GlobalSupport(this);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Exit and Up falls through to the default handling and can return
        // false.
        if (item.getItemId() == R.id.menuExit) {
            exitApp();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is a framework fragment shown through getFragmentManager rather than the support
     * manager, under the tag "exit", which is where the tests look for it.
     */
    public void exitApp() {
        FragmentManager fragmentManager = getFragmentManager();
        NativePragment nativePragment = new NativePragment();
        nativePragment.setGlobalAds(globalAds);
        nativePragment.onExit(new NativePragment.ExitListener() {
            @Override
            public void onExit() {
                // finishAffinity closes this activity and the ones below it in the task that share
                // its affinity, not just the current screen.
                finishAffinity();
            }
        });
        nativePragment.show(fragmentManager, "exit");
    }
}
