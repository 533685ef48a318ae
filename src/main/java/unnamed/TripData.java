package unnamed;

/**
 * Plain mutable holder; every field starts at Java's default of 0, false or null.
 */
public final class TripData {
    public int id;
    public String name;
    public boolean valid;
    public int count;
    public double startValue;
    public double endValue;
    public double minValue;
    public double maxValue;
    public boolean complete;
}
