/*
 * Drives the exit confirmation from two screens under Robolectric: the main page's Exit menu item
 * and the Back key on the login screen. Both reach the dialog through Host.exitDialog, which hands
 * it back as a DialogFragment.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;

import com.welvetix.music.Host;
import com.welvetix.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void menuExitShowsExitDialogWhoseButtonClosesApp() {
        MainPage page = Robolectric.setupActivity(MainPage.class);
        shadowOf(page).clickMenuItem(R.id.menuExit);
        DialogFragment exit = Host.exitDialog(page);
        // The right-hand button is the one that closes the app, and isFinishing is checked
        // straight after its click.
        exit.getDialog().findViewById(R.id.buttonRight).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backOnLoginShowsExitDialog() {
        Login login = Robolectric.setupActivity(Login.class);
        login.onBackPressed();
        // No assert follows, so the outcome rests on Host.exitDialog finding a dialog after Back.
        Host.exitDialog(login);
    }
}
