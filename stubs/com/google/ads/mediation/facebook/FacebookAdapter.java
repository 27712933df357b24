package com.google.ads.mediation.facebook;

import android.os.Bundle;

/**
 * Stand-in for the AdMob mediation adapter for Facebook Audience Network. Its class names the
 * network's extras in an AdRequest; the builder makes those extras.
 */
public class FacebookAdapter {

    public static class FacebookExtrasBundleBuilder {
        private boolean nativeAdChoicesIconExpandable = true;

        public FacebookExtrasBundleBuilder setNativeAdChoicesIconExpandable(boolean expandable) {
            nativeAdChoicesIconExpandable = expandable;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putBoolean("nativeAdChoicesIconExpandable", nativeAdChoicesIconExpandable);
            return extras;
        }
    }
}
