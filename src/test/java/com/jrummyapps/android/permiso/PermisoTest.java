/*
 * Checks that a permission request made through Permiso on a worker thread reaches the current
 * activity as a platform request with Permiso.REQUEST_CODE. The worker blocks until the answer
 * arrives and then returns the user's decision. The helpers start the request on a new thread,
 * pump the main looper until the activity's last request changes, and deliver the answer as the
 * platform's permission screen would. After the permission is granted to the application, a third
 * request returns true without asking the activity again.
 */
package com.jrummyapps.android.permiso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jrummyapps.android.theming.RadiantThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A worker thread's request goes to the current activity, and the user's answer, handed on by the
 * Radiant activity, comes back to the waiting thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PermisoTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * FutureTask lets the test check whether the worker has finished and wait for its boolean with
     * a timeout.
     */
    private static FutureTask<Boolean> requestFromWorker() {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Permiso.getInstance().request(WRITE);
            }
        });
        new Thread(task).start();
        return task;
    }

    /**
     * Runs the main looper until the activity is asked for permissions again after previous.
     */
    private static ShadowActivity.PermissionsRequest awaitRequest(Activity activity,
            ShadowActivity.PermissionsRequest previous) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Polls at most 500 times, 10 ms apart, about five seconds in all; the comparison is by
        // identity, so any new request object ends the wait.
        for (int i = 0; i < 500 && shadow.getLastRequestedPermission() == previous; i++) {
            Thread.sleep(10);
            // Idling the main looper runs whatever the worker thread posted there, so the request
            // can reach the activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow.getLastRequestedPermission();
    }

    /**
     * The user's answer, delivered the way the platform's permission screen returns it.
     */
    private static void answer(Activity activity, int result) {
        // The permission request is recorded as an activity started for result, and receiveResult
        // hands the data back to the activity as if that screen had returned it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The names and the grant results travel in parallel arrays, in matching order.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workerWaitsForTheAnswerTheActivityReceives() throws Exception {
        Activity activity = Robolectric.buildActivity(RadiantThemesActivity.class).setup().get();

        FutureTask<Boolean> denied = requestFromWorker();
        ShadowActivity.PermissionsRequest request = awaitRequest(activity, null);
        assertNotNull(request);
        assertEquals(Permiso.REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        // Until the answer is delivered, the worker must still be blocked.
        assertFalse(denied.isDone());
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(denied.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> granted = requestFromWorker();
        // The previous request is passed so that the wait ends only on the new one.
        request = awaitRequest(activity, request);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(granted.get(5, TimeUnit.SECONDS));

        // once granted, nothing is asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // With the permission granted, the call returns true, and the identity check after idling
        // shows that no new request reached the activity.
        assertTrue(requestFromWorker().get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
