/*
 * Draws a one-screen driving dashboard from public fields that a caller fills in, with NaN (or any
 * non-finite value) meaning "no reading". onDraw lays out three rows scaled from the view size.
 * The top row has a P/R/N/D selector, an optional park icon, a compass dial with heading and
 * elevation text, and the speed. The middle row has a power readout, a consumption readout and a
 * square-root power bar. The bottom row is a four-cell summary strip. Every horizontal position is
 * mirrored when Strings.rtl is set. The shown power eases toward targetPower over several frames,
 * and onDraw asks for another frame until it catches up.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.TripData2;
import unnamed.ViewFactory;

/**
 * Draws only what its fields hold when onDraw runs, so a caller updates the fields and then
 * invalidates the view.
 */
final class DashView extends View {
    /**
     * Eight compass names in 45° steps clockwise from north. onDraw picks round(heading / 45) % 8,
     * so 350° gives round(7.78) = 8, which becomes index 0, North.
     */
    public static final String[] DIRECTIONS = {"North", "North-east", "East", "South-east", "South",
            "South-west", "West", "North-west"};

    /**
     * The paints, rect and path are shared by every drawing step, so typeface, style, colour, size
     * and alignment carry over from one step to the next unless a step sets them again.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();

    public TripData2 dataSource;
    public double speed = Double.NaN;
    public double targetPower = Double.NaN;
    public double stateOfCharge = Double.NaN;
    public double carRange = Double.NaN;
    public double gear = Double.NaN;
    public double parkSignal = Double.NaN;
    public double packVoltage = Double.NaN;
    public double packCurrent = Double.NaN;
    public double cellDeltaMv = Double.NaN;
    public double tripConsumption = Double.NaN;
    public double rangePerPercent = Double.NaN;
    public double estimatedRange = Double.NaN;
    public double energyUsed = Double.NaN;
    public double recoveredFraction = Double.NaN;
    /**
     * Unlike the NaN readings above, these two start at 0, and drawMarker hides both markers below
     * 1 kW.
     */
    public double tractionPower;
    public double regenPower;

    public double heading = Double.NaN;
    public double gpsAltitude = Double.NaN;
    public double gradePercent = Double.NaN;
    public Location location;
    public double lastReading = Double.NaN;
    public double consumptionNow = Double.NaN;
    public long lastSampleTime;
    public int mode;
    public long lastFixTime;
    public int frameCount;
    public boolean vehicleConnected;

    /**
     * Height reserved at the top of the view: drawing is shifted down by this much and the usable
     * height shrinks by the same amount.
     */
    public float topOffset;
    public double altitudeOffset;
    /**
     * Power in kW as currently shown. It starts at 0 and is moved toward targetPower on each
     * frame.
     */
    public float smoothedPower;
    /**
     * Uptime in ms of the previous eased frame. A value of 0 means no easing is under way.
     */
    public long lastFrameTime;

    public final double[][] samples = new double[90][];

    public DashView(Context context) {
        super(context);
    }

    // Maps a power value onto the bar with a square-root scale that saturates at 120 kW
    public static float scaleValue(float center, float range, double kW) {
        // The square root spreads out small loads. For 30 kW, sqrt(30/120) = 0.5, so the result is
        // center + 0.5·range; 120 kW or more reaches the full range, and negative values mirror to
        // the left of center.
        double magnitude = Math.min(1, Math.sqrt(Math.abs(kW) / 120));
        return center + (float) (kW >= 0 ? magnitude : -magnitude) * range;
    }

    public static String withDirectionMark(String value) {
        // A leading U+200F right-to-left mark makes mixed text lay out from the right in RTL mode.
        return Strings.rtl ? "\u200f" + value : value;
    }

    public static boolean isValid(double value) {
        // Used throughout as the test for "this reading is present"; it rejects NaN and both
        // infinities.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public final void drawMarker(Canvas canvas, float x, float y, float unit, int color, double kW) {
        // !(kW >= 1) also catches NaN, so a missing value draws nothing.
        if (!(kW >= 1))
            return;
        // Reuses the shared path, replacing whatever was in it before. The result is a
        // downward-pointing triangle whose tip sits 1.5 units above y and whose base sits 7 units
        // above y.
        Path marker = path;
        marker.reset();
        marker.moveTo(x, y - unit * 1.5F);
        marker.lineTo(x - unit * 3.5F, y - unit * 7);
        marker.lineTo(x + unit * 3.5F, y - unit * 7);
        marker.close();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        canvas.drawPath(marker, fillPaint);
    }

