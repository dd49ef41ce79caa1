package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK, which is not served here: it never loads an ad. */
public class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
