package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Play Services ads' full-screen InterstitialAd. No ad is ever filled: a load ends,
 * on the main thread, in the listener's onAdFailedToLoad, isLoaded() stays false and show() does
 * nothing.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // This stub lets the id be set again; the real ad throws IllegalStateException.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoader.postNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
