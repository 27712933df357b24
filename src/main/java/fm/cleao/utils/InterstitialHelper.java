/*
 * Loads one interstitial ad for each ad unit id in a string-array resource, and shows whichever ad
 * has finished loading first in id order. init creates and loads an ad for every slot that is
 * empty or still loading. When an ad closes, its listener clears its slot and calls init again to
 * reload it. It then calls sartSnackbarRemoveAd on a MainActivity host, or finishes any other
 * host. isShowed shows at most one ad per call, so nothing shows until init has run and an ad has
 * loaded.
 */
package fm.cleao.utils;

import android.app.Activity;
import android.support.annotation.ArrayRes;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import fm.cleao.MainActivity;
import fm.cleao.models.CustomInterstitialAd;

public class InterstitialHelper {

	private final static String LOGTAG = "InterstitialHelper";

	private CustomInterstitialAd[] interstitialAds;

	private Activity activity;

	private String[] ids;

	/**
	 * Slot i of interstitialAds always pairs with ids[i], and every slot starts null.
	 */
	public InterstitialHelper(Activity activity, @ArrayRes int stringArrayRes) {
		this.activity = activity;
		ids = activity.getResources().getStringArray(stringArrayRes);
		interstitialAds = new CustomInterstitialAd[ids.length];
	}

	private void execute() {
		if (activity instanceof MainActivity) {
			((MainActivity)activity).sartSnackbarRemoveAd();
			Tools.log("Application Context destroyed");
		} else {
			activity.finish();
		}
	}

	private boolean interstitialIsReady(CustomInterstitialAd ad) {
		return ad != null && ad.isAdLoaded();
	}

	private void log(String message, int position) {
		Log.d(LOGTAG, message + " position " + position + " " + ids[position]);
	}

	private CustomInterstitialAd newInterstitialAd(String unit, AdListener adListener) {
		final CustomInterstitialAd ad = new CustomInterstitialAd();
		final InterstitialAd interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(unit);
		interstitialAd.setAdListener(adListener);
		ad.setAdmob(interstitialAd);
		ad.loadAd();
		return ad;
	}

	public void init() {
		for (int i = 0; i < interstitialAds.length; i++) {
			if (!interstitialIsReady(interstitialAds[i])) {
				// Copied into a final local so each listener keeps its own slot index after the
				// loop moves on.
				final int position = i;
				final AdListener adListener = new AdListener() {

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						log("onAdClosed", position);
						// Clearing the slot first makes it fail the readiness check, so the init
						// call below requests a fresh ad for it.
						interstitialAds[position] = null;
						init();
						execute();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						log("onAdLoaded", position);
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						log("onAdOpened", position);
						Prefs.setLastInterstitial(activity);
					}
				};
				interstitialAds[i] = newInterstitialAd(ids[i], adListener);
			}
		}
	}

	public boolean isShowed() {
		if (interstitialAds != null) {
			for (CustomInterstitialAd ad : interstitialAds) {
				if (interstitialIsReady(ad)) {
					ad.show();
					return true;
				}
			}
		}
		return false;
	}
}
