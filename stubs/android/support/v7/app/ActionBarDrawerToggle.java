/*
 * Stand-in for the support library's android.support.v7.app.ActionBarDrawerToggle: puts a
 * three-bar drawer icon in the toolbar's navigation button, which opens and closes the drawer.
 */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

/**
 * The three bars are always white here and never turn into an arrow while the drawer slides,
 * unlike the library's toggle, whose animated icon takes its colour from the theme.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;
    private final Drawable icon;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
        this.icon = new BarsDrawable(activity.getResources().getDisplayMetrics().density);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the indicator is off, a click does nothing here; the library's toggle
                // passes it to the listener given to setToolbarNavigationClickListener instead.
                if (!indicatorEnabled) return;
                if (ActionBarDrawerToggle.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    ActionBarDrawerToggle.this.drawerLayout.closeDrawer(Gravity.START);
                } else {
                    ActionBarDrawerToggle.this.drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        indicatorEnabled = enable;
        syncState();
    }

    public void syncState() {
        // When the indicator is off, no navigation icon is left here, while the library shows its
        // up arrow instead.
        toolbar.setNavigationIcon(indicatorEnabled ? icon : null);
        toolbar.setNavigationContentDescription(
                drawerLayout.isDrawerOpen(Gravity.START) ? closeDescription : openDescription);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Three bars, 18 by 12 dp, in white. */
    private static class BarsDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp;

        BarsDrawable(float density) {
            dp = density;
            paint.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            float left = getBounds().exactCenterX() - 9 * dp;
            float top = getBounds().exactCenterY() - 6 * dp;
            for (int i = 0; i < 3; i++) {
                canvas.drawRect(left, top + i * 5 * dp, left + 18 * dp, top + i * 5 * dp + 2 * dp, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(24 * dp);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(24 * dp);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
