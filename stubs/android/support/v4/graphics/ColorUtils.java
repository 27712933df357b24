/*
 * Stand-in for the support library's android.support.v4.graphics.ColorUtils: the platform's
 * Color works out the luminance.
 */
package android.support.v4.graphics;

import android.graphics.Color;

public class ColorUtils {

    public static double calculateLuminance(int color) {
        // Needs API 24, unlike the library.
        return Color.luminance(color);
    }
}
