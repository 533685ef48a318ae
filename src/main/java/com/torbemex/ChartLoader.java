package com.torbemex;

import android.widget.TextView;

import java.util.ArrayList;

import unnamed.BinnedChartData;
import unnamed.ChargeSession;
import unnamed.SettingsRows;
import unnamed.Strings;
import unnamed.TripDatabase;
import unnamed.ViewFactory;

/**
 * Loads a charge session's samples off the UI thread (kind 0) and then hands them to the
 * session's chart on the UI thread (kind 1): time on x, SoC % on y, with the touch read-out.
 */
public final class ChartLoader implements Runnable {
    public final SettingsRows rows;
    public final TripChartView chart;
    public final TextView title;
    public final int kind;
    /** Filled for kind 1: the [time ms, SoC %, power kW] samples and the two series. */
    public final ArrayList samples;
    public final double[] xs, ys;

    public ChartLoader(SettingsRows rows, TripChartView chart, TextView title, int kind) {
        this(rows, chart, title, kind, null, null, null);
    }

    public ChartLoader(SettingsRows rows, TripChartView chart, TextView title, int kind,
                       ArrayList samples, double[] xs, double[] ys) {
        this.rows = rows;
        this.chart = chart;
        this.title = title;
        this.kind = kind;
        this.samples = samples;
        this.xs = xs;
        this.ys = ys;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            ChargeSession session = (ChargeSession) rows.model;
            ArrayList points;
            try {
                points = TripDatabase.getInstance((android.content.Context) rows.context).chargePoints(session.id);
            } catch (Throwable e) {
                points = new ArrayList();
            }
            int n = points.size();
            double[] x = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                double[] row = (double[]) points.get(i);
                x[i] = row[0];
                y[i] = row.length > 1 ? row[1] : Double.NaN;
            }
            chart.post(new ChartLoader(rows, chart, title, 1, points, x, y));
            return;
        }
        chart.listener = new BinnedChartData(samples, title, xs, ys);
        chart.setData(xs, ys, ViewFactory.chargingColor, Strings.translate("No battery readings for this session"));
    }
}
