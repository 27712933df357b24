/*
 * Presents a view as a full-screen, bottom-anchored dialog whose content slides up from below when
 * first drawn and slides back down before it closes. setContentView must be called with a layout
 * that holds the outside, container, sliding-panel and list ids: it stores those views in the
 * fields, sets the window, then calls initContainer. initContainer wires three paths that end the
 * dialog: a tap above the sheet, a collapsed panel, and the back key. Each of these except the
 * panel collapse goes through slideOut.
 */
package com.jrummyapps.android.directorypicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * A bottom sheet dialog
 */
public class BottomSheetDialog extends Dialog {

  View contentView;
  View outsideView;
  ViewGroup sheetView;
  SlidingUpPanelLayout panelView;
  AbsListView listView;

  public BottomSheetDialog(Context context, int theme) {
    super(context, theme);
  }

  /**
   * Depends on every field having been set by setContentView, so it runs only at the end of that
   * method.
   */
  protected void initContainer() {
    outsideView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // Only a press above the sheet's top edge closes it. With the sheet top at 800 px, a tap
        // at y = 300 slides out and a tap at y = 900 does nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < sheetView.getTop()) {
          slideOut();
        }
        // Returning false leaves the touch unconsumed, so it still reaches other handlers.
        return false;
      }
    });

    panelView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
      @Override
      public void onPanelSlide(View panel, float slideOffset) {
      }

      @Override
      public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
          dismiss();
        }
      }
    });

    contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Starts the content pushed down by the gap between the parent's bottom and its own top.
        // With a parent bottom of 1920 and a content top of 600, it starts 1320 px lower and then
        // eases back to 0 over 500 ms.
        contentView.setTranslationY(((View) contentView.getParent()).getBottom() - contentView.getTop());
        contentView.animate()
            .translationY(0)
            .setInterpolator(new DecelerateInterpolator(2f))
            .setDuration(500)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationStart(Animator animation) {
                contentView.setVisibility(View.VISIBLE);
              }
            });
        // Removing the listener makes the slide-in run on the first frame only, not on every
        // redraw.
        contentView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning true lets this frame draw, with the translation already applied.
        return true;
      }
    });
  }

  @Override
  public void onBackPressed() {
    slideOut();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    contentView = view;
    outsideView = findViewById(R.id.outside_view);
    sheetView = (ViewGroup) findViewById(R.id.bottom_sheet_container);
    panelView = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    listView = (AbsListView) findViewById(android.R.id.list);

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    params.dimAmount = 0.6f;
    // A value of 0 turns off the window's own enter and exit animation, so only the view
    // animations here move the sheet.
    params.windowAnimations = 0;
    getWindow().setAttributes(params);
    initContainer();
  }

  public void slideOut() {
    View parent = (View) contentView.getParent();
    parent.animate()
        .translationY(parent.getBottom() - contentView.getTop())
        .setInterpolator(new DecelerateInterpolator(2f))
        .setDuration(700);
    // The dismiss is posted 200 ms after the start, while the 700 ms slide of the parent is still
    // running.
    contentView.postDelayed(new Runnable() {
      @Override
      public void run() {
        dismiss();
      }
    }, 200);
  }
}
