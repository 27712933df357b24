/*
 * Robolectric test that builds the drawer activity and checks the drawer from the toolbar's
 * navigation button, the back key and the home menu item. The drawer starts closed, the button
 * opens it, and a back press with the drawer open only closes it. The home item then opens and
 * shuts it in turn. A final back press with the drawer shut finishes the activity.
 */
package com.jrummyapps.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.jrummyapps.android.template.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RadiantDrawerActivityTest {

    /**
     * Returns the toolbar's first ImageButton child; if there is none it throws AssertionError, so
     * the test fails with a plain message rather than a cast or null error further on.
     */
    private static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) return (ImageButton) child;
        }
        throw new AssertionError("the toolbar has no navigation button");
    }

    @Test
    public void theToolbarToggleOpensTheDrawerAndBackClosesItBeforeLeaving() {
        RadiantDrawerActivity activity = Robolectric.buildActivity(RadiantDrawerActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Checks that the button found shows the toolbar's navigation icon, so the clicks below go
        // to the drawer toggle and not to some other image button.
        assertSame(toolbar.getNavigationIcon(), navigationButton(toolbar).getDrawable());
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.START));

        navigationButton(toolbar).performClick();
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.START));

        // With the drawer open, back is expected to close it and leave the activity running, as
        // the next two asserts check.
        activity.onBackPressed();
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());

        // the home item toggles the drawer as the toolbar button does
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.START));

        // Now the drawer is shut, so back falls through to the activity and it starts finishing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
