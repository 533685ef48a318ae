/*
 * Draws a round gauge in three layers: an outer 270° arc filled to a fraction between 0 and 1, an
 * inner ring showing a signed kW value, and centered value, unit and caption text. update sets the
 * fraction, colors and texts. It applies small or first changes at once and otherwise starts a
 * 450ms decelerating ValueAnimator whose frames go to AnimatedUpdateListener. setValue sets the kW
 * value, which onDraw eases toward frame by frame, redrawing until it settles. Both update and
 * setValue pass the call on to mirror before acting on it.
 */
package com.torbemex;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import unnamed.AppUtils;
import unnamed.ViewFactory;

final class GaugeView extends View {
    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at the lower left, passes over
     * the top and ends at the lower right, leaving the bottom open.
     */
    private static final float START_DEGREES = 135f;
    private static final float SWEEP_DEGREES = 270f;
    /**
     * Upper bound on the gauge diameter, in pixels.
     */
    public final float maxSize;
    public final Paint arcBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint kwPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcRect = new RectF();
    public final RectF needleRect = new RectF();
    // Mirror gauge that receives every update of this one
    public GaugeView mirror;
    public boolean compactMode;
    public int startColor = ViewFactory.primaryColor, endColor = ViewFactory.primaryColor;
    /**
     * fraction is what gets drawn. targetFraction is the last requested value, used to skip
     * repeated updates.
     */
    public float fraction, targetFraction;
    public ValueAnimator animator;
    public String valueText = "--", unitText = "", captionText = "";
    /**
     * kW value from setValue. While it is NaN, the inner ring and the kW label are not drawn.
     */
    public double rawValue = Double.NaN;
    /**
     * The eased value that is actually drawn, chasing rawValue.
     */
    public float displayValue;
    /**
     * Uptime of the previous easing frame, or 0 when no easing is under way.
     */
    public long lastFrameTime;
    public boolean firstUpdate = true;

