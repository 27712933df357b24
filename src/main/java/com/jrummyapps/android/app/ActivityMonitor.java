/*
 * Tracks the most recently resumed activity through one shared instance, which the app registers
 * as its lifecycle callbacks. A resume replaces the tracked activity. A destruction clears it only
 * when it is the tracked one. All other callbacks do nothing.
 */
package com.jrummyapps.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the activities' lifecycles to know the current one: the last resumed activity, until it
 * is destroyed.
 */
public final class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private static final ActivityMonitor INSTANCE = new ActivityMonitor();

    /**
     * Held weakly so the static monitor never keeps a finished activity in memory. get() can
     * therefore return null even before onActivityDestroyed runs.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityMonitor() {
    }

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The current activity, or null when none is alive.
     */
    public Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Checked by identity because the next activity can be resumed before the previous one is
        // destroyed. Going from A to B resumes B first, and A's later destruction must not clear
        // B.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}
