/*
 * Draws the per-index used and regained values of a VehicleData as bars around a movable baseline,
 * with value labels on the left and a distance axis underneath. onDraw computes the geometry and
 * stores the slot width and left edge in fields. onTouchEvent reads those fields back to turn a
 * touch position into a bar index, so touches are ignored until the first draw. The selection
 * lives in selectedIndex, dims the other bars, and is reported to the listener, with -1 once the
 * finger lifts. regained is read at every index of used.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.VehicleData;
import unnamed.ViewFactory;

/**
 * Bar chart with two series per index on a shared baseline: regained rises above it and used hangs
 * below. Touching a bar selects it and reports it to the listener.
 */
final class FlowChartView extends View {
    /**
     * Fills the used bars, which are drawn below the baseline.
     */
    public final Paint positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fills the regained bars, which are drawn above the baseline.
     */
    public final Paint negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final float density;
    public VehicleData data;
    public ChartHoverListener listener;
    public int selectedIndex = -1;
    /**
     * Both are set by onDraw: the left edge of the plot and the width of one bar slot, in pixels.
     */
    public float chartLeft, barWidth;

    public FlowChartView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        float densityScaled = context.getResources().getDisplayMetrics().scaledDensity;
        gridPaint.setColor(ViewFactory.overlayTint);
        gridPaint.setStrokeWidth(density);
        axisPaint.setColor(ViewFactory.dividerColor);
        axisPaint.setStrokeWidth(density * 1.5f);
        textPaint.setColor(ViewFactory.dividerColor);
        textPaint.setTextSize(15 * densityScaled);
        textPaint.setTypeface(AppUtils.getRegularTypeface());
    }

    @Override public final void onDraw(Canvas canvas) {
        if (data == null || data.used.length == 0) return;
        int count = data.used.length;
        float width = getWidth(), height = getHeight();
        // 12dp above and 30dp below are kept free for the top label and the distance axis, and
        // 56dp on the left holds the value labels.
        float top = 12 * density;
        float bottom = height - 30 * density;
        chartLeft = 56 * density;
        float right = width - 8 * density;
        barWidth = (right - chartLeft) / count;

        double maxUsed = 0, maxRegained = 0;
        for (int i = 0; i < count; ++i) {
            maxUsed = Math.max(maxUsed, data.used[i]);
            maxRegained = Math.max(maxRegained, data.regained[i]);
        }
        double total = maxUsed + maxRegained;
        // Places the baseline so the space above it matches maxRegained's share of the total, clamped to
        // 20–80%. For example, maxRegained 30 and maxUsed 10 give 0.75. With no upward bars it sits at 8%, and
        // with no downward bars at 92%.
        float ratioPos = maxRegained > 0
            ? Math.max(0.20f, Math.min(0.80f, total > 0 ? (float) (maxRegained / total) : 0.5f))
            : 0.08f;
        float baseline = top + (bottom - top) * (maxUsed <= 0 ? 0.92f : ratioPos);
        // Value units per pixel, taken from whichever side needs more so that both extremes fit.
        // With maxRegained 30, maxUsed 10, a 200px plot and the baseline at 0.75, this is
        // max(30/150, 10/50) = 0.2. The tiny floor avoids dividing by zero when the baseline sits
        // on an edge.
        double scale = total <= 0
            ? 1
            : Math.max(maxRegained / Math.max(0.000001, baseline - top),
                maxUsed / Math.max(0.000001, bottom - baseline));
        canvas.drawLine(chartLeft, top, right, top, gridPaint);
        canvas.drawLine(chartLeft, bottom, right, bottom, gridPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (maxRegained > 0) {
            // Values below 1 get two decimals so that small maxima don't print as 0.0.
            String text = String.format(Locale.US, maxRegained >= 1 ? "%.1f" : "%.2f", maxRegained);
            canvas.drawText("+" + text, chartLeft - 6 * density, top + density * 12f, textPaint);
        }
        if (maxUsed > 0) {
            String text = String.format(Locale.US, maxUsed >= 1 ? "%.1f" : "%.2f", maxUsed);
            canvas.drawText("\u2212" + text, chartLeft - 6 * density, bottom, textPaint);
        }
        canvas.drawText("0", chartLeft - 6 * density, baseline + 5 * density, textPaint);
        // Each drawn bar takes 70% of its slot, with a minimum of 2dp. The corner radius is capped
        // at half the width so the rounding stays inside the bar.
        float barWidth = Math.max(2 * density, this.barWidth * 0.70f);
        float halfWidth = barWidth / 2;
        float corner = Math.min(4 * density, halfWidth);
        for (int i = 0; i < count; ++i) {
            float center = chartLeft + i * this.barWidth + this.barWidth / 2;
            // With no selection every bar is opaque; otherwise only the selected bar is, and the
            // rest are drawn at alpha 102.
            int alpha = selectedIndex < 0 || selectedIndex == i ? 255 : 102;
            if (data.used[i] > 0) {
                // Keeps the theme color's RGB and replaces its alpha byte.
                positivePaint.setColor((alpha << 24) | (ViewFactory.cautionColor & 0xFFFFFF));
                float barHeight = (float) (data.used[i] / scale);
                rect.set(center - halfWidth, baseline, center + halfWidth, baseline + barHeight);
                canvas.drawRoundRect(rect, corner, corner, positivePaint);
            }
            if (data.regained[i] > 0) {
                negativePaint.setColor((alpha << 24) | (ViewFactory.primaryColor & 0xFFFFFF));
                float barHeight = (float) (data.regained[i] / scale);
                rect.set(center - halfWidth, baseline - barHeight, center + halfWidth, baseline);
                canvas.drawRoundRect(rect, corner, corner, negativePaint);
            }
        }
        // Drawn after the bars so that the baseline stays on top of them.
        canvas.drawLine(chartLeft, baseline, right, baseline, axisPaint);
        double distance = data.distanceKm;
        double binsKm = data.binKm * count;
        // End of the distance axis: distance / (data.binKm × count) of the plot width. For example,
        // 12 / (0.5 × 24) = 1 reaches the right edge.
        float mapMax = chartLeft + (float) (distance / binsKm) * (right - chartLeft);
        float axisY = height - 6 * density;
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("0", chartLeft, axisY, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String distanceLabel = Strings.localizeNumber(String.format(Locale.US, "%.1f", distance / 2));
        canvas.drawText(distanceLabel, chartLeft + (mapMax - chartLeft) / 2, axisY, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        String maxDistanceLabel = Strings.localizeNumber(String.format(Locale.US, "%.1f", distance) + " km");
        // Kept at least 60dp from the left edge so it does not overlap the "0" label when the
        // distance is short.
        canvas.drawText(maxDistanceLabel, Math.max(mapMax, chartLeft + 60 * density), axisY, textPaint);
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        if (data == null || barWidth <= 0) return false;
        int action = event.getActionMasked();
        // Lifting or cancelling the touch ends the selection and reports -1.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selectedIndex = -1;
            invalidate();
            if (listener != null) listener.showPointInfo(-1);
            return true;
        }
        // Example: an x at chartLeft plus 2.5 slot widths gives index 2. Positions outside the
        // plot clamp to the first or last bar.
        int index = (int) ((event.getX() - chartLeft) / barWidth);
        int clamped = Math.max(0, Math.min(data.used.length - 1, index));
        // The listener is told only when the selected bar changes, not on every move.
        if (clamped != selectedIndex) {
            selectedIndex = clamped;
            invalidate();
            if (listener != null) listener.showPointInfo(clamped);
        }
        // Keeps a parent from taking over the gesture while the user drags across the bars.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
