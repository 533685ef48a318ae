package unnamed;

import android.location.Location;

/** Sensor readings shared across threads through volatile fields. */
public final class SensorState {
    public volatile Location lastLocation;
    public volatile double lastSpeedA = Double.NaN;
    public volatile double lastSpeedB = Double.NaN;
    public volatile double lastSpeedC = Double.NaN;
    public volatile double lastSpeedD = Double.NaN;
    public volatile double lastSpeedE = Double.NaN;
    public volatile double lastAltitude;
    public volatile double lastAccuracy;
    public volatile double lastBearing = Double.NaN;
    /**
     * The array references are final, but their elements have no volatile guarantee across
     * threads.
     */
    public final int[] speedHistogram = new int[256];
    public final int[] accuracyHistogram = new int[256];
    public final int[] bearingHistogram = new int[256];
    public volatile boolean hasFix;
    /** Free storage is running out, so the route points are not saved. */
    public volatile boolean lowStorage;
    public volatile boolean stale;
    public volatile boolean moving;
    public volatile double[] recentSpeeds;
    public volatile double[] history;
    public volatile boolean sampling;
    public volatile String fixSource = "none";
    public volatile boolean running;

    /**
     * Unlike the fields above, this field is not volatile.
     */
    public long lastUpdateTime;
}
