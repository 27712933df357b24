/*
 * Builds two-stop GradientDrawables from the current Radiant theme colours: a half-transparent
 * copy of the theme background fading into a contrasting background shade.
 */
package fm.cleao.utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.jrummyapps.android.radiant.Radiant;

public class BackgroundUtils {
    /**
     * Alpha on the 0 to 255 scale; for a background of 0xFF202020 the translucent stop becomes
     * 0x80202020.
     */
    private static final int HALF_TRANSPARENT = 128;

    @NonNull
    public static GradientDrawable createGradient(@NonNull GradientDrawable.Orientation orientation) {
        return new GradientDrawable(orientation,
                new int[]{getTransparentBackgroundColor(), getSecondaryBackgroundColor()});
    }

    @NonNull
    public static GradientDrawable createLeftGradient() {
        return createGradient(GradientDrawable.Orientation.LEFT_RIGHT);
    }

    @NonNull
    public static GradientDrawable createRightGradient() {
        return createGradient(GradientDrawable.Orientation.RIGHT_LEFT);
    }

    @ColorInt
    public static int getSecondaryBackgroundColor() {
        final Radiant radiant = Radiant.getInstance();
        // A light theme gets its dark background colour as the second stop and a dark theme gets
        // its light one, so the gradient ends in contrast.
        return radiant.isLight() ? radiant.backgroundColorDark() : radiant.backgroundColorLight();
    }

    @ColorInt
    public static int getTransparentBackgroundColor() {
        final int backgroundColor = Radiant.getInstance().backgroundColor();
        return Color.argb(HALF_TRANSPARENT, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
    }
}
