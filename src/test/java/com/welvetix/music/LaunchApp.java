/*
 * Launches the activity that the package manager resolves for this package's MAIN/LAUNCHER intent,
 * lets the main looper run, and prints the visible text of the window to standard output, followed
 * by the latest dialog if one is showing. Setting the system property launch.offline to true
 * removes the active network first, so the app starts as if it had no connection.
 */
package com.welvetix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the manifest's MAIN/LAUNCHER activity in Robolectric, as a
 * device would, and prints what the screen shows; -Dlaunch.offline=true starts it with no network. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads a system property, so this is enabled with
        // -Dlaunch.offline=true and is off otherwise.
        if (Boolean.getBoolean("launch.offline")) {
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, code that checks it, such as GlobalUtils.isOnline, sees
            // the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        // Limiting the query to this package keeps launcher activities of other packages out of
        // the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first match is taken, and this throws if the manifest declares no launcher activity.
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
        // The class name is set on the intent, so the activity receives the same explicit launcher
        // intent a device would send; setup runs create, start and resume.
        Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(launcher.getPackage(), name)).setup().get();
        // Running the main looper lets tasks posted during startup run before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen: " + name);
        print(activity.getWindow().getDecorView());
        // Only the most recently created dialog is checked, and it is printed only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are printed in square brackets so they can be told apart from plain text, and
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in layout order, depth first.
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
