/*
 * Plain data holder with public fields and no logic of its own.
 */
package unnamed;

public final class VehicleData {
    public double binKm;
    public int[] pointIndex;
    public double[] used;
    public double[] regained;

    public double totalUsed;

    public double totalRegained;

    public double distanceKm;
}
