/*
 * Works out how much of each finished trip's distance and time belongs to driving. It walks the
 * trip's stored samples in order and sorts each interval into driving or a pending stop.
 * splitDrives loads the trips and builds a splitter for each unsplit trip through fromSamples,
 * which feeds addSample. It then calls flushPending and applyTotals and saves the trip. A static
 * running flag and a shared set of processed trip ids, both guarded by the class lock, keep
 * concurrent calls from working on the same trips.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Splits a trip's samples into driving and stopped phases. Stops shorter than
 * five minutes are counted as driving.
 */
public final class TripSplitter {
    /**
     * True while a pass is underway; a second caller sees it and returns 0 at once.
     */
    public static boolean running;
    /**
     * Ids of trips already attempted in this process, so a trip that failed or had too few samples
     * is not tried again; nothing here removes entries.
     */
    public static final HashSet processedTrips = new HashSet<>();
    public boolean started;
    public long lastTime;
    public boolean lastStopped;
    /**
     * The fields from inStop to stopEnergy describe the stop being measured now, while the drive
     * fields hold the running totals that applyTotals writes out.
     */
    public boolean inStop;
    public double stopDistance;
    public double stopSeconds;
    public double stopEnergy;
    public double driveDistance;
    public double driveSeconds;
    public double driveEnergy;
    public boolean hasOdometer;
    /**
     * NaN until a reading arrives, then kept at the last non-NaN value, so a later delta spans any
     * gap in readings.
     */
    public double lastOdometer = Double.NaN;
    public double lastEnergy = Double.NaN;

    public static int splitDrives(Context context) {
        synchronized (TripSplitter.class) {
            if (running) {
                return 0;
            }
            running = true;
        }
        int n = 0;
        try {
            TripDatabase tripDatabase = TripDatabase.getInstance(context);
            ArrayList<TripStats> trips = tripDatabase.loadTrips();
            int size = trips.size();
            for (int index = 0; index < size; ++index) {
                TripStats tripStats = trips.get(index);
                // A trip is split only when it is finished and its durationCapSeconds is still
                // NaN. applyTotals always sets that field to a number, so saved trips drop out of
                // later passes.
                if (!tripStats.finished || !Double.isNaN(tripStats.durationCapSeconds)) continue;
                synchronized (TripSplitter.class) {
                    if (!processedTrips.add(tripStats.id)) continue;
                }
                ArrayList samples = tripDatabase.tripPoints(tripStats.id);
                if (samples.size() < 2) continue;
                TripSplitter tripSplitter = TripSplitter.fromSamples(samples);
                tripSplitter.flushPending();
                tripSplitter.applyTotals(tripStats);
                tripDatabase.updateTrip(tripStats);
                ++n;
            }
        }
        catch (Throwable throwable) {
            DiagLog.logError("drive split failed", throwable);
        }
        finally {
            synchronized (TripSplitter.class) {
                running = false;
            }
        }
        if (n > 0) {
            DiagLog.log("drive split worked out for " + n + " trip(s)");
        }
        return n;
    }

    public static TripSplitter fromSamples(ArrayList samples) {
        TripSplitter tripSplitter = new TripSplitter();
        for (Object object : samples) {
            double[] row = (double[]) object;
            // Column 5 is preferred for speed, with column 4 as the fallback. Column 8 is passed
            // as the odometer, column 7 as energy and column 0 as the time in milliseconds.
            double speed = Double.isNaN(row[5]) ? row[4] : row[5];
            tripSplitter.addSample(speed, row[8], row[7], (long) row[0]);
        }
        return tripSplitter;
    }

    public final void addSample(double speed, double odometer, double energy, long time) {
        if (Double.isNaN(speed)) {
            return;
        }
        // At or below this speed the car counts as stopped
        boolean stopped = speed <= 3.0;
        if (!this.started) {
            this.started = true;
            this.lastTime = time;
            this.lastStopped = stopped;
            this.lastOdometer = odometer;
            this.lastEnergy = energy;
            this.inStop = stopped;
            this.stopEnergy = 0.0;
            this.stopSeconds = 0.0;
            this.stopDistance = 0.0;
            return;
        }
        long elapsed = time - this.lastTime;
        // A sample with a repeated or earlier timestamp is dropped without moving the baseline.
        if (elapsed <= 0L) {
            return;
        }
        double seconds = elapsed / 1000.0;
        double distance;
        if (!Double.isNaN(odometer) && !Double.isNaN(this.lastOdometer)) {
            distance = odometer - this.lastOdometer;
            this.hasOdometer = true;
        } else {
            distance = 0.0;
        }
        double used;
        if (!Double.isNaN(energy) && !Double.isNaN(this.lastEnergy)) {
            used = this.lastEnergy - energy;
        } else {
            used = 0.0;
        }
        // An interval longer than five minutes next to a stopped sample counts as stopped time,
        // not driving.
        boolean longGap = elapsed > 300000L;
        boolean wasStopped = this.lastStopped;
        if (wasStopped && stopped) {
            stopDistance += distance;
            stopSeconds += seconds;
            stopEnergy += used;
        } else if (wasStopped) {
            if (longGap) {
                stopDistance += distance;
                stopSeconds += seconds;
                stopEnergy += used;
            } else {
                addDrive(distance, seconds, used);
            }
            // Leaving a stop settles the whole stop at once. For example, stopped samples at 0, 60
            // and 240 s followed by moving at 270 s add 30 s of driving, then the 240 s stop is
            // added too, for 270 s in all.
            this.flushPending();
        } else if (stopped) {
            if (longGap) {
                inStop = true;
                stopDistance = distance;
                stopSeconds = seconds;
                stopEnergy = used;
            } else {
                addDrive(distance, seconds, used);
                inStop = true;
                stopEnergy = 0.0;
                stopSeconds = 0.0;
                stopDistance = 0.0;
            }
        } else {
            addDrive(distance, seconds, used);
        }
        this.lastTime = time;
        this.lastStopped = stopped;
        if (!Double.isNaN(odometer)) {
            lastOdometer = odometer;
        }
        if (!Double.isNaN(energy)) {
            lastEnergy = energy;
        }
    }

    /** Ends the current stop, counting it as driving if it was shorter than five minutes. */
    public final void flushPending() {
        if (inStop) {
            double d = stopSeconds;
            // The check is in milliseconds, so 299 s of stop count as driving while 300 s do not.
            // A longer stop is discarded and reaches neither total.
            if (1000.0 * d < 300000.0) {
                addDrive(stopDistance, d, stopEnergy);
            }
        }
        inStop = false;
        stopEnergy = 0.0;
        stopSeconds = 0.0;
        stopDistance = 0.0;
    }

    public final void addDrive(double distance, double seconds, double used) {
        driveDistance += distance;
        driveSeconds += seconds;
        driveEnergy += used;
    }

    public final boolean isShortStop() {
        return inStop && stopSeconds * 1000.0 < 300000.0;
    }

    public final void applyTotals(TripStats tripStats) {
        // energyCap receives the driving distance, or NaN when no pair of samples ever had two
        // odometer readings. A short stop that is still open is added to both values.
        tripStats.energyCap = !hasOdometer ? Double.NaN : driveDistance + (this.isShortStop() ? stopDistance : 0.0);
        tripStats.durationCapSeconds = driveSeconds + (this.isShortStop() ? stopSeconds : 0.0);
    }
}
