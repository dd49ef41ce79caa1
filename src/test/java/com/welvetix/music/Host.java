package com.welvetix.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welvetix.music.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests do as the device would: wait for the app's background work, and take the start
 * behind the licence check.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main looper until the condition holds, while the app's tasks work on their threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** MainActivity, answered as the storage permission dialog would with the given result. */
    public static MainActivity permissionResult(int result) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        return activity;
    }

    /** MainActivity with the storage permission granted: ping, config, then the next screen. */
    public static Intent startBehindCheck() {
        final MainActivity activity = permissionResult(PackageManager.PERMISSION_GRANTED);
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The activity that the given one started last, set up. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Detaches the screen's fragment and attaches it again, as a back stack does: its view is made anew. */
    public static void recreateFragmentView(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    /** The exit dialog that the activity shows, once the main looper has run. */
    public static DialogFragment exitDialog(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) activity.getFragmentManager().findFragmentByTag("exit");
        assertNotNull(exit);
        assertTrue(exit.getDialog().isShowing());
        return exit;
    }
}
