package io.fabric.sdk.android;

/**
 * Stand-in for Fabric, which hosts Crashlytics and Answers. It is never initialised here.
 */
public class Fabric {

    public static boolean isInitialized() {
        // Always false here; Fabric gives true once Fabric.with has run.
        return false;
    }
}
