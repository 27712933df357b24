package com.jrummyapps.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.widget.tbv.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tab screen's colours: icon tint by the light/dark rule on the page colour, the bars' blend
 * between pages, and the navigation bar rule.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiantTabActivityTest {

    /**
     * The second page's primary colour counts as dark, so on that page the icons go untinted and
     * the navigation bar takes this colour.
     */
    static final int ABOUT_PRIMARY = 0xFF3F51B5;

    /**
     * Two pages: page 0 takes Radiant's colours so the test can set them, and page 1 has fixed
     * ones.
     */
    public static class TabsActivity extends RadiantTabActivity {

        @Override
        protected int[] getTitles() {
            return new int[]{R.string.settings, R.string.about};
        }

        @Override
        protected int[] getIcons() {
            return new int[]{R.drawable.ic_settings_white_24dp, R.drawable.ic_information_white_24dp};
        }

        @Override
        protected int getPrimaryColor(int position) {
            return position == 0 ? getRadiant().primaryColor() : ABOUT_PRIMARY;
        }

        @Override
        protected int getAccentColor(int position) {
            return position == 0 ? getRadiant().accentColor() : 0xFFFF4081;
        }

        @Override
        protected Fragment getFragment(int position) {
            return new Fragment();
        }
    }

    @Test
    public void lightPageColourGreysTheIconsAndSwipeBlendsTheBars() {
        Radiant radiant = Radiant.getInstance();
        // a light yellow primary colour and a coloured navigation bar
        Radiant.setPrimaryColor(radiant, 0xFFFFEB3B);
        Radiant.setAccentColor(radiant, 0xFF00BCD4);
        // The navigation bar checks below rely on this being on.
        radiant.edit().shouldColorNavigationBar(true).apply();

        // The colours are set before the activity is built, so page 0 starts with them.
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        TabView[] tabs = activity.getTabs();
        assertEquals(2, tabs.length);
        // the current tab takes its accent at full opacity, the other grey at 80%
        assertEquals(new PorterDuffColorFilter(0xFF00BCD4, PorterDuff.Mode.SRC_IN), tabs[0].getColorFilter());
        // 255 is full opacity; 204 below is 80% of it (0.8 × 255 = 204).
        assertEquals(255, tabs[0].getImageAlpha());
        assertEquals(new PorterDuffColorFilter(0xFF616161, PorterDuff.Mode.SRC_IN), tabs[1].getColorFilter());
        // For the swipe below, the half-way blend takes the mean of each channel: red (0xFF +
        // 0x3F) / 2 = 0x9F, and 0x9F at 85% is 0x87.
        assertEquals(204, tabs[1].getImageAlpha());

        // half way from page 0 to page 1
        activity.onPageScrolled(0, 0.5f, 0);
        // the blend is 0xFF9F9E78; the status bar takes it at 85% brightness
        assertEquals(0xFF878666, activity.getWindow().getStatusBarColor());
        // a light primary colour on the first page gives a black navigation bar
        assertEquals(0xFF000000, activity.getWindow().getNavigationBarColor());

        // on page 1 the dark page colour leaves the icons untinted and colours the navigation bar
        activity.getViewPager().setCurrentItem(1);
        // An offset of 0 on page 1 gives page 1's colours with nothing blended in.
        activity.onPageScrolled(1, 0f, 0);
        assertNull(tabs[0].getColorFilter());
        // Tab 0 is no longer current, so it stays at 80%.
        assertEquals(204, tabs[0].getImageAlpha());
        assertEquals(ABOUT_PRIMARY, activity.getWindow().getNavigationBarColor());
    }
}
