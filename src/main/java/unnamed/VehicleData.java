package unnamed;

/**
 * Plain holder with public fields; the arrays start out null.
 */
public final class VehicleData {
    public double time;
    public int[] flags;
    public double[] xValues;
    public double[] yValues;

    public double heading;

    public double speed;

    public double distance;
}
