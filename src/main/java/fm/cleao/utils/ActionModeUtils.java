package fm.cleao.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fm.cleao.R;

/**
 * Colours the selection action mode's bar (title, close button, action icons) so it reads on the
 * accent colour, and keeps its close button from acting while a selection is being made.
 */
public class ActionModeUtils {

    /** The colour of the last paint, which paintMenuItem gives the menu's icons. */
    private static int itemColor = Color.WHITE;

    private ActionModeUtils() {
    }

    /** Disables the action mode's own home (close) button. */
    public static void disableHomeButton(Activity activity) {
        View bar = getActionModeBar(activity);
        // Looked up by name in the platform's resources; 0 when absent, and then nothing is
        // disabled.
        int closeId = activity.getResources().getIdentifier("action_mode_close_button", "id", "android");
        View close = bar != null && closeId != 0 ? bar.findViewById(closeId) : null;
        if (close != null) {
            // The button stays visible but no longer responds.
            close.setEnabled(false);
        }
    }

    /** Paints the texts and icons of the action mode's bar in the given colour. */
    public static void paintActionModeItems(Activity activity, int color) {
        // Stored before the bar lookup, so paintMenuItem uses this colour even when no bar is
        // found.
        itemColor = color;
        View bar = getActionModeBar(activity);
        if (bar != null) {
            paint(bar, color);
        }
    }

    /** Paints the icons of the given menu items in the colour of the last paintActionModeItems. */
    public static void paintMenuItem(Menu menu, int[] itemIds) {
        for (int id : itemIds) {
            MenuItem item = menu.findItem(id);
            if (item != null && item.getIcon() != null) {
                // mutate keeps the tint off the drawable that other users share.
                Drawable icon = item.getIcon().mutate();
                // SRC_IN keeps the icon's shape and alpha and replaces only its colour.
                icon.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        }
    }

    /** The bar the action mode shows in: the app's own, else the platform's. */
    private static View getActionModeBar(Activity activity) {
        // The app's own action mode bar is tried before the platform's.
        View bar = activity.findViewById(R.id.action_mode_bar);
        if (bar == null) {
            int id = activity.getResources().getIdentifier("action_mode_bar", "id", "android");
            bar = id != 0 ? activity.findViewById(id) : null;
        }
        return bar;
    }

    private static void paint(View view, int color) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(color);
            // Menu items shown as text views carry their icons as compound drawables, so those are
            // tinted too.
            for (Drawable d : text.getCompoundDrawables()) {
                if (d != null) {
                    d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses through every nested group, so all texts and icons in the bar are
                // painted.
                paint(group.getChildAt(i), color);
            }
        }
    }
}
