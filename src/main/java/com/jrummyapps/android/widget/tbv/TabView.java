package com.jrummyapps.android.widget.tbv;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.widget.ImageView;

/**
 * One tab of a TabBarView: the page's icon, tinted and faded by the bar's owner
 * (setAlpha(int) takes 0 to 255).
 */
public class TabView extends ImageView {

    public TabView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER);
    }

    public void setColor(@ColorInt int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void clearColorFilters() {
        clearColorFilter();
    }
}
