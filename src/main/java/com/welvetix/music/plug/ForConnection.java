/*
 * Performs one HTTP GET on a background thread and reports the result to a Response callback. The
 * constructor builds a signed Authorization header from the URL's path and query plus keys and
 * tokens stored in SmartPreferences, so the header is computed for this exact URL before the task
 * runs. onPreExecute calls onStart on the main thread, doInBackground fetches the URL, and
 * onPostExecute passes its result, which may be null, to onFinish.
 */
package com.welvetix.music.plug;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welvetix.music.R;
import com.welvetix.music.activity.ActivitySecurity;
import com.welvetix.music.smart.SmartPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class ForConnection extends AsyncTask<String, String, String> {
    private final String fourUrl;

    private final String Authorization;

    private Charset utf8;

    private final String xclient;

    private final Response response;

    public ForConnection(Context context, String fourUrl, Response response) {
        this.fourUrl = fourUrl;
        this.response = response;
        Resources res = context.getResources();
        SmartPreferences smartPreferences = new SmartPreferences(context);
        ActivitySecurity nganjukUtils = new ActivitySecurity(context);

        String nganjukKey = res.getString(R.string.com_welvetix_music_key);

        Uri uriUrl = Uri.parse(fourUrl);
        String urlParam = uriUrl.getQuery();
        // The signed base keeps only the scheme, host and path, dropping port and query; the query
        // goes separately as urlParam.
        String urlPath = uriUrl.getScheme() + "://" + uriUrl.getHost() + uriUrl.getPath();
        String consumerKey = smartPreferences.getConsumerKey();
        String consumerScreet = smartPreferences.getConsumerScreet();
        String pvtToken = smartPreferences.getPvtToken();
        String pvtTokenScret = smartPreferences.getPvtTokenScret();
        String token = smartPreferences.getToken();
        // An empty stored token or token secret becomes null, so getAuthorization receives null
        // instead of an empty string when none is stored.
        if (token.isEmpty()) {
            token = null;
        }
        String tokenSecret = smartPreferences.getTokenScret();
        if (tokenSecret.isEmpty()) {
            tokenSecret = null;
        }
        this.Authorization = nganjukUtils.getAuthorization(nganjukKey, urlPath, urlParam, consumerKey, consumerScreet, pvtToken, pvtTokenScret, token, tokenSecret);
        this.xclient = smartPreferences.getXclient();
        this.utf8 = Charset.forName("UTF-8");
        // Both values are UTF-8; the constant is used only on API 19 and above, where it exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            utf8 = StandardCharsets.UTF_8;
        }
    }

    @Override
    protected void onPreExecute() {
        this.response.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(fourUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("X-Client-Version", xclient);
            conn.setRequestProperty("Authorization", Authorization);
            // Connecting and reading each time out after 15 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            int httpCode = conn.getResponseCode();

            // Success means a status whose digits start with 20, such as 200 or 204; the body is
            // read line by line and each line is given a newline, so a body without a final
            // newline gains one.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8192);
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                return sb.toString();
            } else if (StringUtils.startsWith(String.valueOf(httpCode), "30")) {
                // redirects are not followed; the target location is returned instead
                return conn.getHeaderField("Location");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any other status, and any IOException, yields null.
        return null;
    }

    @Override
    protected void onPostExecute(final String result){
        this.response.onFinish(result);
    }

    /**
     * onStart runs on the UI thread before the request; onFinish receives the body, a redirect
     * target, or null.
     */
    public interface Response {
        void onStart();
        void onFinish(String data);
    }
}
