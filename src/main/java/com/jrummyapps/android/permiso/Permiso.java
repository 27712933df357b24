package com.jrummyapps.android.permiso;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jrummyapps.android.app.ActivityMonitor;
import com.jrummyapps.android.app.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests. A request asks the current activity for the permissions not yet
 * granted; the activity hands the user's answer back through onRequestPermissionResult. From a
 * worker thread request() waits for that answer; on the main thread it cannot wait and returns
 * at once.
 */
public final class Permiso {

    /**
     * Marks the answers meant for Permiso; onRequestPermissionResult ignores other codes.
     */
    public static final int REQUEST_CODE = 0x5e;

    private static final Permiso INSTANCE = new Permiso();

    private final List<Request> pending = new ArrayList<>();

    private Permiso() {
    }

    public static Permiso getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true when every permission is granted, asking the user for those that are not.
     */
    public boolean request(String... permissions) {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only ungranted permissions are asked and later matched; when all are granted no
            // dialog appears.
            if (App.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        final Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
        // With no live activity nothing can ask the user, so the request is denied.
        if (activity == null) {
            return false;
        }
        final Request request = new Request(missing);
        // Queued before the request is posted, so an answer arriving at any time after finds it.
        synchronized (pending) {
            pending.add(request);
        }
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
            }
        });
        // The main thread cannot wait for an answer it must itself deliver; the answer still
        // arrives later through the activity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        synchronized (pending) {
            // Loops because notifyAll wakes every waiter, not just the one whose request was
            // answered.
            while (!request.answered) {
                try {
                    pending.wait();
                } catch (InterruptedException e) {
                    // Interrupt status restored; the request stays queued until an answer matches
                    // it.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return request.granted;
    }

    /**
     * Takes the answer the activity received; returns false for another request code. An empty
     * answer (the request was interrupted) denies every waiting request.
     */
    public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        List<String> answered = Arrays.asList(permissions);
        synchronized (pending) {
            // Backwards, so removing at i leaves the indices still to visit unchanged.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Request request = pending.get(i);
                // A request is settled only by an answer covering all its permissions, so one
                // answer can settle several requests; others keep waiting.
                if (permissions.length == 0 || answered.containsAll(request.permissions)) {
                    request.granted = permissions.length > 0;
                    for (String permission : request.permissions) {
                        int index = answered.indexOf(permission);
                        // A permission missing from the answer or not granted denies the whole
                        // request.
                        if (index < 0 || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                            request.granted = false;
                        }
                    }
                    request.answered = true;
                    pending.remove(i);
                }
            }
            pending.notifyAll();
        }
        return true;
    }

    private static final class Request {

        final List<String> permissions;
        /**
         * Both flags are read and written only while holding the pending lock.
         */
        boolean answered;
        boolean granted;

        Request(List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