    public GaugeView(MainActivity context, float maxSize) {
        super(context);
        this.maxSize = maxSize;
        arcBackgroundPaint.setStyle(Paint.Style.STROKE);
        arcBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        arcBackgroundPaint.setColor(ViewFactory.whiteWithAlpha(19));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        knobPaint.setColor(ViewFactory.whiteWithAlpha(242));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setTypeface(AppUtils.getBoldTypeface());
        valuePaint.setColor(ViewFactory.accentLight);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTypeface(AppUtils.getMediumTypeface());
        unitPaint.setColor(ViewFactory.textSecondary);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTypeface(AppUtils.getMediumTypeface());
        labelPaint.setColor(ViewFactory.dividerColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(ViewFactory.whiteWithAlpha(12));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        kwPaint.setTypeface(AppUtils.getMediumTypeface());
        kwPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void update(double value, int start, int end, String valText, String unitText, String captionText) {
        if (mirror != null) mirror.update(value, start, end, valText, unitText, captionText);
        // Clamped to 0..1, with NaN treated as 0.
        float target = (float) Math.max(0, Math.min(1, Double.isNaN(value) ? 0 : value));
        // Nothing to do when the colors and texts are unchanged and the target moved by less than
        // 0.0005.
        if (startColor == start && endColor == end && valText.equals(valueText) && unitText.equals(this.unitText)
            && captionText.equals(this.captionText) && Math.abs(target - targetFraction) < 0.0005f) return;
        startColor = start;
        endColor = end;
        valueText = valText;
        this.unitText = unitText;
        this.captionText = captionText;
        // A running animation is stopped where it is, so the new one starts from the currently
        // drawn fraction.
        if (animator != null) animator.cancel();
        // The first update, and any jump under 0.004, is applied at once with no animation.
        if (firstUpdate || Math.abs(target - fraction) < 0.004f) {
            firstUpdate = false;
            targetFraction = target;
            fraction = target;
            invalidate();
            return;
        }
        targetFraction = target;
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(450);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new AnimatedUpdateListener(this, 0));
        animator.start();
    }

    public final void setValue(double value) {
        if (mirror != null) mirror.setValue(value);
        // When the value switches between NaN and a number, easing restarts from the new value
        // instead of from a stale one.
        if (Double.isNaN(value) != Double.isNaN(rawValue)) {
            displayValue = Double.isNaN(value) ? 0 : (float) value;
            lastFrameTime = 0;
        }
        // NaN never equals itself, so two NaNs are compared explicitly to skip the redraw.
        if (value == rawValue || Double.isNaN(value) && Double.isNaN(rawValue)) return;
        rawValue = value;
        invalidate();
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the fraction animation from running on a detached view.
        if (animator != null) animator.cancel();
    }

    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float size = Math.min(Math.min(width, height), maxSize);
        float cy = height / 2;
        if (compactMode) {
            // Compact mode fits a drawing about 0.98 of the size wide and 0.86 tall, and cy
            // centers that shorter block vertically. Example: width 1000 and height 860 give size
            // 1000 and cy = 490 + 10 = 500.
            size = Math.min(Math.min(width / 0.98f, height / 0.86f), maxSize);
            cy = size * 0.49f + (height - size * 0.84f) / 2;
        }
        if (size <= 0) return;
        float cx = width / 2;
        float radius = size / 2;
        float primaryStrokeWidth = size * 0.0822f;
        float arcPathRadius = radius * 0.808f;
        // 19 ticks 15° apart cover the 270° sweep; every third tick is a longer, brighter major
        // tick.
        for (int i = 0; i <= 18; ++i) {
            boolean major = i % 3 == 0;
            double angle = Math.toRadians(135 + i * 15);
            float inner = radius * (major ? 0.911f : 0.932f);
            tickPaint.setColor(ViewFactory.whiteWithAlpha(major ? 56 : 31));
            tickPaint.setStrokeWidth(size * (major ? 0.011f : 0.007f));
            canvas.drawLine(
                cx + (float) (Math.cos(angle) * (radius * 0.959f)),
                cy + (float) (Math.sin(angle) * (radius * 0.959f)),
                cx + (float) (Math.cos(angle) * inner),
                cy + (float) (Math.sin(angle) * inner),
                tickPaint
            );
        }
        arcRect.set(cx - arcPathRadius, cy - arcPathRadius, cx + arcPathRadius, cy + arcPathRadius);
        arcBackgroundPaint.setStrokeWidth(primaryStrokeWidth);
        canvas.drawArc(arcRect, START_DEGREES, SWEEP_DEGREES, false, arcBackgroundPaint);
        arcPaint.setStrokeWidth(primaryStrokeWidth);
        // Example: a fraction of 0.5 sweeps 135° and puts the knob at the top.
        float sweep = SWEEP_DEGREES * fraction;
        double endAngle = Math.toRadians(START_DEGREES + sweep);
        float knobX = cx + (float) (Math.cos(endAngle) * arcPathRadius);
        float knobY = cy + (float) (Math.sin(endAngle) * arcPathRadius);
        // Near-zero fractions draw no arc and a dimmer knob.
        if (fraction > 0.004f) {
            if (startColor == endColor) {
                arcPaint.setShader(null);
                arcPaint.setColor(startColor);
            } else {
                // The gradient runs horizontally across the arc, from startColor on the left to
                // endColor on the right.
                arcPaint.setShader(new LinearGradient(
                    cx - arcPathRadius,
                    0,
                    cx + arcPathRadius,
                    0,
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP
                ));
            }
            canvas.drawArc(arcRect, START_DEGREES, sweep, false, arcPaint);
            knobPaint.setColor(ViewFactory.whiteWithAlpha(242));
        } else {
            knobPaint.setColor(ViewFactory.whiteWithAlpha(140));
        }
        canvas.drawCircle(knobX, knobY, primaryStrokeWidth * 0.27f, knobPaint);
        if (!Double.isNaN(rawValue)) {
            boolean animating = false;
            if (!Double.isNaN(rawValue)) {
                long now = SystemClock.uptimeMillis();
                // Seconds since the previous frame, capped at 0.1. With no previous frame the step
                // factor is 1, so displayValue takes the target in a single frame. At 16ms per
                // frame it closes 14.4% of the remaining gap.
                float delta = lastFrameTime == 0 ? 1 : Math.min(0.1f, (now - lastFrameTime) / 1000f);
                lastFrameTime = now;
                float target = (float) rawValue;
                displayValue += (target - displayValue) * Math.min(1, delta * 9);
                // Once within 0.05 kW the value snaps to the target and easing stops.
                if (Math.abs(target - displayValue) < 0.05f) {
                    displayValue = target;
                    lastFrameTime = 0;
                } else {
                    animating = true;
                }
            }
            float needleRadius = radius * 0.655f;
            float needleStroke = size * 0.024f;
            float nLeft = cx - needleRadius, nTop = cy - needleRadius;
            float nRight = cx + needleRadius, nBottom = cy + needleRadius;
            needleRect.set(nLeft, nTop, nRight, nBottom);
            trackPaint.setStrokeWidth(needleStroke);
            canvas.drawArc(needleRect, START_DEGREES, SWEEP_DEGREES, false, trackPaint);
            // Power arc grows from the top of the inner ring, square-root scaled up to 120 kW
            float needleFraction = (float) Math.sqrt(Math.abs(displayValue) / 120.0);
            if (needleFraction > 1) needleFraction = 1;
            // Covers up to 135° either way from the top. Example: 30 kW gives sqrt(0.25) = 0.5,
            // which is 67.5°, and values at or above 120 kW fill the whole half.
            float needleDegrees = needleFraction * 135;
            // One fixed color for zero and above, another for negative values.
            int drawnNeedleColor = displayValue >= 0 ? 0xFFFF8A3D : 0xFF4CD483;
            tickPaint.setColor(ViewFactory.whiteWithAlpha(64));
            tickPaint.setStrokeWidth(size * 0.007f);
            float zl = nTop + needleStroke * 1.1f;
            float zu = nTop - needleStroke * 1.1f;
            // A short marker across the inner ring at the top, the zero point of the power arc.
            canvas.drawLine(
                cx,
                zu,
                cx,
                zl,
                tickPaint
            );
            // Arcs of 0.6° or less are skipped, which covers magnitudes up to about 0.0024 kW.
            if (needleDegrees > 0.6f) {
                needlePaint.setStrokeWidth(needleStroke);
                needlePaint.setColor(drawnNeedleColor);
                // 270° is the top of the ring. Positive values sweep clockwise and negative ones
                // counterclockwise.
                canvas.drawArc(
                    needleRect,
                    270f,
                    !(displayValue >= 0) ? -needleDegrees : needleDegrees,
                    false,
                    needlePaint
                );
            }
            float kwTextSize = Math.max(size * 0.052f, 12 * getResources().getDisplayMetrics().scaledDensity);
            kwPaint.setTextSize(kwTextSize);
            // Below 0.5 kW the label uses a neutral color; otherwise it takes the arc's color. It
            // shows only the magnitude, since color and direction carry the sign.
            kwPaint.setColor(Math.abs(displayValue) < 0.5f ? ViewFactory.dividerColor : drawnNeedleColor);
            canvas.drawText(
                AppUtils.formatDouble(Math.abs(displayValue), Math.abs(displayValue) < 10 ? "%.1f" : "%.0f") + " kW",
                cx,
                nTop + needleStroke + kwTextSize * 1.15f,
                kwPaint
            );
            // Requests another frame until the eased value reaches its target.
            if (animating) postInvalidateOnAnimation();
        }
        // Values of three or more characters are shrunk to 86% so they stay inside the ring.
        float valueScale = valueText.length() >= 3 ? 0.86f : 1;
        float valueTextSize = size * 0.32f * valueScale;
        float labelTextSize = Math.max(size * 0.08f, 18 * getResources().getDisplayMetrics().scaledDensity);
        valuePaint.setTextSize(valueTextSize);
        unitPaint.setTextSize(valueTextSize * 0.45f);
        labelPaint.setTextSize(labelTextSize);
        // Ascent is approximated as 72% of the text size, which is used to center the text block.
        float valueAscent = valueTextSize * 0.72f;
        float labelAscent = labelTextSize * 0.72f;
        float captionGap = size * 0.05f;
        float captionHeight = captionText.isEmpty() ? 0 : captionGap + labelAscent;
        float contentHeight = valueAscent + captionHeight;
        // The value line and the optional caption form one block centered on cy.
        float contentTop = cy - contentHeight / 2;
        float unitGap = size * 0.012f;
        float baseline = contentTop + unitGap + valueAscent;
        float valueWidth = valuePaint.measureText(valueText);
        float unitWidth = unitText.isEmpty() ? 0 : unitGap + unitPaint.measureText(unitText);
        // Value and unit are centered together as one run on a shared baseline.
        float startX = cx - (valueWidth + unitWidth) / 2;
        canvas.drawText(valueText, startX, baseline, valuePaint);
        if (!unitText.isEmpty()) canvas.drawText(unitText, startX + valueWidth + unitGap, baseline, unitPaint);
        if (!captionText.isEmpty()) canvas.drawText(captionText, cx, baseline + captionGap + labelAscent, labelPaint);
    }
}
