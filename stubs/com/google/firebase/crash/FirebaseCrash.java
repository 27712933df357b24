package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting. No report is sent; messages meant for the next crash
 * report go to the log only.
 */
public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
