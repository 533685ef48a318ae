package com.torbemex;

import java.util.ArrayList;

import unnamed.ChargeSession;
import unnamed.DiagLog;
import unnamed.TripDatabase;
import unnamed.TripStats;
import unnamed.TripUtils;

/**
 * Loads one trip's points and events for its details page off the UI thread, works out the two
 * figures the summary waits for, and posts ChartDataUpdater to fill the map, charts and summary.
 */
public final class TripDetailLoader implements Runnable {
    public final MainActivity activity;
    public final TripStats trip;
    public final TripSummaryBuilder summary;
    public final RouteView routeView;
    public final TripChartsPanel panel;

    public TripDetailLoader(TripSummaryBuilder summary, RouteView routeView, TripChartsPanel panel,
                            TripStats trip) {
        this.activity = summary.activity;
        this.trip = trip;
        this.summary = summary;
        this.routeView = routeView;
        this.panel = panel;
    }

    @Override
    public final void run() {
        ArrayList points = new ArrayList();
        ArrayList events = new ArrayList();
        double kwhPerKm = Double.NaN;
        double chargeKw = Double.NaN;
        try {
            TripDatabase db = TripDatabase.getInstance(activity);
            points = db.tripPoints(trip.id);
            // A trip still being recorded also has the points not yet written.
            ArrayList live = RecorderService.liveSamples;
            synchronized (live) {
                if (trip.id.equals(RecorderService.liveTripId)) points.addAll(live);
            }
            points = TripUtils.removeGpsJumps(points);
            events = db.tripEvents(trip.id);
            ArrayList trips = db.loadTrips();
            // kWh per km of the recent trips, for a trip too short for its own figure.
            kwhPerKm = TripUtils.rateFraction(trips);
            chargeKw = typicalChargePower(db.loadCharges(), TripUtils.medianRatio(trips));
        } catch (Throwable e) {
            DiagLog.logError("trip details: loading failed", e);
        }
        activity.handler.post(new ChartDataUpdater(this, kwhPerKm, chargeKw, routeView, points, events, panel));
    }

    /**
     * Median average power (kW) of the finished, complete sessions of at least 0.02 h whose energy
     * is known; NaN when there is none.
     */
    public static double typicalChargePower(ArrayList<ChargeSession> charges, double kwhPerPercent) {
        ArrayList powers = new ArrayList();
        for (ChargeSession s : charges) {
            if (!s.ended || s.partial) continue;
            double hours = s.elapsedSeconds() / 3600.0;
            double kwh = s.estimateOrDefault(kwhPerPercent);
            if (hours < 0.02 || Double.isNaN(kwh) || !(kwh > 0)) continue;
            powers.add(Double.valueOf(kwh / hours));
        }
        return powers.isEmpty() ? Double.NaN : TripUtils.median(powers);
    }
}
