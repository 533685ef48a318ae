/*
 * Pairs a fixed start time with a growable list of samples that starts empty.
 */
package unnamed;

import java.util.ArrayList;

public final class TimestampedList<T> {
   public final ArrayList<T> samples;
   public final long startTime;

   public TimestampedList(long start) {
      samples = new ArrayList<T>();
      this.startTime = start;
   }
}
