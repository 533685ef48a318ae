package unnamed;

import java.util.Comparator;

/**
 * The kind selects the ordering. Each kind casts to its own element type.
 */
public final class StatComparator implements Comparator {
    public final int kind; public StatComparator(int kind) { this.kind = kind; }
    @Override
    public final int compare(Object a_, Object b_) { switch (kind) {
      case 0: {
        final TripSample2 a = (TripSample2) a_, b = (TripSample2) b_;
        return a.enabled != b.enabled ? (a.enabled ? -1 : 1) : b.count - a.count; } // enabled first, then the higher count
      // Double.compare sorts by ascending distance and places NaN after all numbers.
      case 1: return Double.compare(((TripData) a_).distanceKm, ((TripData) b_).distanceKm);
      case 2: return Double.compare(((TripSample2) a_).primary, ((TripSample2) b_).primary);
      default: { // enabled first, then the higher count, then the smaller primary value
        final TripSample a = (TripSample) a_, b = (TripSample) b_;
        return a.reading.enabled != b.reading.enabled ? (a.reading.enabled ? -1 : 1)
                : (a.reading.count != b.reading.count ? b.reading.count - a.reading.count
                    : Double.compare(a.reading.primary, b.reading.primary)); }
    } }
}
