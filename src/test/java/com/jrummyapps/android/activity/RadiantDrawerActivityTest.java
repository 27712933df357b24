package com.jrummyapps.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadiantDrawerActivityTest {

    @Test
    public void toggleOpensTheDrawerAndBackClosesIt() {
        RadiantDrawerActivity activity = Robolectric.buildActivity(RadiantDrawerActivity.class).setup().get();
        activity.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }
}
