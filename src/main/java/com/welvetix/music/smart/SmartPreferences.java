/*
 * Wraps the private "smart_preferences" store. updateConfig copies a config JSON into it, the
 * update methods save the user's token, credentials and skip-login flag, and the getters read them
 * back with defaults. Every write goes through apply, so later reads in the same process see the
 * new values at once while the disk write finishes in the background. Login state comes from the
 * saved token alone.
 */
package com.welvetix.music.smart;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The app's stored settings: the remote config, the user's token and credentials, and the skip
 * login tick. String getters give "" when unset.
 */
public class SmartPreferences {
    private final SharedPreferences preferences;

    public SmartPreferences(Context context) {
        // Every instance opened with the same name shares one store, so a value written through
        // one instance can be read through any other.
        preferences = context.getSharedPreferences("smart_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Stores every value of the config answer; the private token only when it is sent.
     */
    public void updateConfig(JSONObject json) {
        SharedPreferences.Editor editor = preferences.edit();
        // A text key that is absent from the JSON is stored as "", which overwrites any earlier
        // value rather than keeping it.
        String[] texts = {"consumer_key", "consumer_secret", "x_client", "admob_app_id", "admob_banner",
                "admob_interstitial", "admob_native", "fb_banner", "fb_interstitial", "fb_native", "stapp_id"};
        for (String key : texts) {
            editor.putString(key, json.optString(key, ""));
        }
        String[] numbers = {"ad_active", "random_start", "random_finish", "random_selected"};
        // A missing number is stored as -1. The getters for the random_* keys default to 0 only
        // when the key has never been written, so after a config update without these keys they
        // return -1.
        for (String key : numbers) {
            editor.putInt(key, json.optInt(key, -1));
        }
        String[] flags = {"stapp_disable_splash", "stapp_disable_auto_interstitial", "stapp_enable_auto_ad"};
        for (String key : flags) {
            // A missing flag is stored as false.
            editor.putBoolean(key, json.optBoolean(key, false));
        }
        // Unlike the other keys, an absent or JSON-null private_token leaves the saved pair
        // untouched, so an earlier token survives a config answer that does not include one.
        if (json.has("private_token") && !json.isNull("private_token")) {
            editor.putString("private_token", json.optString("private_token", ""));
            editor.putString("private_token_secret", json.optString("private_token_secret", ""));
        }
        // All the keys above are committed together in one edit.
        editor.apply();
    }

    public void updateToken(String token, String tokenSecret) {
        // Token and secret are written in a single edit, so both change together.
        preferences.edit().putString("token", token).putString("token_secret", tokenSecret).apply();
    }

    public void updateUserPwd(String username, String password) {
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void updateSkipLogin(boolean skipLogin) {
        preferences.edit().putBoolean("skip_login", skipLogin).apply();
    }

    public boolean getLogin() {
        // Any non-empty token counts as logged in; the secret is not checked.
        return !getToken().isEmpty();
    }

    public boolean getSkipLogin() {
        // False until updateSkipLogin(true) has been called.
        return preferences.getBoolean("skip_login", false);
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public String getTokenScret() {
        return preferences.getString("token_secret", "");
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public String getConsumerKey() {
        return preferences.getString("consumer_key", "");
    }

    public String getConsumerScreet() {
        return preferences.getString("consumer_secret", "");
    }

    public String getPvtToken() {
        return preferences.getString("private_token", "");
    }

    public String getPvtTokenScret() {
        return preferences.getString("private_token_secret", "");
    }

    public String getXclient() {
        return preferences.getString("x_client", "");
    }

    /**
     * This returns -1 both when the key was never written and when the config answer lacked it.
     */
    public int getAdActive() {
        return preferences.getInt("ad_active", -1);
    }

    /**
     * The default is 0 here, but updateConfig stores -1 for a missing key, so both values can mean
     * "not configured".
     */
    public int getRandomStart() {
        return preferences.getInt("random_start", 0);
    }

    public int getRandomFinish() {
        return preferences.getInt("random_finish", 0);
    }

    public int getRandomSelected() {
        return preferences.getInt("random_selected", 0);
    }

    public String getGoogleAppId() {
        return preferences.getString("admob_app_id", "");
    }

    public String getGoogleBannerId() {
        return preferences.getString("admob_banner", "");
    }

    public String getGoogleInterstitialId() {
        return preferences.getString("admob_interstitial", "");
    }

    public String getGoogleNativeId() {
        return preferences.getString("admob_native", "");
    }

    public String getFbBannerId() {
        return preferences.getString("fb_banner", "");
    }

    public String getFbInterstitialId() {
        return preferences.getString("fb_interstitial", "");
    }

    public String getFbNativeId() {
        return preferences.getString("fb_native", "");
    }

    public String getStappId() {
        return preferences.getString("stapp_id", "");
    }

    public boolean getStappDisableSplash() {
        return preferences.getBoolean("stapp_disable_splash", false);
    }

    public boolean getStappDisableAutoInterstitial() {
        return preferences.getBoolean("stapp_disable_auto_interstitial", false);
    }

    public boolean getStappEnableAutoAd() {
        return preferences.getBoolean("stapp_enable_auto_ad", false);
    }
}
