package unnamed;

/**
 * Result of RoadPack.nearestSegment: segment index, direction of travel and metres along it.
 */
public final class RoadMatch {
    public int wayIndex;
    public boolean forward;
    // metres along the segment
    public double distance;
}
