package com.jrummyapps.android.util;

import android.app.Activity;
import android.view.ViewGroup;

public final class Views {

    private Views() {
    }

    /**
     * The top of the activity's window view tree, action bar included.
     */
    public static ViewGroup getRootView(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }
}
