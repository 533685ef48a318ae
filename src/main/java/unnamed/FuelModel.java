package unnamed;

import java.util.ArrayList;

// Consumption model: a per-100-km speed curve scaled by a learned factor, plus the energy of climbs and descents.
// Immutable; the learning methods return a new model.
public final class FuelModel {
    public final double scale;         // correction of the speed curve, 1.0 = the table as it is
    public final double climbRatio;
    public final double baseRate;      // measured-to-expected correction, 1.0 until learned
    public FuelModel(double scale, double climbRatio, double baseRate)
    {
        this.scale = scale;
        this.climbRatio = climbRatio;
        this.baseRate = baseRate;
    }

    // consumption per 100 km at the listed speeds
    public static final double[] speedPoints = {30, 50, 70, 90, 110, 130};
    public static final double[] ratePoints = {11, 10.5, 12, 14.5, 17.5, 21.5};
    public static final double[] cruiseFactors = {110, 90, 75, 65, 55, 45};

    // The scale follows the typical consumption of trips at a similar temperature (within 8 degrees), relative to 13.5; all trips are used
    // when there is no temperature or no similar trip gives a value.
    public static FuelModel fromTrips(ArrayList recentDrivenTrips, double temperature)
    {
        double typical;
        if (!Double.isNaN(temperature))
        {
            final ArrayList similar = new ArrayList();
            final int size = recentDrivenTrips.size();
            for (int i = 0; i < size; i++)
            {
                final TripStats trip = (TripStats) recentDrivenTrips.get(i);
                if (!Double.isNaN(trip.averageTemperature) && Math.abs(trip.averageTemperature - temperature) <= 8.0)
                    similar.add(trip);
            }
            typical = ConsumptionStats.recentConsumption(similar, null, 20);
            if (Double.isNaN(typical))
                typical = ConsumptionStats.recentConsumption(recentDrivenTrips, null, 20);
        }
        else
            typical = ConsumptionStats.recentConsumption(recentDrivenTrips, null, 20);
        // The scale is typical consumption over 13.5, clamped to 0.75..1.4. For example, 16.2
        // gives 1.2, and 21 gives 1.556, clamped to 1.4.
        return new FuelModel(!Double.isNaN(typical) && !(typical <= 0.0) ? Math.max(0.75, Math.min(1.4, typical / 13.5)) : 1.0,
                TripUtils.medianRatio(recentDrivenTrips), 1.0);
    }

    /**
     * Linear interpolation between the table points, held flat below 30 and above 130. For
     * example, 60 gives 10.5 + 10 × 1.5 / 20 = 11.25 before scaling.
     */
    public final double interpolateRate(double avgSpeed)
    {
        double curve;
        if (avgSpeed <= speedPoints[0])
            curve = ratePoints[0];
        else
        {
            curve = ratePoints[ratePoints.length - 1];
            for (int i = 1; i < speedPoints.length; i++)
            {
                if (avgSpeed <= speedPoints[i])
                {
                    curve = (avgSpeed - speedPoints[i - 1]) * (ratePoints[i] - ratePoints[i - 1]) / (speedPoints[i] - speedPoints[i - 1]) + ratePoints[i - 1];
                    break;
                }
            }
        }
        return curve * scale;
    }

    // Energy for a distance at one speed with a net climb: a fixed load over the driving time, the curve's driving share at
    // 0.9 efficiency, and 18639 J per metre of climb (in kWh); a net descent gives back 70 %.
    public final double consumptionPerKm(double distanceM, double ascentM, double avgSpeed)
    {
        final double fixedLoad = 0.8 / (1000.0 * avgSpeed);
        final double net = ascentM * 18639.0 / 3.6E06 + (interpolateRate(avgSpeed) / 100000.0 - fixedLoad) * 0.9 * distanceM;
        return fixedLoad * distanceM + (net > 0.0 ? net / 0.9 : net * 0.7);
    }

    public final FuelModel withBaseRate(double measuredDistanceKm, double measured, double expected)
    {
        if (measuredDistanceKm >= 10.0 && measured > 0.0 && expected > 0.0)
        {
            // The ratio is clamped to 0.7..1.4, so one segment cannot move the base far.
            final double segmentRatio = Math.max(0.7, Math.min(1.4, measured / expected));
            // no movement before 10 km, full weight (0.8) from 50 km
            final double weight = Math.min(1.0, (measuredDistanceKm - 10.0) / 40.0) * 0.8;
            final double updatedBase = weight * segmentRatio + (1.0 - weight) * baseRate;
            // Rounded to steps of 0.02. For example, 30 km at ratio 1.2 gives weight 0.4, so 0.4 ×
            // 1.2 + 0.6 × 1.0 = 1.08.
            return new FuelModel(scale, climbRatio, Math.round(updatedBase * 50.0) / 50.0);
        }
        return this;
    }

    public final FuelModel withScale(double flatKm, double measured, double ascentM, double avgSpeedKmh)
    {
        if (flatKm >= 10.0 && !Double.isNaN(measured) && avgSpeedKmh >= 20.0)
        {
            final double climb = (Double.isNaN(ascentM) ? 0.0 : ascentM) * 18639.0 / 3.6E06;
            final double measuredRate = (measured - (climb > 0.0 ? climb / 0.9 : climb * 0.7)) / flatKm * 100.0;
            // Dividing by the scale compares the measurement with the unscaled table.
            final double currentRate = interpolateRate(avgSpeedKmh) / scale;
            if (measuredRate > 0.0 && currentRate > 0.0)
            {
                final double segmentRatio = Math.max(0.6, Math.min(1.6, measuredRate / currentRate));
                // no movement before 10 km, full weight (0.8) from 50 km
                final double weight = Math.min(1.0, (flatKm - 10.0) / 40.0) * 0.8;
                // The result is rounded to steps of 0.02 and blended with the current scale by the
                // same distance weight as withBaseRate.
                final double updated = Math.round((weight * segmentRatio + (1.0 - weight) * scale) * 50.0) / 50.0;
                return new FuelModel(updated, climbRatio, baseRate);
            }
        }
        return this;
    }
}
