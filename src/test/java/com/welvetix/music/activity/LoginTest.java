/*
 * Covers the login screen after Host.startBehindCheck with a good password login, refused logins,
 * the skip-login tick and the offline view. Results are read back from SmartPreferences on the
 * application context and from the activity shadow's next started intent. Refusals made on the
 * device are asserted right after the click. Answers that need the server are awaited with
 * Host.waitUntil.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvetix.music.Host;
import com.welvetix.music.R;
import com.welvetix.music.smart.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SmartPreferences preferences;

    /**
     * Runs the start check before each test so its stored configuration is present, then creates
     * the preferences used to read each outcome.
     */
    @Before
    public void startBehindCheck() {
        Host.startBehindCheck();
        preferences = new SmartPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void passwordLoginStoresTokenAndOpensMainPage() {
        Login login = Robolectric.setupActivity(Login.class);
        // The '+' in the email and the '@' and ':' in the password check that such characters
        // still log in.
        submit(login, "dj+night@example.com", "p@ss:word");
        Host.waitUntil(() -> preferences.getLogin());
        assertEquals(MainPage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dj+night@example.com", preferences.getUsername());

        // the next Login screen logs in by itself with the stored credentials and token
        Login again = Robolectric.setupActivity(Login.class);
        // The second screen starts its next activity without any click, so only that start is
        // awaited.
        Host.waitUntil(() -> shadowOf(again).getNextStartedActivity() != null);
        assertTrue(preferences.getLogin());
    }

    @Test
    public void refusedLoginsShowFailureAndClearToken() {
        Login login = Robolectric.setupActivity(Login.class);
        // A stale token is stored first so the refused login can be seen to clear it.
        preferences.updateToken("old-token", "old-secret");
        submit(login, "listener@example.com", "");
        // An empty password is refused without a server round trip, since the toast is read
        // straight after the click.
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getLogin());

        // Toasts are reset between attempts so each assertion sees only that attempt's toast.
        ShadowToast.reset();
        // A malformed email is likewise refused at once.
        submit(login, "not-an-email", "secret123");
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A wrong password needs the server's answer, so the toast is awaited before it is
        // compared.
        submit(login, "listener@example.com", "wrong");
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getLogin());
        // None of the refused attempts may have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void skipTickIsStoredAndSkipTextOpensMainPage() {
        Login login = Robolectric.setupActivity(Login.class);
        ((CheckBox) login.findViewById(R.id.checkboxLogin)).setChecked(true);
        // Ticking the box stores the skip choice at once, with no button pressed.
        assertTrue(preferences.getSkipLogin());
        login.findViewById(R.id.skipText).performClick();
        assertEquals(MainPage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsNoInternetView() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the screen is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Login login = Robolectric.setupActivity(Login.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.noinet).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.nestedScroll).getVisibility());
    }

    /**
     * Fills both fields and presses the login button, and the caller decides whether to wait for
     * the result.
     */
    private static void submit(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }
}
