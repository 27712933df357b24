/*
 * Stand-in for the support library's android.support.v4.view.ViewCompat: the platform's View
 * answers itself.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static final int LAYOUT_DIRECTION_LTR = View.LAYOUT_DIRECTION_LTR;

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
