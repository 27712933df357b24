package com.jrummyapps.android.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.jrummyapps.android.app.App;

/**
 * Intents that open web pages, the app store and social pages.
 */
public class Intents {

  private Intents() {
    throw new AssertionError("no instances");
  }

  /**
   * @return an intent that opens the app's page in the app store.
   */
  public static Intent newAppStoreIntent(@NonNull String packageName) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
  }

  public static Intent newOpenWebBrowserIntent(@NonNull String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  public static Intent newFacebookIntent(@NonNull String url) {
    return newSocialIntent(url, "com.facebook.katana");
  }

  public static Intent newTwitterIntent(@NonNull String url) {
    return newSocialIntent(url, "com.twitter.android");
  }

  public static Intent newInstagramProfileIntent(@NonNull String url) {
    return newSocialIntent(url, "com.instagram.android");
  }

  public static Intent newGooglePlusIntent(@NonNull String url) {
    return newSocialIntent(url, "com.google.android.apps.plus");
  }

  /**
   * The page opens in the network's own app when it is installed, else in the browser.
   */
  private static Intent newSocialIntent(String url, String appPackage) {
    Intent intent = newOpenWebBrowserIntent(url);
    try {
      App.getContext().getPackageManager().getPackageInfo(appPackage, 0);
      intent.setPackage(appPackage);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return intent;
  }

}
