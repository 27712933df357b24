package com.jrummyapps.android.directorypicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws a divider line along its top edge.
 */
public class LinearLayoutDivider extends LinearLayout {

  /**
   * Colour is set in init so all three constructors share it.
   */
  private final Paint paint = new Paint();

  public LinearLayoutDivider(Context context) {
    super(context);
    init();
  }

  public LinearLayoutDivider(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LinearLayoutDivider(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  protected void init() {
    paint.setColor(ContextCompat.getColor(getContext(), R.color.grey_500));
    // A layout skips onDraw unless told otherwise.
    setWillNotDraw(false);
  }

  /**
   * Draws a line at y = 0 across the full width on top of the normal layout drawing.
   */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawLine(0, 0, getWidth(), 0, paint);
  }
}
