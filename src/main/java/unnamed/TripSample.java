/*
 * Holds one reading together with its index and a distance.
 */
package unnamed;

public final class TripSample {
    public TripSample2 reading;
    public int index;
    public float distance;
}
