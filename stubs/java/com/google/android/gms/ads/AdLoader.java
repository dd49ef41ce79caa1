package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class AdLoader {
    public static class Builder {
        public Builder(Context context, String adUnitId) {}
    }
}
