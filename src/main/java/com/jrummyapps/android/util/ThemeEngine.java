package com.jrummyapps.android.util;

import com.jrummyapps.android.radiant.Radiant;

public final class ThemeEngine {

    private ThemeEngine() {
    }

    /**
     * The app's current theme.
     */
    public static Radiant radiant() {
        return Radiant.getInstance();
    }
}
