package com.google.android.gms.ads;

/**
 * Stand-in for Play Services ads' AdListener: callbacks of an ad's life, each doing nothing unless
 * overridden. Here only onAdFailedToLoad is ever called, since no ad is filled.
 */
public abstract class AdListener {

    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
