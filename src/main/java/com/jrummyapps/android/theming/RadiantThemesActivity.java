/*
 * Shows the ready-made themes in a list. Each row shows the theme's name and a swatch that blends
 * its primary, accent and background colours. newThemeList is static, so any
 * RadiantAppCompatActivity can show the list; this activity shows it as its whole content. A tap
 * writes the row's three colours through the host activity's Radiant editor, then finishes the
 * host.
 */
package com.jrummyapps.android.theming;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;
import com.jrummyapps.android.template.R;

/**
 * Lists the ready-made themes; picking one stores its primary, accent and background colours and
 * closes the screen, and the screen below takes the theme when it comes back.
 */
public class RadiantThemesActivity extends RadiantAppCompatActivity {

    /**
     * Name, primary, accent and background colour of each theme.
     */
    static final int[][] THEMES = {
            {R.string.radiant_theme_light, 0xFF1E88E5, 0xFFFF6D00, 0xFFFFFFFF},
            {R.string.radiant_theme_dark, 0xFF37474F, 0xFF64FFDA, 0xFF212121},
            {R.string.radiant_theme_black, 0xFF000000, 0xFF00E5FF, 0xFF000000},
            {R.string.radiant_theme_teal, 0xFF009688, 0xFFFF4081, 0xFFFAFAFA},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.radiant_themes);
        setContentView(newThemeList(this));
    }

    /**
     * The ready-made themes' list; picking one stores its colours and closes the activity.
     */
    public static ListView newThemeList(final RadiantAppCompatActivity activity) {
        ListView listView = new ListView(activity);
        // The adapter's own text would be the int array's toString, so getView replaces it.
        listView.setAdapter(new ArrayAdapter<int[]>(activity, android.R.layout.simple_list_item_1, THEMES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The row position indexes THEMES directly, the same array the adapter holds.
                int[] theme = THEMES[position];
                // theme[0] is a string resource id, so setText(int) looks up the localised name.
                view.setText(theme[0]);
                // Left to right the swatch goes from primary to accent to background.
                GradientDrawable swatch = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{theme[1], theme[2], theme[3]});
                // Converts 32 dp to pixels: at density 2.0 the swatch is 64 px and the padding 32
                // px.
                int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
                swatch.setSize(size, size);
                // The swatch is placed at the start edge, which is the right side in right-to-left
                // layouts, sized by the setSize call above.
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null);
                view.setCompoundDrawablePadding(size / 2);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int[] theme = THEMES[position];
                // The colours are applied before finish so they are stored by the time the screen
                // below returns.
                activity.getRadiant().edit()
                        .primaryColor(theme[1])
                        .accentColor(theme[2])
                        .backgroundColor(theme[3])
                        .apply();
                activity.finish();
            }
        });
        return listView;
    }
}
