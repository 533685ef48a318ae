/*
 * Turns chart interaction into text on the panel's info line and a highlighted point on its route
 * map. onValue handles a time position on a sample chart: it highlights that sample and
 * interpolates speed, battery and altitude at that time. showPointInfo handles an energy bin, or
 * the totals for a negative index, using the bins stored on the panel. Both read arrays the panel
 * holds, so they are only meaningful after those arrays are filled.
 */
package com.torbemex;

import android.view.View;
import android.widget.TextView;

import java.util.Date;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.TripUtils;
import unnamed.ValueListener;
import unnamed.VehicleData;

/** Muestra en la línea de información los datos del punto señalado en la gráfica, o la energía de un tramo. */
public final class ChartHoverListener implements ValueListener {
    /**
     * Must be a TripChartsPanel; both methods cast it on every call.
     */
    public final View view;

    public ChartHoverListener(View view) {
        this.view = view;
    }

    public void showPointInfo(int m) {
        TripChartsPanel panel = (TripChartsPanel) this.view;
            TextView info = panel.infoText; RouteView route = panel.routeView; VehicleData st = panel.energy;
            // Without energy bins, nothing changes, not even the map highlight.
            if (st == null) return;
            String text;
            if (m < 0) {
                route.highlight = -1; route.invalidate();
                text = Strings.format("Below the line: used %1$s kWh \u00b7 above: regained by braking %2$s kWh",
                        AppUtils.formatDouble(st.totalUsed, "%.1f"), AppUtils.formatDouble(st.totalRegained, "%.1f"));
            } else {
                // m is not range-checked, so it must be below the number of bins.
                route.highlight = st.pointIndex[m]; route.invalidate();
                // Bin bounds are m and m+1 times the bin width: m 3 with 0.5 km bins shows "Km 1.5
                // to 2.0".
                text = Strings.format("Km %1$s to %2$s: used %3$s kWh, regained %4$s kWh",
                        AppUtils.formatDouble(m * st.binKm, "%.1f"),
                        AppUtils.formatDouble((m + 1) * st.binKm, "%.1f"),
                        AppUtils.formatDouble(st.used[m], "%.2f"),
                        AppUtils.formatDouble(st.regained[m], "%.2f"));
            }
            info.setText(text);
    }

    @Override public void onValue(int index, double valueX) {
        TripChartsPanel panel = (TripChartsPanel) this.view;
        RouteView route = panel.routeView;
        // The highlight is set before validation, so a negative index also clears the map mark.
        route.highlight = index; route.invalidate();
        // Any invalid position falls back to the panel's default info line.
        if (index < 0 || panel.samples == null || index >= panel.samples.size() || Double.isNaN(valueX)) {
            panel.refreshInfo(); return;
        }
        double speed = TripUtils.interpolate(panel.times, panel.speeds, valueX);
        double percent = TripUtils.interpolate(panel.times, panel.percents, valueX);
        double alt = TripUtils.interpolate(panel.times, panel.altitudes, valueX);
        // valueX is a time on the same scale as panel.times and is also used directly as epoch
        // milliseconds for the clock text.
        StringBuilder r = new StringBuilder(Strings.localizeDigits(panel.timeFormat.format(new Date((long) valueX))));
        r.append("   ").append(Strings.format("%s km/h", AppUtils.formatDouble(speed, "%.0f")));
        // Battery and altitude are omitted when the interpolated value is NaN; speed is always
        // shown.
        if (!Double.isNaN(percent)) r.append("   ").append(Strings.localizeDigits(AppUtils.formatDouble(percent, "%.0f") + "%"));
        if (!Double.isNaN(alt)) r.append("   ").append(Strings.format("%d m", Math.round(alt)));
        panel.infoText.setText(r.toString());
    }
}
