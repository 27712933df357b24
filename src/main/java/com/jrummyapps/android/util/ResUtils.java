package com.jrummyapps.android.util;

import com.jrummyapps.android.app.App;

public final class ResUtils {

    private ResUtils() {
    }

    /**
     * Converts density-independent pixels to whole screen pixels for the app's display.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * App.getContext().getResources().getDisplayMetrics().density);
    }
}