    public final void drawFittedText(Canvas canvas, String value, float x, float y, float size,
            float maxWidth, boolean end) {
        textPaint.setTextSize(size);
        float width = textPaint.measureText(value);
        // Shrinks the text size in proportion to the overflow: size 20 with width 150 and a limit
        // of 100 becomes 13.3. The shrunk size stays on textPaint, and later measureText calls
        // depend on it.
        if (width > maxWidth && width > 0)
            textPaint.setTextSize(size * maxWidth / width);
        // With end true in LTR the text starts at x (LEFT alignment); with end false it ends at x.
        // Both cases flip in RTL.
        textPaint.setTextAlign(end == Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(value, x, y, textPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float scaleWidth = getWidth();
        float scaleHeight = getHeight() - topOffset;
        if (scaleWidth <= 0 || scaleHeight <= 0)
            return;
        // This save is balanced by the restore at the end of onDraw.
        canvas.save();
        canvas.translate(0, topOffset);

        boolean animate = false;
        if (isValid(targetPower)) {
            long now = SystemClock.uptimeMillis();
            // Delta is the frame gap in seconds, capped at 0.1. When no previous time is stored,
            // delta is 1, which makes the step factor 1. At a 16 ms frame the factor is 0.144, so
            // each frame closes about 14% of the gap.
            float delta = lastFrameTime == 0 ? 1 : Math.min(0.1F, (now - lastFrameTime) / 1000F);
            lastFrameTime = now;
            // Ease the displayed power towards the latest value
            smoothedPower += Math.min(1, delta * 9) * ((float) targetPower - smoothedPower);
            // Easing continues while the gap is at least 0.05 kW. Once it is closer, the value
            // snaps to the target and the frame time is cleared.
            animate = Math.abs(targetPower - smoothedPower) >= 0.05;
            if (!animate) {
                smoothedPower = (float) targetPower;
                lastFrameTime = 0;
            }
        }

        // The layout is designed on a 330×176 grid. For example, 660×352 gives unit 2, and 660×176
        // gives unit 1, limited by the height.
        float unit = Math.min(scaleHeight / 176F, scaleWidth / 330F);
        float meterSize = 40F * unit;
        float barHeight = 70F * unit;
        float rangeHeight = 58F * unit;
        // The height left over after the three rows is split into four equal gaps, never below 4
        // units. At 176 units tall the leftover is 8, so the gap is 4 instead of 2.
        float margin = Math.max(4F * unit, (scaleHeight - (meterSize + barHeight + rangeHeight))
                / 4F);
        float meterTop = margin;
        float barTop = meterTop + meterSize + margin;
        float rangeTop = barTop + barHeight + margin;
        float meterCenterY = meterTop + meterSize / 2F;

        float indicatorSize = meterSize * 0.86F;
        float indicatorGap = 3F * unit;
        // The selector is four squares plus five gaps wide, placed at the left edge, or at the
        // right edge in RTL.
        float selectorWidth = indicatorSize * 4 + indicatorGap * 5;
        float indicatorX = Strings.rtl ? scaleWidth - selectorWidth : 0;
        rect.set(indicatorX, meterCenterY - indicatorSize / 2 - indicatorGap,
                indicatorX + selectorWidth, meterCenterY + indicatorSize / 2 + indicatorGap);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(16));
        float cornerRadius = indicatorSize * 0.42F;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

        String[] labels = {"P", "R", "N", "D"};
        int[] colors = {ViewFactory.borderColor, ViewFactory.cautionColor,
                ViewFactory.textSecondary, ViewFactory.primaryColor};
        // Gear codes 1–4 light P, R, N or D; the double is truncated, so 4.7 acts as 4. NaN or any
        // other code lights no segment.
        int activeGear = isValid(gear) ? (int) gear : 0;
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        for (int i = 0; i < 4; i++) {
            float segmentX = indicatorX + indicatorGap + i * (indicatorSize + indicatorGap);
            boolean active = activeGear == i + 1;
            if (active) {
                rect.set(segmentX, meterCenterY - indicatorSize / 2, segmentX + indicatorSize,
                        meterCenterY + indicatorSize / 2);
                fillPaint.setColor(colors[i]);
                canvas.drawRoundRect(rect, indicatorSize * 0.34F, indicatorSize * 0.34F, fillPaint);
            }
            // The active letter uses a fixed colour literal. Inactive letters are dimmer (alpha 48
            // instead of 85) when the gear is unknown.
            textPaint.setColor(
                    active ? -16052718 : ViewFactory.whiteWithAlpha(isValid(gear) ? 85 : 48));
            String label = labels[i];
            textPaint.setTextSize(indicatorSize * 0.56F);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, segmentX + indicatorSize / 2,
                    meterCenterY + indicatorSize * 0.2F, textPaint);
        }

        // parkX starts 10 units past the selector's outer edge and later bounds the speed area. It
        // moves further out when the park icon is drawn, so the speed area clears the icon.
        float parkX = Strings.rtl ? indicatorX - 10F * unit : indicatorX + selectorWidth
                + 10F * unit;
        // The icon is a circle, two side arcs covering 140°–220° and −40°–40°, and a centred P.
        if (isValid(parkSignal) && parkSignal >= 1) {
            parkX += Strings.rtl ? -cornerRadius * 3.2F : cornerRadius * 3.2F;
            float parkIconX = Strings.rtl ? parkX + cornerRadius * 1.6F : parkX - cornerRadius * 1.6F;
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(2.2F * unit);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setColor(ViewFactory.alertColor);
            canvas.drawCircle(parkIconX, meterCenterY, cornerRadius, fillPaint);
            float arcRadius = cornerRadius * 1.45F;
            float arcHeight = cornerRadius * 1.15F;
            rect.set(parkIconX - arcRadius, meterCenterY - arcHeight, parkIconX + arcRadius,
                    meterCenterY + arcHeight);
            canvas.drawArc(rect, 140, 80, false, fillPaint);
            canvas.drawArc(rect, -40, 80, false, fillPaint);
            textPaint.setColor(ViewFactory.alertColor);
            textPaint.setTextSize(arcHeight);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("P", parkIconX, meterCenterY + cornerRadius * 0.4F, textPaint);
        }

        // The dial sits at the edge opposite the selector. A north tick in alertColor is drawn at
        // the top. The loop adds ticks at 90°, 180° and 270°, using sin for x and −cos for y
        // because canvas y grows downward.
        float meterRadius = meterSize * 0.46F;
        float meterCenterX = Strings.rtl ? meterRadius + unit * 1 : scaleWidth - meterRadius - unit
                * 1;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(16));
        canvas.drawCircle(meterCenterX, meterCenterY, meterRadius, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(unit * 1.2F);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(38));
        canvas.drawCircle(meterCenterX, meterCenterY, meterRadius, fillPaint);
        fillPaint.setStrokeWidth(unit * 2);
        fillPaint.setColor(ViewFactory.alertColor);
        canvas.drawLine(meterCenterX, meterCenterY - meterRadius + unit * 1.5F, meterCenterX,
                meterCenterY - meterRadius + unit * 6, fillPaint);
        for (int i = 1; i < 4; i++) {
            double angle = Math.toRadians(i * 90);
            fillPaint.setColor(ViewFactory.whiteWithAlpha(64));
            fillPaint.setStrokeWidth(unit * 1.2F);
            canvas.drawLine((float) Math.sin(angle) * (meterRadius - unit * 1.5F) + meterCenterX,
                    (meterRadius - unit * 1.5F) * (float) -Math.cos(angle) + meterCenterY,
                    (float) Math.sin(angle) * (meterRadius - unit * 5) + meterCenterX,
                    (float) -Math.cos(angle) * (meterRadius - unit * 5) + meterCenterY, fillPaint);
        }
        if (isValid(heading)) {
            // The needle is built pointing up, then the canvas is rotated clockwise by heading
            // degrees about the dial centre. save/restore keeps that rotation away from later
            // drawing.
            canvas.save();
            canvas.rotate((float) heading, meterCenterX, meterCenterY);
            path.reset();
            float needleLength = meterRadius * 0.62F;
            path.moveTo(meterCenterX, meterCenterY - needleLength);
            path.lineTo(meterCenterX + needleLength * 0.52F, meterCenterY + needleLength * 0.62F);
            path.lineTo(meterCenterX, meterCenterY + needleLength * 0.3F);
            path.lineTo(meterCenterX - needleLength * 0.52F, meterCenterY + needleLength * 0.62F);
            path.close();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(ViewFactory.primaryColor);
            canvas.drawPath(path, fillPaint);
            canvas.restore();
        }

