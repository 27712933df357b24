package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers. Fabric is never initialised here, so every event is dropped.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
