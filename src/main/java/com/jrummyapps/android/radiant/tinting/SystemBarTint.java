package com.jrummyapps.android.radiant.tinting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.view.ViewConfiguration;

/**
 * Colours an activity's action bar, status bar and navigation bar.
 */
public class SystemBarTint {

    private final Activity activity;

    public SystemBarTint(Activity activity) {
        this.activity = activity;
    }

    public SysBarConfig getSysBarConfig() {
        return new SysBarConfig(activity);
    }

    public void setActionBarColor(@ColorInt int color) {
        ActionBar actionBar = activity.getActionBar();
        // getActionBar is null when the theme has no framework action bar, and then nothing is
        // coloured.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public void setStatusBarColor(@ColorInt int color) {
        // Window.setStatusBarColor exists from API 21, as does setNavigationBarColor below.
        activity.getWindow().setStatusBarColor(color);
    }

    public void setNavigationBarColor(@ColorInt int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    /**
     * What the device's system bars are like.
     */
    public static class SysBarConfig {

        private final boolean hasNavigationBar;

        SysBarConfig(Activity activity) {
            Resources system = Resources.getSystem();
            // getIdentifier returns 0 when the platform has no resource of that name, which
            // selects the menu-key fallback.
            int id = system.getIdentifier("config_showNavigationBar", "bool", "android");
            // Without the platform setting, a device with a hardware menu key has no navigation bar.
            hasNavigationBar = id != 0 ? system.getBoolean(id)
                    : !ViewConfiguration.get(activity).hasPermanentMenuKey();
        }

        /**
         * The answer is fixed when the config is built; a new config is made on each
         * getSysBarConfig call.
         */
        public boolean hasNavigtionBar() {
            return hasNavigationBar;
        }
    }
}