        // The text column ends 8 units inside the dial (drawFittedText with end false). Its width
        // limit is 55% of the distance to parkX.
        float contentLeft = Strings.rtl ? meterCenterX + meterRadius + unit * 8 : meterCenterX
                - meterRadius - unit * 8;
        float contentRight = parkX;
        float textWidth = Math.abs(contentRight - contentLeft) * 0.55F;
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        textPaint.setColor(ViewFactory.accentLight);
        // For example, 100° gives round(2.22) = 2, East, followed by "100°" wrapped for bidi.
        String compassText = isValid(heading)
                ? Strings.translate(DIRECTIONS[(int) Math.round(heading / 45) % 8]) + "  " + Strings
                        .bidi(AppUtils.formatDouble(heading, "%.0f") + "°")
                : Strings.translate("No heading");
        drawFittedText(canvas, withDirectionMark(compassText), contentLeft, meterCenterY - unit * 2,
                unit * 14.5F, textWidth, false);
        textPaint.setTypeface(AppUtils.getMediumTypeface());
        textPaint.setColor(ViewFactory.dividerColor);
        String elevation;
        if (!isValid(gpsAltitude)) {
            elevation = Strings.translate("No GPS height");
        } else {
            elevation = Strings.format("%s m", AppUtils.formatDouble(gpsAltitude, "%.0f"));
            // A grade of 0.5% or more in either direction shows an arrow and a one-decimal value.
            // A smaller valid grade shows "level", and an invalid grade adds nothing.
            if (isValid(gradePercent) && Math.abs(gradePercent) >= 0.5)
                elevation += "  ·  " + Strings
                        .bidi((gradePercent > 0 ? "↗ " : "↘ ") + AppUtils.formatDouble(Math.abs(gradePercent), "%.1f")
                                + "%");
            else if (isValid(gradePercent))
                elevation += "  ·  " + Strings.translate("level");
        }
        drawFittedText(canvas, withDirectionMark(elevation), contentLeft, meterCenterY + unit * 14,
                unit * 12, textWidth, false);
        // This measures with the medium typeface and the fitted size left by the elevation draw.
        // The compass line is then measured at its full bold size, so textWidth becomes the width
        // the column actually uses. The column's far edge then becomes contentLeft.
        float elevationWidth = textPaint.measureText(withDirectionMark(elevation));
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        textPaint.setTextSize(unit * 14.5F);
        textWidth = Math.max(elevationWidth, Math.min(textWidth,
                textPaint.measureText(withDirectionMark(compassText))));
        contentLeft = Strings.rtl ? contentLeft + textWidth + unit * 8 : contentLeft - textWidth
                - unit * 8;
        // The speed is centred in the space between the text column and parkX.
        float speedR = (contentLeft + contentRight) / 2F;
        float speedRange = Math.abs(contentRight - contentLeft);
        textPaint.setColor(isValid(speed) ? ViewFactory.accentLight : ViewFactory.dividerColor);
        String speedText = isValid(speed) ? AppUtils.formatDouble(speed, "%.0f") : "--";
        float textSize = meterSize * 0.74F;
        textPaint.setTextSize(textSize);
        float speedWidth = textPaint.measureText(speedText);
        float maxSpeedWidth = speedRange * 0.9F;
        // An oversized number is shrunk to 90% of that space.
        if (speedWidth > maxSpeedWidth) {
            textSize *= maxSpeedWidth / textPaint.measureText(speedText);
        }
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(speedText, speedR,
                meterCenterY + textSize * 0.2F, textPaint);
        textPaint.setTypeface(AppUtils.getMediumTypeface());
        textPaint.setColor(ViewFactory.dividerColor);
        textPaint.setTextSize(unit * 9.5F);
        canvas.drawText("km/h", speedR, meterCenterY + textSize * 0.2F
                + unit * 12, textPaint);

