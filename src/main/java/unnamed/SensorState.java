package unnamed;

import android.location.Location;

/** Sensor readings shared across threads through volatile fields. */
public final class SensorState {
    /** The newest GPS fix. The names below are kept from the renaming; each says what it holds. */
    public volatile Location lastLocation;
    /** Speed km/h. */
    public volatile double lastSpeedA = Double.NaN;
    /** Battery SoC %. */
    public volatile double lastSpeedB = Double.NaN;
    /** Battery % as the car shows it. */
    public volatile double lastSpeedC = Double.NaN;
    /** Outside temperature °C. */
    public volatile double lastSpeedD = Double.NaN;
    /** Battery power kW, + out of the battery. */
    public volatile double lastSpeedE = Double.NaN;
    /** The car's range estimate km. */
    public volatile double lastAltitude;
    /** The trip's highest traction power and highest regen power, kW (both positive). */
    public volatile double lastAccuracy;
    public volatile double lastBearing = Double.NaN;
    /**
     * The array references are final, but their elements have no volatile guarantee across
     * threads.
     */
    public final int[] speedHistogram = new int[256];  // per cell number: times it was the lowest
    public final int[] accuracyHistogram = new int[256];
    public final int[] bearingHistogram = new int[256];  // per cell number: < 0 leans low, > 0 high
    /** A GPS fix under 10 s old. */
    public volatile boolean hasFix;
    /** Free storage is running out, so the route points are not saved. */
    public volatile boolean lowStorage;
    public volatile boolean stale;
    /** The last fix was rejected as a jump: "GPS disturbed". */
    public volatile boolean moving;
    /** Pack readings {gear, park signal, volts, amps}, and cells {min mV, its number, max mV, its number, time}. */
    public volatile double[] recentSpeeds;
    public volatile double[] history;
    /** GPS on; the car data source's name; the recorder service running. */
    public volatile boolean sampling;
    public volatile String fixSource = "none";
    public volatile boolean running;

    /**
     * Unlike the fields above, this field is not volatile.
     */
    public long lastUpdateTime;
}
