package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppState {
   /**
    * One worker thread, so background tasks submitted here run one at a time in order.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());
   public static String source = "";
   public static int revision;
   public static RoadInfo activeSession;
   public static RouteFinder currentReader;
   public static String labels;
   public static boolean paused;
   public static double estimatedDistance = Double.NaN;
   public static boolean enabled;
   public static long ms20ago;
   public static double rideHeight = Double.NaN;
   public static double speedVariance = Double.NaN;
   public static double estCarSpeed = Double.NaN;
   public static double sum_xi;
   public static double speedUsed = Double.NaN;
   public static double sum_law;
   public static double sum_xiyi;
   public static double sum_yi;
   public static double approxXPos = Double.NaN;
   public static double referenceSpeed = Double.NaN;
   public static double smoothedSpeed = Double.NaN;

   // Some utilities.
   public static boolean isFinite(double value) {
      // This is false for NaN and for both infinities.
      return !Double.isNaN(value) && !Double.isInfinite(value);
   }

   /**
    * A new value, or any active session, resets the session and bumps revision. A null value
    * throws NullPointerException.
    */
   public static void setSource(String value) {
      if(!value.equals(source) || activeSession != null) {
         source = value;
         activeSession = null;
         ++revision;
         return;
      }
   }
}
