/*
 * Draws a vehicle dashboard on a canvas: a speed arc with ticks, a two-way power ring, battery and
 * range side arcs, an outside thermometer, a heading tape, a chart of reachable stops and three
 * round info panels. onDraw fills the background and scales a fixed 1080 x 1599 design box to fit
 * the view. It then calls the section painters in a fixed order, and they read their values from
 * the DashView passed in and from AppState.activeSession. The painters share one shape Paint, one
 * text Paint and one scratch RectF, so each step sets its own style, color, shader and shadow,
 * mostly through applyStroke. The displayed power is eased toward its target, and the view keeps
 * asking for animation frames until it settles.
 */
package com.torbemex;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.TrackState;
import unnamed.TripData;

/**
 * FullGaugeView draws the whole dashboard on a 1080 x 1599 layout that is scaled to fit the view.
 */
final class FullGaugeView extends View {

    public static final int STYLE_DEFAULT = 0;
    /**
     * onDraw scales this box uniformly to fit the view, so every other coordinate in this class is
     * in these design units.
     */
    private static final float WIDTH = 1080f;
    private static final float HEIGHT = 1599f;
    /**
     * Center of the main gauge; the speed arc uses radius 478, the power ring 360, and
     * drawGradientGauge uses 300 for the battery and range arcs.
     */
    private static final float CENTER_X = 540f;
    private static final float GAUGE_Y = 600f;
    private static final float GAUGE_RADIUS = 478f;
    private static final float POWER_RADIUS = 360f;
    /**
     * Canvas angles run clockwise from the positive x axis with y pointing down, so 135 is lower
     * left, 270 is straight up and 135 + 270 = 405, i.e. 45, is lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    /**
     * Full scale of the speed arc; faster speeds are clamped to the whole 270 degree sweep, while
     * the tick loop separately labels 0 to 180.
     */
    private static final int MAX_TFT_SPEED_KMH = 180;
    /**
     * Full scale for powerToSweep; larger magnitudes are clamped to it.
     */
    private static final double MAX_POWER_KW = 120d;
    private static final int COLOR_TEXT_MAIN = 0xFFEEF1F4;
    private static final int COLOR_TEXT_DIM = 0xFF9AA4AE;
    public final DashView dashView;
    /**
     * Shared by every shape; each step sets the style, color, shader and shadow it needs, so a
     * step that skips applyStroke inherits whatever the previous step left.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for all text; drawAlignedText sets typeface, size, alignment and color before each
     * draw, and the parking brake and heading code also use it to measure.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused by drawArc, the rounded cards and the heading clip; its contents
     * hold only until the next call that sets it.
     */
    public final RectF rect = new RectF();
    /** Displayed power value, eased toward the reported power so the gauge moves smoothly. */
    public float animatedPower;
    /**
     * Uptime in ms of the last eased frame, or 0 once the power display has settled, which makes
     * the next frame use a fixed 1/60 s step.
     */
    public long lastFrameTime;

