/*
 * Draws a side-view chart of the road ahead for one or two profiles: an elevation silhouette, a
 * level line coloured by threshold, reserve zones, labelled stops, a km axis and a legend. onDraw
 * reads the TrackState in reach once per pass and first computes the layout fields (chart bounds,
 * elevation range, levelRange, originX, pixelsPerKm). The helpers segmentX, elevationY and levelY
 * read those fields, so they only give usable coordinates after onDraw has set them earlier in the
 * same pass. With exactly two profiles the origin sits in the middle and the profiles run in
 * opposite directions; otherwise it sits at one edge. Layers are painted back to front, so their
 * order decides what covers what.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.TrackState;
import unnamed.TripData;
import unnamed.AppUtils;
import unnamed.TripSample;
import unnamed.ViewFactory;
import unnamed.Strings;
import unnamed.StatComparator;
import unnamed.TripSample2;
import unnamed.TrackBuffer;

/**
 * Its public fields are layout state that onDraw rewrites on every pass, not settings read from
 * outside.
 */
final class ReachRoadView extends View {
    /**
     * A null value shows emptyMessage, and a state with an empty profile list shows a fixed notice
     * instead of the chart.
     */
    public TrackState reach;
    /**
     * A count of exactly 2 selects the centred, both-ways layout.
     */
    public int segmentCount;
    /**
     * The range comes from every point of every profile, is widened to at least 150 m and is then
     * padded 8 percent below, so it can span more than the data.
     */
    public double maxElevation, minElevation;
    public double levelRange;
    /**
     * topPadding is subtracted from the height and applied as a canvas translation, so all the
     * other y values are measured below it.
     */
    public float pixelsPerKm, originX, chartTop, chartMid, chartBottom, topPadding;

    /**
     * Both paints are shared by every layer. Each step therefore sets style, colour and stroke
     * before drawing and clears any shader or path effect afterwards, or the next layer would
     * inherit it.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset before each shape rather than allocated anew in onDraw.
     */
    public final Path path = new Path();
    public final RectF rect = new RectF();
    public String emptyMessage = "";
    public int drawnRevision = -1;

    public ReachRoadView(Context context) {
        super(context);
        // Shown in the centre while reach is still null.
        emptyMessage = Strings.text("Loading the road map…");
    }

    /**
     * Replaces only the top byte. For example, 0xFF112233 with alpha 0x80 gives 0x80112233, so the
     * RGB stays and the opacity drops to about half.
     */
    public static int withAlpha(int color, int alpha) { return (color & 0x00FFFFFF) | (alpha << 24); }

    /**
     * Below 10 gives the alert colour, 10 up to below 25 the caution colour, and 25 or more the
     * neutral colour. A NaN fails both comparisons and gets neutral.
     */
    public static int levelColor(double level) { return level < 10 ? ViewFactory.alertColor : level < 25 ? ViewFactory.cautionColor : ViewFactory.neutralColor; }

