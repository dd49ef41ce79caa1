package com.welvetix.music.plug;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain GET task for the search API; onFinish gets the body, or "" on any failure.
 */
public class GoogleConnect extends AsyncTask<String, String, String> {
    private final String gUrl;
    private final Response response;

    public GoogleConnect(Context context, String gUrl, Response response) {
        this.gUrl = gUrl;
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        this.response.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(gUrl).openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            if (conn.getResponseCode() / 100 == 2) {
                return read(conn.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String read(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        is.close();
        return sb.toString();
    }

    @Override
    protected void onPostExecute(final String result) {
        this.response.onFinish(result);
    }

    public interface Response {
        void onStart();
        void onFinish(String data);
    }
}
