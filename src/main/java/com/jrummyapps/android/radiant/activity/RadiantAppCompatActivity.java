/*
 * Themes the activity from Radiant's stored values and remembers the values it applied at
 * creation. onResume compares them with the current stored ones and recreates the activity on any
 * difference. getRadiant lazily makes one Radiant per activity, which every other method reads.
 * Permission results go on to Permiso after the platform's own handling.
 */
package com.jrummyapps.android.radiant.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.jrummyapps.android.permiso.Permiso;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.radiant.tinting.SystemBarTint;

/**
 * An activity in the Radiant theme: the window theme from getThemeResId, the action bar or toolbar
 * in the primary colour, the status bar in its darker shade, the window in the background colour.
 * It is recreated on return when the theme changed meanwhile, and hands permission answers to
 * Permiso.
 */
public class RadiantAppCompatActivity extends AppCompatActivity implements BaseRadiantActivity {

    private Radiant radiant;
    /**
     * A snapshot taken in onCreate. Only onResume reads these fields, to notice changes made
     * elsewhere while this activity was away.
     */
    private int appliedTheme;
    private int appliedPrimaryColor;
    private int appliedAccentColor;
    private int appliedBackgroundColor;

    @Override
    public Radiant getRadiant() {
        if (radiant == null) {
            radiant = Radiant.getInstance(this);
        }
        return radiant;
    }

    @StyleRes
    public int getThemeResId() {
        return getRadiant().getActionBarTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Radiant radiant = getRadiant();
        appliedTheme = getThemeResId();
        appliedPrimaryColor = radiant.primaryColor();
        appliedAccentColor = radiant.accentColor();
        appliedBackgroundColor = radiant.backgroundColor();
        // setTheme must come before super.onCreate, which builds the window from the current
        // theme. Called later, the theme would not take effect.
        setTheme(appliedTheme);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(appliedBackgroundColor));
        SystemBarTint tint = new SystemBarTint(this);
        tint.setActionBarColor(appliedPrimaryColor);
        tint.setStatusBarColor(radiant.primaryColorDark());
        // Off unless the stored flag is set, since it defaults to false.
        if (radiant.shouldColorNavigationBar()) {
            tint.setNavigationBarColor(appliedPrimaryColor);
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Uses the current stored colour rather than the snapshot. Any change since onCreate still
        // makes onResume recreate.
        toolbar.setBackgroundColor(getRadiant().primaryColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Radiant radiant = getRadiant();
        // Only the theme and the three colours are compared; the navigation-bar flag is not. For
        // example, a primary colour changed on another screen makes this activity recreate when it
        // returns.
        if (appliedTheme != getThemeResId() || appliedPrimaryColor != radiant.primaryColor()
                || appliedAccentColor != radiant.accentColor()
                || appliedBackgroundColor != radiant.backgroundColor()) {
            recreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed on, and Permiso ignores codes other than its own. For its own
        // code, it records the answer and wakes any worker thread waiting in request().
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
