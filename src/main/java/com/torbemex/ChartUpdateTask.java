package com.torbemex;

import android.os.Handler;

import java.util.ArrayList;

import unnamed.TripData2;
import unnamed.TripDatabase;
import unnamed.TripStats;

/**
 * Loads a trip's samples off the UI thread (kind 1) and then applies the resulting series to the
 * charts and gauges on the UI thread (kind 0).
 */
public final class ChartUpdateTask implements Runnable {
    /** 0: apply the series on the UI thread; 1: load it in the background. */
    public final int kind;
    public final String tripId;
    /** The loaded series (kind 0) or the UI thread's Handler (kind 1). */
    public final Object target;
    public final TripStats range;
    public final double carEstimate;
    public final boolean live;
    /** The loading task (kind 0) or the trip panel (kind 1). */
    public final Object owner;

    /**
     * Kind 0. owner is the kind-1 loader, and the TripPanel is reached through that loader's
     * owner.
     */
    public ChartUpdateTask(ChartUpdateTask owner, String tripId, TripData2 series, TripStats range,
                           double carEstimate, boolean live) {
        kind = 0;
        this.tripId = tripId;
        this.target = series;
        this.range = range;
        this.carEstimate = carEstimate;
        this.live = live;
        this.owner = owner;
    }

    /**
     * Kind 1. The car's range estimate is passed unchanged to the kind-0 task.
     */
    public ChartUpdateTask(TripPanel owner, String tripId, boolean live, Handler handler,
                           TripStats range, double carEstimate) {
        kind = 1;
        this.tripId = tripId;
        this.live = live;
        this.target = handler;
        this.range = range;
        this.carEstimate = carEstimate;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                boolean live = this.live;
                ChartUpdateTask loader = (ChartUpdateTask) this.owner;
                TripPanel panel = (TripPanel) loader.owner;
                // These run even when series is null after a failed load, so the panel always
                // leaves the loading state.
                panel.chartLoading = false;
                panel.lastTripId = tripId;
                TripData2 series = (TripData2) target;
                if (series != null) {
                    // Stats are attached only when a series was actually built.
                    series.summary = range;
                }
                LiveChart[] charts = panel.charts;
                for (LiveChart chart : charts) {
                    if (chart != null) {
                        chart.series = series;
                        chart.carEstimate = carEstimate;
                        chart.recording = live;
                        chart.invalidate();
                    }
                }
                TriGaugeView gauge = panel.triGauge;
                // The gauge and the dash only show a live trip; for a finished trip their series
                // is cleared to null.
                gauge.samples = live ? series : null;
                gauge.refreshData();
                DashView dashView = panel.dashView;
                dashView.dataSource = live ? series : null;
                dashView.invalidate();
                return;
            }
            default: {
                TripData2 filtered = null;
                try {
                    // Runs off the UI thread. Any Throwable leaves filtered null, and the result
                    // is posted anyway, so the UI step always runs.
                    ArrayList rows = TripDatabase.getInstance(((TripPanel) owner).activity).tripPoints(tripId);
                    // For a trip in progress, also add the samples held in memory if the
                    // recording is still this trip.
                    if (live) {
                        ArrayList mem;
                        ArrayList ms = RecorderService.liveSamples;
                        // The copy and the liveTripId check happen inside the list's lock, so
                        // addAll works on a snapshot, not on the shared list. A different
                        // recording trip contributes nothing.
                        synchronized (ms) {
                            mem = tripId.equals(RecorderService.liveTripId) ? new ArrayList<>(ms) : new ArrayList<>();
                        }
                        rows.addAll(mem);
                    }
                    filtered = LiveChart.buildSeries(rows);
                } catch (Throwable ignored) { }
                ((Handler) target).post(new ChartUpdateTask(this, tripId, filtered, range, carEstimate, live));
                return;
            }
        }
    }
}