        // With no valid target the bar works from 0. Anything under 0.5 kW counts as idle: the
        // readout uses accentLight and the bar uses dividerColor. The two colour literals match
        // the traction and regen markers below.
        float drawPower = isValid(targetPower) ? smoothedPower : 0;
        boolean powerVisible = isValid(targetPower) && Math.abs(drawPower) >= 0.5F;
        int powerColor = powerVisible
                ? (drawPower > 0 ? -30147 : -11742077)
                : ViewFactory.dividerColor;
        float powerSize = 30F * unit;
        float readoutY = barTop + powerSize;
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        textPaint.setColor(isValid(targetPower)
                ? (Math.abs(drawPower) < 0.5F ? ViewFactory.accentLight : powerColor)
                : ViewFactory.dividerColor);
        // contentRight is reused here as the power readout's anchor at the outer edge.
        contentRight = Strings.rtl ? scaleWidth : 0;
        // One decimal is shown under 10 kW and none above: 7.46 gives "7.5" and 23.4 gives "23".
        String powerText = isValid(targetPower) ? AppUtils.formatDouble(Math.abs(drawPower),
                Math.abs(drawPower) < 10 ? "%.1f" : "%.0f") : "--";
        float readoutMaxWidth = scaleWidth * 0.3F;
        drawFittedText(canvas, powerText, contentRight, readoutY, powerSize, readoutMaxWidth,
                true);
        // This measures at the fitted size the number was drawn with, so "kW" and the label sit 6
        // units after the drawn digits.
        float powerTextWidth = textPaint.measureText(powerText);
        textPaint.setTypeface(AppUtils.getMediumTypeface());
        textPaint.setColor(ViewFactory.dividerColor);
        // With no valid power, the label depends on vehicleConnected. Otherwise it reads Idle,
        // Using or Recovering, based on the sign of the shown power and the 0.5 kW idle threshold.
        String powerLabel = Strings
                .translate(!isValid(targetPower) ? vehicleConnected ? "No power data" : "Needs vehicle data"
                        : Math.abs(drawPower) < 0.5F ? "Idle" : drawPower > 0 ? "Using" : "Recovering");
        float powerLabelX = Strings.rtl ? contentRight - powerTextWidth - unit * 6
                : contentRight + powerTextWidth + unit * 6;
        if (isValid(targetPower))
            drawFittedText(canvas, "kW", powerLabelX, readoutY - unit * 12, unit * 12,
                    scaleWidth * 0.2F, true);
        textPaint.setColor(isValid(targetPower) && Math.abs(drawPower) >= 0.5F ? powerColor
                : ViewFactory.dividerColor);
        powerText = withDirectionMark(powerLabel);
        drawFittedText(canvas, powerText, powerLabelX, readoutY + unit * 1, unit * 12,
                scaleWidth * 0.25F, true);

