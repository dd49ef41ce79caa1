/*
 * One-shot HTTP request task with 15-second connect and read timeouts. With params set to null it
 * sends a plain GET; otherwise it POSTs the map as a UTF-8 urlencoded form. onStart runs on the UI
 * thread before the request, and onFinish runs on the UI thread afterwards with the body of a 2xx
 * answer, or null for any other status or an IOException. Like any AsyncTask, an instance can be
 * executed only once.
 */
package com.welvetix.music.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Request task without Authorization: a GET when params is null, else a POST of those form
 * fields. onFinish gets the body of a 2xx answer, else null.
 */
public class SmartConn extends AsyncTask<String, String, String> {
    private final String smartUrl;
    private final Map<String, String> params;
    private final Response response;

    /**
     * The context argument is not kept; only the URL, the params and the callback are stored.
     */
    public SmartConn(Context context, String smartUrl, Map<String, String> params, Response response) {
        this.smartUrl = smartUrl;
        this.params = params;
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before doInBackground starts.
        this.response.onStart();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(smartUrl).openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            // Without this branch HttpURLConnection sends a GET, which is the null-params case.
            if (params != null) {
                StringBuilder form = new StringBuilder();
                // Field order follows the map's iteration order, which for a HashMap is
                // unspecified; each key and value is encoded, for example "a b" becomes "a+b".
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
                // The body has to be written and the stream closed before getResponseCode, which
                // sends the request and reads the status.
                os.close();
            }
            // Integer division accepts 200 through 299; for 404 or 500 the body is not read and
            // null is returned.
            if (conn.getResponseCode() / 100 == 2) {
                return read(conn.getInputStream());
            }
        } catch (IOException e) {
            // Connection, timeout and stream errors are only logged, and execution falls through
            // to return null.
            e.printStackTrace();
        }
        return null;
    }

    private static String read(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops every line ending and one "\n" is appended per line, so "\r\n" becomes
        // "\n" and a non-empty body always ends with "\n".
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        is.close();
        return sb.toString();
    }

    @Override
    protected void onPostExecute(final String result) {
        // This runs on the UI thread with the body, or null, from doInBackground.
        this.response.onFinish(result);
    }

    public interface Response {
        void onStart();
        void onFinish(String data);
    }
}
