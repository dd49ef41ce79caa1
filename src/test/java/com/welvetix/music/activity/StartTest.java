/*
 * Launches MainActivity, which shows the app name and version and then a dialog refusing the app
 * as not authorized. The dialog's positive button leads on to the exit dialog. With no active
 * network, the first dialog reports that there is no internet instead. No start check runs in
 * these tests.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welvetix.music.Host;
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
        // The refusal is already the latest dialog once setup returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app is not authorized.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No assert follows, so the outcome rests on Host.exitDialog finding the dialog after the
        // positive button.
        Host.exitDialog(activity);
    }

    @Test
    public void offlineShowsNoInternetDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before the activity is created makes it take the offline
        // path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No internet connection.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
