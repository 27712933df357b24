package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Play Services ads' NativeAd, the base of the native ad formats. No native ad is
 * ever filled here, so no instance is made.
 */
public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
