/*
 * Supplies trip telemetry from GPS alone. Only speed comes from the location tracker's last fix,
 * every other reading is NaN, and the error text reports whether the tracker is listening.
 */
package unnamed;

import android.location.Location;

public final class GpsSpeedSource implements TripSummary {
    public final LocationTracker locator;

    public GpsSpeedSource(LocationTracker locator) {
        this.locator = locator;
    }

    @Override
    public final double getSpeedKmh() {
        Location fix = locator.lastLocation(4000);
        if (fix != null && fix.hasSpeed()) {
            // Location speed is in m/s, and 3.6 converts it to km/h. For example, 2 m/s gives 7.2
            // km/h, which is kept, while 0.8 m/s gives 2.88 km/h, which is under 3 and reported as
            // 0.
            double v = fix.getSpeed() * 3.6D;
            return v < 3.0D ? 0 : v;
        }
        // NaN when there is no fix or the fix carries no speed.
        return Double.NaN;
    }

    @Override public final double getSocPercent() { return Double.NaN; }
    @Override public final double getPowerLevel() { return Double.NaN; }
    @Override public final double getOdometerKm() { return Double.NaN; }
    @Override public final double getTotalDrivingTime() { return Double.NaN; }
    @Override public final double getTotalElecConsumption() { return Double.NaN; }
    @Override public final String name() { return "GPS only"; }
    @Override public final String getLastError() { return locator.listening ? "" : "GPS not running"; }
}
