package unnamed;

import java.util.ArrayList;

/**
 * Position, counters and collected lists of a track being built.
 */
public final class TrackState {

    public final ArrayList samples = new ArrayList();
    public final ArrayList pauses = new ArrayList();
    public final ArrayList markers = new ArrayList();
    public int count;
    public double latitude;
    public double longitude;
    public double altitude;
    /**
     * NaN rather than 0, so a missing accuracy stays distinct from a zero reading.
     */
    public double accuracy = Double.NaN;

    public Junction currentSegment;
}
