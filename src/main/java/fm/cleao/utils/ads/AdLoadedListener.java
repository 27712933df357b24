/*
 * Callback pair reporting, for one ad slot position, either a loaded native content ad or a
 * failure.
 */
package fm.cleao.utils.ads;

import android.support.annotation.Nullable;

import com.google.android.gms.ads.formats.NativeContentAd;

public interface AdLoadedListener {
    void onLoaded(int position, @Nullable NativeContentAd adMobAd);

    void onError(int position);
}
