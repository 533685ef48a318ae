/*
 * estimate builds range figures from the car's own reading and from several consumption figures:
 * the trip average, the last 10 km, the busiest speed band, a climb-corrected figure and the
 * planned road ahead. addEstimate turns each consumption figure into a range by dividing it into
 * the remaining energy, which is the battery percent times an energy-per-percent factor. That
 * factor is learned from the trip once at least 8 points have been used, and otherwise comes from
 * the static sharedFactor. After collecting, estimate records the median and the lowest and
 * highest entries with their labels.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Range estimates for a trip: the remaining energy divided by several consumption figures, each kept with its label.
// The median is the headline number; the lowest and highest estimate, with their labels, show the spread.
public final class TripEstimate {
    /**
     * estimates and labels are parallel lists, so index i of one always belongs with index i of
     * the other.
     */
    public final ArrayList<Double> estimates;
    public final ArrayList<String> labels;
    public double median, minimum, maximum;
    public String minimumLabel, maximumLabel;
    // energy per battery percent used when the trip has not yet used enough charge to measure it; NaN means 0.48
    public static volatile double sharedFactor = Double.NaN;
    public static boolean isFinite(double v)
    {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
    /**
     * Sorts a copy, so the caller's list is left unchanged, and its elements must be Doubles. An
     * even count averages the two middle values, so [1, 3, 4, 8] gives 3.5, and an empty list
     * gives NaN.
     */
    public static double medianOf(List values)
    {
        if (values.isEmpty()) return Double.NaN;
        final ArrayList v = new ArrayList(values); Collections.sort(v);
        final int n = v.size(); return n % 2 == 1 ? (Double) v.get(n / 2) : (((Double) v.get(n / 2)) + ((Double) v.get(n / 2 - 1))) / 2.0;
    }
    public TripEstimate()
    {
        this.estimates = new ArrayList<>();
        this.labels = new ArrayList<>();
        // These stay NaN, and the labels stay empty, when estimate collects no figure.
        this.median = this.minimum = this.maximum = Double.NaN;
        this.minimumLabel = this.maximumLabel = "";
    }
    public static TripEstimate estimate(TripData2 data, double batteryPercent, double carRangeKm, TripStats stats)
    {
        final TripEstimate result = new TripEstimate();
        // The car's figure is added directly and skips addEstimate's 4 to 60 consumption filter.
        if (isFinite(carRangeKm) && carRangeKm > 0.0)
        {
            final String label = Strings.translate("Car's estimate");
            result.estimates.add(carRangeKm);
            result.labels.add(label);
        }
        // The trip-based figures need at least two samples, totals and a positive, finite battery
        // percent.
        if (data != null && data.count > 1 && data.hasTotals && isFinite(batteryPercent) && batteryPercent > 0.0)
        {
            // Starts as the last cumulative sample distance and may be replaced by
            // stats.distanceKm below.
            double distance = data.distance();
            // the first usable battery level of the trip
            double startPercent = Double.NaN;
            for (int i = 0; i < data.count; i++)
            {
                // The loop does not stop early, but only the first positive, finite level is kept.
                if (!isFinite(startPercent) && isFinite(data.batteryLevels[i]) && data.batteryLevels[i] > 0.0)
                    startPercent = data.batteryLevels[i];
            }
            // median altitude over the first and over the last minute of samples
            double[] altitudeEnds = null;
            if (data.hasAltitude)
            {
                final double[] times = data.timestamps;
                final double[] altitudes = data.altitudes;
                // Index of the first and last finite altitude, or -1 when there is none.
                int last = -1, first = -1;
                for (int i = 0; i < data.count; i++)
                {
                    if (isFinite(altitudes[i]))
                    {
                        if (first < 0) first = i;
                        last = i;
                    }
                }
                if (first >= 0)
                {
                    final ArrayList startAltitudes = new ArrayList(), endAltitudes = new ArrayList();
                    for (int i = first; i <= last; i++)
                    {
                        if (isFinite(altitudes[i]))
                        {
                            // A sample counts for the start if it lies within 60000 timestamp
                            // units of the first finite sample, and for the end if it lies within
                            // 60000 of the last; on a short trip one sample can land in both
                            // lists.
                            if (times[i] - times[first] <= 60000.0) startAltitudes.add(altitudes[i]);
                            if (times[last] - times[i] <= 60000.0) endAltitudes.add(altitudes[i]);
                        }
                    }
                    altitudeEnds = new double[]{medianOf(startAltitudes), medianOf(endAltitudes)};
                }
            }
            final double startAltitude = altitudeEnds == null ? Double.NaN : altitudeEnds[0];
            final double endAltitude = altitudeEnds == null ? Double.NaN : altitudeEnds[1];
            final int lastIndex = data.count - 1;
            // Net energy of the series: the last cumulative energy used minus the last cumulative
            // energy regenerated.
            double energyUsed = data.energyUsed[lastIndex] - data.energyRegenerated[lastIndex];
            double consumption;
            if (stats != null)
            {
                double statsEnergy = stats.energyUsed();
                consumption = stats.consumption();
                // The stats' distance is used only when its energy and consumption are both
                // finite; otherwise both fall back to the series' net energy and average
                // consumption.
                if (stats.distanceKm > 0.0 && isFinite(statsEnergy) && isFinite(consumption))
                    distance = stats.distanceKm;
                else
                {
                    statsEnergy = energyUsed;
                    consumption = data.averageConsumption;
                }
                // A positive start SOC from stats overrides the first battery level found in the
                // samples.
                if (isFinite(stats.startSoc) && stats.startSoc > 0.0)
                    startPercent = stats.startSoc;
                energyUsed = statsEnergy;
            }
            else
                consumption = data.averageConsumption;
            double energyPerPercent = sharedFactor;
            if (!isFinite(energyPerPercent)) energyPerPercent = 0.48;
            if (isFinite(startPercent))
            {
                final double percentUsed = startPercent - batteryPercent;
                // Learns the factor only after at least 8 points have been used, clamped to 0.3 to
                // 0.8; for example, 12 energy over 20 points gives 0.6.
                if (percentUsed >= 8.0 && energyUsed > 0.0)
                    energyPerPercent = Math.max(0.3, Math.min(0.8, energyUsed / percentUsed));
            }
            // With a factor of 0.6 at 50 %, 30 energy units remain.
            final double remaining = energyPerPercent * batteryPercent;
            // Below 3 km only the car's figure, if any, is kept.
            if (distance >= 3.0)
            {
                result.addEstimate(remaining, consumption, Strings.translate("Trip average"));
                // consumption samples of the last 10 km, at least 0.25 km apart
                final ArrayList recent = new ArrayList();
                final double total = data.distance();
                double lastAdded = -1.0;
                for (int i = 0; i < data.count; i++)
                {
                    // Takes samples from total - 10 onward that are at least 0.25 apart; lastAdded
                    // starts at -1, so the first qualifying sample is always taken. With a total
                    // of 25, samples from 15 onward qualify.
                    if (!(data.distances[i] < total - 10.0) && isFinite(data.consumptionSamples[i]) && !(data.distances[i] - lastAdded < 0.25))
                    {
                        recent.add(data.consumptionSamples[i]);
                        lastAdded = data.distances[i];
                    }
                }
                // Needs a trip of at least 20 km and at least 4 spaced samples.
                if (total >= 20.0 && recent.size() >= 4)
                    result.addEstimate(remaining, medianOf(recent), Strings.translate("Last 10 km"));
                if (data.speedConsumption != null)
                {
                    // the speed band with the most samples (at least 3)
                    int best = -1;
                    for (int i = 0; i < data.speedCounts.length; i++)
                    {
                        final double samples = data.speedCounts[i];
                        // The strict > keeps the lowest-index band when counts tie.
                        if (samples >= 3.0 && (best < 0 || samples > data.speedCounts[best])) best = i;
                    }
                    // The index is checked against speedConsumption, and BAND_LABELS is read with
                    // the same index.
                    if (best >= 0 && best < data.speedConsumption.length)
                        result.addEstimate(remaining, data.speedConsumption[best], Strings.format("At %s km/h", Strings.displayText(TripUtils.BAND_LABELS[best])));
                }
                if (isFinite(startAltitude) && isFinite(endAltitude) && distance >= 10.0)
                {
                    final double climb = endAltitude - startAltitude;
                    // Net height changes under 10 m are ignored.
                    if (Math.abs(climb) >= 10.0)
                    {
                        // 18639 J per metre of climb, in kWh; climbing costs /0.9, descending gives back 70 %
                        final double climbEnergy = 18639.0 * climb / 3.6E06;
                        // A 100 m climb gives 18639 * 100 / 3.6E06 = 0.518 energy units, which
                        // becomes 0.575 after / 0.9; over 50 km that subtracts 1.15 from the
                        // consumption per 100 km.
                        result.addEstimate(remaining, consumption - (climb > 0.0 ? climbEnergy / 0.9 : climbEnergy * 0.7) / distance * 100.0,
                                Strings.translate("On a level road"));
                    }
                }
                // Only a trip that is not finished gets the road-ahead figure.
                if (stats != null && !stats.finished)
                {
                    // consumption along the single planned route, over its first 150 km (at least 10 km)
                    final TrackState plan = AppState.activeSession;
                    double aheadConsumption;
                    if (plan != null)
                    {
                        final ArrayList routes = plan.profiles;
                        if (routes.size() == 1 && plan.energyPerPercent > 0.0)
                        {
                            final TrackBuffer route = (TrackBuffer) routes.get(0);
                            int end = -1;
                            // The loop stops at the first route point beyond 150, so end is the
                            // last point before it.
                            for (int i = 0; i < route.pointCount && route.distances[i] <= 150.0; i++) end = i;
                            if (end >= 1 && !(route.distances[end] < 10.0))
                                aheadConsumption = (route.batteryLevels[0] - route.batteryLevels[end]) * plan.energyPerPercent / route.distances[end] * 100.0;
                            else
                                aheadConsumption = Double.NaN;
                        }
                        else
                            aheadConsumption = Double.NaN;
                    }
                    else
                        aheadConsumption = Double.NaN;
                    // A NaN here is rejected by addEstimate, so no road-ahead entry is added.
                    result.addEstimate(remaining, aheadConsumption, Strings.translate("Road ahead"));
                }
            }
        }
        // With no estimates, the NaN values and empty labels from the constructor remain.
        if (!result.estimates.isEmpty())
        {
            int low = 0, high = 0;
            for (int i = 0; i < result.estimates.size(); i++)
            {
                // The strict comparisons keep the first index on ties, so the earlier label wins.
                if (result.estimates.get(i) < result.estimates.get(low)) low = i;
                if (result.estimates.get(i) > result.estimates.get(high)) high = i;
            }
            // The median covers every kept entry, including the car's own figure.
            result.median = medianOf(result.estimates);
            result.minimum = result.estimates.get(low);
            result.maximum = result.estimates.get(high);
            result.minimumLabel = result.labels.get(low);
            result.maximumLabel = result.labels.get(high);
        }
        return result;
    }
    public final void addEstimate(double energy, double consumption, String label)
    {
        // Rejects non-finite values and anything outside 4 to 60; 30 energy units at 15 per 100 km
        // gives 200 km.
        if (!isFinite(consumption) || consumption < 4.0 || consumption > 60.0) return;
        this.estimates.add(energy / consumption * 100.0);
        this.labels.add(label);
    }
}
