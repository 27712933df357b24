package com.jrummyapps.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * For the library's example and tests: runs the main looper until work that background threads
 * hand back to it (AsyncTask results, HTTP callbacks, image loads) is done, and finds views.
 */
public final class Idle {

    private Idle() {
    }

    /**
     * Runs the main looper, moving the clock on 10 ms a round so that delayed messages of other
     * loopers come due too, until {@code done} answers true; fails after 20 seconds.
     */
    public static void until(String what, Callable<Boolean> done) {
        // The deadline uses the real clock, not the looper clock that idleFor moves on.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Sleeping on the real clock gives background threads time to finish and post
                // their results before the next round.
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            // Assertion failures and runtime exceptions from done pass through unchanged. Checked
            // exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the class in the tree, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        // The root is tested first, so it wins over any matching descendant.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
