/*
 * Simulates a drive as a TripSummary. Speed, altitude and power are pure functions of time in
 * minutes since the epoch. The energy, regen and distance totals are integrated second by second
 * in updateIntegrators. The synchronized getters call updateIntegrators before reading those
 * totals, which also loads them once from the static storage preferences and saves them at most
 * every 15 seconds. State of charge, range, cell and pack readings are then derived from the
 * totals and the current power.
 */
package unnamed;

import android.content.SharedPreferences;

public final class DemoDriveSource implements TripSummary {
    /**
     * Single shared instance; its totals are the state that all getters read.
     */
    public static final DemoDriveSource INSTANCE = new DemoDriveSource();
    public double netKwh = 0.0;
    public long lastUpdateMs = 0;
    public double regenKwh = 0.0;
    public double odoKm = 0.0;

    /** Drive speed (km/h): two sine harmonics, never negative. */
    public static double speedKmh(double t) {
        double base = 62 + 26 * Math.sin(t * 0.9);
        double wave = 12 * Math.sin(t * 2.7);
        return Math.max(0, base + wave);
    }

    /** Terrain altitude (m) around the cruise elevation. */
    public static double baseAltitude(double t) {
        return 1050 + 45 * Math.sin(t * 0.45) + 18 * Math.sin(t * 1.3);
    }

    /** Instantaneous drive power (kW): grade + acceleration + rolling terms. */
    public static double powerKw(double t) {
        double v = speedKmh(t);
        // Central difference over plus and minus 1/60 minute, one second each way: the speed
        // change in km/h divided by 3.6 gives m/s, halved over the two-second span.
        double accelMs2 = (speedKmh(t + 1.0 / 60) - speedKmh(t - 1.0 / 60)) / 3.6 / 2.0;
        // Altitude change over the same two-second window, halved to a per-second rate.
        double gradeKw = (baseAltitude(t + 1.0 / 60) - baseAltitude(t - 1.0 / 60)) / 2.0 * 18639.0 / 1000.0;
        double rollingKw = (v < 1 ? 0.0 : 0.0000125 * v * v * v + 0.055 * v);
        double p = gradeKw + (v / 3.6 * (accelMs2 * 1900.0) / 1000.0 + rollingKw);
        // Positive power is divided by 0.9 and negative power multiplied by 0.7, then 0.5 kW is
        // always added: a raw 9 gives 10.5, a raw -10 gives -6.5.
        return (p >= 0 ? p / 0.9 : p * 0.7) + 0.5;
    }

    @Override
    public synchronized double getSocPercent() {
        updateIntegrators();
        // netKwh modulo 24 maps to a 0..50 drop. For example, 12 gives 78 - 25 = 53. Negative
        // totals count as 0 and give 78.
        double soc = 78.0 - Math.max(0, netKwh) % 24.0 / 48.0 * 100.0;
        return soc;
    }

    @Override
    public double getTotalDrivingTime() { return Double.NaN; }

    @Override
    public synchronized double getTotalElecConsumption() { updateIntegrators(); return netKwh + 1200.0; }

    @Override
    public double getPowerKw() { return powerKw(System.currentTimeMillis() / 60000.0); }

    @Override
    public double getSpeedKmh() { return speedKmh(System.currentTimeMillis() / 60000.0); }

    @Override
    public synchronized double getOdometerKm() {
        updateIntegrators();
        double odo = Math.floor(odoKm * 10) / 10.0;
        return 26845.0 + odo;
    }

    @Override
    public double getTemperature() { return Math.min(21, 17 + Math.floor((System.currentTimeMillis() / 600000) % 5)); }

    public static final int[] lowCellNumbers = {0x2C, 0x2C, 0x2C, 0x2C, 0x0C, 0x57, 0x2C, 0x3F};
    public static final int[] highCellNumbers = {0x13, 0x13, 0x13, 0x65, 0x13, 0x07, 0x3A, 0x13};

