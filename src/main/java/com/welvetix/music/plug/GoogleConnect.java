package com.welvetix.music.plug;

import android.content.Context;

import com.welvetix.music.smart.SmartConn;

/**
 * Plain GET for the search API; onFinish gets the body, or "" on any failure.
 */
public class GoogleConnect extends SmartConn {

    public GoogleConnect(Context context, String gUrl, final Response response) {
        super(context, gUrl, null, new SmartConn.Response() {
            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public void onFinish(String data) {
                response.onFinish(data == null ? "" : data);
            }
        });
    }

    public interface Response {
        void onStart();
        void onFinish(String data);
    }
}
