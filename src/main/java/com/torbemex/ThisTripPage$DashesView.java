package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.AppUtils;

// Draws up to 5 dashes, followed by a "+N" label for any remainder.
final class ThisTripPage$DashesView extends View {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF rect = new RectF();
  public int count;

  public ThisTripPage$DashesView(Context context) {
    super(context);
    paint.setTypeface(AppUtils.getBoldTypeface());
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    float dashWidth = density * 16f;
    float gap = density * 5f;
    float height = density * 6f;
    float centerY = getHeight() / 2f;
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    float x = 0f;
    // At most five dashes. Each one advances x by dashWidth + gap, e.g. at density 2 that is 32 +
    // 10 = 42 px.
    for (int i = 0; i < Math.min(count, 5); i++) {
      // In right-to-left layouts the same offsets are measured from the right edge.
      float left = rtl ? (getWidth() - x - dashWidth) : x;
      rect.set(left, centerY - height / 2f, left + dashWidth, centerY + height / 2f);
      canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
      x += dashWidth + gap;
    }
    if (count > 5) {
      String text = "+" + (count - 5);
      paint.setTextSize(12f * density);
      float width = paint.measureText(text);
      Paint.FontMetrics fm = paint.getFontMetrics();
      // x already includes the trailing gap, so the label starts where a sixth dash would.
      float textX = rtl ? (getWidth() - x - width) : x;
      // Shifting the baseline by half of ascent + descent centers the text vertically on centerY.
      canvas.drawText(text, textX, centerY - (fm.ascent + fm.descent) / 2f, paint);
    }
  }
}
