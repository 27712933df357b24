/*
 * Wraps one interstitial ad from either AdMob or Facebook behind the same load, check and show
 * calls. When both are set, AdMob always wins; when neither is set, loading and showing do nothing
 * and isAdLoaded returns false.
 */
package fm.cleao.models;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class CustomInterstitialAd {
    private InterstitialAd admob;
    private com.facebook.ads.InterstitialAd facebook;

    public InterstitialAd getAdmob() {
        return admob;
    }

    public com.facebook.ads.InterstitialAd getFacebook() {
        return facebook;
    }

    public void setAdmob(InterstitialAd admob) {
        this.admob = admob;
    }

    public void setFacebook(com.facebook.ads.InterstitialAd facebook) {
        this.facebook = facebook;
    }

    /**
     * Checks only the network that show() would use.
     */
    public boolean isAdLoaded() {
        if (admob != null) {
            return admob.isLoaded();
        } else if (facebook != null) {
            return facebook.isAdLoaded();
        }
        return false;
    }

    public void loadAd() {
        if (admob != null) {
            admob.loadAd(getAdRequest());
        } else if (facebook != null) {
            facebook.loadAd();
        }
    }

    public void show() {
        if (admob != null) {
            admob.show();
        } else if (facebook != null) {
            facebook.show();
        }
    }

    private AdRequest getAdRequest() {
        // Builds a plain request with no targeting or test-device options.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        return adRequestBuilder.build();
    }
}
