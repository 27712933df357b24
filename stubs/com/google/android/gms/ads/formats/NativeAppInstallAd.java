package com.google.android.gms.ads.formats;

/**
 * Stand-in for Play Services ads' NativeAppInstallAd, a native ad promoting an app. No such ad is
 * ever filled here.
 */
public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
