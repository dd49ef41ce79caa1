package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welvetix.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersionAndRefusesUnauthorizedApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Welvetix Music v1.0", ((TextView) activity.findViewById(R.id.appVer)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
