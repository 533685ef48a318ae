/*
 * Draws a dashboard around a child gauge: a left arc for trip elevation, a right arc for estimated
 * driving range with a battery pill, and a gear selector, trip distance and a waypoint or heading
 * row. refreshData reduces the altitude samples and a TripEstimate into the fields that
 * dispatchDraw reads, then calls invalidate so the view redraws. onMeasure and onLayout size the
 * child as a square and centre it on the same point that updateCenter computes for the arcs.
 * Drawing runs in one fixed order and shares a single Paint, Path and RectF across the helpers, so
 * each step sets its own style and colour before drawing.
 */
package com.torbemex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import unnamed.TripData;
import unnamed.AppUtils;
import unnamed.ViewFactory;
import unnamed.Strings;
import unnamed.TripEstimate;
import unnamed.TripData2;
import unnamed.TripStats;

final class TriGaugeView extends FrameLayout {
    /**
     * Heading labels in 45-degree steps, starting at 0 degrees and going clockwise; index i covers
     * headings within 22.5 degrees of i·45.
     */
    public static final String[] compassNames = {
            "North", "North-east", "East", "South-east", "South", "South-west", "West", "North-west"
    };
    /**
     * Child view that sits in the middle of the arcs; it is sized in onMeasure and placed in
     * onLayout.
     */
    public final GaugeView gaugeView;
    /**
     * Only half of this value is used, as a top inset when gaugeSize and centerY are computed.
     */
    public final float margin;
    /**
     * Shared by every shape in the view, so style, stroke width, cap and colour carry over from
     * the last draw unless a step resets them.
     */
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle and path that are reused for arcs, round rectangles, triangles, the pin
     * and the arrow; each user resets or sets them before drawing.
     */
    public final RectF arcBounds = new RectF();
    public final Path path = new Path();
    /**
     * Inputs to refreshData: the samples supply altitudes, and both are passed to
     * TripEstimate.estimate.
     */
    public TripData2 samples;
    public TripStats trip;
    /**
     * Holds the canvas of the current dispatchDraw so the helper methods can draw without taking
     * it as a parameter.
     */
    public Canvas canvas;
    /**
     * centerX, centerY and gaugeSize are recomputed by updateCenter on every layout and every
     * draw.
     */
    public float centerX;
    public float centerY;
    public float gaugeSize;
    /**
     * NaN means unknown here; each panel checks isValid and falls back to "--", the accent colour
     * or no drawing at all.
     */
    public double batteryLevel = Double.NaN;
    public double carRange = Double.NaN;
    public double gear = Double.NaN;
    /**
     * When this is non-null, the waypoint row takes the slot above the gauge and the heading row
     * is not drawn.
     */
    public TripData waypoint;
    public Location location;
    public double elevation;
    public double startElevation;
    public double medianElevation;
    public double maxElevation;
    public double minElevation;
    public double speed = Double.NaN;
    public double tripKm = Double.NaN;
    public double heading = Double.NaN;
    /**
     * One entry per range estimate from the last refreshData, each a one-element array in km; each
     * is drawn as a dot at value / rangeAxisMax on the right arc.
     */
    public final ArrayList<double[]> points = new ArrayList<>();
    /**
     * Index-matched with points; only element 0 is drawn, and only when there is exactly one
     * estimate.
     */
    public final ArrayList<String> pointLabels = new ArrayList<>();
    /**
     * Median, minimum and maximum of the range estimates; together with rangeAxisMax they place
     * every mark on the right arc.
     */
    public double rangeKm;
    public double minRange;
    public double maxRange;
    public double rangeAxisMax;
    public String minLabel = "";
    public String maxLabel = "";

    /**
     * Needs the activity as the context and a child gauge that this view adds and lays out itself.
     */
    public TriGaugeView(MainActivity activity, GaugeView gaugeView, float margin) {
        super(activity);
        this.gaugeView = gaugeView;
        this.margin = margin;
        // Each panel starts unknown, so the first draw shows "--" until refreshData fills these
        // fields.
        this.elevation = Double.NaN;
        this.startElevation = Double.NaN;
        this.medianElevation = Double.NaN;
        this.maxElevation = Double.NaN;
        this.minElevation = Double.NaN;
        this.rangeKm = Double.NaN;
        this.minRange = Double.NaN;
        this.maxRange = Double.NaN;
        this.rangeAxisMax = Double.NaN;
        setWillNotDraw(false);
        // The zero layout params never size the child, because onMeasure measures it with exact
        // square specs.
        addView(gaugeView, new FrameLayout.LayoutParams(0, 0));
    }

    // Maps a 0..1 value to an angle in degrees on the left (elevation) or right arc.
    public static float angleFor(boolean elevation, double value) {
        // Values outside 0..1 are clamped. Canvas angles grow clockwise from 3 o'clock with y
        // pointing down, so the left arc runs from 128° (lower left, value 0) to 232° (upper left,
        // value 1). The right arc runs from 52° (lower right) to -52° (upper right), which means
        // both arcs fill upward. angleFor(true, 0.5) is 180° (due left) and angleFor(false, 0.5)
        // is 0° (due right).
        float x = (float) Math.max(0.0, Math.min(1.0, value));
        return elevation ? 128.0f + (x * 104.0f) : 52.0f - (x * 104.0f);
    }

    // Prefixes a right-to-left mark when the layout is right-to-left.
    public static String bidi(String value) {
        return Strings.rtl ? '\u200F' + value : value;
    }

    public static boolean isValid(double value) {
        // Returns false for NaN and for both infinities, so any such value counts as unknown.
        return (Double.isNaN(value) || Double.isInfinite(value)) ? false : true;
    }

