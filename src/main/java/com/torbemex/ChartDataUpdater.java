/*
 * Applies one trip's samples to the route map, the chart panel and the summary, and is run once
 * with the loaded data. Each sample is a double[] whose column 0 is a time in milliseconds, and
 * columns 8 and 9 are read as energy counters. run hands the same sample list to the route view,
 * the panel and the summary builder. It fills the panel's parallel arrays and computes
 * per-distance energy bins, which stay null when they cannot be built. It refreshes the panel's
 * info line before building the summary and the high-speed time.
 */
package com.torbemex;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.TripUtils;
import unnamed.VehicleData;
import unnamed.ViewFactory;

/** Aplica en la interfaz las muestras de un viaje: mapa, series del panel de gráficas, energía por tramo y resumen. */
public final class ChartDataUpdater implements Runnable {
    /**
     * Copied into the summary builder as its fallback consumption at the start of every run.
     */
    public final double kwhPerKm;
    public final double chargeKw;
    public final RouteView routeView;
    /**
     * Raw list of double[] samples shared by reference with the route view, the panel and the
     * summary builder, so none of them should modify it.
     */
    public final ArrayList samplesByKm;
    public final ArrayList markers;
    public final TripChartsPanel panel;

    /**
     * Supplies the summary builder that run configures and rebuilds.
     */
    public final TripDetailLoader holder;


    public ChartDataUpdater(TripDetailLoader h, double kwhPerKm, double chargeKw, RouteView rv, ArrayList spd,
                     ArrayList mk, TripChartsPanel p) {
        this.kwhPerKm = kwhPerKm;
        this.chargeKw = chargeKw;
        this.routeView = rv;
        this.samplesByKm = spd;
        this.markers = mk;
        this.panel = p;
        this.holder = h;
    }

