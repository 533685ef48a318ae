/*
 * Draws a filled line chart of y samples against x positions and lets a touch place a cursor on
 * it. setData swaps in new arrays and clears the selection. onDraw rescales everything from the
 * arrays on every frame, skips NaN samples and breaks the line at long x gaps. onTouchEvent maps
 * the finger's x back into data space and picks either an interpolated point or the nearest
 * sample. It stores that choice in the selection fields, which onDraw reads to draw the cursor,
 * and reports it to the listener. Both methods index xValues by the positions of yValues, take the
 * first and last x as the range, and expect at least as many x values as y values.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.TripUtils;
import unnamed.ValueListener;
import unnamed.ViewFactory;

final class TripChartView extends View {
  public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path linePath = new Path();
  public final Path fillPath = new Path();
  /**
   * Display density, the dp-to-pixel factor used for all padding, stroke widths and text offsets.
   */
  public final float density;

  public double[] xValues = new double[0];
  public double[] yValues = new double[0];
  public int lineColor = ViewFactory.borderColor;
  public String emptyMessage = "";
  public ValueListener listener;
  /**
   * An index of -1 or a NaN selectedX means no cursor. A NaN selectedY draws only the vertical
   * cursor line, without its dot.
   */
  public int selectedIndex = -1;
  public double selectedX = Double.NaN;
  public double selectedY = Double.NaN;
  // Gaps between samples longer than this break the line.
  public double gapThreshold = 90000.0;
  // When set, a long gap does not break the line if both of its ends are at
  // or below this value.
  public double limit = Double.NaN;

  public TripChartView(Context context) {
    super(context);
    density = context.getResources().getDisplayMetrics().density;
    float labelScale = context.getResources().getDisplayMetrics().scaledDensity;
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(2.5f * density);
    linePaint.setStrokeJoin(Paint.Join.ROUND);
    fillPaint.setStyle(Paint.Style.FILL);
    gridPaint.setColor(ViewFactory.overlayTint);
    gridPaint.setStrokeWidth(density);
    labelPaint.setColor(ViewFactory.dividerColor);
    labelPaint.setTextSize(18f * labelScale);
    labelPaint.setTypeface(AppUtils.getRegularTypeface());
    cursorPaint.setColor(ViewFactory.whiteWithAlpha(255));
    cursorPaint.setStrokeWidth(1.5f * density);
    centerTextPaint.setColor(ViewFactory.dividerColor);
    centerTextPaint.setTextAlign(Paint.Align.CENTER);
    centerTextPaint.setTextSize(18f * labelScale);
    centerTextPaint.setTypeface(AppUtils.getRegularTypeface());
  }

  /**
   * Keeps references to the given arrays rather than copies. Changes the caller makes later show
   * up on the next redraw.
   */
  public final void setData(double[] xValues, double[] yValues, int lineColor, String emptyMessage) {
    this.xValues = xValues;
    this.yValues = yValues;
    this.lineColor = lineColor;
    this.emptyMessage = emptyMessage;
    this.selectedIndex = -1;
    this.selectedX = Double.NaN;
    invalidate();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    // With fewer than two real samples no line can be drawn, so only the centred message is shown.
    int count = 0;
    for (double y : yValues) {
      if (!Double.isNaN(y)) {
        count++;
      }
    }
    if (count < 2) {
      canvas.drawText(emptyMessage, width / 2f, height / 2f, centerTextPaint);
      return;
    }
    float padLeft = 54f * density;
    float padRight = 10f * density;
    float padTop = 14f * density;
    // A y coordinate for the bottom of the plot area, not a margin.
    float padBottom = height - 32f * density;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (double y : yValues) {
      if (!Double.isNaN(y)) {
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
      }
    }
    // Flat data would make the y span zero and divide by zero below. For example, all values at 50
    // give a range of 50 to 51.
    if (maxY - minY < 0.000001) {
      maxY = minY + 1.0;
    }
    // Adds 8% headroom on each side, but never pushes a non-negative minimum below zero. For
    // example, 2..102 pads by 8 and becomes 0..110, while 50..150 becomes 42..158.
    double yPad = (maxY - minY) * 0.08;
    if (minY >= 0 && minY - yPad < 0) {
      minY = 0;
    } else {
      minY -= yPad;
    }
    maxY += yPad;
    // With equal end values the x span is forced to 1 so the pixel mapping stays finite.
    double minX = xValues[0];
    double maxX = xValues[xValues.length - 1];
    if (maxX <= minX) {
      maxX = minX + 1.0;
    }

    labelPaint.setTextAlign(Paint.Align.RIGHT);
    // Draws three grid lines at the bottom, middle and top, labelled with whole numbers. For
    // example, 0..110 gives the labels 0, 55 and 110.
    for (int i = 0; i <= 2; i++) {
      float yPos = padBottom - (padBottom - padTop) * i / 2f;
      canvas.drawLine(padLeft, yPos, width - padRight, yPos, gridPaint);
      double value = minY + (maxY - minY) * i / 2.0;
      String label = String.format(Locale.US, "%.0f", value);
      canvas.drawText(label, padLeft - 8f * density, yPos + 6.5f * density, labelPaint);
    }
    labelPaint.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i <= 2; i++) {
      float xPos = padLeft + (width - padLeft - padRight) * i / 2f;
      // Time labels show the elapsed time since the first sample.
      double value = (maxX - minX) * i / 2.0;
      // Formats the label as hours and minutes. For example, a value of 5400000 gives 5400
      // seconds, shown as "1:30".
      long totalSeconds = (long) (value / 1000.0);
      String label = (totalSeconds / 3600) + ":"
          + String.format(Locale.US, "%02d", (totalSeconds % 3600) / 60);
      // The first label is left-aligned and the last right-aligned, so neither runs past the plot
      // edges.
      if (i == 0) {
        labelPaint.setTextAlign(Paint.Align.LEFT);
      } else {
        labelPaint.setTextAlign(i == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER);
      }
      canvas.drawText(label, xPos, height - 5f * density, labelPaint);
    }

    // The fill uses the line colour's RGB, with alpha 0x55 at the top fading to 0x05 at the
    // baseline.
    Shader gradient = new LinearGradient(0f, padTop, 0f, padBottom,
        (lineColor & 0xFFFFFF) | 0x55000000,
        (lineColor & 0xFFFFFF) | 0x05000000, Shader.TileMode.CLAMP);
    fillPaint.setShader(gradient);
    linePaint.setColor(lineColor);
    linePath.reset();
    fillPath.reset();
    boolean started = false;
    double prevX = 0;
    float lastPx = 0;
    double prevY = 0;
    for (int i = 0; i < yValues.length; i++) {
      if (Double.isNaN(yValues[i])) {
        continue;
      }
      float px = (float) (padLeft + (xValues[i] - minX) * (width - padLeft - padRight) / (maxX - minX));
      float py = (float) (padBottom - (yValues[i] - minY) * (padBottom - padTop) / (maxY - minY));
      // A long gap starts a new segment unless both of its ends are at or below the limit.
      boolean newSegment = !started
          || (!(xValues[i] - prevX <= gapThreshold)
              && (Double.isNaN(limit) || !(prevY <= limit) || !(yValues[i] <= limit)));
      if (newSegment) {
        if (started) {
          // Closes the previous segment's fill polygon down to the baseline under its last point.
          fillPath.lineTo(lastPx, padBottom);
          fillPath.close();
        }
        linePath.moveTo(px, py);
        fillPath.moveTo(px, padBottom);
        fillPath.lineTo(px, py);
        started = true;
      } else {
        linePath.lineTo(px, py);
        fillPath.lineTo(px, py);
      }
      // Tracks only non-NaN samples, so a run of NaNs breaks the line only when the x gap it spans
      // is long.
      prevX = xValues[i];
      prevY = yValues[i];
      lastPx = px;
    }
    if (started) {
      fillPath.lineTo(lastPx, padBottom);
      fillPath.close();
    }
    canvas.drawPath(fillPath, fillPaint);
    canvas.drawPath(linePath, linePaint);

    if (selectedIndex >= 0 && !Double.isNaN(selectedX)) {
      float px = (float) (padLeft + (selectedX - minX) * (width - padLeft - padRight) / (maxX - minX));
      canvas.drawLine(px, padTop, px, padBottom, cursorPaint);
      if (!Double.isNaN(selectedY)) {
        float py = (float) (padBottom - (selectedY - minY) * (padBottom - padTop) / (maxY - minY));
        cursorPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(px, py, 5f * density, cursorPaint);
      }
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Uses the same sample count as onDraw. When nothing is plotted the touch is not consumed.
    int count = 0;
    for (double y : yValues) {
      if (!Double.isNaN(y)) {
        count++;
      }
    }
    if (count < 2) {
      return false;
    }
    int action = event.getActionMasked();
    // Lifting or cancelling the touch hides the cursor and reports -1 and NaN to the listener.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      selectedIndex = -1;
      selectedX = Double.NaN;
      invalidate();
      if (listener != null) {
        listener.onValue(-1, Double.NaN);
      }
      return true;
    }
    // Keeps the parent from taking over the drag while the cursor follows the finger.
    getParent().requestDisallowInterceptTouchEvent(true);
    float padLeft = 54f * density;
    float padRight = 10f * density;
    double minX = xValues[0];
    // Widens the x range the same way onDraw does, so touch and drawing use the same mapping.
    double maxX = Math.max(xValues[xValues.length - 1], minX + 1.0);
    // Inverts onDraw's x-to-pixel mapping, then clamps the result to the data range.
    double xValue = minX + (maxX - minX) * (event.getX() - padLeft) / (getWidth() - padLeft - padRight);
    xValue = Math.max(minX, Math.min(maxX, xValue));
    int index = -1;
    double bestDistance = Double.MAX_VALUE;
    // Finds the nearest sample by a linear scan. On a tie the strict comparison keeps the earlier
    // index.
    for (int i = 0; i < xValues.length; i++) {
      double distance = Math.abs(xValues[i] - xValue);
      if (distance < bestDistance) {
        bestDistance = distance;
        index = i;
      }
    }
    int[] bracket = TripUtils.findBracket(xValues, yValues, xValue);
    double pointX;
    double pointY;
    // Repeats onDraw's gap-and-limit rule on the two bracket indices.
    if (bracket[0] >= 0 && bracket[1] >= 0
        && (xValues[bracket[1]] - xValues[bracket[0]] <= gapThreshold
            || !Double.isNaN(limit) && yValues[bracket[0]] <= limit && yValues[bracket[1]] <= limit)) {
      // Inside a drawn segment: follow the line between the surrounding samples.
      pointX = xValue;
      pointY = TripUtils.interpolate(xValues, yValues, xValue);
    } else {
      // Otherwise snap to the nearest sample.
      pointX = xValues[index];
      pointY = yValues[index];
    }

    // Redraws and notifies the listener only when the index or x position changes, so repeated
    // moves to the same point cause no callbacks.
    if (index != selectedIndex || pointX != selectedX) {
      selectedIndex = index;
      selectedX = pointX;
      selectedY = pointY;
      invalidate();
      if (listener != null) {
        listener.onValue(selectedIndex, selectedX);
      }
    }
    return true;
  }
}
