/*
 * Tests the start check driven through Host, which acts on the storage permission result and picks
 * the next screen. A granted permission stores the configuration and opens Login, or MainPage when
 * skip-login is stored. A denied permission, an unreachable music server or a failed configuration
 * request each end in an AlertDialog whose message is read back. Network failures are simulated by
 * swapping the JVM's default ProxySelector, and the field keeps the first one so it can be
 * restored.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welvetix.music.Host;
import com.welvetix.music.smart.SmartPreferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartBehindCheckTest {

    /**
     * Captured when the test instance is created, before any test swaps the selector.
     */
    private final ProxySelector original = ProxySelector.getDefault();

    @After
    public void restoreNetwork() {
        // Restored after every test so a redirected host does not carry into later tests in the
        // same JVM.
        ProxySelector.setDefault(original);
    }

    @Test
    public void grantedPermissionStoresConfigAndOpensLogin() {
        // Host.startBehindCheck returns the intent of the screen it opens next.
        Intent next = Host.startBehindCheck();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        SmartPreferences preferences = new SmartPreferences(RuntimeEnvironment.getApplication());
        assertEquals("welvetix-consumer-key", preferences.getConsumerKey());
        assertEquals(0, preferences.getAdActive());
        // A private token is stored too, and only its presence is checked.
        assertTrue(!preferences.getPvtToken().isEmpty());
    }

    @Test
    public void skipLoginTickOpensMainPage() {
        // The skip choice is stored before the check runs, so the check routes past Login.
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateSkipLogin(true);
        assertEquals(MainPage.class.getName(), Host.startBehindCheck().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsPermissionDialog() {
        // Only the permission result is fed in, and the dialog text is read at once without
        // waiting.
        Host.permissionResult(PackageManager.PERMISSION_DENIED);
        assertEquals("The storage permission is needed to save music.", dialogMessage());
    }

    @Test
    public void unreachableServerShowsBlockedDialog() {
        // Only requests to the API host are redirected, and the check then reports the server as
        // unreachable.
        unreachable("api.4shared.com");
        Host.permissionResult(PackageManager.PERMISSION_GRANTED);
        Host.waitUntil(() -> "The music server cannot be reached.".equals(dialogMessage()));
    }

    @Test
    public void failedConfigShowsConfigDialog() {
        // Cutting off localhost instead of the API host gives the configuration failure, whose
        // dialog offers Retry.
        unreachable("localhost");
        Host.permissionResult(PackageManager.PERMISSION_GRANTED);
        Host.waitUntil(() -> "Failed to get the configuration.".equals(dialogMessage()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Reads the message view of the latest AlertDialog, so a dialog must already be showing.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The device's network reaches no server of that host name. */
    private static void unreachable(final String host) {
        // The current selector is kept so every other host is still routed as before.
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to the named host are sent through an HTTP proxy on a loopback address,
                // so its real server is not reached.
                if (host.equals(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }
                return direct.select(uri);
            }

            // Left empty, so a failed proxy connection is neither recorded nor retried elsewhere.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
