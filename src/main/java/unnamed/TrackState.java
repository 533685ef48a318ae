package unnamed;

import java.util.ArrayList;

/**
 * A reach forecast (RouteFinder.findRoutes): the level it started from, the places in reach and the
 * "keep to this road" profiles.
 */
public final class TrackState {

    // up to 6 nearest reachable places
    public final ArrayList<TripData> reachable = new ArrayList<TripData>();
    // up to 3 farthest places reached within the 10 % reserve
    public final ArrayList<TripData> safeStops = new ArrayList<TripData>();
    public final ArrayList<TrackBuffer> profiles = new ArrayList<TrackBuffer>();
    // places reached within the reserve
    public int safeCount;
    // battery level (SOC %) the forecast started from
    public double percent;
    // kWh usable down to 10 %
    public double reserveEnergy;
    public double energyPerPercent;
    /**
     * Road height at the position; NaN rather than 0, so a missing height stays distinct from a
     * zero reading.
     */
    public double height = Double.NaN;

    // the first reachable place beyond the reserve
    public TripData firstBeyondReserve;
}
