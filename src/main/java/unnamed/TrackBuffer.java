package unnamed;

import java.util.ArrayList;

/**
 * A "keep to this road" profile (RouteFinder.buildProfile): km along, height and battery level at
 * each sample. The float arrays start empty rather than null, and reserveDistance starts as NaN.
 */
public final class TrackBuffer {
    public float[] distances = new float[0];
    public float[] elevations = new float[0];
    public float[] batteryLevels = new float[0];
    public int pointCount;
    // km where the level reaches 10 %, NaN if it never does
    public double reserveDistance = Double.NaN;
    // the walk ended at a dead end or a sharp turn
    public boolean truncated;

    // places along the road
    public final ArrayList<TripSample2> stops = new ArrayList<TripSample2>();
    public String roadClass;
}
