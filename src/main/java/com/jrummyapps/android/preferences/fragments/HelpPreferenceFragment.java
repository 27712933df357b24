/*
 * Builds the Help screen from a preference XML resource and handles clicks on its five entries.
 * Tutorials, FAQ and support open their URLs with ACTION_VIEW. Feedback opens an email composer
 * addressed to the support address with the package name in the subject, and the bug report entry
 * builds and sends a BugReport. onStart tints the list's overscroll glow with the help colour.
 */
package com.jrummyapps.android.preferences.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.radiant.tinting.EdgeEffectTint;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.util.BugReport;
import com.jrummyapps.android.util.Sites;

@SuppressWarnings("deprecation")
public class HelpPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

  private Preference prefTutorials;
  private Preference prefFaqs;
  private Preference prefSupport;
  private Preference prefSendFeedback;
  private Preference prefBugReport;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The five keys below must exist in this resource, or the listener registration throws a
    // NullPointerException.
    addPreferencesFromResource(R.xml.prefs_help);

    prefTutorials = findPreference("tutorials_and_help");
    prefFaqs = findPreference("faq");
    prefSupport = findPreference("support");
    prefSendFeedback = findPreference("send_feedback");
    prefBugReport = findPreference("report_a_bug");

    prefTutorials.setOnPreferenceClickListener(this);
    prefFaqs.setOnPreferenceClickListener(this);
    prefSupport.setOnPreferenceClickListener(this);
    prefSendFeedback.setOnPreferenceClickListener(this);
    prefBugReport.setOnPreferenceClickListener(this);
    // BugReport's cleanup runs each time this screen is created, before any report can be started
    // from it.
    BugReport.cleanup();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if (preference == prefTutorials) {
      try {
        Analytics.log("preference_tutorial_url");
        // The URL string is parsed into a view intent. If no app can open it, the exception is
        // swallowed and the click still counts as handled.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Sites.TUTORIAL_URL())));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefFaqs) {
      try {
        Analytics.log("preference_faqs");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Sites.FAQS_URL())));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefSupport) {
      try {
        Analytics.log("preference_support_url");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Sites.SUPPORT_URL())));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefSendFeedback) {
      Analytics.log("preference_send_feedback");
      String appId = getActivity().getPackageName();
      // For a package named com.example.app, the subject becomes "[FEEDBACK][com.example.app]".
      String subject = String.format("[FEEDBACK][%s]", appId);

      // The SENDTO action with a mailto URI restricts the chooser to email apps. The address is
      // also put in EXTRA_EMAIL for apps that read the recipient from there.
      Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Sites.SUPPORT_EMAIL(), null));
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Sites.SUPPORT_EMAIL()});
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

      try {
        startActivity(emailIntent);
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefBugReport) {
      Analytics.log("preference_send_bug_report");
      // Unlike the other branches, this launch is not wrapped in a try block.
      BugReport.newBuilder(getActivity())
        .emailAddress(Sites.SUPPORT_EMAIL())
        .build()
        .send();
    } else {
      // Unrecognised preferences fall through as unhandled.
      return false;
    }
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The view may be absent, so the list lookup is guarded on both the root view and the list.
    if (getView() != null) {
      ListView listView = (ListView) getView().findViewById(android.R.id.list);
      if (listView != null) {
        EdgeEffectTint.setEdgeGlowColor(listView, ContextCompat.getColor(getActivity(), R.color.help_primary_color));
      }
    }
  }
}