    /**
     * Strokes one arc segment of the circle of the given radius around the current centre, between
     * two 0..1 values of one side; roundCap picks a round or a butt cap.
     */
    public final void drawArcGauge(float radius, boolean elevation, double startValue, double endValue, float strokeWidth, int color, boolean roundCap) {
        float startAngle = angleFor(elevation, startValue);
        float endAngle = angleFor(elevation, endValue);
        float cx = this.centerX;
        float cy = this.centerY;
        this.arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeWidth(strokeWidth);
        this.arcPaint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        this.arcPaint.setColor(color);
        // On the right side the end angle is smaller than the start angle, so the sweep is
        // negative and the arc is drawn anticlockwise, still from the start value to the end
        // value.
        this.canvas.drawArc(this.arcBounds, startAngle, endAngle - startAngle, false, this.arcPaint);
    }

    /**
     * Draws a small filled triangle beside a label, centred as one block on x. The triangle points
     * up when above is true and down otherwise; it goes on the left in LTR and on the right in
     * RTL.
     */
    public final void drawMarker(String text, float x, float y, float fontSize, float maxWidth, boolean above, int color) {
        this.textPaint.setTypeface(AppUtils.getMediumTypeface());
        this.textPaint.setTextSize(fontSize);
        // Reserves about one font size of width for the triangle and the gap, then shrinks only
        // the text to fit. With maxWidth 200, fontSize 20 and a text width of 240, the scale is
        // 180 / 240 = 0.75. The triangle and gap keep their unscaled sizes.
        float fitScale = Math.min(1.0f, (maxWidth - fontSize) / Math.max(1.0f, this.textPaint.measureText(text)));
        this.textPaint.setTextSize(fontSize * fitScale);
        float textWidth = this.textPaint.measureText(text);
        float markerRadius = 0.32f * fontSize;
        float markerSpan = markerRadius * 2.0f;
        float gap = 0.35f * fontSize;
        float totalWidth = markerSpan + textWidth + gap;
        float startX = x - (totalWidth / 2.0f);
        // Uses the width of the text at the scaled size, so the block stays centred on x after
        // shrinking.
        float markerX = Strings.rtl ? ((startX + totalWidth) - markerRadius) : startX + markerRadius;
        float markerY = y - (0.33f * fontSize);
        Paint paint = this.arcPaint;
        Path triangle = this.path;
        triangle.reset();
        // Apex above with base below gives an upward triangle, used for the maximum label at the
        // top of an arc; the else branch mirrors it for the minimum label.
        if (above) {
            triangle.moveTo(markerX, markerY - markerRadius);
            triangle.lineTo(markerRadius + markerX, (markerRadius * 0.7f) + markerY);
            triangle.lineTo(markerX - markerRadius, markerY + (0.7f * markerRadius));
        } else {
            triangle.moveTo(markerX, markerY + markerRadius);
            triangle.lineTo(markerRadius + markerX, markerY - (0.7f * markerRadius));
            triangle.lineTo(markerX - markerRadius, markerY - (0.7f * markerRadius));
        }
        triangle.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        this.canvas.drawPath(triangle, paint);
        // In RTL the text starts at the block's left edge because the triangle was moved to the
        // right end.
        float textX = Strings.rtl ? startX : (markerSpan + startX) + gap;
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setColor(ViewFactory.secondaryText);
        this.canvas.drawText(text, textX, y, this.textPaint);
    }

