package unnamed;

import java.util.ArrayList;

/**
 * The usual consumption of the recent trips, the yardstick the consumption model, the "kWh per
 * km" fallback and the This Trip badge compare against.
 */
public final class ConsumptionStats {

    /**
     * Median kWh/100km of the newest n finished, comparable trips (Costs.isValid), leaving out
     * the excluded trip (by identity or id). The list is newest first, as the store returns it.
     * NaN when no trip qualifies. Example: 14, 16 and 20 give 16.
     */
    public static double recentConsumption(ArrayList<TripStats> trips, TripStats exclude, int n) {
        ArrayList values = new ArrayList();
        for (TripStats trip : trips) {
            if (values.size() >= n) break;
            if (trip == exclude || (exclude != null && exclude.id != null && exclude.id.equals(trip.id))) continue;
            if (!trip.finished || !Costs.isValid(trip)) continue;
            values.add(Double.valueOf(trip.consumption()));
        }
        return values.isEmpty() ? Double.NaN : TripUtils.median(values);
    }
}
