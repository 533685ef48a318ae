/*
 * Plain holder for one place in a TrackBuffer's stops list.
 */
package unnamed;

public final class TripSample2 {
        public boolean enabled;
        public String label;
        public int population;

        public double distanceKm;

        public double arrivalPercent;
    }