    public FullGaugeView(MainActivity context, DashView dashView) {
        super(context);
        this.dashView = dashView;
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public static String rw(String value) {
        // Prefixes the right-to-left mark when Strings.rtl is set, so a string that starts with
        // digits or Latin text still takes right-to-left direction.
        return Strings.rtl ? "\u200F" + value : value;
    }

    /**
     * Clamps to the range [minimum, 1]; callers pass 0 for plain fractions and -1 for the signed
     * grade. A NaN input stays NaN because Math.min and Math.max pass it through, so callers test
     * known() first.
     */
    public static float clamp01(double value, double minimum) {
        return (float) Math.max(minimum, Math.min(1d, value));
    }

    public static int withAlpha(int base, float factor) {
        // Scales only the alpha byte and keeps RGB; e.g. alpha 0xFF at factor 0.5 gives 127
        // (0x7F). The factors passed in come from clamp01 and lie between 0 and 1.
        int a = (int) (((base >>> 24) & 0xFF) * factor);
        return (a << 24) | (base & 0x00FFFFFF);
    }

    public static boolean known(double value) {
        // Non-finite readings count as missing: the draw code then shows "--", greys a label or
        // skips the element.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Square-root scale up to 120 kW, mapped onto a half sweep of 135 degrees. */
    public static float powerToSweep(double kilowatts) {
        // Uses the magnitude only, and callers apply the sign. Example: 30 kW gives sqrt(0.25) *
        // 135 = 67.5 degrees, 10 kW about 39 degrees, and 120 kW or more the full 135, so low
        // power gets more of the arc than a linear scale would.
        return (float) (Math.sqrt(Math.min(Math.abs(kilowatts), MAX_POWER_KW) / MAX_POWER_KW) * 135f);
    }

    public static int levelColor(double level) {
        // Three bands: below 10, 10 to under 25, and 25 or more; the history chart uses the same
        // 10 boundary for its reserve warning.
        if (level < 10) return 0xFFEB5757;
        if (level < 25) return 0xFFF2B24C;
        return 0xFF35D0BA;
    }

    public static float pointX(float radius, float angle, float centerX) {
        // Converts polar to canvas coordinates with the angle in degrees; because canvas y grows
        // downward, angle 90 lies below the center.
        return radius * (float) Math.cos(Math.toRadians(angle)) + centerX;
    }

    public static float pointY(float radius, float angle, float centerY) {
        return radius * (float) Math.sin(Math.toRadians(angle)) + centerY;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Returns before layout has given the view a size, which also keeps the fit scale below
        // from being zero.
        if (viewWidth <= 0f || viewHeight <= 0f) {
            return;
        }
        // The background gradient covers the whole view, including the bars left over when the
        // view's aspect ratio differs from the design box.
        paint.setShader(new RadialGradient(viewWidth / 2f, viewHeight * 0.36f,
                Math.max(viewWidth, viewHeight) * 0.75f, 0xFF151A20, 0xFF0A0B0D, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, paint);
        paint.setShader(null);
        // Uniform fit with letterboxing. Example: a 1080 x 1920 view gives scale min(1, 1.2) = 1,
        // left 0 and top (1920 - 1599) / 2 = 160.5.
        float scale = Math.min(viewWidth / WIDTH, viewHeight / HEIGHT);
        float left = (viewWidth - WIDTH * scale) / 2f;
        float top = (viewHeight - HEIGHT * scale) / 2f;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        // Advances the eased power before drawMainGauge reads animatedPower, so the arc and the
        // center number show the same value in this frame.
        boolean animating = animatePower();
        canvas.save();
        // Lifts only the main gauge by 15 units; the thermometer, chart and panels draw after the
        // restore at their own coordinates.
        canvas.translate(0, -15);
        drawMainGauge(canvas);
        canvas.restore();
        drawThermometer(canvas, dashView.lastReading);
        drawMiniChart(canvas);
        drawInfoPanels(canvas);
        canvas.restore();
        // While animatePower reports that it has not settled, another frame is scheduled; that
        // frame runs onDraw again and keeps the easing going without any outside invalidate.
        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    /** Eases animatedPower toward the reported target so even slow UI updates render as smooth motion. */
    private boolean animatePower() {
        // Without a finite target, animatedPower and lastFrameTime stay as they are and no further
        // frames are requested.
        if (!known(dashView.targetPower)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // The first frame after settling has lastFrameTime 0 and counts as one 60 Hz frame, so it
        // closes 15% of the gap. Later frames cap dt at 0.1 s, so at most 90% of the gap closes
        // per frame; a 16 ms frame closes 14.4%.
        float dt = lastFrameTime == 0 ? 1f / 60f : Math.min(0.1f, (now - lastFrameTime) / 1000f);
        lastFrameTime = now;
        // Each frame closes a share of the remaining gap. Example: easing from 0 toward 50 kW, a
        // 16 ms frame lands at 7.2 kW.
        animatedPower += ((float) dashView.targetPower - animatedPower) * Math.min(1f, dt * 9f);
        // Within 0.05 kW it snaps exactly to the target and resets lastFrameTime, which stops the
        // redraw loop until the next change of target.
        if (Math.abs(dashView.targetPower - animatedPower) < 0.05) {
            animatedPower = (float) dashView.targetPower;
            lastFrameTime = 0;
        } else {
            return true;
        }
        return false;
    }

    private void drawMainGauge(Canvas canvas) {
        // Layered face: a radius 512 disk and a radius 500 disk with their own radial gradients,
        // then a thin rim stroked at 512.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(CENTER_X, 500f, 620f, 0xFF14181D, 0xFF0C0E11, Shader.TileMode.CLAMP));
        canvas.drawCircle(CENTER_X, GAUGE_Y, 512f, paint);
        paint.setShader(new RadialGradient(CENTER_X, 550f, 550f, new int[]{0xFF161B21, 0xFF0F1216, 0xFF0B0D10},
                new float[]{0f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(CENTER_X, GAUGE_Y, 500f, paint);
        applyStroke(0xFF1F262E, 2f, false);
        canvas.drawCircle(CENTER_X, GAUGE_Y, 512f, paint);
        double speed = dashView.speed;
        int speedColor = 0xFF5B8DEF;
        int speedColorEnd = 0xFF35D0BA;
        // Above 130 and above 100 each use one solid color for both ends. At or below 100, and
        // when speed is unknown, the arc keeps the default two-color pair.
        if (known(speed) && speed > 130d) {
            speedColor = 0xFFEB5757;
            speedColorEnd = 0xFFEB5757;
        } else if (known(speed) && speed > 100d) {
            speedColor = 0xFFF2B24C;
            speedColorEnd = 0xFFF2B24C;
        }
        // The full-length track is drawn first so the filled speed arc lies on top of it.
        applyStroke(0xFF232A32, 20f, true);
        drawArc(canvas, CENTER_X, GAUGE_Y, GAUGE_RADIUS, START_ANGLE, SWEEP_ANGLE);
        // Example: 90 km/h gives 0.5 * 270 = 135 degrees and ends straight up at 270; speeds above
        // 180 fill the whole sweep, and negative speeds give 0 and draw nothing.
        float speedSweep = known(speed) ? clamp01(speed / MAX_TFT_SPEED_KMH, 0d) * SWEEP_ANGLE : 0f;
        if (speedSweep > 0f) {
            applyStroke(speedColor, 20f, true);
            // Horizontal gradient across the gauge from speedColorEnd at x 80 to speedColor at x
            // 1000; in the banded cases both colors match and the arc looks flat.
            paint.setShader(new LinearGradient(80f, 0f, 1000f, 0f, speedColorEnd, speedColor, Shader.TileMode.CLAMP));
            // The glow takes the arc's own RGB with alpha 0xAA, made by replacing the alpha byte
            // of speedColor.
            paint.setShadowLayer(16f, 0f, 0f, 0xAA000000 | (speedColor & 0x00FFFFFF));
            drawArc(canvas, CENTER_X, GAUGE_Y, GAUGE_RADIUS, START_ANGLE, speedSweep);
            paint.clearShadowLayer();
            paint.setShader(null);
        }
        // With -1 every "tick <= speedReference" test fails, so with no speed no tick or label is
        // lit; at speed 0 only tick 0 lights.
        double speedReference = known(speed) ? speed : -1d;
        for (int tick = 0; tick <= 180; tick += 5) {
            // Each unit of the 0 to 180 scale is 1.5 degrees, so tick 0 is at 135, tick 90 at 270
            // (top) and tick 180 at 405.
            float angle = START_ANGLE + tick * SWEEP_ANGLE / 180f;
            boolean major = tick % 20 == 0;
            // Tick lengths inward from radius 462: 22 units at multiples of 20, 14 at other
            // multiples of 10, and 8 at the remaining multiples of 5.
            float outer = major ? 440f : tick % 10 == 0 ? 448f : 454f;
            applyStroke(tick <= speedReference ? 0xFFD5DBE1 : major ? COLOR_TEXT_DIM : 0xFF5A636D,
                    major ? 4f : 2f, true);
            drawRadialLine(canvas, CENTER_X, GAUGE_Y, outer, 462f, angle);
            if (major) {
                String label = String.valueOf(tick);
                // Labels sit at radius 408, inside the ticks; adding 12 moves the baseline down so
                // the digits look centered on that point.
                drawCenteredText(canvas, label, pointX(408f, angle, CENTER_X),
                        pointY(408f, angle, GAUGE_Y) + 12f, 32f,
                        tick <= speedReference ? 0xFFD5DBE1 : COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 0f);
            }
        }
        if (speedSweep > 0f) {
            // The knob sits at the end of the filled arc: a white disk with an outline in the band
            // color.
            float knob = START_ANGLE + speedSweep;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(pointX(GAUGE_RADIUS, knob, CENTER_X), pointY(GAUGE_RADIUS, knob, GAUGE_Y), 19f, paint);
            applyStroke(speedColor, 6f, false);
            canvas.drawCircle(pointX(GAUGE_RADIUS, knob, CENTER_X), pointY(GAUGE_RADIUS, knob, GAUGE_Y), 19f, paint);
        }
        // Power ring track: the top (270) is zero power, and each side gets 135 degrees from
        // powerToSweep.
        applyStroke(0xFF232A32, 12f, true);
        drawArc(canvas, CENTER_X, GAUGE_Y, POWER_RADIUS, START_ANGLE, SWEEP_ANGLE);
        applyStroke(0x294CD483, 12f, false);
        double regeneration = dashView.regenPower;
        // Regeneration fills counter-clockwise from the top and traction clockwise. These are
        // faint (alpha 0x29) background arcs under the eased power arc.
        if (regeneration > 0.5) {
            // A negative sweep makes Canvas draw counter-clockwise from the top, which puts
            // regeneration on the left.
            drawArc(canvas, CENTER_X, GAUGE_Y, POWER_RADIUS, 270f, -powerToSweep(regeneration));
        }
        applyStroke(0x29FF8A3D, 12f, false);
        double traction = dashView.tractionPower;
        // The same 0.5 kW floor hides tiny readings in both faint arcs and in the needles below.
        if (traction > 0.5) {
            drawArc(canvas, CENTER_X, GAUGE_Y, POWER_RADIUS, 270f, powerToSweep(traction));
        }
        // The eased arc needs a finite target and at least 0.1 kW of displayed power; the sign
        // picks both the color and the side.
        if (known(dashView.targetPower) && Math.abs(animatedPower) >= 0.1f) {
            int powerColor = animatedPower > 0f ? 0xFFFF8A3D : 0xFF4CD483;
            applyStroke(powerColor, 12f, true);
            paint.setShadowLayer(14f, 0f, 0f, 0xAA000000 | (powerColor & 0x00FFFFFF));
            // powerToSweep drops the sign, so regeneration is negated here to sweep
            // counter-clockwise. Example: -30 kW gives -67.5 degrees, ending at 202.5.
            float sweep = animatedPower > 0f ? powerToSweep(animatedPower) : -powerToSweep(animatedPower);
            drawArc(canvas, CENTER_X, GAUGE_Y, POWER_RADIUS, 270f, sweep);
            paint.clearShadowLayer();
        }
        applyStroke(COLOR_TEXT_DIM, 2f, false);
        // Marks are mirrored on both sides at the square-root positions; 120 kW lands at 270 ±
        // 135, the two ends of the ring.
        for (double minorKw : new double[]{10d, 30d, 60d, 120d}) {
            drawRadialLine(canvas, CENTER_X, GAUGE_Y, 343f, 350f, 270f + powerToSweep(minorKw));
            drawRadialLine(canvas, CENTER_X, GAUGE_Y, 343f, 350f, 270f - powerToSweep(minorKw));
        }
        applyStroke(COLOR_TEXT_MAIN, 3f, false);
        // The zero mark at the top is longer than the others and crosses the ring from 342 to 378.
        drawRadialLine(canvas, CENTER_X, GAUGE_Y, 342f, 378f, 270f);
        if (dashView.tractionPower > 0.5) {
            // Needles use the raw traction and regeneration readings rather than the eased value,
            // so they jump while the arc glides toward them.
            drawNeedle(canvas, 270f + powerToSweep(dashView.tractionPower), 0xFFFF8A3D);
        }
        if (dashView.regenPower > 0.5) {
            drawNeedle(canvas, 270f - powerToSweep(dashView.regenPower), 0xFF4CD483);
        }
        // Fill fraction of the left side arc; an unknown charge leaves the arc empty rather than
        // hiding it.
        double batteryPercent = known(dashView.stateOfCharge) ? clamp01(dashView.stateOfCharge / 100d, 0d) : 0f;
        // The battery arc runs from 152 to 208 degrees on the left, and the range arc from 28 back
        // to -28 on the right, so both fill upward from the bottom.
        drawGradientGauge(canvas, 152f, 56f, (float) batteryPercent, 0xFFE5C14A, 0xFF35D0BA);
        // The estimated range is preferred and the car's own figure is the fallback; 500 km is
        // full scale, so 250 km fills half.
        double rangeValue = known(dashView.estimatedRange) ? dashView.estimatedRange : dashView.carRange;
        drawGradientGauge(canvas, 28f, -56f, known(rangeValue) ? clamp01(rangeValue / 500d, 0d) : 0f, 0xFF35D0BA, 0xFF5B8DEF);
        // Text blocks at x 318 and x 762 sit inside the side arcs; each is shrunk if it would be
        // wider than 128.
        drawCenteredText(canvas, Strings.translate("Battery"), 318f, 545f, 24f, COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 128f);
        drawCenteredText(canvas, known(dashView.stateOfCharge)
                ? rw(AppUtils.formatDouble(dashView.stateOfCharge, "%.1f") + "%") : "--", 318f, 600f, 46f,
                known(dashView.stateOfCharge) ? COLOR_TEXT_MAIN : 0xFF5A636D, AppUtils.getBoldTypeface(), 128f);
        // The per-percent lines appear only when that value is finite; otherwise the block has
        // only the title and the percentage.
        if (known(dashView.rangePerPercent)) {
            drawCenteredText(canvas, rw(Strings.format("%s km", AppUtils.formatDouble(dashView.rangePerPercent, "%.1f"))),
                    318f, 636f, 19f, 0xFFD5DBE1, AppUtils.getMediumTypeface(), 128f);
            drawCenteredText(canvas, rw(Strings.translate("per 1%")), 318f, 662f, 17f, COLOR_TEXT_DIM, AppUtils.getRegularTypeface(), 128f);
        }
        double grossRange = known(dashView.estimatedRange) ? dashView.estimatedRange : dashView.carRange;
        drawCenteredText(canvas, rw(Strings.translate("Range") + " \u00b7 km"), 762f, 545f, 24f, COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 128f);
        drawCenteredText(canvas, known(grossRange) ? AppUtils.formatDouble(grossRange, "%.0f") : "--", 762f, 600f, 46f,
                known(grossRange) ? COLOR_TEXT_MAIN : 0xFF5A636D, AppUtils.getBoldTypeface(), 128f);
        // When both figures are known, the headline shows the estimate, so the car's figure is
        // added as a smaller line underneath.
        if (known(dashView.estimatedRange) && known(dashView.carRange)) {
            drawCenteredText(canvas, rw(Strings.format("car: %s km", AppUtils.formatDouble(dashView.carRange, "%.0f"))),
                    762f, 636f, 18f, COLOR_TEXT_DIM, AppUtils.getRegularTypeface(), 128f);
        }
        String powerCenterText;
        String powerSubText;
        float centerTextMax;
        float subTextY;
        int subTextColor;
        // With power data, the center shows the eased magnitude and a state word. Without it, only
        // a status line is shown, worded by whether a vehicle is connected.
        if (known(dashView.targetPower)) {
            float power = animatedPower;
            // Under 0.5 kW counts as idle for both the color and the label.
            int powerColor = Math.abs(power) < 0.5f ? 0xFFD5DBE1 : power > 0 ? 0xFFFF8A3D : 0xFF4CD483;
            // One decimal below 10 kW and whole numbers above: 7.34 shows as 7.3 and 45.6 as 46.
            powerCenterText = AppUtils.formatDouble(Math.abs(power), Math.abs(power) < 10 ? "%.1f" : "%.0f");
            drawCenteredText(canvas, powerCenterText, CENTER_X, 318f, 50f, powerColor, AppUtils.getBoldTypeface(), 0f);
            powerSubText = rw("kW \u00b7 " + Strings.translate(Math.abs(power) < 0.5f ? "Idle" : power > 0 ? "Using" : "Recovering"));
            subTextY = 350f;
            centerTextMax = 260f;
            subTextColor = COLOR_TEXT_DIM;
        } else {
            powerSubText = Strings.translate(dashView.vehicleConnected ? "No power data" : "Needs vehicle data");
            subTextY = 330f;
            centerTextMax = 300f;
            subTextColor = 0xFF5A636D;
        }
        // centerTextMax limits this status line: 260 with data and 300 without.
        drawCenteredText(canvas, powerSubText, CENTER_X, subTextY, 22f, subTextColor,
                AppUtils.getMediumTypeface(), centerTextMax);
        // The large speed readout is shrunk if it would be wider than 270.
        drawCenteredText(canvas, known(dashView.speed) ? AppUtils.formatDouble(dashView.speed, "%.0f") : "--",
                CENTER_X, 660f, 236f, COLOR_TEXT_MAIN, AppUtils.getBoldTypeface(), 270f);
        drawCenteredText(canvas, Strings.translate("km/h"), CENTER_X, 712f, 30f, COLOR_TEXT_DIM,
                AppUtils.getMediumTypeface(), 0f);
        applyStroke(0xFF2A323B, 2f, false);
        canvas.drawLine(430f, 745f, 650f, 745f, paint);
        double consumption = dashView.consumptionNow;
        // A negative value (energy recovered) gets the Unicode minus sign and is isolated, so bidi
        // text keeps the sign next to its digits.
        String consumptionText = !known(consumption) ? "--"
                : consumption < 0 ? Strings.isolate("\u2212" + AppUtils.formatDouble(-consumption, "%.1f"))
                : AppUtils.formatDouble(consumption, "%.1f");
        int consumptionColor = !known(consumption) ? 0xFF5A636D : consumption < 0 ? 0xFF4CD483 : 0xFF35D0BA;
        drawCenteredText(canvas, consumptionText, CENTER_X, 808f, 52f, consumptionColor, AppUtils.getBoldTypeface(), 0f);
        drawCenteredText(canvas, rw(known(dashView.tripConsumption)
                        ? Strings.format("kWh/100 km now \u00b7 trip %s", AppUtils.formatDouble(dashView.tripConsumption, "%.1f")) : Strings.translate("kWh/100 km now")),
                CENTER_X, 848f, 22f, COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 400f);
        String[] gearLabels = {"P", "R", "N", "D"};
        int[] gearColors = {0xFF5B8DEF, 0xFFF2B24C, 0xFFD5DBE1, 0xFF35D0BA};
        // A finite gear value is cast to int and matched against 1 to 4 as P, R, N, D; 0, any
        // other number or an unknown value selects no button.
        int gearIndex = known(dashView.gear) ? (int) dashView.gear : 0;
        for (int gear = 0; gear < 4; gear++) {
            // Four buttons of radius 33 centered at x 412, 497, 582 and 667.
            float x = 412f + gear * 85f;
            boolean selected = gearIndex == gear + 1;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selected ? gearColors[gear] : 0xFF161B21);
            if (selected) {
                paint.setShadowLayer(16f, 0f, 0f, 0x99000000 | (gearColors[gear] & 0x00FFFFFF));
            }
            canvas.drawCircle(x, 990f, 33f, paint);
            paint.clearShadowLayer();
            applyStroke(selected ? gearColors[gear] : 0xFF2A323B, 2f, false);
            canvas.drawCircle(x, 990f, 33f, paint);
            // Label color: dark on the selected button, dimmer when a gear is known but this one
            // is not selected, and dimmest when no gear is known.
            drawCenteredText(canvas, gearLabels[gear], x, 1003f, 36f,
                    selected ? 0xFF0B0E12 : known(dashView.gear) ? 0xFF5A636D : 0xFF3A424B, AppUtils.getBoldTypeface(), 0f);
        }
        if (known(dashView.parkSignal)) {
            // A parkSignal of 1 or more counts as engaged.
            boolean parkingBrakeActive = dashView.parkSignal >= 1d; int brakeColor = parkingBrakeActive ? 0xFFEB5757 : 0xFF5A636D;
            String brakeText = Strings.translate(parkingBrakeActive ? "Parking brake on" : "Parking brake off");
            textPaint.setTypeface(AppUtils.getMediumTypeface());
            textPaint.setTextSize(19f);
            // Width of the icon and text group: the text plus 42 for the 30 unit circle and the
            // gap.
            float brakeWidth = textPaint.measureText(brakeText) + 42f;
            // Centers the whole group under the gauge. Example: a 158 unit text gives width 200,
            // the circle at 540 - 100 + 15 = 455 and the text from 482 to 640; right-to-left
            // mirrors this.
            float brakeCenter = Strings.rtl ? CENTER_X + brakeWidth / 2f - 15f
                    : CENTER_X - brakeWidth / 2f + 15f;
            applyStroke(brakeColor, 2.5f, false);
            canvas.drawCircle(brakeCenter, 1060f, 15f, paint);
            drawCenteredText(canvas, "P", brakeCenter, 1066f, 16f, brakeColor, AppUtils.getBoldTypeface(), 0f);
            drawAlignedText(canvas, brakeText, Strings.rtl ? brakeCenter - 27f : brakeCenter + 27f,
                    1067f, 19f, brakeColor, AppUtils.getMediumTypeface(),
                    Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT, 0f);
        }
    }

    private void drawThermometer(Canvas canvas, double temperature) {
        if (!known(temperature)) {
            return;
        }
        // Sits 66 units from the left edge, or 66 from the right edge in right-to-left layouts.
        float x = Strings.rtl ? WIDTH - 66f : 66f;
        double[] temperatureStops = {-10d, 3d, 10d, 20d, 30d, 40d};
        int[] temperatureColors = {0xFF8FD3FF, 0xFF8FD3FF, 0xFF5B8DEF, 0xFF35D0BA, 0xFFF2B24C, 0xFFEB5757};
        // Default for readings above 40, where the loop below finds no stop.
        int color = temperatureColors[5];
        if (temperature <= temperatureStops[0]) {
            color = temperatureColors[0];
        } else {
            // Blends each channel linearly between the two stops around the reading. Example: 25
            // lies between 20 and 30, so mix is 0.5 and each channel is halfway between those two
            // colors.
            for (int index = 1; index < temperatureStops.length; index++) {
                if (temperature <= temperatureStops[index]) {
                    int from = temperatureColors[index - 1];
                    int to = temperatureColors[index];
                    float mix = (float) ((temperature - temperatureStops[index - 1])
                            / (temperatureStops[index] - temperatureStops[index - 1]));
                    int red = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * mix);
                    int green = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * mix);
                    int blue = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * mix);
                    color = 0xFF000000 | (red << 16) | (green << 8) | blue;
                    break;
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF232A32);
        // The empty tube from y 36 to 172 and the bulb at y 184 are both drawn in the track color.
        rect.set(x - 9f, 36f, x + 9f, 172f);
        canvas.drawRoundRect(rect, 9f, 9f, paint);
        canvas.drawCircle(x, 184f, 20f, paint);

        // Fill level covers -10 to 40 degrees and is clamped to the tube.
        float fillHeight = clamp01((temperature - temperatureStops[0])
                / (temperatureStops[temperatureStops.length - 1] - temperatureStops[0]), 0d) * 123f;
        // The fill runs from 168 - fillHeight down to 174, into the bulb. Example: 15 degrees
        // gives 25 / 50 * 123 = 61.5, so the top is at 106.5; at -10 or below only the part inside
        // the bulb remains.
        float top = 168f - fillHeight;
        // The gradient is fixed to the tube's full height, so the color at the top of the fill
        // follows the level.
        paint.setShader(new LinearGradient(0f, 168f, 0f, 36f,
                new int[]{0xFF8FD3FF, 0xFF5B8DEF, 0xFF35D0BA, 0xFFF2B24C, 0xFFEB5757},
                new float[]{0f, 0.4f, 0.6f, 0.8f, 1f}, Shader.TileMode.CLAMP));
        rect.set(x - 4f, top, x + 4f, 174f);
        canvas.drawRoundRect(rect, 4f, 4f, paint);
        paint.setShader(null);
        paint.setColor(color);
        // The bulb takes the interpolated color and a glow of the same RGB at alpha 0x88.
        paint.setShadowLayer(12f, 0f, 0f, 0x88000000 | (color & 0x00FFFFFF));
        canvas.drawCircle(x, 184f, 15f, paint);
        paint.clearShadowLayer();

        // With +1, ticks and labels go to the right of the tube; -1 mirrors them to the left for
        // right-to-left layouts.
        float direction = Strings.rtl ? -1f : 1f;
        for (int labelTemperature = -10; labelTemperature <= 40; labelTemperature += 10) {
            // Uses the same mapping as the fill: -10 at y 168 and 40 at y 45, with marks 24.6
            // units apart.
            float y = 168f - (float) ((labelTemperature + 10d) / 50d) * 123f;
            // The 0 mark is brighter, thicker and 10 units long instead of 5; all marks start 13
            // units from the tube center.
            applyStroke(labelTemperature == 0 ? 0xFFD5DBE1 : 0xFF5A636D, labelTemperature == 0 ? 2.5f : 2f, false);
            canvas.drawLine(x + 13f * direction, y,
                    x + (9f + (labelTemperature == 0 ? 14f : 9f)) * direction, y, paint);
        }
        float labelX = x + 44f * direction;
        Paint.Align labelAlignment = Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
        drawAlignedText(canvas, Strings.isolate(AppUtils.formatDouble(temperature, "%.0f") + "\u00b0"), labelX, 104f,
                56f, color, AppUtils.getBoldTypeface(), labelAlignment, 0f);
        drawAlignedText(canvas, Strings.translate("Outside temperature"), labelX, 140f, 19f,
                COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), labelAlignment, 130f);
        // The frost hint appears at 3 degrees or below, the same value as the second color stop.
        if (temperature <= 3d) {
            float dx = x + direction * 10f + 44f * direction;
            applyStroke(0xFF8FD3FF, 2.2f, true);
            // Three lines through one center at 90, 150 and 210 degrees, each drawn to the
            // opposite point, form a six-armed mark of radius 10 just before the warning text.
            for (int angle = 90; angle < 270; angle += 60) {
                float x1 = pointX(10f, angle, dx);
                float y1 = pointY(10f, angle, 166f);
                canvas.drawLine(x1, y1, pointX(10f, angle + 180f, dx), pointY(10f, angle + 180f, 166f), paint);
            }
            drawAlignedText(canvas, Strings.translate("Ice possible"), direction * 28f + labelX, 173f, 17f, 0xFF8FD3FF,
                    AppUtils.getMediumTypeface(), labelAlignment, 90f);
        }
    }

    /** Draws the trip chart under a compact heading tape, or the full heading tape when there is nothing to chart. */
    private void drawMiniChart(Canvas canvas) {
        // Reads the active session again on every frame; with no session the chart list stays
        // empty and the full heading tape is drawn instead.
        TrackState track = AppState.activeSession;
        ArrayList<TripData> chartPoints = new ArrayList<>();
        if (track != null) {
            ArrayList<TripData> samples = track.reachable;
            int sampleCount = samples.size();
            // Walks the samples in order and stops after 4 points, or right after the first sample
            // whose arrival percent is below 10. While a place beyond the reserve exists, only the
            // first 3 samples are taken, leaving room for it.
            for (int index = 0; index < sampleCount; index++) {
                TripData sample = samples.get(index);
                if (chartPoints.size() >= 4) {
                    break;
                }
                if (sample.arrivalPercent < 10d) {
                    chartPoints.add(sample);
                    break;
                }
                if (chartPoints.size() < 3 || track.firstBeyondReserve == null) {
                    chartPoints.add(sample);
                }
            }
            // Appends the place beyond the reserve only if it is not already listed, there are fewer than 5
            // points, and the last point is not a stop below 10.
            if (track.firstBeyondReserve != null && !chartPoints.contains(track.firstBeyondReserve) && chartPoints.size() < 5
                    && (chartPoints.isEmpty() || chartPoints.get(chartPoints.size() - 1).arrivalPercent >= 10d)) {
                chartPoints.add(track.firstBeyondReserve);
            }
        }
        // At most 5 points can result: the loop adds at most 4, and the extra place is appended
        // only while fewer than 5 are listed.
        if (chartPoints.isEmpty()) {
            drawHeadingTape(canvas, 160f, false);
        } else {
            // Draws the compact 58 unit tape above the chart; drawHistoryChart depends on
            // chartPoints being non-empty because it divides by its size.
            drawHeadingTape(canvas, 58f, true);
            drawHistoryChart(canvas, AppState.activeSession, chartPoints);
        }
    }

    private void drawInfoPanels(Canvas canvas) {
        boolean voltage = known(dashView.packVoltage);
        boolean cellSpread = known(dashView.cellDeltaMv);
        String cellSpreadText = cellSpread
                ? rw(Strings.format("Cell spread %s mV", AppUtils.formatDouble(dashView.cellDeltaMv, "%.0f"))) : "";
        // The pack panel maps 300 to 380 V onto the arc, so 340 V fills half; NaN hides both the
        // arc and the knob when voltage is missing.
        drawInfoPanel(canvas, 190f,
                voltage ? clamp01((dashView.packVoltage - 300d) / 80d, 0d) : Float.NaN, false, 0xFF5B8DEF,
                voltage ? AppUtils.formatDouble(dashView.packVoltage, "%.0f") : "--", "V",
                known(dashView.packCurrent)
                        ? Strings.isolate(AppUtils.formatDouble(dashView.packCurrent, "%.0f") + " A") : "",
                Strings.translate("Pack"), cellSpreadText);

        boolean energyUsed = known(dashView.energyUsed);
        // Derived once and reused for the small line and the subtitle; null means the fraction is
        // unknown.
        String recoveredPercent = known(dashView.recoveredFraction)
                ? AppUtils.formatDouble(dashView.recoveredFraction * 100d, "%.0f") : null;
        // With no recovery fraction but a known energy figure, 0 puts the knob at the arc start
        // instead of hiding it.
        drawInfoPanel(canvas, CENTER_X,
                known(dashView.recoveredFraction) ? clamp01(dashView.recoveredFraction, 0d)
                        : energyUsed ? 0f : Float.NaN,
                false, 0xFF4CD483,
                energyUsed ? AppUtils.formatDouble(dashView.energyUsed, "%.1f") : "--", "kWh",
                recoveredPercent != null ? rw(recoveredPercent + "%") : "",
                Strings.translate("Recovered"),
                recoveredPercent != null
                        ? rw(Strings.format("%s%% of the energy out", recoveredPercent)) : "");

        boolean altitude = known(dashView.gpsAltitude);
        boolean grade = known(dashView.gradePercent);
        // Under 0.5 percent either way reads as level; otherwise an up or down arrow precedes the
        // magnitude.
        String slopeText = !grade ? ""
                : Math.abs(dashView.gradePercent) < 0.5 ? Strings.translate("level")
                : Strings.isolate((dashView.gradePercent > 0 ? "\u2197 " : "\u2198 ")
                        + AppUtils.formatDouble(Math.abs(dashView.gradePercent), "%.1f") + "%");
        // The height panel is centered: grade / 8 is clamped to -1..1, so 4 percent sweeps 67.5
        // degrees clockwise from the top and -8 or steeper fills the left half. Downhill uses the
        // other color.
        drawInfoPanel(canvas, 890f,
                grade ? clamp01(dashView.gradePercent / 8d, -1d) : Float.NaN, true,
                grade && dashView.gradePercent < 0 ? 0xFF5B8DEF : 0xFFF2B24C,
                altitude ? AppUtils.formatDouble(dashView.gpsAltitude, "%.0f") : "--", "m",
                slopeText, Strings.translate("Height"),
                Strings.translate(altitude ? "Slope" : "No GPS height"));
    }

    public final void drawInfoPanel(Canvas canvas, float centerX, float fillFraction, boolean centered,
                                    int activeColor, String centerText, String unit, String smallInfo,
                                    String title, String subtitle) {
        // Each panel is a radius 104 disk at y 1440 with a 270 degree track at radius 86, laid out
        // like the main gauge.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF12161B);
        canvas.drawCircle(centerX, 1440f, 104f, paint);
        applyStroke(0xFF1F262E, 2f, false);
        canvas.drawCircle(centerX, 1440f, 104f, paint);
        applyStroke(0xFF232A32, 12f, true);
        drawArc(canvas, centerX, 1440f, 86f, 135f, 270f);
        // Centered panels get a zero mark at the top because their fill starts there and may go
        // either way.
        if (centered) {
            applyStroke(COLOR_TEXT_MAIN, 2.5f, false);
            drawRadialLine(canvas, centerX, 1440f, 71f, 99f, 270f);
        }
        if (!Float.isNaN(fillFraction)) {
            float startAngle = centered ? 270f : 135f;
            // Example: centered with fraction -0.5 sweeps -67.5 degrees from 270; uncentered with
            // 0.25 sweeps 67.5 degrees from 135.
            float sweep = centered ? fillFraction * 135f : fillFraction * 270f;
            // Sweeps under half a degree draw no arc, but the knob below is still drawn at the
            // start.
            if (Math.abs(sweep) > 0.5f) {
                applyStroke(activeColor, 12f, true);
                drawArc(canvas, centerX, 1440f, 86f, startAngle, sweep);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            float knobAngle = startAngle + sweep;
            canvas.drawCircle(pointX(86f, knobAngle, centerX), pointY(86f, knobAngle, 1440f), 8f, paint);
        }
        drawCenteredText(canvas, title, centerX, 1403f, 19f, COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 140f);
        // "--" marks a missing value and is drawn greyed.
        drawCenteredText(canvas, centerText, centerX, 1450f, 42f,
                "--".equals(centerText) ? 0xFF5A636D : COLOR_TEXT_MAIN, AppUtils.getBoldTypeface(), 140f);
        drawCenteredText(canvas, unit, centerX, 1478f, 18f, COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), 0f);
        // Empty strings skip these lines; the callers here pass "" rather than null.
        if (!smallInfo.isEmpty()) {
            drawCenteredText(canvas, smallInfo, centerX, 1524f, 20f, activeColor, AppUtils.getMediumTypeface(), 110f);
        }
        if (!subtitle.isEmpty()) {
            drawCenteredText(canvas, subtitle, centerX, 1586f, 19f, COLOR_TEXT_DIM, AppUtils.getRegularTypeface(), 330f);
        }
    }

    public final void drawNeedle(Canvas canvas, float angle, int color) {
        // Triangle pointing inward: the tip is at radius 370, just outside the power ring, and the
        // base is at radius 386, 2.4 degrees to each side.
        Path needle = new Path();
        needle.moveTo(pointX(370f, angle, CENTER_X), pointY(370f, angle, GAUGE_Y));
        needle.lineTo(pointX(386f, angle - 2.4f, CENTER_X), pointY(386f, angle - 2.4f, GAUGE_Y));
        needle.lineTo(pointX(386f, angle + 2.4f, CENTER_X), pointY(386f, angle + 2.4f, GAUGE_Y));
        needle.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(needle, paint);
    }

    public final void drawRadialLine(Canvas canvas, float centerX, float centerY, float startRadius,
                                     float endRadius, float angle) {
        // Draws a line along one radius; used for gauge ticks and scale marks.
        canvas.drawLine(pointX(startRadius, angle, centerX), pointY(startRadius, angle, centerY),
                pointX(endRadius, angle, centerX), pointY(endRadius, angle, centerY), paint);
    }

    public final void drawGradientGauge(Canvas canvas, float startAngle, float sweepAngle, float fraction,
                                        int startColor, int endColor) {
        applyStroke(0xFF232A32, 12f, true);
        // Always radius 300 around the main gauge center; only the angles differ between the
        // battery and range arcs.
        drawArc(canvas, CENTER_X, GAUGE_Y, 300f, startAngle, sweepAngle);
        if (fraction > 0f) {
            applyStroke(endColor, 12f, true);
            // Vertical gradient from startColor at y 760 to endColor at y 440, so the color
            // follows height rather than fill length.
            LinearGradient gradient = new LinearGradient(0f, 760f, 0f, 440f,
                    startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            // sweepAngle * fraction keeps the sign, so a negative sweep fills counter-clockwise
            // from startAngle.
            drawArc(canvas, CENTER_X, GAUGE_Y, 300f, startAngle, sweepAngle * fraction);
            paint.setShader(null);
        }
        applyStroke(0xFF5A636D, 2f, false);
        // Five ticks: at 0, 1/4, 1/2, 3/4 and the end of the sweep.
        for (int minor = 0; minor <= 4; minor++) {
            float angle = minor * sweepAngle / 4f + startAngle;
            drawRadialLine(canvas, CENTER_X, GAUGE_Y, 281f, 288f, angle);
        }
    }

    public final void drawHistoryChart(Canvas canvas, TrackState track, ArrayList<TripData> chartPoints) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF12161B);
        // The card sits below the compact heading tape, which ends at y 1179.
        rect.set(48f, 1191f, 1032f, 1317f);
        canvas.drawRoundRect(rect, 28f, 28f, paint);
        applyStroke(0xFF1F262E, 2f, false);
        canvas.drawRoundRect(rect, 28f, 28f, paint);

        boolean rightToLeft = Strings.rtl;
        // In right-to-left layouts the timeline runs from x 975 toward 145, so "now" is on the
        // right.
        float startX = rightToLeft ? 975f : 105f;
        float endX = rightToLeft ? 145f : 935f;
        int historyCount = chartPoints.size();
        int labelCount = historyCount + 1;
        // Slot 0 holds the current charge, and slots 1 onward hold the chart points in order.
        float[] xValues = new float[labelCount];
        double[] values = new double[labelCount];
        // Uses the live state of charge if it is finite, otherwise the session's own percent.
        values[0] = known(dashView.stateOfCharge) ? dashView.stateOfCharge : track.percent;
        for (int x = 0; x < labelCount; x++) {
            // Spaced evenly, with both ends included. Example: 2 points give x 105, 520 and 935 in
            // a left-to-right layout.
            xValues[x] = startX + ((endX - startX) * x / historyCount);
        }
        for (int x = 1; x < labelCount; x++) {
            values[x] = chartPoints.get(x - 1).arrivalPercent;
        }
        // Limits the label widths so neighbouring names do not overlap; in the example above it is
        // 830 / 2 = 415.
        float columnWidth = Math.abs(endX - startX) / historyCount;

        for (int x = 1; x < labelCount; x++) {
            float previousX = xValues[x - 1];
            float currentX = xValues[x];
            double level = values[x];
            if (level < 10d) {
                double previousLevel = values[x - 1];
                // The fraction of the segment at which the line drops through 10. Example: from 30
                // to 5 gives (30 - 10) / (30 - 5) = 0.8. If the previous level was already 10 or
                // below, crossing is 0, so the whole segment is dashed and has no flag.
                double crossing = previousLevel > 10d
                        ? (previousLevel - 10d) / (previousLevel - level) : 0d;
                float crossingX = previousX + (currentX - previousX) * (float) crossing;
                if (crossing > 0d) {
                    applyStroke(0xFFF2B24C, 8f, true);
                    paint.setShader(new LinearGradient(previousX, 0f, crossingX, 0f,
                            levelColor(values[x - 1]), 0xFFEB5757, Shader.TileMode.CLAMP));
                    canvas.drawLine(previousX, 1251f, crossingX, 1251f, paint);
                    paint.setShader(null);
                }
                applyStroke(0x99EB5757, 6f, true);
                paint.setPathEffect(new DashPathEffect(new float[]{4f, 14f}, 0f));
                // The dashed part runs from the crossing to the point below 10.
                canvas.drawLine(crossingX, 1251f, currentX, 1251f, paint);
                paint.setPathEffect(null);
                if (crossing > 0d) {
                    applyStroke(0xFFEB5757, 2.5f, false);
                    // A vertical flag pole at the crossing, with a small pennant that points in
                    // the reading direction.
                    canvas.drawLine(crossingX, 1259f, crossingX, 1227f, paint);
                    Path warning = new Path();
                    float direction = Strings.rtl ? -1f : 1f;
                    warning.moveTo(crossingX, 1227f);
                    warning.lineTo(crossingX + 16f * direction, 1232f);
                    warning.lineTo(crossingX, 1237f);
                    warning.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFEB5757);
                    canvas.drawPath(warning, paint);
                }
            } else {
                // Segments that stay at or above 10 blend from the band color of the previous
                // level to that of this one.
                applyStroke(0xFF35D0BA, 8f, true);
                paint.setShader(new LinearGradient(previousX, 0f, currentX, 0f,
                        levelColor(values[x - 1]), levelColor(level), Shader.TileMode.CLAMP));
                canvas.drawLine(previousX, 1251f, currentX, 1251f, paint);
                paint.setShader(null);
            }
        }

        // The "now" marker is a faint ring, a glowing dot and a dark center, labelled "Now" above
        // and the current percent below.
        float nowX = xValues[0];
        applyStroke(0x5535D0BA, 3f, false);
        canvas.drawCircle(nowX, 1251f, 21f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF35D0BA);
        paint.setShadowLayer(12f, 0f, 0f, 0x9935D0BA);
        canvas.drawCircle(nowX, 1251f, 13f, paint);
        paint.clearShadowLayer();
        paint.setColor(0xFF0B0E12);
        canvas.drawCircle(nowX, 1251f, 5f, paint);
        drawCenteredText(canvas, Strings.translate("Now"), nowX, 1223f, 19f, COLOR_TEXT_DIM,
                AppUtils.getMediumTypeface(), columnWidth - 30f);
        drawCenteredText(canvas, Strings.isolate(AppUtils.formatDouble(values[0], "%.0f") + "%"),
                nowX, 1295f, 21f, levelColor(values[0]), AppUtils.getBoldTypeface(), 0f);

        for (int x = 1; x < labelCount; x++) {
            TripData point = chartPoints.get(x - 1);
            float snapshotX = xValues[x];
            double marker = values[x];
            // Markers at 10 or above are filled in their band color; below 10 the fill matches the
            // card background.
            boolean active = marker >= 10d;
            int markerColor = levelColor(marker);
            // Flagged places get a larger marker with a dark inner ring. Points below 10 are
            // hollow with a red outline.
            float markerRadius = point.flag ? 12f : 9f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? markerColor : 0xFF12161B);
            canvas.drawCircle(snapshotX, 1251f, markerRadius, paint);
            if (active && point.flag) {
                applyStroke(0xFF0B0E12, 3f, false);
                canvas.drawCircle(snapshotX, 1251f, markerRadius - 5f, paint);
            }
            if (!active) {
                applyStroke(0xFFEB5757, 3f, false);
                canvas.drawCircle(snapshotX, 1251f, markerRadius, paint);
            }
            drawCenteredText(canvas, point.name, snapshotX, 1223f, 20f,
                    active ? COLOR_TEXT_MAIN : COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), columnWidth - 24f);
            drawCenteredText(canvas, rw(Strings.format("%s km", AppUtils.formatDouble(point.distanceKm, "%.0f"))
                            + " \u00b7 " + Strings.format("%s min", AppUtils.formatDouble(point.minutes, "%.0f"))),
                    snapshotX, 1279f, 16f, COLOR_TEXT_DIM, AppUtils.getRegularTypeface(), columnWidth - 24f);
            double arrival = values[x];
            // A negative arrival percent is shown as a cross instead of a number.
            String arrivalText = arrival < 0d ? "\u2715"
                    : Strings.isolate(AppUtils.formatDouble(arrival, "%.0f") + "%");
            drawCenteredText(canvas, arrivalText, snapshotX, 1304f, 20f, markerColor, AppUtils.getBoldTypeface(), 0f);
        }
    }

    public final void drawHeadingTape(Canvas canvas, float height, boolean currentSpeedMode) {
        String[] directions = DashView.DIRECTIONS;
        // Compact mode uses 6.5 units per degree instead of 7.5 and starts the ticks at y 1135
        // instead of 1191.
        float pixelsPerDegree = currentSpeedMode ? 6.5f : 7.5f;
        float top = currentSpeedMode ? 1135f : 1191f;
        float centerX = CENTER_X;
        float labelGap = currentSpeedMode ? 36f : 58f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF12161B);
        // The tape spans y 1121 to 1121 + height, which is 1179 compact and 1281 full; compact
        // mode is a pill with radius height / 2.
        float bottom = 1121f + height;
        rect.set(48f, 1121f, 1032f, bottom);
        float cornerRadius = currentSpeedMode ? height / 2f : 28f;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        applyStroke(0xFF1F262E, 2f, false);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        boolean flipped = Strings.rtl;
        if (!currentSpeedMode) {
            drawAlignedText(canvas, Strings.translate("Heading"), flipped ? 1000f : 80f, 1163f, 20f,
                    COLOR_TEXT_DIM, AppUtils.getMediumTypeface(), flipped ? Paint.Align.RIGHT : Paint.Align.LEFT, 200f);
        }

        double heading = dashView.heading;
        if (!known(heading)) {
            // Without a heading, only the box, the title in full mode and a placeholder are drawn.
            drawCenteredText(canvas, Strings.translate("No heading"), centerX,
                    currentSpeedMode ? 1159f : 1219f, currentSpeedMode ? 20f : 26f,
                    0xFF5A636D, AppUtils.getMediumTypeface(), 0f);
            return;
        }

        canvas.save();
        // Clips to the tape box so ticks and labels near the ends cannot spill outside it; the
        // clip is removed before the caret is drawn.
        canvas.clipRect(rect);
        // First multiple of 5 at or above heading - 80. Example: heading 123 gives ceil(43 / 5) *
        // 5 = 45, and the ticks run up to 200.
        int firstTick = (int) Math.ceil((heading - 80d) / 5d) * 5;
        for (int tick = firstTick; tick <= heading + 80d; tick += 5) {
            float screenX = centerX + (float) (tick - heading) * pixelsPerDegree;
            float distanceFromCenter = Math.abs(screenX - centerX);
            // Ticks fade out over the last 180 units towards the tape ends.
            float alpha = clamp01((492f - distanceFromCenter) / 180f, 0d);
            if (alpha <= 0f) {
                continue;
            }
            // Wraps any tick, negative ones included, into 0..359; e.g. -5 becomes 355.
            int norm = ((tick % 360) + 360) % 360;
            // Every 45 degrees is a compass point, and norm / 45 gives an index from 0 to 7 into
            // DashView.DIRECTIONS.
            boolean cardinal = norm % 45 == 0;
            applyStroke(withAlpha(cardinal ? 0xFFD5DBE1 : COLOR_TEXT_DIM, alpha), cardinal ? 3f : 2f, false);
            float tickLength = currentSpeedMode ? (cardinal ? 16f : norm % 15 == 0 ? 10f : 6f)
                    : (cardinal ? 26f : norm % 15 == 0 ? 16f : 9f);
            canvas.drawLine(screenX, top, screenX, top + tickLength, paint);
            if (cardinal) {
                String label = Strings.translate(directions[norm / 45]);
                // North (0) uses the accent color, and every label fades with its tick.
                drawCenteredText(canvas, label, screenX, top + labelGap, currentSpeedMode ? 17f : 22f,
                        withAlpha(norm == 0 ? 0xFF35D0BA : 0xFFD5DBE1, alpha),
                        AppUtils.getMediumTypeface(), 150f);
            } else if (!currentSpeedMode && norm % 15 == 0) {
                // Full mode also prints the degree number at multiples of 15 that are not compass
                // points.
                drawCenteredText(canvas, String.valueOf(norm), screenX, top + 50f, 18f,
                        withAlpha(0xFF5A636D, alpha), AppUtils.getRegularTypeface(), 0f);
            }
        }
        canvas.restore();

        // Fixed caret marking the current heading.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF35D0BA);
        // Triangle pointing down with its tip 2 units below the tick line, above a straight marker
        // line.
        float caretHeight = currentSpeedMode ? 10f : 16f;
        Path caret = new Path();
        caret.moveTo(centerX, top + 2f);
        caret.lineTo(centerX - caretHeight * .75f, top + 2f - caretHeight);
        caret.lineTo(centerX + caretHeight * .75f, top + 2f - caretHeight);
        caret.close();
        canvas.drawPath(caret, paint);
        applyStroke(0xFF35D0BA, 3f, false);
        canvas.drawLine(centerX, top, centerX, top + (currentSpeedMode ? 22f : 34f), paint);

        // Nearest compass point. Example: 350 / 45 = 7.78 rounds to 8, and % 8 gives 0.
        String cardinal = Strings.translate(directions[(int) Math.round(heading / 45d) % 8]);
        String degrees = Strings.isolate(AppUtils.formatDouble(heading, "%.0f") + "\u00b0");
        // Full mode ends the compass word at 530 and starts the degrees at 550, straddling the
        // caret; right-to-left swaps the two sides.
        if (!currentSpeedMode) {
            drawAlignedText(canvas, cardinal, flipped ? 550f : 530f, 1163f, 28f, COLOR_TEXT_MAIN,
                    AppUtils.getBoldTypeface(), flipped ? Paint.Align.LEFT : Paint.Align.RIGHT, 380f);
            drawAlignedText(canvas, degrees, flipped ? 530f : 550f, 1163f, 28f, 0xFF35D0BA,
                    AppUtils.getBoldTypeface(), flipped ? Paint.Align.RIGHT : Paint.Align.LEFT, 0f);
            return;
        }

        textPaint.setTypeface(AppUtils.getBoldTypeface());
        textPaint.setTextSize(21f);
        float cardinalWidth = Math.min(150f, textPaint.measureText(cardinal));
        // Pill width: the capped compass word and the degrees, with 22 padding on each side and a
        // 10 gap between them.
        float infoWidth = cardinalWidth + 22f + 10f + textPaint.measureText(degrees) + 22f;
        float infoLeft = flipped ? 1026f - infoWidth : 54f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1A2027);
        rect.set(infoLeft, 1127f, infoLeft + infoWidth, bottom - 6f);
        // The pill fills the tape with a 6 unit inset at top and bottom and is fully rounded.
        canvas.drawRoundRect(rect, (height - 12f) / 2f, (height - 12f) / 2f, paint);
        // Baseline 8 units below the tape's vertical middle; for height 58 that is 1121 + 29 + 8 =
        // 1158.
        float infoTextY = 8f + (height / 2f + 1121f);
        if (flipped) {
            drawAlignedText(canvas, cardinal, infoLeft + infoWidth - 22f, infoTextY, 21f, COLOR_TEXT_MAIN,
                    AppUtils.getBoldTypeface(), Paint.Align.RIGHT, 150f);
            drawAlignedText(canvas, degrees, infoLeft + 22f, infoTextY, 21f, 0xFF35D0BA,
                    AppUtils.getBoldTypeface(), Paint.Align.LEFT, 0f);
        } else {
            drawAlignedText(canvas, cardinal, infoLeft + 22f, infoTextY, 21f, COLOR_TEXT_MAIN,
                    AppUtils.getBoldTypeface(), Paint.Align.LEFT, 150f);
            drawAlignedText(canvas, degrees, infoLeft + infoWidth - 22f, infoTextY, 21f, 0xFF35D0BA,
                    AppUtils.getBoldTypeface(), Paint.Align.RIGHT, 0f);
        }
    }

    public final void drawCenteredText(Canvas canvas, String text, float centerX, float y, float size,
                                       int color, Typeface typeface, float maxWidth) {
        // A maxWidth of 0 means no width limit.
        drawAlignedText(canvas, text, centerX, y, size, color, typeface, Paint.Align.CENTER, maxWidth);
    }

    public final void drawAlignedText(Canvas canvas, String text, float anchorX, float y, float size,
                                      int color, Typeface typeface, Paint.Align align, float maxWidth) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(size);
        float width = textPaint.measureText(text);
        // Shrinks the size in proportion so the text fits. Example: 200 wide at size 40 with
        // maxWidth 150 becomes size 30. A maxWidth of 0 or less turns the limit off.
        if (maxWidth > 0f && width > maxWidth) {
            textPaint.setTextSize(size * maxWidth / width);
        }
        textPaint.setTextAlign(align);
        textPaint.setColor(color);
        canvas.drawText(text, anchorX, y, textPaint);
    }

    public final void drawArc(Canvas canvas, float centerX, float centerY, float radius,
                              float startAngle, float sweepAngle) {
        // Square bounds for the circle; this overwrites the shared rect, so callers must not rely
        // on rect across this call.
        rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
    }

    public final void applyStroke(int color, float width, boolean roundCap) {
        // Clears the shader and shadow first so every stroke starts plain; callers that want a
        // gradient or glow set it after this call.
        paint.setShader(null);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(color);
    }
}