        // The consumption column is anchored at the opposite edge; end false makes its text end at
        // that edge.
        float consumptionX = Strings.rtl ? 0 : scaleWidth;
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        String currentText;
        if (isValid(consumptionNow))
            currentText = consumptionNow < 0
                    ? Strings.bidi("\u2212" + AppUtils.formatDouble(-consumptionNow, "%.1f"))
                    : AppUtils.formatDouble(consumptionNow, "%.1f");
        else
            currentText = "--";
        // Current use at or below the trip average counts as good. Negative use (energy coming
        // back) gets a U+2212 minus sign and the regen colour literal.
        boolean goodEfficiency = isValid(consumptionNow) && isValid(tripConsumption)
                && consumptionNow <= tripConsumption;
        textPaint.setColor(!isValid(consumptionNow) ? ViewFactory.dividerColor
                : consumptionNow < 0 ? -11742077 : goodEfficiency
                        ? ViewFactory.neutralColor : ViewFactory.accentLight);
        float spacing = unit * 9F;
        drawFittedText(canvas, currentText, consumptionX, readoutY - spacing, unit * 19F,
                readoutMaxWidth, false);

        textPaint.setTypeface(AppUtils.getMediumTypeface());
        textPaint.setColor(ViewFactory.dividerColor);
        String consumptionLabel = withDirectionMark(isValid(tripConsumption)
                ? Strings.format("kWh/100 km now · trip %s", AppUtils.formatDouble(tripConsumption, "%.1f"))
                : Strings.translate("kWh/100 km now"));
        drawFittedText(canvas, consumptionLabel, consumptionX, readoutY + unit * 6, unit * 10.5F,
                scaleWidth * 0.42F, false);
        // The track is a pill 9 units tall, starting 46 units below barTop, with zero at the
        // centre. barRange stops half a track height short of each end, so full scale stays inside
        // the rounded ends.
        float trackTop = barTop + 46F * unit;
        float zeroX = scaleWidth / 2F;
        float halfTrack = spacing / 2;
        float barRange = zeroX - halfTrack;
        float trackBottom = trackTop + spacing;
        rect.set(0, trackTop, scaleWidth, trackBottom);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(18));
        canvas.drawRoundRect(rect, halfTrack, halfTrack, fillPaint);
        // Ticks land at 0.289, 0.5, 0.707 and 1.0 of barRange. The negative side stops at 60 kW.
        double[] powerTicks = {10, 30, 60, 120};
        textPaint.setTypeface(AppUtils.getMediumTypeface());
        for (double kW : powerTicks) {
            for (int side = -1; side <= 1; side += 2) {
                if (side < 0 && kW > 60)
                    continue;
                float markerX = scaleValue(zeroX, barRange, side * kW);
                fillPaint.setColor(ViewFactory.whiteWithAlpha(48));
                canvas.drawRect(markerX - unit * 0.6F, trackBottom + unit * 2, markerX + unit * 0.6F,
                        trackBottom + unit * 5, fillPaint);
                textPaint.setColor(ViewFactory.whiteWithAlpha(85));
                String label = AppUtils.formatDouble(kW, "%.0f");
                textPaint.setTextSize(spacing);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, markerX, trackBottom + unit * 14, textPaint);
            }
        }
        // The bar runs from zero to the scaled power. Between 0.2 and 0.5 kW it is drawn in
        // dividerColor because powerColor is in its idle state.
        if (isValid(targetPower) && Math.abs(drawPower) >= 0.2F) {
            float barRight = scaleValue(zeroX, barRange, drawPower);
            fillPaint.setColor(powerColor);
            rect.set(Math.min(zeroX, barRight), trackTop, Math.max(zeroX, barRight), trackBottom);
            canvas.drawRoundRect(rect, halfTrack, halfTrack, fillPaint);
        }
        // The zero line is drawn after the bar so it stays visible on top of it.
        fillPaint.setColor(ViewFactory.whiteWithAlpha(176));
        canvas.drawRect(zeroX - unit * 1, trackTop - unit * 3, zeroX + unit * 1, trackBottom
                + unit * 3, fillPaint);
        // Traction sits right of zero. Regen is negated so its marker sits to the left, while
        // drawMarker still tests the positive magnitude.
        drawMarker(canvas, scaleValue(zeroX, barRange, tractionPower), trackTop, unit, -30147,
                tractionPower);
        drawMarker(canvas, scaleValue(zeroX, barRange, -regenPower), trackTop, unit,
                -11742077, regenPower);

        // The strip is clipped to whatever height is left below rangeTop.
        float rangeHeight1 = Math.min(rangeHeight, scaleHeight - rangeTop);
        float segmentWidth = scaleWidth / 4F;
        String[] titles = {Strings.translate("Battery"), Strings.translate("Range"), Strings.translate("Pack"), Strings.translate("Recovered")};
        String[] values = new String[4];
        String[] details = new String[4];
        int[] rangeColors = {ViewFactory.accentLight, ViewFactory.accentLight, ViewFactory.accentLight, -11742077};
        values[0] = isValid(stateOfCharge) ? AppUtils.formatDouble(stateOfCharge, "%.1f") + "%" : "--";
        // Charge below 15% uses alertColor, and below 30% uses cautionColor.
        if (isValid(stateOfCharge))
            rangeColors[0] = stateOfCharge < 15 ? ViewFactory.alertColor : stateOfCharge < 30
                    ? ViewFactory.cautionColor : ViewFactory.accentLight;
        details[0] = isValid(rangePerPercent) ? Strings.format("%s km per 1%%", AppUtils.formatDouble(rangePerPercent, "%.1f")) : "";
        // The estimated range takes the main slot and the car's own figure becomes the detail
        // line. If only the car's figure exists, it becomes the value.
        if (isValid(estimatedRange)) {
            values[1] = Strings.format("%s km", AppUtils.formatDouble(estimatedRange, "%.0f"));
            details[1] = isValid(carRange) ? Strings.format("car: %s km", AppUtils.formatDouble(carRange, "%.0f"))
                    : "";
        } else {
            values[1] = isValid(carRange) ? Strings.format("%s km", AppUtils.formatDouble(carRange, "%.0f")) : "--";
            details[1] = "";
        }
        values[2] = isValid(packVoltage) ? AppUtils.formatDouble(packVoltage, "%.0f") + " V" : "--";
        String current = isValid(packCurrent) ? Strings.bidi(AppUtils.formatDouble(packCurrent, "%.0f") + " A") : "";
        String cellSpread = isValid(cellDeltaMv) ? Strings.bidi("Δ " + AppUtils.formatDouble(cellDeltaMv, "%.0f") + " mV") : "";
        // The separator is added only when both the current and the cell spread are present.
        details[2] = !current.isEmpty() && !cellSpread.isEmpty() ? current + " · " + cellSpread : current + cellSpread;
        values[3] = isValid(energyUsed) ? Strings.format("%s kWh", AppUtils.formatDouble(energyUsed, "%.1f")) : "--";
        if (!isValid(energyUsed)) rangeColors[3] = ViewFactory.accentLight;
        // The fraction is scaled to a percentage, so 0.183 becomes "18%". "%%" produces a literal
        // percent sign.
        details[3] = isValid(recoveredFraction) ? Strings.format("%s%% of the energy out", AppUtils.formatDouble(recoveredFraction * 100, "%.0f")) : "";
        fillPaint.setStyle(Paint.Style.FILL);
        rect.set(0, rangeTop, scaleWidth, rangeTop + rangeHeight1);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(11));
        canvas.drawRoundRect(rect, unit * 14, unit * 14, fillPaint);
        for (int i = 0; i < 4; i++) {
            // Cells run left to right, or right to left in RTL. Dividers go on the leading edge of
            // cells 1–3.
            float segmentX = Strings.rtl ? scaleWidth - segmentWidth * (i + 1) : segmentWidth * i;
            if (i > 0) {
                fillPaint.setColor(ViewFactory.whiteWithAlpha(20));
                float dividerX = Strings.rtl ? segmentX + segmentWidth : segmentX;
                canvas.drawRect(dividerX - unit * 0.5F,
                        rangeTop + 10F * unit, dividerX + unit * 0.5F,
                        rangeTop + rangeHeight1 - unit * 10, fillPaint);
            }
            // Text starts 9 units in from the cell's leading edge; end true keeps that anchor
            // correct in both directions.
            float padding = Strings.rtl ? segmentX + segmentWidth - spacing : segmentX
                    + spacing;
            textPaint.setTypeface(AppUtils.getMediumTypeface());
            textPaint.setColor(ViewFactory.dividerColor);
            String title = withDirectionMark(titles[i]);
            float maxWidth = segmentWidth - unit * 16;
            drawFittedText(canvas, title, padding, rangeTop + unit * 16, unit * 10.5F, maxWidth, true);
            textPaint.setTypeface(AppUtils.getBoldTypeface());
            // A "--" value is always drawn in dividerColor, whatever the cell's colour.
            textPaint.setColor(values[i].equals("--") ? ViewFactory.dividerColor : rangeColors[i]);
            drawFittedText(canvas, values[i], padding, rangeTop + unit * 36, unit * 17, maxWidth, true);
            if (!details[i].isEmpty()) {
                textPaint.setTypeface(AppUtils.getMediumTypeface());
                textPaint.setColor(ViewFactory.textSecondary);
                drawFittedText(canvas, withDirectionMark(details[i]), padding, rangeTop + unit * 50,
                        unit * 9.5F, maxWidth, true);
            }
        }
        canvas.restore();
        // A new frame is requested only while the eased power is still short of its target.
        if (animate) postInvalidateOnAnimation();
    }
}
