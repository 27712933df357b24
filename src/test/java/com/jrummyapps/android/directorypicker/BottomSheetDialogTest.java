/*
 * Shows a bottom sheet dialog over a plain activity, gives its panel a fixed 1080 by 1920 layout
 * and feeds it made-up touch sequences. A long drag down is expected to dismiss the dialog, and a
 * short one to leave it showing with the sheet back in place. The tests read the dialog's
 * panelView and sheetView fields directly, which the shared package allows.
 */
package com.jrummyapps.android.directorypicker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetDialogTest {

    /**
     * Builds a single event at x = 100 and the given y, with down time and event time both now,
     * dispatches it to the view and returns it to the pool with recycle.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static BottomSheetDialog showSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomSheetDialog dialog = new BottomSheetDialog(activity, android.R.style.Theme_Material_Light_Dialog);
        FrameLayout sheet = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.dp_sheet, sheet, true);
        dialog.setContentView(sheet);
        dialog.show();
        // Runs the work that show posted to the main looper before the panel is measured.
        ShadowLooper.idleMainLooper();
        View panelLayout = dialog.panelView;
        // A fixed exact size gives the sheet a known top and a bottom of 1920, which the drag
        // positions below rely on.
        panelLayout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        panelLayout.layout(0, 0, 1080, 1920);
        return dialog;
    }

    @Test
    public void draggingTheSheetDownPastHalfClosesTheDialog() {
        BottomSheetDialog dialog = showSheet();
        int top = dialog.sheetView.getTop();
        assertTrue("the sheet sits at the bottom", top > 0 && dialog.sheetView.getBottom() == 1920);

        // Presses 10 px inside the sheet, moves 50 px further down to start the drag, then goes to
        // y = 1900, near the panel's bottom and well past half the sheet's height, and lifts
        // there.
        touch(dialog.panelView, MotionEvent.ACTION_DOWN, top + 10);
        touch(dialog.panelView, MotionEvent.ACTION_MOVE, top + 60);
        touch(dialog.panelView, MotionEvent.ACTION_MOVE, 1900);
        touch(dialog.panelView, MotionEvent.ACTION_UP, 1900);

        assertFalse(dialog.isShowing());
    }

    @Test
    public void aShortDragLetsTheSheetSettleBackOpen() {
        BottomSheetDialog dialog = showSheet();
        int top = dialog.sheetView.getTop();

        touch(dialog.panelView, MotionEvent.ACTION_DOWN, top + 10);
        touch(dialog.panelView, MotionEvent.ACTION_MOVE, top + 60);
        // Lifts after only 50 px of drag, far short of half the sheet.
        touch(dialog.panelView, MotionEvent.ACTION_UP, top + 60);

        assertTrue(dialog.isShowing());
        // A translation of zero means the sheet sits back where it was laid out.
        assertTrue(dialog.sheetView.getTranslationY() == 0);
    }
}
