package com.welvetix.music.plug;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for the 4shared API requests.
 */
public class ForPlug {
    public ForPlug(Context context) {
    }

    /**
     * The sauth_password query value: the password URL-encoded as UTF-8.
     */
    public String getPwd(String password) {
        try {
            return URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return password;
        }
    }
}
