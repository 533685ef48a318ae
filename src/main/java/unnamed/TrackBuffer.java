package unnamed;

import java.util.ArrayList;

/**
 * The float arrays start empty rather than null, and lastValue starts as NaN.
 */
public final class TrackBuffer {
    public float[] xs = new float[0];
    public float[] ys = new float[0];
    public float[] zs = new float[0];
    public int count;
    public double lastValue = Double.NaN;
    public boolean ready;

    public final ArrayList<TripSample> entries = new ArrayList<TripSample>();
    public String label;
}
