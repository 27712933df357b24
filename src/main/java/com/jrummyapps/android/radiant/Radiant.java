package com.jrummyapps.android.radiant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
import android.view.Menu;
import android.view.MenuItem;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.util.Colors;

import java.lang.reflect.Method;

/**
 * The app's theme: a primary, an accent and a background colour the user picks, kept in the default
 * shared preferences under the keys the theme settings screen uses. The background decides light
 * or dark, the primary colour decides whether the action bar is dark.
 */
public class Radiant {

    /**
     * Keys shared with the theme settings screen; renaming one drops the colours users stored.
     */
    static final String PRIMARY_COLOR = "primary_color";
    static final String ACCENT_COLOR = "accent_color";
    static final String BACKGROUND_COLOR = "background_color";
    static final String COLOR_NAVIGATION_BAR = "color_navigation_bar";

    /**
     * Opaque ARGB defaults used until the user picks a colour.
     */
    static final int DEFAULT_PRIMARY_COLOR = 0xFF1E88E5;
    static final int DEFAULT_ACCENT_COLOR = 0xFFFF6D00;
    static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    /**
     * Primary colours at or below this luminance get a dark action bar with white text and icons.
     */
    static final double DARK_ACTION_BAR_THRESHOLD = 0.75;

    /**
     * Backgrounds at or below this luminance make the theme dark.
     */
    static final double DARK_BACKGROUND_THRESHOLD = 0.5;

    private final SharedPreferences preferences;

    private Radiant(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Radiant getInstance() {
        return getInstance(App.getContext());
    }

    public static Radiant getInstance(Context context) {
        // a fragment no longer attached has no context: the app's, as getInstance() takes
        return new Radiant(PreferenceManager.getDefaultSharedPreferences((context == null ? App.getContext() : context).getApplicationContext()));
    }

    public static boolean isDarkColor(@ColorInt int color, double threshold) {
        return Colors.isDarkColor(color, threshold);
    }

    @ColorInt
    public static int darker(@ColorInt int color, float factor) {
        return Colors.darker(color, factor);
    }

    public static void setPrimaryColor(Radiant radiant, @ColorInt int color) {
        // Each setter applies its own edit; to change several colours, chain them on edit() and
        // apply once.
        radiant.edit().primaryColor(color).apply();
    }

    public static void setAccentColor(Radiant radiant, @ColorInt int color) {
        radiant.edit().accentColor(color).apply();
    }

    public static void setBackgroundColor(Radiant radiant, @ColorInt int color) {
        radiant.edit().backgroundColor(color).apply();
    }

    @ColorInt
    public int primaryColor() {
        return preferences.getInt(PRIMARY_COLOR, DEFAULT_PRIMARY_COLOR);
    }

    /**
     * The primary colour at 85% brightness, for the status bar.
     */
    @ColorInt
    public int primaryColorDark() {
        // Factor 0.85: the status bar shade matches the doc's 85% brightness.
        return darker(primaryColor(), 0.85f);
    }

    @ColorInt
    public int accentColor() {
        return preferences.getInt(ACCENT_COLOR, DEFAULT_ACCENT_COLOR);
    }

    @ColorInt
    public int accentColorDark() {
        return darker(accentColor(), 0.85f);
    }

    @ColorInt
    public int backgroundColor() {
        return preferences.getInt(BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
    }

    /**
     * The background blended 15% toward white, for surfaces raised above it.
     */
    @ColorInt
    public int backgroundColorLight() {
        return Colors.calculateOffsetColor(0.15f, backgroundColor(), Color.WHITE);
    }

    /**
     * The background at 85% brightness.
     */
    @ColorInt
    public int backgroundColorDark() {
        return darker(backgroundColor(), 0.85f);
    }

    public boolean isDark() {
        return isDarkColor(backgroundColor(), DARK_BACKGROUND_THRESHOLD);
    }

    public boolean isLight() {
        return !isDark();
    }

    public boolean isDarkActionBar() {
        return isDarkColor(primaryColor(), DARK_ACTION_BAR_THRESHOLD);
    }

    public boolean isLightActionBar() {
        return !isDarkActionBar();
    }

    /**
     * Colour for icons drawn on the background, such as a sheet's buttons.
     */
    @ColorInt
    public int subMenuItemColor() {
        // White on dark backgrounds, mid grey on light ones.
        return isDark() ? Color.WHITE : 0xFF616161;
    }

    public boolean shouldColorNavigationBar() {
        return preferences.getBoolean(COLOR_NAVIGATION_BAR, false);
    }

    /**
     * The window theme with an action bar that matches the light or dark background and action bar.
     */
    @StyleRes
    public int getActionBarTheme() {
        // A dark background always gets the dark theme whatever the primary colour; only light
        // backgrounds vary the action bar.
        if (isDark()) {
            return R.style.Radiant_Dark;
        }
        // Radiant_Light carries the dark action bar; the light-bar variant is for primaries above
        // the threshold.
        return isDarkActionBar() ? R.style.Radiant_Light : R.style.Radiant_Light_LightActionBar;
    }

    /**
     * The window theme without an action bar, for screens that set a toolbar as their action bar.
     */
    @StyleRes
    public int getNoActionBarTheme() {
        // The action bar colour is not consulted here; the toolbar is coloured by the activity.
        return isDark() ? R.style.Radiant_Dark_NoActionBar : R.style.Radiant_Light_NoActionBar;
    }

    public Editor edit() {
        // A new editor on every call; its changes take effect only when Editor.apply() runs.
        return new Editor(preferences.edit());
    }

    /**
     * Tints a menu's icons to read on the action bar.
     */
    public MenuTint tint(Menu menu) {
        // White icons on a dark action bar, black on a light one.
        return new MenuTint(menu, isDarkActionBar() ? Color.WHITE : Color.BLACK);
    }

    /**
     * Changes to the theme, stored together by apply().
     */
    public static final class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor primaryColor(@ColorInt int color) {
            editor.putInt(PRIMARY_COLOR, color);
            return this;
        }

        public Editor accentColor(@ColorInt int color) {
            editor.putInt(ACCENT_COLOR, color);
            return this;
        }

        public Editor backgroundColor(@ColorInt int color) {
            editor.putInt(BACKGROUND_COLOR, color);
            return this;
        }

        public Editor shouldColorNavigationBar(boolean color) {
            editor.putBoolean(COLOR_NAVIGATION_BAR, color);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }

    /**
     * Built by tint(); each apply() tints the items the menu holds at that moment, so call it
     * after items change.
     */
    public static final class MenuTint {

        private final Menu menu;
        @ColorInt private final int color;
        private boolean forceIcons;

        MenuTint(Menu menu, @ColorInt int color) {
            this.menu = menu;
            this.color = color;
        }

        /**
         * Also shows the icons of the items in the overflow menu.
         */
        public MenuTint forceIcons() {
            forceIcons = true;
            return this;
        }

        public void apply(Activity activity) {
            if (forceIcons) {
                try {
                    // Looked up on the menu's concrete class only; getDeclaredMethod does not
                    // search superclasses.
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (Exception ignored) {
                    // A menu of another kind keeps its own icon handling.
                }
            }
            // Top-level items only; icons inside submenus keep their colour.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // mutate() so the filter changes this item's drawable and not others that
                    // share its state.
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape and alpha and replaces its colour.
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
    }
}
