package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewFactory;

/**
 * The trip's GPS track on the trip details page, fitted to the view: sample rows ([1] lat, [2] lon),
 * the hard acceleration and braking events ([1] 0 or 1, [2] lat, [3] lon) and one highlighted row.
 * A click (ActionClickListener) opens the track in a map app.
 */
public final class RouteView extends View {
    public List points;
    public ArrayList markers;
    // the row shown by the charts, or -1
    public int highlight = -1;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    // the fit of the last draw: centre in degrees, pixels per degree, cos(latitude)
    public double centerLat, centerLon, pixelsPerDegree, cosLat;

    public RouteView(Context context) {
        super(context);
    }

    public final float toX(double lon) { return (float) (getWidth() / 2.0 + (lon - centerLon) * cosLat * pixelsPerDegree); }

    public final float toY(double lat) { return (float) (getHeight() / 2.0 - (lat - centerLat) * pixelsPerDegree); }

    // A row with a position: at least 3 columns and no NaN.
    public static boolean hasPosition(double[] row) { return row.length >= 3 && !Double.isNaN(row[1]) && !Double.isNaN(row[2]); }

    @Override public final void onDraw(Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        final float width = getWidth(), height = getHeight(), margin = 12 * density;
        paint.setStyle(Paint.Style.FILL); paint.setColor(ViewFactory.panelBackground);
        canvas.drawRect(0, 0, width, height, paint);
        final List rows = points;
        if (rows == null || width <= 2 * margin || height <= 2 * margin) return;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        int positioned = 0;
        for (Object item : rows) {
            final double[] row = (double[]) item;
            if (!hasPosition(row)) continue;
            minLat = Math.min(minLat, row[1]); maxLat = Math.max(maxLat, row[1]);
            minLon = Math.min(minLon, row[2]); maxLon = Math.max(maxLon, row[2]);
            positioned++;
        }
        if (positioned < 2) return;
        // Equal scale on both axes (east scaled by cos(latitude)); a track shorter than about
        // 100 m is not blown up beyond that.
        centerLat = (minLat + maxLat) / 2; centerLon = (minLon + maxLon) / 2;
        cosLat = Math.cos(Math.toRadians(centerLat));
        final double spanX = Math.max((maxLon - minLon) * cosLat, 0.001), spanY = Math.max(maxLat - minLat, 0.001);
        pixelsPerDegree = Math.min((width - 2 * margin) / spanX, (height - 2 * margin) / spanY);

        path.reset();
        boolean started = false;
        double[] first = null, last = null;
        for (Object item : rows) {
            final double[] row = (double[]) item;
            if (!hasPosition(row)) continue;
            if (first == null) first = row;
            last = row;
            if (started) path.lineTo(toX(row[2]), toY(row[1]));
            else { path.moveTo(toX(row[2]), toY(row[1])); started = true; }
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * density); paint.setColor(ViewFactory.primaryColor);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        if (markers != null) for (Object item : markers) {
            if (!(item instanceof double[])) continue;
            final double[] marker = (double[]) item;
            if (marker.length < 4 || Double.isNaN(marker[2]) || Double.isNaN(marker[3])) continue;
            // 0 is a hard acceleration, 1 a hard braking.
            paint.setColor(marker[1] == 0 ? ViewFactory.cautionColor : ViewFactory.alertColor);
            canvas.drawCircle(toX(marker[3]), toY(marker[2]), 3.5f * density, paint);
        }
        // start and end
        paint.setColor(ViewFactory.neutralColor);
        canvas.drawCircle(toX(first[2]), toY(first[1]), 5 * density, paint);
        paint.setColor(ViewFactory.accentLight);
        canvas.drawCircle(toX(last[2]), toY(last[1]), 5 * density, paint);

        final int shown = highlight;
        if (shown >= 0 && shown < rows.size()) {
            final double[] row = (double[]) rows.get(shown);
            if (hasPosition(row)) {
                final float x = toX(row[2]), y = toY(row[1]);
                paint.setColor(ViewFactory.whiteWithAlpha(0x60));
                canvas.drawCircle(x, y, 9 * density, paint);
                paint.setColor(ViewFactory.highlightColor);
                canvas.drawCircle(x, y, 5 * density, paint);
            }
        }
    }
}
