package fm.cleao.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import fm.cleao.R;

/**
 * Binds a native content ad into a row that reuses the file item ids for headline, body and logo.
 */
public class NativeAdHolder {
    public NativeContentAdView mAdView;

    /**
     * The views have to be registered with the ad view before setNativeAd, so the ad SDK knows
     * which of them are its asset views.
     */
    public NativeAdHolder(NativeContentAdView mAdView) {
        this.mAdView = mAdView;
        this.mAdView.setHeadlineView(mAdView.findViewById(R.id.fileName));
        this.mAdView.setBodyView(mAdView.findViewById(R.id.fileInfo));
        this.mAdView.setLogoView(mAdView.findViewById(R.id.fileImage));
    }

    /**
     * The assets are filled in before setNativeAd registers the ad. A missing logo clears any
     * earlier image, which matters when the holder is reused.
     */
    public void makeAds(NativeContentAd ad) {
        ((TextView) mAdView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) mAdView.getBodyView()).setText(ad.getBody());
        final NativeAd.Image logoImage = ad.getLogo();
        ((ImageView) mAdView.getLogoView()).setImageDrawable(logoImage != null ? logoImage.getDrawable() : null);
        mAdView.setNativeAd(ad);

        mAdView.setVisibility(View.VISIBLE);
    }
}
