package com.facebook.ads;

/** Stand-in for the Audience Network SDK, which is not served here: it never loads an ad. */
public interface Ad {
}
