package com.jrummyapps.android.preferences.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.preferences.activities.OpenSourceLibrariesActivity;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.radiant.tinting.EdgeEffectTint;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.util.Intents;
import com.jrummyapps.android.util.Sites;
import com.jrummyapps.android.util.Views;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class AboutPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

  private Preference prefCopyright;
  private Preference prefVersion;
  private Preference prefRateApp;
  private Preference prefFacebook;
  private Preference prefTwitter;
  private Preference prefGooglePlus;
  private Preference prefInstagram;
  private Preference prefOpenSourceLicenses;
  private Preference prefPrivacyPolicy;
  private Preference prefTermsOfService;

  /**
   * Counts taps on the version entry since the last easter egg. It is a plain field, so a newly
   * created fragment starts again from zero.
   */
  private int numTimesVersionClicked;

  /**
   * Optional interface to implement to provide a custom easter egg
   */
  public interface EasterEggCallback {

    /**
     * eggCount is the value returned by incrementing the stored "easter_egg_count" preference, so
     * it keeps growing across sessions rather than resetting with the tap counter.
     */
    void onRequestEgg(Activity activity, int eggCount);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every key looked up below must exist in this resource: findPreference returns null for a
    // missing key, and the calls that follow would then throw a NullPointerException.
    addPreferencesFromResource(R.xml.prefs_about);

    prefCopyright = findPreference("copyright");
    prefVersion = findPreference("version");
    prefRateApp = findPreference("rate_the_app");
    prefFacebook = findPreference("facebook");
    prefTwitter = findPreference("twitter");
    prefGooglePlus = findPreference("google_plus");
    prefInstagram = findPreference("instagram");
    prefOpenSourceLicenses = findPreference("open_source_licenses");
    prefPrivacyPolicy = findPreference("privacy_policy");
    prefTermsOfService = findPreference("terms_of_service");

    // The title ends with a year range whose upper bound is the device's current calendar year, so
    // it updates without code changes.
    String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    prefCopyright.setTitle(getString(R.string.copyright) + " \u00a9 2011-" + year);
    prefVersion.setSummary(App.getPackageInfo().versionName);

    // All ten entries share this fragment as their listener, and onPreferenceClick tells them
    // apart by reference.
    prefCopyright.setOnPreferenceClickListener(this);
    prefVersion.setOnPreferenceClickListener(this);
    prefRateApp.setOnPreferenceClickListener(this);
    prefFacebook.setOnPreferenceClickListener(this);
    prefTwitter.setOnPreferenceClickListener(this);
    prefGooglePlus.setOnPreferenceClickListener(this);
    prefInstagram.setOnPreferenceClickListener(this);
    prefOpenSourceLicenses.setOnPreferenceClickListener(this);
    prefPrivacyPolicy.setOnPreferenceClickListener(this);
    prefTermsOfService.setOnPreferenceClickListener(this);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Each branch compares by identity against the fields set in onCreate. Returning true marks
    // the click as handled, even when the launch below fails.
    if (preference == prefCopyright) {
      // Analytics is logged before startActivity, so the event is recorded even when no app can
      // handle the intent and the exception is swallowed.
      try {
        Analytics.log("preference_website");
        startActivity(Intents.newOpenWebBrowserIntent(Sites.WEBSITE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefVersion) {
      onVersionPreferenceClicked();
    } else if (preference == prefRateApp) {
      try {
        Analytics.log("preference_rate_5_stars");
        startActivity(Intents.newAppStoreIntent(getActivity().getPackageName()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefFacebook) {
      try {
        Analytics.log("preference_follow_on_facebook");
        startActivity(Intents.newFacebookIntent(Sites.FACEBOOK_PAGE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefTwitter) {
      try {
        Analytics.log("preference_follow_on_twitter");
        startActivity(Intents.newTwitterIntent(Sites.TWITTER_PAGE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefInstagram) {
      try {
        Analytics.log("preference_follow_on_instagram");
        startActivity(Intents.newInstagramProfileIntent(Sites.INSTAGRAM_PAGE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefGooglePlus) {
      try {
        Analytics.log("preference_follow_on_google_plus");
        startActivity(Intents.newGooglePlusIntent(Sites.GOOGLE_PLUS_PAGE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefOpenSourceLicenses) {
      Analytics.log("preference_open_source_libraries");
      // This explicit in-app activity is started outside any try block, unlike the external
      // intents.
      startActivity(new Intent(getActivity(), OpenSourceLibrariesActivity.class));
    } else if (preference == prefPrivacyPolicy) {
      try {
        Analytics.log("preference_privacy_policy");
        startActivity(Intents.newOpenWebBrowserIntent(Sites.PRIVACY_POLICY()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefTermsOfService) {
      try {
        Analytics.log("preference_terms_of_service");
        startActivity(Intents.newOpenWebBrowserIntent(Sites.TERMS_OF_SERVICE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else {
      // Clicks from preferences not registered here are reported as unhandled.
      return false;
    }

    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // getView can be null if the fragment has no view. android.R.id.list is the ListView that
    // PreferenceFragment's layout provides.
    if (getView() != null) {
      ListView listView = (ListView) getView().findViewById(android.R.id.list);
      if (listView != null) {
        EdgeEffectTint.setEdgeGlowColor(listView, ContextCompat.getColor(getActivity(), R.color.about_primary_color));
      }
    }
  }

  /**
   * Walks the view tree depth-first and replaces every non-whitespace character of each TextView
   * with one of two marker strings. The TextView's tag records which marker was last used, so a
   * repeated call on the same views swaps to the other marker. For example, "Version 1.0" becomes
   * ten markers with the single space kept.
   */
  private static void emojify(ViewGroup viewGroup) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View v = viewGroup.getChildAt(i);
      if (v instanceof ViewGroup) {
        emojify((ViewGroup) v);
      } else if (v instanceof TextView) {
        TextView textView = (TextView) v;
        // On the first pass the tag is not the first marker, so the first marker is chosen. Later
        // passes alternate between the two.
        String egg = "\ud83e\udd5a".equals(textView.getTag()) ? "\ud83d\udca9" : "\ud83e\udd5a";
        textView.setTag(egg);
        // The text is flattened to a String before the regex replacement, so any styling spans are
        // dropped.
        textView.setText(textView.getText().toString().replaceAll("\\S", egg));
      }
    }
  }

  /**
   * Protected, so subclasses can replace the tap-counting behaviour.
   */
  protected void onVersionPreferenceClicked() {
    numTimesVersionClicked++;
    // Only the exact seventh tap triggers, and the counter resets, so taps 14, 21 and so on
    // trigger again.
    if (numTimesVersionClicked == 7) {
      System.out.println("⊂(▀¯▀⊂)");
      numTimesVersionClicked = 0;

      Prefs prefs = Prefs.getInstance();
      int count = prefs.increment("easter_egg_count");
      // A count of one or less is logged as the first unlock, and any higher count as a repeat.
      if (count <= 1) {
        Analytics.log("preference_unlocked_easter_egg");
      } else {
        Analytics.log("preference_clicked_easter_egg");
      }

      // The activity takes precedence over the application. Only when neither implements the
      // callback does the fallback rewrite the root view's text.
      if (getActivity() instanceof EasterEggCallback) {
        ((EasterEggCallback) getActivity()).onRequestEgg(getActivity(), count);
      } else if (getActivity().getApplication() instanceof EasterEggCallback) {
        ((EasterEggCallback) getActivity().getApplication()).onRequestEgg(getActivity(), count);
      } else {
        AboutPreferenceFragment.emojify(Views.getRootView(getActivity()));
      }
    }
  }
}
