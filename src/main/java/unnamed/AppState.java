/*
 * Static state shared across the app: a single-thread executor for background work, a handler
 * bound to the main looper, and fields for the current source, the active session, the reader, the
 * last position and distance, and the cached model values. setSource clears the session and
 * increments revision whenever the source changes or a session is still set.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppState {
   /**
    * Having one thread means submitted jobs run one at a time, in the order they were submitted.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());
   public static String source = "";
   public static int revision;
   public static TrackState activeSession;
   public static RouteFinder currentReader;
   public static String tripId;
   public static boolean busy;
   /**
    * NaN marks a value not yet known; isFinite rejects it along with the infinities.
    */
   public static double lastLatitude = Double.NaN;
   public static boolean stationary;
   public static long lastStartTime;
   public static double lastLongitude = Double.NaN;
   public static double lastDistance = Double.NaN;
   public static double lastElapsed = Double.NaN;
   public static double movingDistance;
   // ReachTask: the model's scale, climbRatio and baseRate that currentReader was built with
   public static double cachedScale = Double.NaN;
   public static double movingHours;
   public static double expectedHours;
   public static double lastLevel;
   public static double cachedClimbRatio = Double.NaN;
   public static double referenceSpeed = Double.NaN;
   public static double cachedBaseRate = Double.NaN;

   // Some utilities.
   public static boolean isFinite(double value) {
      return !Double.isNaN(value) && !Double.isInfinite(value);
   }

   public static void setSource(String value) {
      // value must not be null, because equals is called on it. Calling setSource("a") twice with
      // no session does nothing the second time. Any real change increments revision, so a holder
      // of an older revision can see that the source moved on.
      if(!value.equals(source) || activeSession != null) {
         source = value;
         activeSession = null;
         ++revision;
         return;
      }
   }
}