    /**
     * Fills the arc panels first, then lets super draw the child, then draws the gear row, the
     * trip row and the waypoint or heading row on top of the child.
     */
    @Override // android.view.ViewGroup, android.view.View
    public final void dispatchDraw(Canvas canvas) {
        double minValue;
        double maxValue;
        int pillColor;
        float pillLeft;
        // Must be stored before any helper runs, since every helper draws on this.canvas.
        this.canvas = canvas;
        updateCenter();
        // gaugeSize is 0 or below before layout gives the view a size, and then nothing of this
        // view is drawn apart from its children.
        if (this.gaugeSize > 0.0f) {
            Path triangle = this.path;
            Paint paint = this.arcPaint;
            // The child is sized to gaugeSize, so its radius is half of that; an arc radius of
            // 0.57·gaugeSize puts both arcs 0.07·gaugeSize outside its edge.
            float radius = this.gaugeSize * 0.57f;
            float arcWidth = this.gaugeSize * 0.036f;
            // Faint full-length track, drawn first so the coloured segments and markers cover it.
            drawArcGauge(radius, true, 0.0d, 1.0d, arcWidth, ViewFactory.withAlpha(20), true);
            // The left panel fills the space between a 0.03·gaugeSize outer inset and a
            // 0.05·gaugeSize gap plus one arc width clear of the arc. With a width of 1000,
            // gaugeSize 432 and centerX 500: radius 246.24, arcWidth 15.552, panelRight 238.208,
            // panelWidth 203.648, panelCenterX 114.784.
            float panelRight = (this.centerX - radius) - arcWidth;
            float panelWidth = (panelRight - (this.gaugeSize * 0.05f)) - (this.gaugeSize * 0.03f);
            float panelCenterX = (this.gaugeSize * 0.03f) + (panelWidth / 2.0f);
            // Y positions of the arc's top (value 1) and bottom (value 0); the max and min markers
            // are anchored to them.
            float elevationTopY = pointY(angleFor(true, 1.0f), radius);
            float elevationBottomY = pointY(angleFor(true, 0.0f), radius);
            drawCenteredText(bidi(Strings.translate("Elevation")), panelCenterX, this.centerY - (0.17f * this.gaugeSize), 0.055f * this.gaugeSize, panelWidth, ViewFactory.secondaryText);
            // Without a current elevation or any valid sample, the panel shows only its title and
            // "--".
            if (!isValid(this.elevation) || !isValid(this.minElevation)) {
                drawValue("--", "", panelCenterX, this.centerY + (0.04f * this.gaugeSize), 0.14f * this.gaugeSize, panelWidth, ViewFactory.secondaryText);
            } else {
                double minValue2 = this.minElevation;
                double maxValue2 = this.maxElevation;
                // Keep at least a 20 m span so small variations don't fill the arc.
                if (maxValue2 - minValue2 < 20.0d) {
                    double mid = (minValue2 + maxValue2) / 2.0d;
                    minValue = mid - 10.0d;
                    maxValue = mid + 10.0d;
                } else {
                    minValue = minValue2;
                    maxValue = maxValue2;
                }
                // Fractions are placed on the widened span. With min 100 and max 110, the span
                // becomes 95..115, so elevation 108 gives 0.65 and a start of 100 gives 0.25.
                // Without a start elevation, startFraction equals fraction and no coloured span is
                // drawn.
                double fraction = (this.elevation - minValue) / (maxValue - minValue);
                double startFraction = isValid(this.startElevation) ? (this.startElevation - minValue) / (maxValue - minValue) : fraction;
                double medianFraction = isValid(this.medianElevation) ? (this.medianElevation - minValue) / (maxValue - minValue) : Double.NaN;
                // One of two fixed colours, chosen by whether the current elevation is at or above
                // the start; with no start, the comparison is with itself, so the first colour
                // applies.
                int accentColor = this.elevation >= (isValid(this.startElevation) ? this.startElevation : this.elevation) ? -30147 : -11742077;
                // Draws the coloured span only when the two fractions differ by more than 0.004,
                // so nearly equal values add no span.
                if (Math.abs(fraction - startFraction) > 0.004d) {
                    drawArcGauge(radius, true, Math.min(startFraction, fraction), Math.max(startFraction, fraction), arcWidth, accentColor, true);
                }
                // Median mark: a diamond of half-diagonal 0.62·arcWidth, filled with the primary
                // text colour and outlined in the background colour so it stands out on the arc.
                if (isValid(medianFraction)) {
                    float medianAngle = angleFor(true, medianFraction);
                    float medianX = pointX(medianAngle, radius);
                    float medianY = pointY(medianAngle, radius);
                    float medianSize = 0.62f * arcWidth;
                    triangle.reset();
                    triangle.moveTo(medianX, medianY - medianSize);
                    triangle.lineTo(medianX + medianSize, medianY);
                    triangle.lineTo(medianX, medianY + medianSize);
                    triangle.lineTo(medianX - medianSize, medianY);
                    triangle.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(ViewFactory.primaryText);
                    this.canvas.drawPath(triangle, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.16f * arcWidth);
                    paint.setColor(ViewFactory.background);
                    this.canvas.drawPath(triangle, paint);
                }
                // Start flag: a pole rising 1.5·arcWidth from a point 1.15·arcWidth outside the
                // arc, with a triangular pennant to its left, drawn at the start fraction.
                if (isValid(this.startElevation)) {
                    float startAngle = angleFor(true, startFraction);
                    float flagRadius = radius + (1.15f * arcWidth);
                    float flagX = pointX(startAngle, flagRadius);
                    float flagY = pointY(startAngle, flagRadius);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.14f * arcWidth);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(ViewFactory.neutral);
                    this.canvas.drawLine(flagX, flagY, flagX, flagY - (1.5f * arcWidth), paint);
                    triangle.reset();
                    triangle.moveTo(flagX, flagY - (1.5f * arcWidth));
                    triangle.lineTo(flagX - (1.1f * arcWidth), flagY - (1.18f * arcWidth));
                    triangle.lineTo(flagX, flagY - (0.86f * arcWidth));
                    triangle.close();
                    paint.setStyle(Paint.Style.FILL);
                    this.canvas.drawPath(triangle, paint);
                }
                // Current-elevation marker: a filled dot with a ring in the background colour
                // around it, drawn after the span, median and flag so it lies on top.
                float markerAngle = angleFor(true, fraction);
                float markerX2 = pointX(markerAngle, radius);
                float markerY = pointY(markerAngle, radius);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ViewFactory.withAlpha(242));
                this.canvas.drawCircle(markerX2, markerY, 0.62f * arcWidth, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.22f * arcWidth);
                paint.setColor(ViewFactory.background);
                this.canvas.drawCircle(markerX2, markerY, 0.75f * arcWidth, paint);
                drawValue(AppUtils.formatDouble(this.elevation, "%.0f"), Strings.translate("m"), panelCenterX, this.centerY + (0.04f * this.gaugeSize), 0.14f * this.gaugeSize, panelWidth, ViewFactory.primaryText);
                // Signed difference from the start, with a true minus sign for drops. An elevation
                // of 108 with a start of 100 reads "+8 m from the start". Differences under 3 m
                // use the secondary colour instead of the accent.
                if (isValid(this.startElevation)) {
                    double delta = this.elevation - this.startElevation;
                    drawCenteredText(bidi(Strings.wrapNumber((delta >= 0.0d ? "+" : "\u2212") + AppUtils.formatDouble(Math.abs(delta), "%.0f")) + ' ' + Strings.translate("m from the start")), panelCenterX, this.centerY + (0.125f * this.gaugeSize), 0.05f * this.gaugeSize, panelWidth, Math.abs(delta) < 3.0d ? ViewFactory.secondaryText : accentColor);
                }
                if (isValid(this.medianElevation)) {
                    drawCenteredText(bidi(Strings.format("\u25C6 median %s m", AppUtils.formatDouble(this.medianElevation, "%.0f"))), panelCenterX, this.centerY + (0.19f * this.gaugeSize), 0.044f * this.gaugeSize, panelWidth, ViewFactory.secondaryText);
                }
                // The labels show the raw sample extremes, while the arc positions use the span
                // widened to at least 20 m.
                drawMarker(Strings.format("%s m", AppUtils.formatDouble(this.maxElevation, "%.0f")), panelCenterX, elevationTopY + (0.015f * this.gaugeSize), 0.05f * this.gaugeSize, panelWidth, true, ViewFactory.secondaryText);
                drawMarker(Strings.format("%s m", AppUtils.formatDouble(this.minElevation, "%.0f")), panelCenterX, elevationBottomY + (0.015f * this.gaugeSize), 0.05f * this.gaugeSize, panelWidth, false, ViewFactory.secondaryText);
            }
            float rightArcWidth = this.gaugeSize * 0.036f;
            int fraction2 = ViewFactory.withAlpha(20);
            float outerRadius = this.gaugeSize * 0.57f;
            drawArcGauge(outerRadius, false, 0.0d, 1.0d, rightArcWidth, fraction2, true);
            // The right panel's width mirrors the left panel: the
            // same 0.03·gaugeSize outer inset, 0.05·gaugeSize gap and one arc width clear of the
            // arc.
            float rightPanelWidth = getWidth() - ((this.centerX + outerRadius) + ((this.gaugeSize * 0.05f) + rightArcWidth + (this.gaugeSize * 0.03f)));
            float rightPanelCenter = getWidth() - (this.gaugeSize * 0.03f) - (rightPanelWidth / 2.0f);
            float rangeTopY = pointY(angleFor(false, 1.0f), outerRadius);
            float rangeBottomY = pointY(angleFor(false, 0.0f), outerRadius);
            // Level under 15 is critical and under 30 is warning; 30 and above, or unknown, uses
            // the accent. The right arc, band and pill all share this colour.
            int rangeColor = !isValid(this.batteryLevel) ? ViewFactory.accent : this.batteryLevel < 15.0d ? ViewFactory.critical : this.batteryLevel < 30.0d ? ViewFactory.warning : ViewFactory.accent;
            drawCenteredText(bidi(Strings.translate("Range")), rightPanelCenter, this.centerY - (0.17f * this.gaugeSize), 0.055f * this.gaugeSize, rightPanelWidth, ViewFactory.secondaryText);
            // No median range estimate means the panel shows only "--"; the track, title and
            // battery pill are still drawn.
            if (!isValid(this.rangeKm)) {
                drawValue("--", "", rightPanelCenter, this.centerY + (0.04f * this.gaugeSize), 0.14f * this.gaugeSize, rightPanelWidth, ViewFactory.secondaryText);
            } else {
                // The spread band between the lowest and highest estimates is drawn only when they
                // differ by at least 2 km. It is twice as thick as the track, with butt caps, so
                // it frames the range fill.
                if (this.maxRange - this.minRange >= 2.0d) {
                    // Keeps the RGB of rangeColor and replaces its alpha byte with a fixed lower
                    // one, which makes the band translucent.
                    drawArcGauge(outerRadius, false, this.minRange / this.rangeAxisMax, this.maxRange / this.rangeAxisMax, 2.1f * rightArcWidth, 0x38000000 | (rangeColor & 0xFFFFFF), false);
                }
                // Range fill from the bottom of the arc up to the median estimate; angleFor clamps
                // the fraction at 1 if the estimate passes the axis maximum.
                drawArcGauge(outerRadius, false, 0.0d, this.rangeKm / this.rangeAxisMax, rightArcWidth, rangeColor, true);
                // Each estimate becomes a small dot ringed in the background colour, set at its
                // own km on the same axis as the fill.
                Iterator<double[]> iterator = this.points.iterator();
                while (iterator.hasNext()) {
                    float pointAngle = angleFor(false, iterator.next()[0] / this.rangeAxisMax);
                    this.arcPaint.setStyle(Paint.Style.FILL);
                    this.arcPaint.setColor(ViewFactory.background);
                    this.canvas.drawCircle(pointX(pointAngle, outerRadius), pointY(pointAngle, outerRadius), 0.36f * rightArcWidth, this.arcPaint);
                    this.arcPaint.setColor(ViewFactory.withAlpha(208));
                    this.canvas.drawCircle(pointX(pointAngle, outerRadius), pointY(pointAngle, outerRadius), 0.22f * rightArcWidth, this.arcPaint);
                }
                // Marker for the median estimate, drawn after the estimate dots so it covers any
                // dot at the same place.
                float estimateAngle = angleFor(false, this.rangeKm / this.rangeAxisMax);
                this.arcPaint.setColor(ViewFactory.withAlpha(242));
                this.canvas.drawCircle(pointX(estimateAngle, outerRadius), pointY(estimateAngle, outerRadius), 0.62f * rightArcWidth, this.arcPaint);
                this.arcPaint.setStyle(Paint.Style.STROKE);
                this.arcPaint.setStrokeWidth(0.22f * rightArcWidth);
                this.arcPaint.setColor(ViewFactory.background);
                this.canvas.drawCircle(pointX(estimateAngle, outerRadius), pointY(estimateAngle, outerRadius), 0.75f * rightArcWidth, this.arcPaint);
                drawValue(AppUtils.formatDouble(this.rangeKm, "%.0f"), Strings.translate("km"), rightPanelCenter, this.centerY + (0.04f * this.gaugeSize), 0.14f * this.gaugeSize, rightPanelWidth, ViewFactory.primaryText);
                // With two or more estimates spread by at least 2 km, the max and min are labelled
                // at the arc ends together with their labels. With exactly one estimate, only its
                // label is shown at the bottom. In all other cases there is no label.
                if (this.points.size() > 1 && this.maxRange - this.minRange >= 2.0d) {
                    drawMarker(AppUtils.formatDouble(this.maxRange, "%.0f") + " · " + this.maxLabel, rightPanelCenter, rangeTopY + (0.015f * this.gaugeSize), 0.048f * this.gaugeSize, rightPanelWidth, true, ViewFactory.secondaryText);
                    drawMarker(AppUtils.formatDouble(this.minRange, "%.0f") + " · " + this.minLabel, rightPanelCenter, rangeBottomY + (0.015f * this.gaugeSize), 0.048f * this.gaugeSize, rightPanelWidth, false, ViewFactory.secondaryText);
                } else if (this.points.size() == 1) {
                    drawCenteredText(bidi(this.pointLabels.get(0)), rightPanelCenter, rangeBottomY + (0.015f * this.gaugeSize), 0.048f * this.gaugeSize, rightPanelWidth, ViewFactory.secondaryText);
                }
            }
            // Battery pill with the level text, drawn as one block centred in the right panel
            // below the range value.
            if (isValid(this.batteryLevel)) {
                float pillSize = 0.05f * this.gaugeSize;
                float pillWidth = 1.9f * pillSize;
                this.textPaint.setTypeface(AppUtils.getBoldTypeface());
                this.textPaint.setTextSize(0.058f * this.gaugeSize);
                String levelText = AppUtils.formatDouble(this.batteryLevel, "%.1f") + "%";
                float textWidth = this.textPaint.measureText(levelText);
                float blockGap = 0.25f * pillSize;
                // Block width = pill + nub/gap + a 0.02·gaugeSize spacer + text width, so text and
                // pill stay centred together as the text length changes.
                float panelWidth2 = (pillWidth + blockGap + (0.02f * this.gaugeSize)) + textWidth;
                float startX = rightPanelCenter - (panelWidth2 / 2.0f);
                float baseline = this.centerY + (0.135f * this.gaugeSize);
                // In RTL the pill moves to the right end of the block, leaving its nub just inside
                // the block's right edge; the colour is rangeColor either way.
                if (Strings.rtl) {
                    pillColor = rangeColor;
                    pillLeft = startX + panelWidth2 + ((-pillWidth) - blockGap);
                } else {
                    pillColor = rangeColor;
                    pillLeft = startX;
                }
                this.arcBounds.set(pillLeft, baseline - pillSize, pillLeft + pillWidth, baseline);
                this.arcPaint.setStyle(Paint.Style.STROKE);
                this.arcPaint.setStrokeWidth(0.12f * pillSize);
                this.arcPaint.setColor(ViewFactory.neutral);
                this.canvas.drawRoundRect(this.arcBounds, 0.2f * pillSize, 0.2f * pillSize, this.arcPaint);
                this.arcPaint.setStyle(Paint.Style.FILL);
                // Terminal nub, blockGap wide and covering the middle 36% of the pill's height,
                // drawn on the pill's right side in the same neutral colour as the outline.
                this.canvas.drawRect(pillLeft + pillWidth, baseline - (0.68f * pillSize), pillLeft + pillWidth + blockGap, baseline - (0.32f * pillSize), this.arcPaint);
                // The inner fill spans the pill minus a 0.2·pillSize inset per side, i.e.
                // 1.5·pillSize at level 100. Level 50 fills half of it.
                this.arcPaint.setColor(pillColor);
                // Fill level, clamped so a sliver always stays visible.
                this.canvas.drawRect(pillLeft + (0.2f * pillSize), baseline - pillSize + (0.2f * pillSize), pillLeft + (0.2f * pillSize) + ((pillWidth - (0.4f * pillSize)) * ((float) Math.max(0.04d, Math.min(1.0d, this.batteryLevel / 100.0d)))), baseline - (0.2f * pillSize), this.arcPaint);
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                // Text uses the primary colour when the level is in the accent band; otherwise it
                // takes the warning or critical colour.
                this.textPaint.setColor(pillColor == ViewFactory.accent ? ViewFactory.primaryText : pillColor);
                this.canvas.drawText(levelText, Strings.rtl ? startX : (startX + pillWidth) + blockGap + (0.02f * this.gaugeSize), baseline, this.textPaint);
            }
        }
        // Draws the child gauge here, after the arc panels and before the rows below, so the rows
        // can overlap the child while the arcs stay underneath it.
        super.dispatchDraw(canvas);
        if (this.gaugeSize > 0.0f) {
            // The four gear letters with one highlight colour each, index-matched.
            String[] gearNames = {"P", "R", "N", "D"};
            int[] gearColors = {ViewFactory.highlight, ViewFactory.warning, ViewFactory.neutral, ViewFactory.accent};
            // Gear values 1 to 4 select P, R, N and D in that order. Zero, an unknown gear or any
            // other value highlights nothing.
            int selectedGear = isValid(this.gear) ? (int) this.gear : 0;
            float gearWidth = 0.062f * this.gaugeSize;
            float gearStride = 0.078f * this.gaugeSize;
            float gearTop = this.centerY + (0.345f * this.gaugeSize);
            for (int index = 0; index < gearNames.length; index++) {
                // Centres lie at −1.5, −0.5, 0.5 and 1.5 strides from centerX, so the four letters
                // are centred as a group.
                float centerX2 = this.centerX + ((index - 1.5f) * gearStride);
                boolean selected = selectedGear == index + 1;
                if (selected) {
                    this.arcBounds.set(centerX2 - (gearStride * 0.42f), gearTop - (0.95f * gearWidth), (0.42f * gearStride) + centerX2, gearTop + (0.3f * gearWidth));
                    this.arcPaint.setStyle(Paint.Style.FILL);
                    this.arcPaint.setColor(gearColors[index]);
                    this.canvas.drawRoundRect(this.arcBounds, 0.3f * gearWidth, 0.3f * gearWidth, this.arcPaint);
                }
                this.textPaint.setTypeface(AppUtils.getBoldTypeface());
                this.textPaint.setTextSize(gearWidth);
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                // The selected letter uses a fixed colour on its filled chip. Unselected letters
                // are faint, and fainter still (alpha 42 rather than 85) when the gear is unknown.
                this.textPaint.setColor(selected ? -16052718 : ViewFactory.withAlpha(isValid(this.gear) ? 85 : 42));
                this.canvas.drawText(gearNames[index], centerX2, gearTop, this.textPaint);
            }
            // Trip row below the gear row: an S-shaped route icon and the distance, centred on
            // centerX.
            if (isValid(this.tripKm)) {
                // One decimal under 100 km and none from 100 up, so 42.37 shows "42.4 km" and
                // 123.6 shows "124 km".
                String tripText = Strings.format("%s km", AppUtils.formatDouble(this.tripKm, this.tripKm < 100.0d ? "%.1f" : "%.0f"));
                float tripY = gearTop + (0.09f * this.gaugeSize);
                float tripSize = 0.048f * this.gaugeSize;
                this.textPaint.setTypeface(AppUtils.getMediumTypeface());
                this.textPaint.setTextSize(tripSize);
                float tripTextWidth = this.textPaint.measureText(tripText);
                float iconWidth = 1.1f * tripSize;
                float iconGap = 0.4f * tripSize;
                float tripBlockWidth = iconWidth + iconGap + tripTextWidth;
                float tripLeft = this.centerX - (tripBlockWidth / 2.0f);
                // The icon sits at the block's left end in LTR and at its right end in RTL, and
                // the text takes the other side.
                float iconX = Strings.rtl ? (tripLeft + tripBlockWidth) - iconWidth : tripLeft;
                float iconY = tripY - (0.35f * tripSize);
                float iconRadius = 0.42f * tripSize;
                float iconInnerLeft = iconX + (0.15f * iconWidth);
                float iconTopY = iconY + iconRadius;
                float iconBottomY = iconY - iconRadius;
                float iconInnerRight = iconX + (0.85f * iconWidth);
                this.arcPaint.setStyle(Paint.Style.STROKE);
                this.arcPaint.setStrokeWidth(0.11f * tripSize);
                this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
                this.arcPaint.setColor(ViewFactory.accent);
                this.path.reset();
                this.path.moveTo(iconInnerLeft, iconTopY);
                // Cubic curve from the lower-left end to the upper-right end, with control points
                // pulled in opposite directions to form an S; a dot is then drawn at each end.
                this.path.cubicTo(iconX + (0.9f * iconWidth), iconTopY, iconX + (0.1f * iconWidth), iconBottomY, iconInnerRight, iconBottomY);
                this.canvas.drawPath(this.path, this.arcPaint);
                this.arcPaint.setStyle(Paint.Style.FILL);
                this.canvas.drawCircle(iconInnerLeft, iconTopY, 0.13f * tripSize, this.arcPaint);
                this.canvas.drawCircle(iconInnerRight, iconBottomY, 0.13f * tripSize, this.arcPaint);
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                this.textPaint.setColor(ViewFactory.neutral);
                this.canvas.drawText(tripText, Strings.rtl ? tripLeft : (tripLeft + iconWidth) + iconGap, tripY, this.textPaint);
            }
            // Waypoint row in the top slot: pin icon, name, distance, and arrival percent coloured
            // by its level.
            if (this.waypoint != null) {
                float waypointSize = 0.05f * this.gaugeSize;
                float waypointY = this.centerY - (0.505f * this.gaugeSize);
                String waypointLabel = this.waypoint.name;
                String distanceText = Strings.format("%s km", AppUtils.formatDouble(this.waypoint.distanceKm, "%.0f"));
                String averageText = Strings.wrapNumber(AppUtils.formatDouble(this.waypoint.arrivalPercent, "%.0f") + "%");
                this.textPaint.setTypeface(AppUtils.getBoldTypeface());
                this.textPaint.setTextSize(waypointSize);
                float labelWidth = this.textPaint.measureText(waypointLabel);
                float averageWidth = this.textPaint.measureText(averageText);
                this.textPaint.setTypeface(AppUtils.getMediumTypeface());
                float distanceWidth = this.textPaint.measureText(distanceText);
                float waypointGap = 0.45f * waypointSize;
                float waypointIconWidth = 0.75f * waypointSize;
                float waypointBudget = this.gaugeSize * 0.95f;
                // The name and percent were measured in bold and the distance in medium, matching
                // the typefaces they are drawn with below.
                float waypointBlockWidth = waypointIconWidth + waypointGap + labelWidth + waypointGap + distanceWidth + waypointGap + averageWidth;
                // Shrink the whole row when it doesn't fit the available width.
                if (waypointBlockWidth > waypointBudget) {
                    // Scales sizes and gaps by the ratio of the budget to the block width; a row
                    // 20% too wide gets a factor of 1/1.2 ≈ 0.833.
                    float waypointScale = waypointBudget / waypointBlockWidth;
                    waypointIconWidth *= waypointScale;
                    labelWidth *= waypointScale;
                    distanceWidth *= waypointScale;
                    waypointGap *= waypointScale;
                    waypointSize *= waypointScale;
                    waypointBlockWidth = waypointBudget;
                }
                // In RTL the start edge is the right edge and every offset is multiplied by −1, so
                // items march leftward with right-aligned text.
                float waypointLeft = Strings.rtl ? this.centerX + (waypointBlockWidth / 2.0f) : this.centerX - (waypointBlockWidth / 2.0f);
                float waypointDirection = Strings.rtl ? -1.0f : 1.0f;
                float labelX = waypointLeft + ((waypointIconWidth / 2.0f) * waypointDirection);
                float pinY = waypointY - (waypointSize * 0.42f);
                float pinRadius = waypointIconWidth * 0.42f;
                this.path.reset();
                // Pin: a circle lifted slightly above pinY with a triangular point below it,
                // filled in the accent colour, then a background-coloured dot punched in the
                // middle.
                this.path.addCircle(labelX, pinY - (pinRadius * 0.2f), pinRadius, Path.Direction.CW);
                this.path.moveTo(labelX - (0.82f * pinRadius), pinY + (0.35f * pinRadius));
                this.path.lineTo(labelX, pinY + (1.55f * pinRadius));
                this.path.lineTo(labelX + (0.82f * pinRadius), pinY + (0.35f * pinRadius));
                this.path.close();
                this.arcPaint.setStyle(Paint.Style.FILL);
                this.arcPaint.setColor(ViewFactory.accent);
                this.canvas.drawPath(this.path, this.arcPaint);
                this.arcPaint.setColor(ViewFactory.background);
                this.canvas.drawCircle(labelX, pinY - (pinRadius * 0.2f), pinRadius * 0.42f, this.arcPaint);
                float labelTextX = waypointLeft + ((waypointIconWidth + waypointGap) * waypointDirection);
                this.textPaint.setTextAlign(Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
                this.textPaint.setTypeface(AppUtils.getBoldTypeface());
                this.textPaint.setTextSize(waypointSize);
                this.textPaint.setColor(ViewFactory.primaryText);
                this.canvas.drawText(waypointLabel, labelTextX, waypointY, this.textPaint);
                float distanceTextX = labelTextX + ((labelWidth + waypointGap) * waypointDirection);
                this.textPaint.setTypeface(AppUtils.getMediumTypeface());
                this.textPaint.setColor(ViewFactory.secondaryText);
                this.canvas.drawText(distanceText, distanceTextX, waypointY, this.textPaint);
                float averageX = distanceTextX + ((distanceWidth + waypointGap) * waypointDirection);
                this.textPaint.setTypeface(AppUtils.getBoldTypeface());
                // Arrival percent under 10 is critical, under 25 is warning, and 25 or more uses
                // the good colour.
                this.textPaint.setColor(this.waypoint.arrivalPercent < 10.0d ? ViewFactory.critical : this.waypoint.arrivalPercent < 25.0d ? ViewFactory.warning : ViewFactory.good);
                this.canvas.drawText(averageText, averageX, waypointY, this.textPaint);
                // Ends the draw here because the heading row uses the same y position; a waypoint
                // replaces the compass.
                return;
            }
            if (isValid(this.heading)) {
                // Rounds to the nearest 45-degree sector and wraps 360 to 0. 350° gives
                // round(7.78) = 8, then 8 % 8 = 0 (North); 100° gives round(2.22) = 2 (East).
                String compassText = Strings.translate(compassNames[(int) Math.round(this.heading / 45.0d) % 8]);
                float compassSize = 0.048f * this.gaugeSize;
                float compassY = this.centerY - (0.505f * this.gaugeSize);
                this.textPaint.setTypeface(AppUtils.getMediumTypeface());
                this.textPaint.setTextSize(compassSize);
                float compassTextWidth = this.textPaint.measureText(compassText);
                float arrowSize = 0.5f * compassSize;
                float compassBlockWidth = (arrowSize * 2.0f) + compassTextWidth + (0.4f * compassSize);
                float compassLeft = this.centerX - (compassBlockWidth / 2.0f);
                float arrowX = Strings.rtl ? ((compassLeft + compassBlockWidth) - arrowSize) : compassLeft + arrowSize;
                float arrowY = compassY - (0.33f * compassSize);
                // Rotates the canvas about the arrow's own centre by the heading, clockwise on the
                // canvas; restore afterwards keeps the label upright.
                this.canvas.save();
                this.canvas.rotate((float) this.heading, arrowX, arrowY);
                this.path.reset();
                this.path.moveTo(arrowX, arrowY - arrowSize);
                this.path.lineTo(arrowX + (0.7f * arrowSize), arrowY + (0.8f * arrowSize));
                this.path.lineTo(arrowX, arrowY + (0.35f * arrowSize));
                this.path.lineTo(arrowX - (0.7f * arrowSize), arrowY + (0.8f * arrowSize));
                this.path.close();
                this.arcPaint.setStyle(Paint.Style.FILL);
                this.arcPaint.setColor(ViewFactory.accent);
                this.canvas.drawPath(this.path, this.arcPaint);
                this.canvas.restore();
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                this.textPaint.setColor(ViewFactory.secondaryText);
                float compassTextX = Strings.rtl ? compassLeft : (arrowSize * 2.0f) + compassLeft + (0.4f * compassSize);
                this.canvas.drawText(compassText, compassTextX, compassY, this.textPaint);
            }
        }
    }

    /**
     * Computes gaugeSize and the shared centre from the current size; dispatchDraw and onLayout
     * both call it, so arcs and child always agree.
     */
    public final void updateCenter() {
        float width = getWidth();
        float height = getHeight();
        float top = this.margin * 0.5f;
        // Limited by 90% of the height below the half-margin inset and by 44% of the width. With
        // 1000×500 and margin 40: top 20, min(432, 440) = 432.
        this.gaugeSize = Math.min(0.9f * (height - top), 0.44f * width);
        this.centerX = width / 2.0f;
        // Vertical midpoint of the space below the inset, pushed down by 0.04·gaugeSize; 20 + 240
        // + 17.28 = 277.28 in the example above.
        this.centerY = top + ((height - top) / 2.0f) + (this.gaugeSize * 0.04f);
    }

    /**
     * Draws a bold value with a smaller medium unit after it, scaling both together to fit
     * maxWidth and centring the pair on startX.
     */
    public final void drawValue(String value, String unit, float startX, float baseline, float fontSize, float maxWidth, int color) {
        Typeface bold = AppUtils.getBoldTypeface();
        Paint paint = this.textPaint;
        paint.setTypeface(bold);
        paint.setTextSize(fontSize);
        float valueWidth = paint.measureText(value);
        paint.setTypeface(AppUtils.getMediumTypeface());
        paint.setTextSize(0.38f * fontSize);
        float unitWidth = unit.isEmpty() ? 0.0f : paint.measureText(unit) + (0.08f * fontSize);
        float totalWidth = valueWidth + unitWidth;
        // With a value width of 300, a unit share of 60 and maxWidth 200, the scale is 200 / 360 ≈
        // 0.556. The value, unit and gap all use it, so their proportions hold.
        float scale = Math.min(1.0f, maxWidth / Math.max(1.0f, totalWidth));
        float x = startX - ((scale * totalWidth) / 2.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(AppUtils.getBoldTypeface());
        paint.setTextSize(fontSize * scale);
        paint.setColor(color);
        this.canvas.drawText(value, x, baseline, paint);
        if (!unit.isEmpty()) {
            paint.setTypeface(AppUtils.getMediumTypeface());
            paint.setTextSize(0.38f * fontSize * scale);
            paint.setColor(ViewFactory.secondaryText);
            this.canvas.drawText(unit, x + (valueWidth * scale) + (0.08f * fontSize * scale), baseline, paint);
        }
    }

    /**
     * Converts a canvas angle and radius into screen coordinates around the shared centre; pointY
     * adds the sine because canvas y grows downward.
     */
    public final float pointX(float angle, float r) {
        return this.centerX + (((float) Math.cos(Math.toRadians(angle))) * r);
    }

    public final float pointY(float angle, float r) {
        return this.centerY + (((float) Math.sin(Math.toRadians(angle))) * r);
    }

    /**
     * Draws single-line text centred on x, shrinking the font in proportion when the text is wider
     * than maxWidth. With font 24, width 250 and max 200, the font becomes 19.2.
     */
    public final void drawCenteredText(String value, float centerX, float baseline, float fontSize, float maxWidth, int color) {
        Typeface medium = AppUtils.getMediumTypeface();
        Paint paint = this.textPaint;
        paint.setTypeface(medium);
        paint.setTextSize(fontSize);
        float width = paint.measureText(value);
        if (width > maxWidth && width > 0.0f) {
            paint.setTextSize((fontSize * maxWidth) / width);
        }
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        this.canvas.drawText(value, centerX, baseline, paint);
    }

    /**
     * Rebuilds the elevation statistics and the range estimates from samples, trip, batteryLevel
     * and carRange, then requests a redraw.
     */
    public final void refreshData() {
        double latestElevation;
        double medianElevation;
        TripData2 tripData = this.samples;
        // Cleared first so that with no samples, or no valid altitude, the elevation panel falls
        // back to "--".
        this.startElevation = Double.NaN;
        this.medianElevation = Double.NaN;
        this.maxElevation = Double.NaN;
        this.minElevation = Double.NaN;
        if (tripData != null && tripData.hasAltitude) {
            ArrayList<Double> values = new ArrayList<>();
            double lastElevation = Double.NaN;
            // Scans the first count altitudes in order, skipping NaN and infinite values; the
            // first valid one becomes the start and the last valid one is kept as the latest.
            for (int i = 0; i < tripData.count; i++) {
                if (isValid(tripData.altitudes[i])) {
                    if (!isValid(this.startElevation)) {
                        this.startElevation = tripData.altitudes[i];
                    }
                    latestElevation = tripData.altitudes[i];
                    values.add(latestElevation);
                    lastElevation = latestElevation;
                }
            }
            if (!values.isEmpty()) {
                // Minimum and maximum come from the valid samples only.
                this.minElevation = Collections.min(values);
                this.maxElevation = Collections.max(values);
                if (values.isEmpty()) {
                    medianElevation = Double.NaN;
                } else {
                    Collections.sort(values);
                    int size = values.size();
                    int mid = size / 2;
                    // Middle element for an odd count, mean of the two middle ones for an even
                    // count. [100, 104, 102, 110] sorts to [100, 102, 104, 110], giving (102 +
                    // 104) / 2 = 103.
                    medianElevation = size % 2 == 1 ? values.get(mid) : (values.get(mid - 1) + values.get(mid)) / 2.0d;
                }
                this.medianElevation = medianElevation;
                latestElevation = lastElevation;
            } else {
                latestElevation = lastElevation;
            }
        } else {
            latestElevation = Double.NaN;
        }
        // A valid elevation already held is kept; the latest sample fills it only while it is
        // unknown.
        if (!isValid(this.elevation)) {
            this.elevation = latestElevation;
        }
        // Widens min and max to include the current elevation, so its fraction on the arc stays
        // within 0..1.
        if (isValid(this.elevation) && isValid(this.minElevation)) {
            this.minElevation = Math.min(this.minElevation, this.elevation);
            this.maxElevation = Math.max(this.maxElevation, this.elevation);
        }
        // The estimate supplies parallel lists of values and labels, plus the median, extremes and
        // their labels, which the range panel draws.
        TripEstimate estimate = TripEstimate.estimate(tripData, this.batteryLevel, this.carRange, this.trip);
        ArrayList<Double> results = estimate.estimates;
        this.points.clear();
        this.pointLabels.clear();
        // Copies values and labels pairwise by index, so labels must have at least as many entries
        // as estimates.
        for (int i = 0; i < results.size(); i++) {
            this.points.add(new double[]{results.get(i)});
            this.pointLabels.add(estimate.labels.get(i));
        }
        this.rangeKm = estimate.median;
        this.minRange = estimate.minimum;
        this.maxRange = estimate.maximum;
        this.minLabel = estimate.minimumLabel;
        this.maxLabel = estimate.maximumLabel;
        this.rangeAxisMax = Double.NaN;
        if (isValid(this.rangeKm)) {
            // The axis is the full-charge range when the battery level is 3 or more. A 200 km
            // median at 80% gives 250, or 1.25 × median (250) otherwise. It is then raised to 4%
            // above the highest estimate, so a max of 260 makes it 270.4. Below 3%, dividing would
            // inflate the axis: at 0.5% it would be 40000 km.
            double firstAxis = 1.25d * this.rangeKm;
            if (isValid(this.batteryLevel) && this.batteryLevel >= 3.0d) {
                firstAxis = (this.rangeKm / this.batteryLevel) * 100.0d;
            }
            this.rangeAxisMax = Math.max(firstAxis, this.maxRange * 1.04d);
        }
        // dispatchDraw reads only fields, so this is what makes the new values appear.
        invalidate();
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateCenter();
        int size = this.gaugeView.getMeasuredWidth();
        // Truncation to int can shift the child by under a pixel from the exact centre.
        int gaugeLeft = (int) (this.centerX - (size / 2.0f));
        int gaugeTop = (int) (this.centerY - (size / 2.0f));
        this.gaugeView.layout(gaugeLeft, gaugeTop, gaugeLeft + size, gaugeTop + size);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Same limits as updateCenter, measured sizes in place of the final ones, and clamped to
        // at least 1 pixel.
        int gaugeLength = (int) Math.max(1.0f, Math.min(0.9f * (getMeasuredHeight() - (this.margin * 0.5f)), 0.44f * width));
        int gaugeWidth = View.MeasureSpec.makeMeasureSpec(gaugeLength, MeasureSpec.EXACTLY);
        int gaugeHeight = View.MeasureSpec.makeMeasureSpec(gaugeLength, MeasureSpec.EXACTLY);
        this.gaugeView.measure(gaugeWidth, gaugeHeight);
    }
}
