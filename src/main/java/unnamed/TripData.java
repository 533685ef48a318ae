package unnamed;

/**
 * A place in a reach forecast (RouteFinder.findRoutes). Plain mutable holder; every field starts
 * at Java's default of 0, false or null.
 */
public final class TripData {
    public int index;
    public String name;
    public boolean reachable;
    // the place's population (RoadPack.populations)
    public int population;
    public double distanceKm;
    // kWh to get there
    public double energy;
    public double minutes;
    public double arrivalPercent;
    // an important place (RoadPack.flags): a safe stop whatever its size
    public boolean flag;
}
