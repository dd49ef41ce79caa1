package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
