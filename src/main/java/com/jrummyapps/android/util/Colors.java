package com.jrummyapps.android.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

/**
 * Colour arithmetic shared by the theme code.
 */
public final class Colors {

    private Colors() {
    }

    /**
     * A colour counts as dark when its relative luminance (0 black to 1 white) is at or below the
     * threshold, so 0.75 also calls most mid tones dark.
     */
    public static boolean isDarkColor(@ColorInt int color, double threshold) {
        // Color.luminance exists from API 24. White gives 1.0 and black gives 0.0, so with
        // threshold 0.75 a mid grey counts as dark.
        return Color.luminance(color) <= threshold;
    }

    /**
     * Scales the red, green and blue parts by factor and keeps the alpha: 0.85 gives the colour at
     * 85% brightness.
     */
    @ColorInt
    public static int darker(@ColorInt int color, float factor) {
        // The clamp keeps a factor above 1 in range. Example: red 200 at 1.5 gives 300, which
        // becomes 255; at 0.85 it gives 170.
        return Color.argb(Color.alpha(color),
                Math.max(0, Math.min(255, Math.round(Color.red(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.green(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.blue(color) * factor))));
    }

    /**
     * Blends each ARGB part from the first colour toward the second: offset 0 gives from, 1 gives to.
     */
    @ColorInt
    public static int calculateOffsetColor(float offset, @ColorInt int from, @ColorInt int to) {
        return Color.argb(blend(offset, Color.alpha(from), Color.alpha(to)),
                blend(offset, Color.red(from), Color.red(to)),
                blend(offset, Color.green(from), Color.green(to)),
                blend(offset, Color.blue(from), Color.blue(to)));
    }

    private static int blend(float offset, int from, int to) {
        // Example: offset 0.5 from 0 to 255 gives 127.5, which rounds to 128.
        return Math.round(from + (to - from) * offset);
    }
}