    /**
     * Updates views directly, which Android allows only on the UI thread.
     */
    @Override public final void run() {
        TripSummaryBuilder bld = holder.summary;
        bld.fallbackKwhPerKm = kwhPerKm; bld.chargePowerKw = chargeKw;
        // Highlight -1 clears any map point still marked from earlier hovering.
        routeView.points = samplesByKm; routeView.markers = markers; routeView.highlight = -1;
        routeView.invalidate();
        panel.stats = bld.trip;
        panel.samples = samplesByKm;
        int timeCount = samplesByKm.size();
        // Column 0 is copied into its own array so the hover listener can interpolate speed,
        // battery and altitude against time.
        double[] times = new double[timeCount]; for (int i = 0; i < timeCount; i++) times[i] = ((double[]) samplesByKm.get(i))[0];
        panel.times = times;
        int speedCount = samplesByKm.size();
        double[] speeds = new double[speedCount]; for (int i = 0; i < speedCount; i++) speeds[i] = TripUtils.speedOf((double[]) samplesByKm.get(i));
        panel.speeds = speeds;
        panel.percents = TripUtils.column7Values(samplesByKm);
        panel.altitudes = TripUtils.smoothValues(samplesByKm);
        panel.bandValues = TripUtils.consumptionBySpeedBand(samplesByKm);
        // energy ends up null with fewer than two samples, a route under 0.3 km, or no usable
        // counter pair; the hover listener then shows nothing for bins.
        int n = samplesByKm.size();
        VehicleData energy;
        if (n < 2) {
            energy = null;
        } else {
            // Distancia acumulada (km) en cada muestra; los saltos de más de 15 s no suman.
            double[] cumKm = new double[n];
            for (int s = 1; s < n; s++) {
                double[] prev = (double[]) samplesByKm.get(s - 1);
                double[] cur = (double[]) samplesByKm.get(s);
                // The step is mean speed (km/h) times dt over 3600, giving km: 36 and 72 km/h over
                // 10 s gives 54 × 10 / 3600 = 0.15 km. Zero or negative gaps add nothing, so cumKm
                // never decreases.
                double dt = (cur[0] - prev[0]) / 1000.0;
                double step;
                if (dt > 0.0 && dt <= 15.0) {
                    step = (TripUtils.speedOf(prev) + TripUtils.speedOf(cur)) / 2.0 * dt / 3600.0;
                } else {
                    step = 0.0;
                }
                cumKm[s] = cumKm[s - 1] + step;
            }
            int last = n - 1;
            double totalKm = cumKm[last];
            if (!(totalKm < 0.3)) {
                // Ancho de tramo "redondo" (1, 2, 2.5, 5 o 10 por potencia de 10) para unos 40 tramos.
                double target = totalKm / 40.0;
                // For example, totalKm 37 gives target 0.925 and pow 0.1, so the candidates are
                // 0.1, 0.2, 0.25, 0.5 and 1.0; the first one at or above 0.925 is 1.0, giving 37
                // bins. The max guards log10 against zero.
                double pow = Math.pow(10.0, Math.floor(Math.log10(Math.max(target, 1e-06))));
                double[] steps = {1.0, 2.0, 2.5, 5.0, 10.0};
                double binKm = pow * 10.0;
                for (double step : steps) {
                    if (step * pow >= target) {
                        binKm = step * pow;
                        break;
                    }
                }
                // The 1e-09 keeps an exact multiple, such as 40.0 / 1.0, from gaining an extra
                // empty bin through rounding error; at least one bin is always made.
                int bins = Math.max(1, (int) Math.ceil(totalKm / binKm - 1e-09));
                energy = new VehicleData();
                energy.binKm = binKm;
                energy.distanceKm = totalKm;
                energy.used = new double[bins];
                energy.regained = new double[bins];
                energy.pointIndex = new int[bins];
                boolean any = false;
                for (int s = 1; s < n; s++) {
                    double[] prev = (double[]) samplesByKm.get(s - 1);
                    double[] cur = (double[]) samplesByKm.get(s);
                    // A pair counts only if both samples have a non-NaN column 8.
                    if (prev.length >= 9 && cur.length >= 9 && !Double.isNaN(prev[8]) && !Double.isNaN(cur[8])) {
                        double delta = cur[8] - prev[8];
                        // Se descartan saltos grandes y los pares de muestras casi parados.
                        if (!(Math.abs(delta) > 5.0)
                                && (!(TripUtils.speedOf(prev) < 1.0) || !(TripUtils.speedOf(cur) < 1.0))) {
                            // The pair goes to the bin holding the midpoint of its two distances,
                            // clamped to the last bin: 2.9 and 3.1 km with 1 km bins land in bin
                            // 3.
                            int bin = Math.min(bins - 1, (int) ((cumKm[s - 1] + cumKm[s]) / 2.0 / binKm));
                            // With column 9 present, regen is its rise clamped to 0–5, and used is
                            // delta plus regen, floored at zero. For example, delta −0.2 and regen
                            // 0.5 give used 0.3 and regained 0.5. Without column 9, the sign of
                            // delta alone decides.
                            if (prev.length > 9 && cur.length > 9 && !Double.isNaN(prev[9]) && !Double.isNaN(cur[9])) {
                                double regen = Math.max(0.0, Math.min(5.0, cur[9] - prev[9]));
                                energy.used[bin] += Math.max(0.0, delta + regen);
                                energy.regained[bin] += regen;
                            } else if (delta >= 0.0) {
                                energy.used[bin] += delta;
                            } else {
                                energy.regained[bin] -= delta;
                            }
                            any = true;
                        }
                    }
                }
                if (any) {
                    // Para cada tramo, la primera muestra que llega a su punto medio, y los totales.
                    int p = 0;
                    // p only moves forward, so one pass serves all bins. pointIndex[b] is the
                    // first sample at or past the bin's midpoint, capped at the last sample; the
                    // hover listener highlights it on the map.
                    for (int b = 0; b < bins; b++) {
                        double mid = (b + 0.5) * binKm;
                        while (p < last && cumKm[p] < mid) p++;
                        energy.pointIndex[b] = p;
                        energy.totalUsed += energy.used[b];
                        energy.totalRegained += energy.regained[b];
                    }
                } else {
                    energy = null;
                }
            } else {
                energy = null;
            }
        }
        // energy must be set before refreshInfo so the info line reflects the new bins.
        panel.energy = energy;
        panel.refreshInfo();
        // The builder must receive the samples before buildSummary reads them.
        bld.samples = samplesByKm;
        bld.buildSummary();
        double fastSeconds = 0; // segundos a ≥100 km/h, entre muestras separadas como mucho 15 s
        for (int s = 1; s < samplesByKm.size(); s++) {
            double dt = (((double[]) samplesByKm.get(s))[0] - ((double[]) samplesByKm.get(s - 1))[0]) / 1000.0;
            if (dt <= 0 || dt > 15) continue;
            double mid = (TripUtils.speedOf((double[]) samplesByKm.get(s - 1))
                    + TripUtils.speedOf((double[]) samplesByKm.get(s))) / 2;
            // The pair's mean speed decides: 95 and 110 km/h average 102.5, so that gap counts in
            // full.
            if (mid >= 100) fastSeconds += dt;
        }
        // With fewer than two samples the text is "--"; otherwise the duration's digits are drawn
        // smaller by the fixed factor.
        bld.fastTimeText.setText(samplesByKm.size() < 2
                ? "--" : ViewFactory.scaleDigits(AppUtils.formatDuration((long) fastSeconds), 0.6923077f));
    }
}
