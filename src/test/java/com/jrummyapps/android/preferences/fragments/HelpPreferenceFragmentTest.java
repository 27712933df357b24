/*
 * Taps the Help page's report_a_bug row and checks that it starts a chooser wrapping an
 * ACTION_SEND email. The email must go to the support address with a fixed subject, carry the
 * device details as its text, and attach a report through the app's FileProvider whose content
 * begins with those details.
 */
package com.jrummyapps.android.preferences.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.jrummyapps.android.files.FileProvider;
import com.jrummyapps.android.preferences.PreferenceTabs;
import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.util.Sites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpPreferenceFragmentTest {

    @Test
    public void bugReportSendsAnEmailWithTheReportAttached() throws Exception {
        MainPreferenceActivity activity = PreferenceTabs.start();
        PreferenceTabs.click(PreferenceTabs.tab(activity, HelpPreferenceFragment.class), "report_a_bug");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{Sites.SUPPORT_EMAIL()}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[BUG REPORT][fm.cleao]", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String details = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(details, details.startsWith("App: fm.cleao"));
        Uri report = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a Uri of the app's own provider, so the receiving app reads it
        // through the ContentResolver.
        assertEquals(FileProvider.AUTHORITY, report.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(report);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The whole stream is read as one token, and the report must start with the same text
            // as the email body.
            assertTrue(scanner.next().startsWith(details));
        }
    }
}