    // Текст с ужатием по ширине.
    public final void drawFittedText(Canvas canvas, String text, float x, float baseline, float size, float maxWidth, boolean anchorToReadingStart) {
        // Shrinks the size in proportion to the overflow. For example, text 200 px wide at size 15
        // with maxWidth 150 is drawn at 11.25. The width > 0 test keeps empty text from dividing
        // by zero. The shrunk size stays set on textPaint.
        textPaint.setTextSize(size); float width = textPaint.measureText(text);
        if (width > maxWidth && width > 0) textPaint.setTextSize(size * maxWidth / width);
        // When anchoring to the reading start, the text aligns left in LTR and right in RTL, so it
        // grows away from x in reading order. Anchoring to the end does the opposite.
        boolean rightAligned = anchorToReadingStart == Strings.isRtl;
        textPaint.setTextAlign(rightAligned ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(text, x, baseline, textPaint);
    }

    /**
     * The test parses as (index == 0) == isRtl. In LTR, profile 0 runs right and the others run
     * left; RTL mirrors this. For example, with originX 200, 2 px/km and 10 km in LTR, profile 0
     * gives 220 and profile 1 gives 180.
     */
    public final float segmentX(int index, double kilometers) {
        return (float) (index == 0 == Strings.isRtl ? originX - kilometers * pixelsPerKm : originX + kilometers * pixelsPerKm);
    }

    /**
     * Maps minElevation to chartBottom and maxElevation to chartMid, so the terrain only fills the
     * lower 58 percent of the chart. For example, min 100, max 300 and value 200 land halfway
     * between them. A range below 1 puts every value at that midpoint.
     */
    public final float elevationY(double value) {
        double range = maxElevation - minElevation;
        double fraction = range < 1 ? 0.5 : (value - minElevation) / range; return (float) (chartBottom - fraction * (chartBottom - chartMid));
    }

    /**
     * Maps 0 to chartBottom and levelRange to chartTop. With a range of 20, a value of 10 lands
     * halfway. Values below -8 are clamped. levelRange must be set by onDraw first, because at its
     * initial 0 this divides by zero.
     */
    public final float levelY(double level) { return (float) (chartTop + (1 - Math.max(-8, level) / levelRange) * (chartBottom - chartTop)); }

    /**
     * The drawing is laid out on a 330 by 176 design grid, and every size is multiplied by scale.
     */
    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight() - topPadding;
        // This returns before canvas.save, so no restore is owed.
        if (width <= 0 || height <= 0) return;
        canvas.save(); canvas.translate(0, topPadding);
        // Uses the smaller ratio so the whole design fits. For example, 660 by 264 gives min(2,
        // 1.5) = 1.5 and a margin of 12.
        float scale = Math.min(height / 176f, width / 330f), margin = 8 * scale;
        // leftEdge is the reading-start edge and rightEdge the reading-end edge, so in RTL
        // leftEdge is the larger x.
        float leftEdge = Strings.isRtl ? width - margin : margin, rightEdge = Strings.isRtl ? margin : width - margin;
        // Read once, so every layer of this pass uses the same state object.
        TrackState info = reach;

        textPaint.setTypeface(AppUtils.getBoldTypeface()); textPaint.setColor(ViewFactory.accentLight);
        drawFittedText(canvas, Strings.text("The road ahead"), leftEdge, 15 * scale, 15 * scale, width * 0.50f, true);

        // Both early exits restore the translation saved above.
        if (info == null || info.profiles.isEmpty()) {
            textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setColor(ViewFactory.dividerColor);
            textPaint.setTextSize(11 * scale); textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(info == null ? emptyMessage : Strings.text("Not on a road of the map"), width / 2, height / 2, textPaint);
            canvas.restore(); return;
        }

        segmentCount = info.profiles.size();
        TrackBuffer anyTrack = info.profiles.get(0);
        textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setColor(ViewFactory.dividerColor);
        // The first profile's roadClass names the road unless there are exactly two profiles.
        String subtitle = segmentCount == 2 ? Strings.text("Parked: the road both ways")
                : Strings.format("If you keep to this %s", anyTrack.roadClass);
        // The height is only appended when it is a finite number.
        if (!Double.isNaN(info.height) && !Double.isInfinite(info.height))
            subtitle = subtitle + "  ·  " + Strings.format("%s m high", AppUtils.formatDouble(info.height, "%.0f"));
        drawFittedText(canvas, subtitle, leftEdge, 27 * scale, 8.5f * scale, width * 0.60f, true);

        double level = info.percent; float badgeTop = 9 * scale;
        String levelText = Strings.bidiWrap(AppUtils.formatDouble(level, "%.1f") + "%");
        textPaint.setTypeface(AppUtils.getBoldTypeface()); textPaint.setTextSize(12 * scale);
        float levelWidth = textPaint.measureText(levelText);
        // The layout is 6 of padding, a 9-wide icon, a 4 gap, the text and 4 more, all in scale
        // units. That totals 23 * scale plus the text width.
        float badgeHeight = 18 * scale, badgeSize = 5.4f * scale, badgeWidth = 14 * scale + (levelWidth + 9 * scale);
        // In RTL rightEdge is the left margin, so the badge starts there; in LTR it ends there.
        float badgeLeft = Strings.isRtl ? rightEdge : rightEdge - badgeWidth; int color = levelColor(level);

        rect.set(badgeLeft, badgeTop - 2 * scale, badgeLeft + badgeWidth, badgeTop + badgeHeight - 2 * scale);
        fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(withAlpha(color, 0x26));
        canvas.drawRoundRect(rect, badgeHeight / 2, badgeHeight / 2, fillPaint);

        float iconX = badgeLeft + 6 * scale, iconY = badgeTop + badgeHeight / 2 - 2 * scale;
        // The outlined body is 7.8 * scale wide, and the small filled cap is drawn right after it
        // at the body's end.
        rect.set(iconX, iconY - badgeSize / 2, iconX + 9 * scale - 1.2f * scale, iconY + badgeSize / 2);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(1.1f * scale); fillPaint.setColor(color);
        canvas.drawRoundRect(rect, 1.2f * scale, 1.2f * scale, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL); canvas.drawRect(iconX + 9 * scale - 1.2f * scale, iconY - badgeSize / 5, iconX + 9 * scale, iconY + badgeSize / 5, fillPaint);
        // The icon fill is level / 100 clamped to 0 to 1. So 37.5 fills 37.5 percent, and negative
        // values leave it empty.
        float fill = (float) Math.max(0, Math.min(1, level / 100));
        // The inner bar is inset 1.1 * scale and is at most 5.6 * scale wide, scaled by fill.
        canvas.drawRect(iconX + 1.1f * scale, iconY - badgeSize / 2 + 1.1f * scale, iconX + 1.1f * scale + (9 * scale - 3.4f * scale) * fill,
                iconY + badgeSize / 2 - 1.1f * scale, fillPaint);

        textPaint.setColor(color); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(levelText, iconX + 9 * scale + 4 * scale, iconY + 4.2f * scale, textPaint);

        // Reserves two 14 * scale label lanes below the header, with baselines at 44 and 58 *
        // scale, so the chart starts at 65 * scale.
        float labelArea = 33 * scale + 28 * scale + 4 * scale;
        chartTop = labelArea; chartBottom = height - 26 * scale;
        chartMid = chartTop + (chartBottom - chartTop) * 0.42f;
        // maxKm starts at 1, so pixelsPerKm stays finite when every profile is very short.
        minElevation = Double.MAX_VALUE; maxElevation = -Double.MAX_VALUE; double maxKm = 1;
        for (TrackBuffer track : info.profiles) {
            if (track.pointCount == 0) continue;
            // Each profile's last distance is taken as its length.
            maxKm = Math.max(maxKm, track.distances[track.pointCount - 1]);
            for (int i = 0; i < track.pointCount; i++) { minElevation = Math.min(minElevation, track.elevations[i]); maxElevation = Math.max(maxElevation, track.elevations[i]); }
        }
        if (maxElevation - minElevation < 150) { double center = (maxElevation + minElevation) / 2; minElevation = center - 75; maxElevation = center + 75; }
        minElevation -= (maxElevation - minElevation) * 0.08;
        // At least 20, and 8 percent above the current level, so the origin dot at levelY(level)
        // stays inside the chart.
        levelRange = Math.max(20, info.percent * 1.08);

        float chartWidth = width - margin * 2;
        float segmentWidth;
        // Each side gets half the width less 6 * scale, so both directions share one km scale.
        if (segmentCount == 2) { originX = width / 2f; segmentWidth = chartWidth / 2 - 6 * scale; }
        else {
            if (Strings.isRtl) originX = width - margin - 6 * scale; else originX = margin + 6 * scale;
            segmentWidth = chartWidth - 12 * scale;
        }
        // A single px/km value for all profiles keeps distances comparable. For example, a width
        // of 300 and maxKm 150 give 2 px/km.
        pixelsPerKm = (float) (segmentWidth / maxKm);

        for (int s = 0; s < segmentCount; s++) {
            TrackBuffer track = info.profiles.get(s);
            // Profiles with fewer than 2 points are skipped here and in every later per-profile
            // layer.
            if (track.pointCount < 2) continue;
            // Builds a closed shape from the baseline, up along the profile and back down, so it
            // can be filled. The index of the highest point is tracked on the way.
            path.reset(); path.moveTo(segmentX(s, track.distances[0]), chartBottom); int peak = 0;
            for (int i = 0; i < track.pointCount; i++) {
                path.lineTo(segmentX(s, track.distances[i]), elevationY(track.elevations[i]));
                if (track.elevations[i] > track.elevations[peak]) peak = i;
            }
            path.lineTo(segmentX(s, track.distances[track.pointCount - 1]), chartBottom); path.close();
            fillPaint.setStyle(Paint.Style.FILL);
            // The gradient fades from alpha 0x55 at chartMid to 8 at chartBottom. The shader is
            // cleared right after drawing so later fills use plain colours.
            fillPaint.setShader(new LinearGradient(0, chartMid, 0, chartBottom,
                    withAlpha(ViewFactory.ribbonColor, 0x55), withAlpha(ViewFactory.ribbonColor, 8), Shader.TileMode.CLAMP));
            canvas.drawPath(path, fillPaint); fillPaint.setShader(null);

            // The same points are traced again as an open outline drawn over the fill.
            path.reset();
            for (int i = 0; i < track.pointCount; i++) {
                float x = segmentX(s, track.distances[i]), y = elevationY(track.elevations[i]);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(1.2f * scale);
            fillPaint.setColor(withAlpha(ViewFactory.linkColor, 0x90));
            canvas.drawPath(path, fillPaint);

            // The peak is marked only when it is not the first point and rises more than 120 m
            // above the start. For example, a start of 400 and a peak of 530 qualify.
            if (track.elevations[peak] - track.elevations[0] > 120 && peak > 0) {
                float x = segmentX(s, track.distances[peak]), y = elevationY(track.elevations[peak]);
                fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(ViewFactory.linkColor);
                path.reset(); path.moveTo(x, y - 6 * scale); path.lineTo(x + 3.6f * scale, y - 1.2f * scale);
                path.lineTo(x - 3.6f * scale, y - 1.2f * scale); path.close(); canvas.drawPath(path, fillPaint);
                textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setColor(ViewFactory.linkColor);
                textPaint.setTextSize(7.5f * scale); textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(Strings.format("%s m", AppUtils.formatDouble(track.elevations[peak], "%.0f")), x, y - margin, textPaint);
            }
        }

        // The dashed line sits at 10 on the level scale, which is the same threshold levelColor
        // uses for the alert colour.
        float marker = levelY(10);
        fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(1 * scale);
        fillPaint.setColor(withAlpha(ViewFactory.alertColor, 0x80));
        fillPaint.setPathEffect(new DashPathEffect(new float[]{4 * scale, 3 * scale}, 0));
        // The dash effect is removed so later strokes are solid.
        canvas.drawLine(margin, marker, width - margin, marker, fillPaint); fillPaint.setPathEffect(null);
        textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setColor(withAlpha(ViewFactory.highlightColor, 0xC0));
        textPaint.setTextSize(7 * scale);
        String marginLabel = Strings.format("reserve %s", Strings.bidiWrap(AppUtils.formatDouble(10, "%.0f") + "%"));
        // The label goes right with two profiles or in LTR. In single-profile RTL it goes left,
        // which is again the far end from the origin.
        boolean markerOnRight = segmentCount == 2 || !Strings.isRtl;
        textPaint.setTextAlign(markerOnRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(marginLabel, markerOnRight ? width - margin : margin, marker - 2.5f * scale, textPaint);

        for (int s = 0; s < segmentCount; s++) {
            TrackBuffer track = info.profiles.get(s);
            if (track.pointCount < 2) continue;
            // remaining is a distance along this profile, placed with the same segmentX mapping as
            // the terrain.
            double end = track.distances[track.pointCount - 1], remaining = track.reserveDistance;
            // A NaN or infinite reserveDistance means there is no reserve point on this track. A truncated
            // track gets only an end tick.
            if (Double.isNaN(remaining) || Double.isInfinite(remaining)) {
                if (!track.truncated) continue;
                float x = segmentX(s, end);
                fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(2 * scale);
                fillPaint.setColor(ViewFactory.whiteWithAlpha(0x40));
                canvas.drawLine(x, chartBottom - 10 * scale, x, chartBottom, fillPaint); continue;
            }
            // min and max make the zone independent of which way the profile runs.
            float xReserve = segmentX(s, remaining), xEnd = segmentX(s, end);
            fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(withAlpha(ViewFactory.alertColor, 0x16));
            canvas.drawRect(Math.min(xReserve, xEnd), chartTop, Math.max(xReserve, xEnd), chartBottom, fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(0.8f * scale);
            fillPaint.setColor(withAlpha(ViewFactory.alertColor, 0x22));
            // The clip keeps the hatching inside the zone, and restore removes it again.
            canvas.save(); canvas.clipRect(Math.min(xReserve, xEnd), chartTop, Math.max(xReserve, xEnd), chartBottom);
            float hatchWidth = chartBottom - chartTop;
            // Each hatch line rises as far as it runs, and starting one chart height early lets
            // the first lines reach the zone's left corner. Lines are 7 * scale apart.
            for (float hx = Math.min(xReserve, xEnd) - hatchWidth; hx < Math.max(xReserve, xEnd); hx += 7 * scale)
                canvas.drawLine(hx, chartBottom, hx + hatchWidth, chartTop, fillPaint);
            canvas.restore();
            fillPaint.setStrokeWidth(1.4f * scale); fillPaint.setColor(ViewFactory.alertColor);
            fillPaint.setPathEffect(new DashPathEffect(new float[]{3 * scale, 2.5f * scale}, 0));
            canvas.drawLine(xReserve, chartTop - 2 * scale, xReserve, chartBottom, fillPaint);
            fillPaint.setPathEffect(null);
            String label = Strings.format("%s km", AppUtils.formatDouble(remaining, "%.0f"));
            textPaint.setTypeface(AppUtils.getBoldTypeface()); textPaint.setTextSize(8.5f * scale);
            float labelWidth = textPaint.measureText(label) + 8 * scale;
            // The label extends from the reserve line toward that profile's end and is kept 2 *
            // scale inside the view.
            float labelX = Math.max(2 * scale, Math.min(width - 2 * scale - labelWidth, s == 0 == Strings.isRtl ? xReserve - labelWidth : xReserve));
            rect.set(labelX, chartTop + 2 * scale, labelX + labelWidth, chartTop + 2 * scale + 12 * scale);
            fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(ViewFactory.alertColor);
            canvas.drawRoundRect(rect, 3 * scale, 3 * scale, fillPaint);
            textPaint.setColor(Color.WHITE); textPaint.setTextAlign(Paint.Align.CENTER);
            // A baseline at 72 percent of the 12 * scale box roughly centres the text vertically.
            canvas.drawText(label, labelX + labelWidth / 2, chartTop + 2 * scale + 12 * 0.72f * scale, textPaint);
        }

        for (int s = 0; s < segmentCount; s++) {
            TrackBuffer track = info.profiles.get(s);
            if (track.pointCount < 2) continue;
            // Lets the level line rise up to 10 * scale above chartTop but keeps it 1 * scale
            // clear of the km axis.
            canvas.save(); canvas.clipRect(0, chartTop - 10 * scale, getWidth(), chartBottom - 1 * scale);
            fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeCap(Paint.Cap.ROUND); fillPaint.setStrokeJoin(Paint.Join.ROUND);
            // The area under the level line is filled with a gradient that starts at the first
            // point's level.
            path.reset(); path.moveTo(segmentX(s, track.distances[0]), chartBottom);
            for (int i = 0; i < track.pointCount; i++) path.lineTo(segmentX(s, track.distances[i]), levelY(track.batteryLevels[i]));
            path.lineTo(segmentX(s, track.distances[track.pointCount - 1]), chartBottom); path.close();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(new LinearGradient(0, levelY(track.batteryLevels[0]), 0, chartBottom,
                    withAlpha(ViewFactory.neutralColor, 0x24), withAlpha(ViewFactory.neutralColor, 0), Shader.TileMode.CLAMP));
            canvas.drawPath(path, fillPaint); fillPaint.setShader(null); fillPaint.setStyle(Paint.Style.STROKE);
            // The first pass draws a wide translucent glow and the second a thin solid line over
            // it.
            for (int pass = 0; pass < 2; pass++) {
                fillPaint.setStrokeWidth(pass == 0 ? 7f * scale : 2.6f * scale);
                int i = 0;
                // Splits the level line into runs of one levelColor. A run breaks on the first
                // point whose colour differs and keeps that point as its end, and the next run
                // starts from that same point, so runs join without gaps. Each run takes the
                // colour of its first point.
                while (i < track.pointCount - 1) {
                    // For example, levels 30, 28, 24, 20 give a neutral run from 30 through 24,
                    // since it breaks at 24, then a caution run from 24 to 20.
                    int c = levelColor(track.batteryLevels[i]); path.reset(); path.moveTo(segmentX(s, track.distances[i]), levelY(track.batteryLevels[i])); i++;
                    while (i < track.pointCount) {
                        path.lineTo(segmentX(s, track.distances[i]), levelY(track.batteryLevels[i]));
                        if (levelColor(track.batteryLevels[i]) != c || i == track.pointCount - 1) break; i++;
                    }
                    fillPaint.setColor(pass == 0 ? withAlpha(c, 0x30) : c); canvas.drawPath(path, fillPaint);
                }
            }
            fillPaint.setStrokeCap(Paint.Cap.BUTT); canvas.restore();
        }

        // Each stop keeps its profile index and screen x, so the profiles can be labelled
        // together.
        List<TripSample> allSamples = new ArrayList<>();
        for (int s = 0; s < segmentCount; s++) {
            TrackBuffer track = info.profiles.get(s);
            if (track.pointCount < 2) continue;
            for (TripSample2 entry : track.stops) {
                if (entry.distanceKm > track.distances[track.pointCount - 1]) continue; // дальше конца трека — не рисуем
                TripSample sample = new TripSample();
                sample.reading = entry; sample.index = s; sample.distance = segmentX(s, entry.distanceKm);
                allSamples.add(sample);
            }
        }
        // Ярлыки по двум дорожкам. Вторую берём, только когда на первой ярлык перекрывается.
        List<TripSample> sortByPosition = new ArrayList<>(allSamples);
        // Labels are placed in this sorted order, so earlier entries claim lane space first.
        Collections.sort(sortByPosition, new StatComparator(3));
        // Each lane holds the [left, right] spans already taken by labels.
        List<float[]>[] tracks = new List[]{new ArrayList<float[]>(), new ArrayList<float[]>()};
        float titleTextSize = 8.8f * scale, valueTextSize = 8.2f * scale, rowHeight = 14 * scale;
        for (TripSample entry : sortByPosition) {
            String title = entry.reading.label;
            // A negative reading shows a cross. levelColor gives it the alert colour.
            String value = entry.reading.arrivalPercent < 0 ? "✕"
                    : Strings.bidiWrap(AppUtils.formatDouble(entry.reading.arrivalPercent, "%.0f") + "%");
            textPaint.setTypeface(AppUtils.getBoldTypeface()); textPaint.setTextSize(titleTextSize);
            float titleWidth = textPaint.measureText(title); textPaint.setTextSize(valueTextSize);
            float blockWidth = titleWidth + 5 * scale + textPaint.measureText(value);
            // The block is centred on the stop and clamped 2 * scale inside the view.
            float left = Math.max(2 * scale, Math.min(width - 2 * scale - blockWidth, entry.distance - blockWidth / 2));
            int track = -1;
            // Picks the first lane with no span within 4 * scale. For example, with [100, 140]
            // taken and a scale of 1, a label starting at 142 collides and moves to lane 1.
            for (int line = 0; line < 2 && track < 0; line++) {
                boolean fits = true;
                for (float[] occupied : tracks[line]) if (left < occupied[1] + 4 * scale && left + blockWidth > occupied[0] - 4 * scale) { fits = false; break; }
                if (fits) track = line;
            }
            TrackBuffer owner = info.profiles.get(entry.index);
            double value2 = entry.reading.distanceKm;
            int slot = 0;
            while (slot < owner.pointCount - 2 && owner.distances[slot + 1] < value2) slot++;
            double span = owner.distances[slot + 1] - owner.distances[slot];
            double frac = span == 0 ? 0 : (value2 - owner.distances[slot]) / span;
            frac = Math.max(0, Math.min(1, frac));
            // Interpolates linearly. For example, distances 0, 10, 20 with elevations 100, 200,
            // 150 and a stop at 15 give slot 1, frac 0.5 and 175 m.
            float pointY = elevationY(owner.elevations[slot] + frac * (owner.elevations[slot + 1] - owner.elevations[slot]));
            fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(ViewFactory.whiteWithAlpha(0xC0));
            // The dot is drawn even when no lane is free, and enabled stops get a larger one.
            canvas.drawCircle(entry.distance, pointY, (entry.reading.enabled ? 2.6f : 1.8f) * scale, fillPaint);
            // Without a lane the stop keeps only its dot, with no label or leader.
            if (track < 0) continue;
            tracks[track].add(new float[]{left, left + blockWidth}); // зарезервировать место на дорожке
            float baseline = 33 * scale + (track + 1) * rowHeight - 3 * scale;
            fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(0.8f * scale);
            fillPaint.setColor(ViewFactory.whiteWithAlpha(0x30));
            fillPaint.setPathEffect(new DashPathEffect(new float[]{1.5f * scale, 2 * scale}, 0));
            // A dotted leader runs from just below the label to just above the dot.
            canvas.drawLine(entry.distance, baseline + 2.5f * scale, entry.distance, pointY - 2.5f * scale, fillPaint);
            fillPaint.setPathEffect(null);
            // The title sits at the reading start of the block and the value at its reading end.
            float titleLeft = Strings.isRtl ? left + blockWidth : left;
            float valueRight = Strings.isRtl ? left : left + blockWidth;
            textPaint.setTypeface(AppUtils.getBoldTypeface()); textPaint.setTextSize(titleTextSize);
            textPaint.setColor(entry.reading.enabled ? ViewFactory.accentLight : ViewFactory.textSecondary);
            textPaint.setTextAlign(Strings.isRtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(title, titleLeft, baseline, textPaint);
            textPaint.setTextSize(valueTextSize); textPaint.setColor(levelColor(entry.reading.arrivalPercent));
            textPaint.setTextAlign(Strings.isRtl ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(value, valueRight, baseline, textPaint);
        }

        // Marks the current level at the origin with a halo, a background ring and a core, then
        // drops a dashed line to the axis.
        float originY = levelY(level);
        fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(withAlpha(ViewFactory.primaryColor, 0x40));
        canvas.drawCircle(originX, originY, margin, fillPaint);
        fillPaint.setColor(ViewFactory.panelBackground); canvas.drawCircle(originX, originY, 5.2f * scale, fillPaint);
        fillPaint.setColor(ViewFactory.primaryColor); canvas.drawCircle(originX, originY, 3.6f * scale, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(0.8f * scale);
        fillPaint.setColor(withAlpha(ViewFactory.primaryColor, 0x60));
        fillPaint.setPathEffect(new DashPathEffect(new float[]{2 * scale, 2 * scale}, 0));
        canvas.drawLine(originX, originY + margin, originX, chartBottom, fillPaint); fillPaint.setPathEffect(null);

        fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(1 * scale);
        fillPaint.setColor(ViewFactory.whiteWithAlpha(0x22));
        // The tick step grows with the distance. For example, maxKm 180 gives a step of 50 and
        // ticks at 50, 100 and 150.
        double tick = maxKm > 300 ? 100 : maxKm > 140 ? 50 : maxKm > 60 ? 25 : maxKm > 25 ? 10 : 5;
        textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setTextSize(7.2f * scale);
        textPaint.setColor(ViewFactory.dividerColor); textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawLine(margin, chartBottom, width - margin, chartBottom, fillPaint);
        // The 0.01 tolerance keeps the last tick despite accumulated rounding. Ticks repeat for
        // each profile, so two profiles get mirrored scales.
        for (int s = 0; s < segmentCount; s++) for (double km = tick; km <= maxKm + 0.01; km += tick) {
            float x = segmentX(s, km);
            canvas.drawLine(x, chartBottom, x, chartBottom + 3 * scale, fillPaint);
            canvas.drawText(Strings.bidiWrap(AppUtils.formatDouble(km, "%.0f")), x, chartBottom + 11 * scale, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The unit label takes the place of the zero tick at the origin.
        canvas.drawText(Strings.text("km"), originX, chartBottom + 11 * scale, textPaint);

        float legendY = height - 4 * scale;
        textPaint.setTypeface(AppUtils.getMediumTypeface()); textPaint.setColor(ViewFactory.textSecondary);
        // Имена городов в радиусе — одной строкой.
        StringBuilder names = new StringBuilder();
        // Town names are joined with the locale separator.
        for (TripData town : info.safeStops) { if (names.length() > 0) names.append(Strings.separator()); names.append(town.name); }
        // The count comes from safeCount, not from the length of the name list.
        String reachLine = Strings.format("In reach: %d towns", info.safeCount);
        if (names.length() > 0) reachLine = reachLine + "  ·  " + Strings.text("farthest:") + " " + names;
        // The legend may use up to 74 percent of the width, and the attribution after it is
        // anchored at the reading end within 24 percent.
        drawFittedText(canvas, reachLine, leftEdge, legendY, 8.5f * scale, width * 0.74f, true);
        textPaint.setColor(ViewFactory.whiteWithAlpha(0x55));
        drawFittedText(canvas, Strings.bidiWrap("© OpenStreetMap · Copernicus"), rightEdge, legendY, 7 * scale, width * 0.24f, false);
        // Matches the save made before the translation.
        canvas.restore();
    }
}
