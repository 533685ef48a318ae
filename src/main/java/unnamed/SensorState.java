package unnamed;

import android.location.Location;

/** Sensor readings shared across threads through volatile fields. */
public final class SensorState {
    /** The newest GPS fix. */
    public volatile Location lastLocation;
    /** Speed km/h. */
    public volatile double speedKmh = Double.NaN;
    /** Battery SoC %. */
    public volatile double socPercent = Double.NaN;
    /** Battery % as the car shows it. */
    public volatile double displaySocPercent = Double.NaN;
    /** Outside temperature °C. */
    public volatile double outsideTemp = Double.NaN;
    /** Battery power kW, + out of the battery. */
    public volatile double powerKw = Double.NaN;
    /** The car's range estimate km. */
    public volatile double rangeKm;
    /** The trip's highest traction power and highest regen power, kW (both positive). */
    public volatile double peakTractionKw;
    public volatile double peakRegenKw = Double.NaN;
    /**
     * The array references are final, but their elements have no volatile guarantee across
     * threads.
     */
    public final int[] cellLowCounts = new int[256];  // per cell number: times it was the lowest
    public final int[] accuracyHistogram = new int[256];
    public final int[] cellLean = new int[256];  // per cell number: < 0 leans low, > 0 high
    /** A GPS fix under 10 s old. */
    public volatile boolean hasFix;
    /** Free storage is running out, so the route points are not saved. */
    public volatile boolean lowStorage;
    public volatile boolean stale;
    /** The last fix was rejected as a jump: "GPS disturbed". */
    public volatile boolean gpsDisturbed;
    /** Pack readings {gear, park signal, volts, amps}, and cells {min mV, its number, max mV, its number, time}. */
    public volatile double[] packReadings;
    public volatile double[] cellReadings;
    /** GPS on; the car data source's name; the recorder service running. */
    public volatile boolean gpsOn;
    public volatile String sourceName = "none";
    public volatile boolean running;

    /**
     * Unlike the fields above, this field is not volatile.
     */
    public long lastUpdateTime;
}
