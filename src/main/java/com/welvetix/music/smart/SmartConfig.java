/*
 * Fetches the app's remote settings. execute builds a random 32-character nonce and the current
 * Unix time in seconds, signs them through ActivitySecurity, adds the private_token flag, and
 * POSTs these four form fields to the config_url resource through SmartConn. The caller's Response
 * receives onStart on the UI thread, then onFinish with the response body, or null on failure or a
 * non-2xx status.
 */
package com.welvetix.music.smart;

import android.content.Context;

import com.welvetix.music.R;
import com.welvetix.music.activity.ActivitySecurity;
import com.welvetix.music.plug.GlobalUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Asks the app's config server for its settings with a signed nonce and stamp, and hands the JSON
 * answer (or null) on.
 */
public class SmartConfig {
    private final Context context;
    /**
     * Sent as the text "true" or "false".
     */
    private final boolean privateToken;
    private final Response response;

    public SmartConfig(Context context, boolean privateToken, Response response) {
        this.context = context;
        this.privateToken = privateToken;
        this.response = response;
    }

    public void execute() {
        // A fresh nonce and stamp are made on every call, so each request carries its own
        // signature.
        String nonce = RandomStringUtils.randomAlphanumeric(32);
        String stamp = new GlobalUtils(context).stringUnixTime();
        Map<String, String> params = new HashMap<>();
        params.put("nonce", nonce);
        params.put("stamp", stamp);
        params.put("signature", new ActivitySecurity(context).getSignature(nonce, stamp));
        params.put("private_token", String.valueOf(privateToken));
        String configUrl = context.getResources().getString(R.string.config_url);
        // Because params is not null, SmartConn sends this as a POST form.
        new SmartConn(context, configUrl, params, response).execute();
    }

    /**
     * Extends SmartConn.Response without adding anything, so a config callback can be passed
     * straight to SmartConn.
     */
    public interface Response extends SmartConn.Response {
    }
}
