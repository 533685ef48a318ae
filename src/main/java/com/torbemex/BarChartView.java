/*
 * Draws a vertical bar chart from the parallel values and labels arrays. Each bar gets an
 * equal-width cell, and its height is scaled to the largest value. A value label is drawn above
 * each positive bar and, where room allows, a category label below it. The public fields are read
 * afresh on every onDraw.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/** Minimal bar-chart renderer drawn with plain {@link Canvas} primitives. */
final class BarChartView extends View {

    public final float density;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();

    /**
     * NaN entries are left out when finding the maximum and are drawn as zero, so they show no
     * bar.
     */
    public double[] values = new double[0];
    public String[] labels = new String[0];
    public int barColor = AppUtils.colorWhite40;
    /**
     * Decimal places for value labels under 100; values of 100 or more show none.
     */
    public int decimals = 1;

    public BarChartView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        gridPaint.setColor(ViewFactory.overlayTint);
        gridPaint.setStrokeWidth(1.0f * density);
        labelPaint.setColor(ViewFactory.dividerColor);
        labelPaint.setTextSize(18.0f * scaledDensity);
        labelPaint.setTypeface(AppUtils.getRegularTypeface());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(ViewFactory.textSecondary);
        valuePaint.setTextSize(18.0f * scaledDensity);
        valuePaint.setTypeface(AppUtils.getBoldTypeface());
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int barCount = this.values.length;
        if (barCount == 0) return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Keeps 40dp below the baseline for category labels and 34dp above the chart for the value
        // text over the tallest bar.
        float chartBottom = viewHeight - 40.0f * density;
        float chartTop = 34.0f * density;

        double maxValue = 0.0;
        for (double value : this.values) {
            // Skip missing (NaN) values.
            if (!Double.isNaN(value) && value > maxValue) maxValue = value;
        }
        // If every value is zero, negative or NaN, the scale becomes 1.0 to avoid dividing by
        // zero; such bars are not drawn anyway.
        if (maxValue <= 0.0) maxValue = 1.0;

        // Horizontal guide lines.
        for (int i = 1; i <= 3; i++) {
            // Guide lines at one third, two thirds and the full chart height above the baseline.
            float y = chartBottom - (chartBottom - chartTop) * i / 3.0f;
            canvas.drawLine(0.0f, y, viewWidth, y, gridPaint);
        }
        canvas.drawLine(0.0f, chartBottom, viewWidth, chartBottom, gridPaint);

        float cellWidth = viewWidth / barCount;
        // 60% of the cell, capped at 54dp; for example, a 300px view with 5 bars at density 1
        // gives a 60px cell and a 36px bar.
        float barWidth = Math.min(cellWidth * 0.6f, 54.0f * density);
        // The longest label decides how many bars lie between drawn labels so they don't overlap.
        float longestLabel = 0.0f;
        for (String label : this.labels) {
            if (label != null) longestLabel = Math.max(longestLabel, labelPaint.measureText(label));
        }
        // With a 50px longest label, density 1 and 30px cells, ceil(62 / 30) = 3, so every third
        // bar gets a label.
        int labelStride = Math.max(1, (int) Math.ceil((longestLabel + 12.0f * density) / cellWidth));
        Paint barPaintLocal = this.barPaint;
        barPaintLocal.setColor(this.barColor);
        for (int index = 0; index < barCount; index++) {
            // The gradient runs from the full color at the chart top to the same RGB at alpha 0x55
            // at the baseline.
            barPaintLocal.setShader(new LinearGradient(0.0f, chartTop, 0.0f, chartBottom,
                    this.barColor, (this.barColor & 0xFFFFFF) | 0x55000000, Shader.TileMode.CLAMP));
            float barCenter = cellWidth / 2.0f + index * cellWidth;
            double value = Double.isNaN(this.values[index]) ? 0.0 : this.values[index];
            // For example, value 5 with maximum 10 over a 200px chart area gives a 100px bar.
            float barHeight = (float) (value / maxValue * (chartBottom - chartTop));
            // Zero and negative values draw neither a bar nor a value label.
            if (value > 0.0) {
                float halfWidth = barWidth / 2.0f;
                float topY = chartBottom - barHeight;
                barRect.set(barCenter - halfWidth, topY, barCenter + halfWidth, chartBottom);
                canvas.drawRoundRect(barRect, 7.0f * density, 7.0f * density, barPaintLocal);
                // No decimals on values of 100 or more.
                String label = value >= 100.0 ? String.format(Locale.US, "%.0f", value)
                        : String.format(Locale.US, "%." + this.decimals + "f", value);
                canvas.drawText(label, barCenter, topY - 6.0f * density, this.valuePaint);
            }
            // Because the stride is counted from the last bar, the last label is always drawn;
            // with 7 bars and a stride of 3, labels go at indices 6, 3 and 0.
            if (index < this.labels.length && this.labels[index] != null
                    && (barCount - 1 - index) % labelStride == 0) {  // counted from the last bar
                canvas.drawText(this.labels[index], barCenter, chartBottom + 28.0f * density, this.labelPaint);
            }
        }
    }
}
