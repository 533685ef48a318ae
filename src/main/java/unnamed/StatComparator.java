/*
 * Orders trip records by one of four rules, chosen by kind. Kind 0 and the default put enabled
 * entries first and then larger populations, and the default also breaks ties by the nearer
 * distanceKm. Kinds 1 and 2 sort by ascending distanceKm.
 */
package unnamed;

import java.util.Comparator;

public final class StatComparator implements Comparator {
    public final int kind; public StatComparator(int kind) { this.kind = kind; }
    @Override
    public final int compare(Object a_, Object b_) { switch (kind) {
      case 0: {
        final TripSample2 a = (TripSample2) a_, b = (TripSample2) b_;
        // b.population - a.population is positive when b is larger, so larger populations sort
        // earlier.
        return a.enabled != b.enabled ? (a.enabled ? -1 : 1) : b.population - a.population; } // enabled first, then the larger population
      // Kind 1 casts to TripData and kind 2 to TripSample2, so the list's element type must match
      // the kind.
      case 1: return Double.compare(((TripData) a_).distanceKm, ((TripData) b_).distanceKm);
      case 2: return Double.compare(((TripSample2) a_).distanceKm, ((TripSample2) b_).distanceKm);
      default: { // enabled first, then the larger population, then the nearer stop
        final TripSample a = (TripSample) a_, b = (TripSample) b_;
        return a.reading.enabled != b.reading.enabled ? (a.reading.enabled ? -1 : 1)
                : (a.reading.population != b.reading.population ? b.reading.population - a.reading.population
                    : Double.compare(a.reading.distanceKm, b.reading.distanceKm)); }
    } }
}
