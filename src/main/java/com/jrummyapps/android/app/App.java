package com.jrummyapps.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * The application base: gives the library code the app context, a main-thread handler and the
 * app's own package details, and keeps track of the current activity.
 */
public class App extends Application {

    /**
     * The application context, set in onCreate.
     */
    public static Context context;

    private static Handler handler;

    public static Context getContext() {
        return context;
    }

    /**
     * A handler on the main thread.
     */
    public static synchronized Handler getHandler() {
        // Built lazily under the class lock, so callers on any thread share one handler; it needs
        // only the main looper, not onCreate.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public static CharSequence getAppLabel() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the monitor is registered and before any activity exists; until here
        // getContext returns null and the other static getters cannot work.
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(ActivityMonitor.getInstance());
    }
}
