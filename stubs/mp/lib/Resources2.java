/*
 * Stand-in for the carrier-billing SDK's Resources2 (the SDK is not served): looks up the payment
 * screens' strings and drawables by name among the app's resources.
 */
package mp.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public final class Resources2 {

    private Resources2() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /** The string of that name, formatted with args when there are any. */
    public static String getString(Context context, String name, String[] args) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("string " + name);
        }
        return args.length == 0 ? res.getString(id) : res.getString(id, (Object[]) args);
    }

    public static Drawable getDrawable(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("drawable " + name);
        }
        return res.getDrawable(id);
    }
}
