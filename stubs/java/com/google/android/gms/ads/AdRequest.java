package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
