/*
 * Runs one native ad request for one slot through the Google Mobile Ads AdLoader and reports the
 * outcome to an AdLoadedListener, tagged with that slot's position. A loaded content ad goes to
 * onLoaded, while a load failure or an app install ad goes to onError. The request carries
 * mediation extras for the Facebook and InMobi adapters. AdsFetcher builds a new instance for each
 * position it fetches and calls load once on it.
 */
package fm.cleao.utils.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class OnePlacementFetcher {
    private NativeContentAd admobAd;
    @Nullable
    private String admobPlacementId;
    @NonNull
    private AdLoadedListener loadedListener;
    @NonNull
    private Context context;
    private int position;

    public OnePlacementFetcher(int position, @Nullable String admobPlacementId, @NonNull Context context, @NonNull AdLoadedListener loadedListener) {
        this.admobPlacementId = admobPlacementId;
        this.context = context;
        this.position = position;
        this.loadedListener = loadedListener;
    }

    public void load() {
        // With a null placement id only a log line is written and neither listener method runs, so
        // the caller gets no callback for this position.
        if (admobPlacementId != null) {
            Log.e("Ads", "Start fetch " + admobPlacementId);
            NativeContentAd.OnContentAdLoadedListener listener = new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    // Kept on the instance as well as passed on, so the listener receives the same
                    // object.
                    admobAd = nativeContentAd;
                    loadedListener.onLoaded(position, admobAd);
                }
            };

            // The Facebook extras keep the AdChoices icon collapsed; InMobi is registered below
            // with no extras bundle.
            Bundle bundle = new FacebookAdapter.FacebookExtrasBundleBuilder()
                    .setNativeAdChoicesIconExpandable(false).build();
            // App install ads are accepted but not shown; the slot reports them as an error so it
            // is not left in flight.
            AdLoader adLoader = new AdLoader.Builder(context, admobPlacementId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    Log.d("Ads", "onAppInstallAdLoaded");
                    loadedListener.onError(position);
                }
            }).forContentAd(listener).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadedListener.onError(position);
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder()
                    .addNetworkExtrasBundle(FacebookAdapter.class, bundle)
                    .addNetworkExtrasBundle(InMobiAdapter.class, null)
                    .build());
        } else {
            Log.e("Ads", "placement id is null");
        }
    }
}
