/*
 * Stores an int colour through the preference's persistence and shows it as a round swatch icon.
 * onSetInitialValue loads the stored or default colour through saveValue. onClick builds a grid
 * dialog whose adapter and click handler both read the presets array, so a clicked position maps
 * straight to presets[position]. saveValue is the one path that updates the field, the storage and
 * the icon together.
 */
package com.jrummyapps.android.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * A preference that stores a colour. A tap opens a grid of preset colours; the one picked goes to
 * the change listener and, when accepted, is stored. The row's icon shows the stored colour.
 */
public class ColorPreference extends Preference {

    private static final int[] MATERIAL_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B,
            0xFF9E9E9E, 0xFF212121, 0xFFFFFFFF, 0xFF000000,
    };

    /**
     * Held by reference, shared with whoever called setPresets and read live by the adapter. An
     * empty array gives an empty grid that only the cancel button closes.
     */
    private int[] presets = MATERIAL_COLORS;
    /**
     * Used as the initial value when the XML declares no default.
     */
    @ColorInt private int color = Color.BLACK;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int[] getPresets() {
        return presets;
    }

    public void setPresets(int[] presets) {
        this.presets = presets;
    }

    /**
     * Stores the colour without asking the change listener.
     */
    public void saveValue(@ColorInt int color) {
        this.color = color;
        // persistInt stores nothing when the preference is not persistent, but the field and icon
        // still change.
        persistInt(color);
        setIcon(swatch(color));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to black when the default attribute is not defined.
        return a.getInteger(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A default that is absent or not an Integer keeps the current field value, which is black
        // unless saveValue already ran.
        int initial = defaultValue instanceof Integer ? (Integer) defaultValue : color;
        // When restoring, the stored int wins, and initial is only the fallback while nothing is
        // stored yet.
        saveValue(restorePersistedValue ? getPersistedInt(initial) : initial);
    }

    @Override
    protected void onClick() {
        // A one-element array lets the listener, built before the dialog exists, reach it later.
        // dialog[0] is set by show() before any item can be clicked.
        final AlertDialog[] dialog = new AlertDialog[1];
        GridView grid = new GridView(getContext());
        // 48 dp in pixels, used for the column width and every swatch. At density 2.0 it is
        // round(96.0) = 96 px.
        int size = Math.round(48 * getContext().getResources().getDisplayMetrics().density);
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        // AUTO_FIT makes as many columns of that width as fit, and the leftover width goes into
        // the spacing between them.
        grid.setStretchMode(GridView.STRETCH_SPACING);
        grid.setAdapter(new SwatchAdapter(size));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int picked = presets[position];
                // When the listener rejects the colour, nothing is stored, but the dialog still
                // closes.
                if (callChangeListener(picked)) {
                    saveValue(picked);
                }
                dialog[0].dismiss();
            }
        });
        dialog[0] = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private GradientDrawable swatch(@ColorInt int color) {
        // The icon is 32 dp, so 64 px at density 2.0. setSize makes that the drawable's intrinsic
        // size.
        int size = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(1, Color.GRAY);
        drawable.setSize(size, size);
        return drawable;
    }

    private final class SwatchAdapter extends BaseAdapter {

        private final int size;

        SwatchAdapter(int size) {
            this.size = size;
        }

        @Override
        public int getCount() {
            return presets.length;
        }

        @Override
        public Integer getItem(int position) {
            return presets[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so the layout params and background are set on every call
            // and take the new position's colour.
            View view = convertView != null ? convertView : new View(parent.getContext());
            view.setLayoutParams(new GridView.LayoutParams(size, size));
            view.setBackground(swatch(presets[position]));
            return view;
        }
    }
}
