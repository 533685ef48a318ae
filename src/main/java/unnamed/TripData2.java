package unnamed;

// Per-sample series of one trip, as used by the range estimate.
public final class TripData2 {
    public int count;
    public double[] timestamps, speeds, batteryLevels, altitudes, distances, powerKw;
    public double[] energyUsed, energyRegenerated, slopePercent, consumptionSamples;
    public boolean hasAltitude, hasEnergy, hasTotals;
    public double[] speedConsumption, speedCounts;  // per speed band: consumption and number of samples
    public double averageConsumption;
    public TripStats summary;
    /**
     * Distance at the last sample, or 0 with no samples; count must not exceed the length of
     * distances.
     */
    public final double distance()
    {
        return count == 0 ? 0.0 : distances[count - 1];
    }
}
