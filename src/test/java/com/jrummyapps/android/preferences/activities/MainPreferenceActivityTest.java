/*
 * Starts MainPreferenceActivity and checks that its pager has the Settings, About and Help pages
 * in that order, that it can move to the last page, and that each page's fragment is attached to
 * the activity.
 */
package com.jrummyapps.android.preferences.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jrummyapps.android.preferences.PreferenceTabs;
import com.jrummyapps.android.preferences.fragments.AboutPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.HelpPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.RadiantPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPreferenceActivityTest {

    @Test
    public void showsTheThemeAboutAndHelpTabs() {
        MainPreferenceActivity activity = PreferenceTabs.start();
        assertEquals(3, activity.getViewPager().getAdapter().getCount());
        assertEquals("Settings", activity.getViewPager().getAdapter().getPageTitle(0));
        assertEquals("About", activity.getViewPager().getAdapter().getPageTitle(1));
        assertEquals("Help", activity.getViewPager().getAdapter().getPageTitle(2));
        // Moving to page 2 and idling the main looper lets the pager settle before getCurrentItem
        // is read.
        activity.getViewPager().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getViewPager().getCurrentItem());
        // tab searches the fragments held by the activity's fragment manager, so each lookup
        // throws an AssertionError if that page's fragment was never added.
        assertSame(activity, PreferenceTabs.tab(activity, RadiantPreferenceFragment.class).getActivity());
        assertSame(activity, PreferenceTabs.tab(activity, AboutPreferenceFragment.class).getActivity());
        assertSame(activity, PreferenceTabs.tab(activity, HelpPreferenceFragment.class).getActivity());
    }
}
