package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import unnamed.ViewFactory;

/**
 * Horizontal bar with rounded ends: filled in color up to fraction, then in translucent caution
 * color from fraction up to secondaryFraction when that is larger.
 */
final class ThisTripPage$BarView extends View {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();
  public float fraction;
  public float secondaryFraction;
  public int color = ViewFactory.primaryColor;

  public ThisTripPage$BarView(Context context) {
    super(context);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float width = (float) getWidth();
    float height = (float) getHeight();
    // Mirroring around the center makes the fill grow from the right in right-to-left layouts.
    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      canvas.scale(-1f, 1f, width / 2f, height / 2f);
    }
    float corner = height / 2f;
    path.reset();
    path.addRoundRect(new RectF(0f, 0f, width, height), corner, corner, Path.Direction.CW);
    // The clip gives the square-edged fill rectangles below the rounded ends of the track.
    canvas.save();
    canvas.clipPath(path);
    paint.setColor(ViewFactory.whiteWithAlpha(26));
    canvas.drawRect(0f, 0f, width, height, paint);
    paint.setColor(color);
    canvas.drawRect(0f, 0f, width * fraction, height, paint);
    if (secondaryFraction > fraction) {
      // Keeps the caution RGB but sets alpha to 0x8c.
      paint.setColor((ViewFactory.cautionColor & 0xFFFFFF) | (0x8c << 24));
      canvas.drawRect(width * fraction, 0f, width * secondaryFraction, height, paint);
    }
    canvas.restore();
  }
}
