package com.facebook.ads;

/** Stand-in for the Audience Network SDK, which is not served here: it never loads an ad. */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();
}
