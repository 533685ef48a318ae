/*
 * Answers the TripSummary queries from a double[] snapshot that ShellSession supplies, fetched
 * anew on each call, where some indices hold readings and others hold the wall-clock millis at
 * which a reading arrived. Most getters return NaN or null when a reading or its time is missing
 * or too old. Speed merges the car's value with the GPS fallback. Running totals pass through the
 * three static PersistedCounters, which share state across instances and persist only once prefs
 * is set. timeInPark keeps per-instance state under a lock, and getPowerLevel depends on it.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.SystemClock;

public final class HelperCarSource implements TripSummary {
    /**
     * Threshold in ms for getPowerLevel; volatile so a change on one thread is seen by readers on
     * others.
     */
    public static volatile long staleMillis = 120000L;
    /**
     * While this is null the counters neither load nor save, and keep their totals only in memory.
     */
    public static volatile SharedPreferences prefs;
    public static final PersistedCounter netCounter = new PersistedCounter("ctr_net");
    public static final PersistedCounter regenCounter = new PersistedCounter("ctr_regen");
    public static final PersistedCounter chargedCounter = new PersistedCounter("ctr_charged");
    public final ShellSession source;
    public final GpsSpeedSource fallback;
    /**
     * Long.MIN_VALUE marks that no park time is being tracked; timeInPark compares index 1 against
     * it to spot a new one.
     */
    public long uptimeBase = Long.MIN_VALUE;
    public long lastFixMillis;

    public HelperCarSource(ShellSession source, GpsSpeedSource fallback) {
        this.source = source;
        this.fallback = fallback;
    }

    /**
     * The speed from the car, or NaN if the car's speed is missing or too old to trust.
     */
    public static double speedFrom(double[] s, long now) {
        // Index 7 is the speed and index 8 the time it arrived; both are needed to judge
        // freshness.
        if (s == null || Double.isNaN(s[7]) || Double.isNaN(s[8])) {
            return Double.NaN;
        }
        long speedTime = (long) s[8];
        long age = now - speedTime;
        // Within three seconds the car's speed is taken as it is, zero included.
        if (age <= 3_000) {
            return s[7];
        }
        /* Beyond three seconds, a speed of at least 20 is still taken for up to a minute when
         * the newest of the times at indices 5, 12 and 14 is later than the speed's and at most
         * five seconds old, and index 14 is no older than twice the time needed for 0.1 at that
         * speed plus three seconds. */
        if (!(s[7] < 20) && age <= 60_000) {
            // The loop only runs for speeds of at least 20; below that speedTime stays at index 8,
            // so the check below fails and NaN is returned after three seconds.
            for (int i = 0; i < 3; i++) {
                int idx = new int[] {5, 12, 14}[i];
                if (!Double.isNaN(s[idx])) {
                    speedTime = Math.max(speedTime, (long) s[idx]);
                }
            }
        }
        if (speedTime > (long) s[8] && now - speedTime <= 5_000) {
            if (Double.isNaN(s[14])) {
                return Double.NaN;
            }
            // Speed here is at least 20, so the division never reaches zero. For 30 the limit is
            // 0.1 / 30 × 3,600,000 × 2 + 3,000 = 27,000 ms.
            if (now - (long) s[14] <= 0.1 / s[7] * 3_600_000.0 * 2 + 3_000) {
                return s[7];
            }
        }
        return Double.NaN;
    }

    @Override
    public double getPowerLevel() {
        double[] snap = source.getSnapshot();
        // NaN at index 0 gives NaN without calling timeInPark, so uptimeBase is left untouched.
        if (snap == null || Double.isNaN(snap[0])) {
            return Double.NaN;
        }
        if ((int) snap[0] != 1) {
            // The call runs only for its side effect of clearing uptimeBase, so the next time
            // index 0 is 1 a new base is taken.
            timeInPark(snap);
            return 2;
        }
        long expired = timeInPark(snap);
        // With the default 120,000, three minutes (180,000) gives 0. A -1 from timeInPark, when
        // index 1 is missing, gives 2.
        return expired < staleMillis ? 2 : 0;
    }

    @Override
    public double getOdometerKm() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return Double.NaN;
        }
        // Index 13 is returned with no freshness check.
        return snap[13];
    }

    @Override
    public double getJourneyKm() {
        return getOdometerKm();
    }

    @Override
    public double getSpeedKmh() {
        // The GPS value is divided by AppUtils.defaultSpeedScale before it is compared with the
        // car's speed.
        double gps = fallback.getSpeedKmh() / AppUtils.defaultSpeedScale;
        double[] snap = source.getSnapshot();
        if (snap == null || Double.isNaN(snap[7]) || Double.isNaN(snap[8])) {
            return gps;
        }
        double car = snap[7];
        long now = System.currentTimeMillis();
        long carAge = now - (long) snap[8];
        double moving = speedFrom(snap, now);
        // A trusted car speed wins unless it is zero while GPS reads above 8, in which case the
        // car's zero is taken to lag behind.
        if (!Double.isNaN(moving)) {
            if (moving != 0 || Double.isNaN(gps) || !(gps > 8)) {
                return moving;
            }
            return gps;
        }
        // A stale zero gives 0 unless GPS reads above 8.
        if (car == 0) {
            if (Double.isNaN(gps) || !(gps > 8)) {
                return 0;
            }
            return gps;
        }
        if (!Double.isNaN(gps)) {
            return gps;
        }
        // Example: the car says 15 and is 5 s old. speedFrom gives NaN because 15 is below 20, the
        // speed is nonzero and GPS is NaN, and 5,000 ≤ 10,000, so 15 is returned.
        return carAge > 10_000 ? Double.NaN : car;
    }

    @Override
    public String getLastError() {
        return fallback.getLastError();
    }

    @Override
    public double getTotalDrivingTime() {
        // No driving time is available from this source, so the result is always NaN.
        return Double.NaN;
    }

    @Override
    public double getTotalElecConsumption() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return Double.NaN;
        }
        /* The net counter, plus the charged counter when the snapshot carries one. */
        double total = netCounter.update(snap[15], snap[16]);
        if (snap.length > 25) {
            // The charged counter is updated even when the net total is NaN, so its offset still
            // follows restarts; its value is added only when both are numbers.
            double charged = chargedCounter.update(snap[25], snap[16]);
            if (!Double.isNaN(charged) && !Double.isNaN(total)) {
                total += charged;
            }
        }
        return total;
    }

    @Override
    public double getSocPercent() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return Double.NaN;
        }
        return snap[11];
    }

    @Override
    public double getPowerKw() {
        double[] snap = source.getSnapshot();
        if (snap == null || Double.isNaN(snap[3]) || Double.isNaN(snap[4]) || Double.isNaN(snap[5])) {
            return Double.NaN;
        }
        // Index 5 is the time of indices 3 and 4; readings more than 15 s old give NaN.
        long age = System.currentTimeMillis() - (long) snap[5];
        if (age > 15_000) {
            return Double.NaN;
        }
        // Example: 400 and 25 give 400 × 25 / 1000 = 10.
        return snap[3] * snap[4] / 1000.0;
    }

    @Override
    public double getElecRangeKm() {
        double[] snap = source.getSnapshot();
        // Zero or a negative range is treated as missing.
        if (snap == null || Double.isNaN(snap[9]) || snap[9] <= 0) {
            return Double.NaN;
        }
        return snap[9];
    }

    @Override
    public double getDisplaySocPercent() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return Double.NaN;
        }
        double raw = snap[11];
        double vehicle = snap.length > 23 ? snap[23] : Double.NaN;
        /* Index 23 is used when it is a percentage within 2 of index 11; otherwise index 11,
         * rounded. */
        if (Double.isNaN(vehicle) || vehicle < 0 || vehicle > 100
                || !Double.isNaN(raw) && Math.abs(vehicle - raw) > 2) {
            // Example: with index 11 at 80.4, an index 23 of 81 is returned, while 85 differs by
            // 4.6 and gives round(80.4) = 80. With index 11 NaN, any index 23 from 0 to 100 is
            // returned.
            return Double.isNaN(raw) ? raw : Math.round(raw);
        }
        return vehicle;
    }

    @Override
    public double getRegenCounter() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return Double.NaN;
        }
        // Index 17 is counted against the start time at index 16, the same one the net counter
        // uses.
        return regenCounter.update(snap[17], snap[16]);
    }

    @Override
    public String name() {
        return "Car events via helper";
    }

    @Override
    public double[] getChargingInfo() {
        double[] snap = source.getSnapshot();
        long now = System.currentTimeMillis();
        if (snap == null || Double.isNaN(snap[4]) || Double.isNaN(snap[5])) {
            return null;
        }
        // A missing state counts as parked.
        boolean parked = Double.isNaN(snap[0]) || (int) snap[0] == 1;
        // Active means parked with index 4 at or below -3.0.
        boolean active = parked && snap[4] <= -3.0;
        long age = now - (long) snap[5];
        boolean socFresh = !Double.isNaN(snap[12]) && now - (long) snap[12] <= 120_000;
        // Readings older than 15 s give null unless the state is active. An active state passes up
        // to 15 minutes, or beyond that while index 12 is at most two minutes old.
        if (age > 15_000 && (!active || age > 15 * 60_000 && !socFresh)) {
            return null;
        }
        // Negating the product makes a negative index 4 yield a positive value; it is only
        // reported while active.
        double usageW = Double.isNaN(snap[3]) ? Double.NaN : -snap[3] * snap[4] / 1000.0;
        return new double[] {active ? 1 : 0, Double.NaN, Double.NaN, active ? usageW : Double.NaN,
            parked ? snap[6] : Double.NaN};
    }

    @Override
    public double[] getPackReadings() {
        double[] snap = source.getSnapshot();
        if (snap == null) {
            return null;
        }
        /* Index 4 is passed on only while the time at index 5 is at most 15 seconds old. */
        double regen = Double.isNaN(snap[2]) ? Double.NaN : (snap[2] >= 2 ? 1 : 0);
        boolean fresh = !Double.isNaN(snap[5]) && System.currentTimeMillis() - (long) snap[5] <= 15_000;
        return new double[] {snap[0], regen, snap[3], fresh ? snap[4] : Double.NaN};
    }

    @Override
    public double getTemperature() {
        double[] snap = source.getSnapshot();
        // The snapshot must reach index 27, the temperature's time, and that time must be at most
        // three hours old.
        if (snap == null || snap.length < 28 || Double.isNaN(snap[26]) || Double.isNaN(snap[27])
                || System.currentTimeMillis() - (long) snap[27] > 3 * 60 * 60_000L) {
            return Double.NaN;
        }
        return snap[26];
    }

    /**
     * Milliseconds since the time at index 1, measured with this phone's elapsed-realtime
     * clock, or -1 when index 0 is not 1 or index 1 is missing.
     */
    public long timeInPark(double[] snap) {
        synchronized (this) {
            // A null snapshot or unknown state returns -1 without clearing uptimeBase; only a
            // known state other than 1 clears it.
            if (snap == null || Double.isNaN(snap[0]) || (int) snap[0] != 1 || Double.isNaN(snap[1])) {
                if (snap != null && !Double.isNaN(snap[0])) {
                    uptimeBase = Long.MIN_VALUE;
                }
                return -1;
            }
            long uptime = SystemClock.elapsedRealtime();
            long fixTime = (long) snap[1];
            if (fixTime != uptimeBase) {
                uptimeBase = fixTime;
                // Converts the wall-clock arrival at index 1 to the elapsed-realtime clock once
                // per new value, so later wall-clock changes don't shift the result. Example:
                // arrived 30,000 ms ago with uptime 1,000,000 gives 970,000, and later calls
                // return uptime minus 970,000.
                lastFixMillis = uptime - Math.max(0, System.currentTimeMillis() - uptimeBase);
            }
            return uptime - lastFixMillis;
        }
    }

    /**
     * The readings at indices 18 to 22, or null when they are missing or the time at index 22
     * is more than five minutes old.
     */
    @Override
    public double[] getCellReadings() {
        double[] snap = source.getSnapshot();
        // Indices 19 and 21 are not checked and may be returned as NaN.
        if (snap == null || snap.length < 23 || Double.isNaN(snap[18]) || Double.isNaN(snap[20])
                || Double.isNaN(snap[22])) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - (long) snap[22]> 5 * 60_000L) {
            return null;
        }
        return new double[] {snap[18], snap[19], snap[20], snap[21], snap[22]};
    }
}