    @Override
    public double[] getCellReadings() {
        // Time-based values use the start of the current 10-second window, so calls within a
        // window agree; soc is still read live.
        long win = System.currentTimeMillis() / 10000;
        long t = win * 10000;
        double pwr = powerKw(t / 60000.0);
        double soc = getSocPercent();
        double pack = 3300.0 + (soc - 50.0) * 0.6 - pwr * 0.9;
        double jitter = Math.round(Math.sin(t / 60000.0 * 2.3) * 2 + (4.0 + Math.abs(pwr) * 0.25));
        double low = Math.round(pack - jitter / 2.0);
        double high = jitter + low;
        // Multiplying and shifting the window index, then masking with 7, picks one of the eight
        // table entries per window.
        double lowCell = lowCellNumbers[(int) ((win * 2654435761L >>> 7) & 7)];
        double highCell = highCellNumbers[(int) ((win * 40503L >>> 3) & 7)];
        // Order: low value, low cell, high value, high cell, window start time in ms.
        return new double[]{low, lowCell, high, highCell, t};
    }

    @Override
    public double getElecRangeKm() { return Math.round(getSocPercent() * 4.1); }

    @Override
    public String name() { return "Demo drive"; }

    @Override
    public double[] getPackReadings() {
        // At soc 50 this is 3300 × 104 / 1000 = 343.2.
        double packVolts = ((getSocPercent() - 50.0) * 0.6 + 3300.0) * 104.0 / 1000.0;
        double kw = getPowerKw();
        double loadedVolts = packVolts - 0.09 * kw;
        // Last entry is watts over loaded volts: at 10 kW and soc 50, 10000 / 342.3 ≈ 29.2.
        return new double[]{4.0, 0.0, loadedVolts, kw * 1000.0 / loadedVolts};
    }

    public long lastSaveMs = 0;
    public boolean loaded = false;

    @Override
    public synchronized double getRegenCounter() { updateIntegrators(); return 300.0 + regenKwh; }

    public synchronized void updateIntegrators() {
        long now = System.currentTimeMillis();
        SharedPreferences p = storage;
        // Saved totals load once, and only before any integration has run, so they never overwrite
        // live values.
        if (!loaded && p != null && lastUpdateMs == 0) {
            loaded = true;
            // Doubles are stored as raw long bits because SharedPreferences has no double type.
            netKwh = Double.longBitsToDouble(p.getLong("net", 0));
            regenKwh = Double.longBitsToDouble(p.getLong("regen", 0));
            odoKm = Double.longBitsToDouble(p.getLong("km", 0));
            lastUpdateMs = p.getLong("ms", 0);
        }
        // Restart from now after a long gap or a clock going backwards
        if (lastUpdateMs == 0 || now - lastUpdateMs > 120000 || now < lastUpdateMs) {
            // Rounded down to a whole second so the loop advances on second boundaries; the
            // skipped gap adds nothing to the totals.
            lastUpdateMs = now / 1000 * 1000;
        }
        // Per-second integration between reads
        while (lastUpdateMs + 1000 <= now) {
            lastUpdateMs += 1000;
            double t = lastUpdateMs / 60000.0;
            double kw = powerKw(t);
            // kW × 1/3600 h gives the kWh of a one-second step; speed / 3600 likewise gives km.
            netKwh += kw / 3600.0;
            if (kw < 0) regenKwh += -kw / 3600.0;
            odoKm += speedKmh(t) / 3600.0;
        }
        // At most one save every 15 seconds; apply writes asynchronously.
        if (p != null && now - lastSaveMs > 15000) {
            lastSaveMs = now;
            p.edit().putLong("net", Double.doubleToLongBits(netKwh))
                    .putLong("regen", Double.doubleToLongBits(regenKwh))
                    .putLong("km", Double.doubleToLongBits(odoKm))
                    .putLong("ms", lastUpdateMs).apply();
        }
    }
    /**
     * Must be set before the first integration for saved totals to be loaded.
     */
    public static volatile SharedPreferences storage;
    public static volatile boolean dead;
    @Override
    public double getJourneyKm() { return getOdometerKm(); }
    @Override
    public double getPowerLevel() { return 2.0; }
    @Override
    public String getLastError() { return ""; }
}
