/*
 * Holds one trip's start and end readings, most of them NaN until set, and derives from them
 * energy, consumption, duration and speed. The difference methods return NaN when either end is
 * NaN and clamp energy, regen and odometer at zero. consumption builds on effectiveEnergyUsed,
 * which limits energyUsed by energyCap. addTemperatureSample keeps the weighted mean that
 * temperatureWeight accumulates.
 */
package unnamed;

// A trip's summary values and the figures derived from them.
public final class TripStats {
    /**
     * temperatureWeight is the total weight behind averageTemperature, and it grows with each
     * accepted temperature sample.
     */
    public double temperatureWeight; public int hardAccelCount, hardBrakeCount;
    public String id; public long startMillis, endMillis, lastMillis; public boolean finished;
    public double distanceKm, ascentM; public long pausedMillis; public double movingSeconds, maxPower, maxSpeed;
    public String note = "";
    public double startRangeKm = Double.NaN, endRangeKm = Double.NaN, startOdometer = Double.NaN, endOdometer = Double.NaN;
    public double startSoc = Double.NaN, endSoc = Double.NaN, startEnergy = Double.NaN, endEnergy = Double.NaN;
    public double startTemperature = Double.NaN, endTemperature = Double.NaN, minTemperature = Double.NaN, maxTemperature = Double.NaN;
    public double startRegen = Double.NaN, endRegen = Double.NaN, energyCap = Double.NaN, durationCapSeconds = Double.NaN;
    public double startDisplayPercent = Double.NaN, endDisplayPercent = Double.NaN, minAltitude = Double.NaN, maxAltitude = Double.NaN;
    public double firstTemperature = Double.NaN, averageTemperature = Double.NaN, lastTemperature = Double.NaN;
    public double heatingEnergy = Double.NaN, coolingEnergy = Double.NaN, auxEnergy = Double.NaN, idleEnergy = Double.NaN;
    // the columns with no slot above: idle_s, start/end position, the fuel/EV/HEV counters, speed_km, journey_acc, journey_last
    public double idleSeconds, startLat = Double.NaN, startLon = Double.NaN, endLat = Double.NaN, endLon = Double.NaN;
    public double fuelStart = Double.NaN, fuelEnd = Double.NaN, evStart = Double.NaN, evEnd = Double.NaN, hevStart = Double.NaN, hevEnd = Double.NaN;
    public double speedKm = Double.NaN, journeyAcc = Double.NaN, journeyLast = Double.NaN;

    /**
     * Negative differences become 0, so a counter that drops never yields negative energy.
     */
    public static double clampedDifference(double start, double end)
    {
        if (!Double.isNaN(start) && !Double.isNaN(end))
            return Math.max(0.0, end - start);
        return Double.NaN;
    }

    // keeps the first and last value and a running mean weighted by the given weight
    public final void addTemperatureSample(double value, double weight)
    {
        if (!Double.isNaN(value) && weight > 0.0)
        {
            if (Double.isNaN(firstTemperature))
                firstTemperature = value;
            lastTemperature = value;
            if (!Double.isNaN(averageTemperature))
            {
                final double previousWeight = temperatureWeight;
                // When there is no earlier weight, the new sample replaces the mean; otherwise a
                // mean of 10 at weight 2, plus 16 at weight 1, gives (16 + 20) / 3 = 12.
                if (!(previousWeight <= 0.0))
                    value = (value * weight + averageTemperature * previousWeight) / (previousWeight + weight);
            }
            averageTemperature = value;
            temperatureWeight += weight;
        }
    }

    public final double averageSpeedKmh()
    {
        final double seconds = movingSeconds;
        // Moving times of 5 s or less give 0, which avoids huge speeds from tiny divisors, and a
        // positive maxSpeed caps the average.
        if (seconds <= 5.0)
            return 0.0;
        final double average = distanceKm / (seconds / 3600.0);
        if (maxSpeed > 0.0)
            return Math.min(average, maxSpeed);
        return average;
    }

    public final double effectiveEnergyUsed()
    {
        final double used = energyUsed();
        // With no cap the result is the raw usage; with a cap, usage of 8 and a cap of 5 give 5,
        // and missing usage returns the cap clamped at 0.
        if (Double.isNaN(energyCap))
            return used;
        if (Double.isNaN(used))
            return Math.max(0.0, energyCap);
        return Math.min(used, Math.max(0.0, energyCap));
    }

    public final long effectiveDurationSeconds()
    {
        if (Double.isNaN(durationCapSeconds))
            return durationSeconds();
        return Math.min(durationSeconds(), Math.round(durationCapSeconds));
    }

    public final long durationSeconds()
    {
        long end;
        // A trip that is not finished, or has no end time, runs to lastMillis; a negative span
        // gives 0, and the division drops partial seconds.
        if (!finished || (end = endMillis) <= 0L)
            end = lastMillis;
        return Math.max(0L, (end - startMillis) / 1000L);
    }

    public final double consumption()
    {
        final double used = effectiveEnergyUsed();
        // Distances under 0.5 give NaN; 6 energy units over 40 km gives 15 per 100 km.
        if (!Double.isNaN(used) && !(distanceKm < 0.5))
            return used / distanceKm * 100.0;
        return Double.NaN;
    }

    public final double energyUsed()
    {
        if (!Double.isNaN(startEnergy) && !Double.isNaN(endEnergy))
            return Math.max(0.0, endEnergy - startEnergy);
        return Double.NaN;
    }

    public final double regenEnergy()
    {
        return clampedDifference(startRegen, endRegen);
    }

    public final double odometerDistance()
    {
        if (!Double.isNaN(startOdometer) && !Double.isNaN(endOdometer))
            return Math.max(0.0, endOdometer - startOdometer);
        return Double.NaN;
    }

    public final double energyAboveCap()
    {
        final double used = energyUsed();
        if (!Double.isNaN(used) && !Double.isNaN(energyCap))
            return Math.max(0.0, used - Math.max(0.0, energyCap));
        return Double.NaN;
    }

    public final double displayPercentUsed()
    {
        // Unlike the energy differences, this is not clamped and can be negative if the level
        // rose.
        if (!Double.isNaN(startDisplayPercent) && !Double.isNaN(endDisplayPercent))
            return startDisplayPercent - endDisplayPercent;
        return Double.NaN;
    }

    public final double socUsed()
    {
        // Also unclamped, so charging during the trip makes the result negative.
        if (!Double.isNaN(startSoc) && !Double.isNaN(endSoc))
            return startSoc - endSoc;
        return Double.NaN;
    }
}
