package com.google.android.gms.ads.formats;

/**
 * Stand-in for Play Services ads' NativeContentAd, a native ad with headline, body, logo and
 * advertiser. No such ad is ever filled here.
 */
public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getAdvertiser();

    public abstract NativeAd.Image getLogo();
}
