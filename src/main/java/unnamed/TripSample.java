package unnamed;

/**
 * Plain mutable holder pairing a reading with its index and distance.
 */
public final class TripSample {
    public Milestone reading;
    public int index;
    public float distance;
}
