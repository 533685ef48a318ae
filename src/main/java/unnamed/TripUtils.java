/*
 * Static utilities for a trip recorder: a shared helper-process state machine, processing of
 * recorded sample rows, small statistics, and vector icons drawn on an Android Canvas.
 * ensureHelper decides under the class lock whether to start a daemon thread running a
 * BackgroundTask; launchHelper probes or starts the helper through an ADB shell and writes
 * helperState and statusMessage; scheduleRetry turns that outcome into nextAttemptTime;
 * linkStatusText reads these fields for display, and disableLink resets them. Sample rows are
 * double[] with time in ms at index 0, latitude and longitude at 1 and 2, and speed read from
 * index 5 or 4 by speedOf. removeGpsJumps, smoothValues and consumptionBySpeedBand each read such
 * a list and build new results from it. interpolate builds on findBracket, and drawIcon and
 * drawBonfire draw shapes in a unit box whose position, rotation and scale the caller chooses.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.torbemex.Helper;
import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Holds only static members, so all state below is shared process-wide by every caller.
 */
public abstract class TripUtils {
    /**
     * Epoch milliseconds before which an unforced ensureHelper call does nothing; 0 lets the next
     * call launch at once. It is volatile so a value written by the launcher thread is seen by UI
     * reads in linkStatusText.
     */
    public static volatile long nextAttemptTime;
    /**
     * Counts consecutive failed attempts and indexes retryDelaysSeconds; it is reset to 0 on
     * success and by disableLink.
     */
    public static int retryCount;
    /**
     * Set under the class lock by ensureHelper. While it is true, further ensureHelper calls start
     * no second launcher thread.
     */
    public static boolean launchPending;
    /**
     * Records a forced ensureHelper call that arrived while a launch was already pending, instead
     * of starting a second launcher.
     */
    public static boolean restartRequested;
    /**
     * True only when launchHelper's first ping succeeded, meaning the helper was already up;
     * scheduleRetry then plans a recheck in 10 s.
     */
    public static boolean helperWasRunning;
    /**
     * Backoff schedule in seconds. Failure number n (counting from 0) waits delays[min(n, 7)], so
     * after the eighth failure every retry waits 60 s.
     */
    public static final int[] retryDelaysSeconds = {3, 5, 8, 13, 20, 30, 45, 60};
    // 1 off, 2 connecting, 3 waiting for approval, 4 helper running, 5 failed
    public static volatile int helperState = 1;
    /**
     * Latest outcome text from launchHelper or disableLink; linkStatusText appends it after "Not
     * connected - ".
     */
    public static volatile String statusMessage = "";
    public static final double[][] TABLE1 =
    {
        {12.4,34,3,92,61,55,1.9,1,0, 0,0,0},
        {3.2,9,27,58,55,54,0.5,0,1, 0,0,0},
        {48.7,62,52,118,90,76,7.6,4,3, 0,0,0},
        {9.8,22,78,76,80,77,1.5,0,0, 0,0,0},
        {15.1,28,100,88,85,80,2.4,1,1, 0,0,0},
        {6.4,15,124,64,79,77,0.9,0,0, 0,0,0},
        {22.3,37,150,102,100,93,3.4,2,1, 0,0,0},
    };
    public static final double[][] TABLE2 =
    {
        {1,8,10,7.6,21,64,72,69,1.2, 0,0,0,0,0},
        {1,18,5,18.9,41,96,69,63,3.0, 2,1,0,0,0},
        {8,23,35,31.5,50,112,88,80,4.9, 1,0,0,0,0},
    };
    /**
     * Upper bounds of the first four speed bands. An average speed goes to the first index whose
     * bound it is below, or to 4 at 120 and above; for example 75 lands in band 2.
     */
    public static final double[] SPEED_BANDS = {30, 60, 90, 120};
    /**
     * One label per band index, so there is always one more label than bounds in SPEED_BANDS.
     */
    public static final String[] BAND_LABELS = {"0-30","30-60","60-90","90-120","120+"};

    /**
     * Blocks the calling thread: it pings, may run a shell command, and then polls with sleeps. It
     * sets helperState (2 while working unless already 4, then 3, 4 or 5) and always sets
     * statusMessage before it returns.
     */
    public static void launchHelper(Context context) {
        // As in ensureHelper, a helper marked running stays so while it is rechecked.
        if (TripUtils.helperState != 4) TripUtils.helperState = 2;
        // The same persisted token goes on the helper's command line and into every HelperClient,
        // so the client and the started helper agree on it.
        String token = helperToken(context);
        int attempt = 0;
        // Cleared first so that only a successful probe in this call marks the helper as already
        // running.
        helperWasRunning = false;
        HelperClient probe = new HelperClient(token);
        // A null answer from ping is treated as the helper responding; any other string is kept as
        // the error text.
        String probeError = probe.ping();
        probe.close();
        String message;
        String status;
        if (probeError == null) {
            helperWasRunning = true;
            TripUtils.helperState = 4;
            message = "helper already running";
            status = Strings.translate(message);
        } else {
            // Stops any process named bz3trip_helper, first with a plain kill and then with kill
            // -9 after 1 s, and stops the matching logcat readers. The bracket in "[l]ogcat" keeps
            // pkill -f from matching the shell running this command line. The helper is then
            // started with CLASSPATH set to the app's APK so app_process can load Helper, in a
            // background subshell under nohup with stdin from /dev/null, so it outlives the shell.
            // The trailing echo and head return the pid and the first output lines for the log.
            String command = "P=$(pidof bz3trip_helper); if [ -n \"$P\" ]; then kill $P; sleep 1; kill -9 $P 2>/dev/null; fi; pkill -f '[l]ogcat -v time BYDAutoGearboxDevice'; pkill -f '[l]ogcat -v time -e value = ..0, 0, 4, .76'; pkill -f '[l]ogcat -v time -T 1 -e postEvent'; (CLASSPATH="
                    + context.getApplicationInfo().sourceDir
                    + " nohup app_process /system/bin --nice-name=bz3trip_helper com.torbemex.Helper " + HelperClient.port + " " + token
                    + " > " + Helper.tmpDir() + "/bz3trip-helper.out 2>&1 < /dev/null &); sleep 2; echo pid=$(pidof bz3trip_helper); head -5 " + Helper.tmpDir() + "/bz3trip-helper.out";
            ShellResult result = new AdbShell(context).run(120000, command);
            // Logged before branching so every outcome, including failures, leaves a trace with
            // its shell output flattened onto one line.
            DiagLog.log("helper launch: " + HelperStateCodes.describe(result.status) + " " + result.message + " | " + result.output.replace('\n', ' '));
            // Only ordinals 1 to 4 are handled as errors below; every other ordinal is taken to
            // mean the command ran, and the helper is then polled.
            int outcome = HelperStateCodes.ordinal(result.status);
            if (outcome != 1) {
                if (outcome != 2) {
                    if (outcome != 3) {
                        if (outcome != 4) {
                            String answer = "helper did not answer";
                            // Poll the freshly started helper until it answers
                            for (; attempt < 6; attempt++) {
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException ignored) {}
                                HelperClient client = new HelperClient(token);
                                answer = client.ping();
                                client.close();
                                if (answer == null) {
                                    break;
                                }
                            }
                            String finalStatus;
                            // On failure the ping error and the shell output are joined so the
                            // reason appears in the status text.
                            if (answer == null) {
                                TripUtils.helperState = 4;
                                finalStatus = Strings.translate("helper started");
                            } else {
                                TripUtils.helperState = 5;
                                finalStatus = answer + " | " + result.output.replace('\n', ' ');
                            }
                            statusMessage = finalStatus;
                            // Returns early because statusMessage is already set; the assignment
                            // at the end serves only the other branches.
                            return;
                        }
                        // Ordinal 4 is a failure whose text comes straight from the shell result's
                        // message.
                        TripUtils.helperState = 5;
                        status = result.message;
                    } else {
                        // Ordinals 2 and 3 both leave the state at 3, waiting for approval, and
                        // differ only in the message.
                        TripUtils.helperState = 3;
                        message = "debugging request was not accepted yet";
                        status = Strings.translate(message);
                    }
                } else {
                    TripUtils.helperState = 3;
                    message = "approval pending";
                    status = Strings.translate(message);
                }
            } else {
                // Ordinal 1 is a failure reported as the car's network debugging not being ready.
                TripUtils.helperState = 5;
                message = "the car's network debugging (ADB) is not ready yet";
                status = Strings.translate(message);
            }
        }
        statusMessage = status;
    }

    /**
     * Must run after a launch attempt has set helperState. On success it resets the counter;
     * otherwise it pushes nextAttemptTime out by the backoff delay.
     */
    public static void scheduleRetry() {
        if (helperState == 4) {
            TripUtils.retryCount = 0;
            // A helper that was already running is rechecked in 10 s; a freshly started one gets
            // 0, so the next ensureHelper call may proceed at once.
            nextAttemptTime = helperWasRunning ? System.currentTimeMillis() + 10000L : 0L;
            return;
        }
        int count = TripUtils.retryCount;
        int[] delays = TripUtils.retryDelaysSeconds;
        // The index is capped at 7 while retryCount keeps growing. For example, count 2 waits 8 s,
        // and count 10 uses index 7 and waits 60 s.
        int step = Math.min(count, 7);
        TripUtils.retryCount++;
        long currentTimeMillis = System.currentTimeMillis();
        nextAttemptTime = delays[step] * 1000L + currentTimeMillis;
    }

    /**
     * Averages column 3 of each row over a window of up to 9 rows (idx-4 to idx+4, clipped at both
     * ends). NaN values and values within 0.01 of zero are left out, and a window with none left
     * yields NaN. Every row needs at least 4 entries; an empty list gives an empty array. Example:
     * column 3 values 10, 0, 12 give 11 for all three rows, because the 0 is skipped.
     */
    public static double[] smoothValues(ArrayList list) {
        int size = list.size();
        double[] smoothed = new double[size];
        int checkIndex = 0;
        int idx = 0;
        // Average column 3 over a window of +-4 samples, skipping missing and near-zero values
        while (true) {
            // Reset for each row so that a window with no usable sample stores NaN rather than the
            // previous average.
            double value = Double.NaN;
            if (idx >= size) {
                break;
            }
            int from = Math.max(0, idx - 4);
            double sum = 0.0;
            int used = 0;
            for (; from <= Math.min(size - 1, idx + 4); from++) {
                double sample = ((double[]) list.get(from))[3];
                if (!Double.isNaN(sample) && !(Math.abs(sample) <= 0.01)) {
                    sum += sample;
                    used++;
                }
            }
            if (used != 0) {
                value = sum / used;
            }
            smoothed[idx] = value;
            idx++;
        }
        // If no average exceeds 0.01 in magnitude (NaN never does), the whole result becomes NaN,
        // so callers see "no data" rather than zeros.
        int anyNonZero = 0;
        for (; checkIndex < size; checkIndex++) {
            if (Math.abs(smoothed[checkIndex]) > 0.01) {
                anyNonZero = 1;
            }
        }
        if (anyNonZero == 0) {
            Arrays.fill(smoothed, Double.NaN);
        }
        return smoothed;
    }

    /**
     * Returns {lower, upper} indices into keys, skipping entries whose value is NaN; -1 means none
     * found. lower is the last usable key <= target seen before the scan stops at the first usable
     * key >= target, so keys are expected in ascending order. Example: keys 0, 10, 20 with target
     * 15 gives {1, 2}; target 10 gives {1, 1}; target 25 gives {2, -1}.
     */
    public static int[] findBracket(double[] keys, double[] values, double target) {
        int upper = -1;
        int lower = -1;
        for (int n = 0; n < keys.length; n++) {
            if (!Double.isNaN(values[n])) {
                double key = keys[n];
                if (key <= target) {
                    lower = n;
                }
                if (key >= target) {
                    upper = n;
                    break;
                }
            }
        }
        return new int[]{lower, upper};
    }

    /**
     * Pairs consecutive rows to get, for each speed band, the change in column 8 per 100 units of
     * distance. The distance is average speed times seconds over 3600, which is km if speeds are
     * km/h. Returns null when fewer than 5 moving pairs were seen. A band with less than 0.5 of
     * distance gets NaN.
     */
    public static double[] consumptionBySpeedBand(ArrayList list) {
        double[] bandDistance = new double[5];
        double[] bandDelta = new double[5];
        int samples = 0;
        for (int n = 1; n < list.size(); n++) {
            double[] prev = (double[]) list.get(n - 1);
            double[] row = (double[]) list.get(n);
            if (prev.length >= 9 && row.length >= 9 && !Double.isNaN(prev[8]) && !Double.isNaN(row[8])) {
                // Pairs with non-increasing time, or a gap over 15 s, are skipped so that
                // recording gaps add no distance.
                double seconds = (row[0] - prev[0]) / 1000.0;
                if (!(seconds <= 0.0) && !(seconds > 15.0)) {
                    double prevSpeed = speedOf(prev);
                    // The factor starts at 1 for every pair and changes only when both rows carry
                    // column 5.
                    double factor = 1.0;
                    // Pairs where both ends are under speed 1 are skipped as standing still and
                    // are not counted.
                    if (!(prevSpeed < 1.0) || !(speedOf(row) < 1.0)) {
                        samples++;
                        double delta = row[8] - prev[8];
                        // Pairs are counted before this jump check, so a change in column 8 larger
                        // than 1 still counts toward the 5-pair minimum but adds nothing to any
                        // band.
                        if (!(Math.abs(delta) > 1.0)) {
                            double startSpeed = speedOf(prev);
                            double avgSpeed = (speedOf(row) + startSpeed) / 2.0;
                            int band = 0;
                            // Finds the band: avgSpeed 75 passes bounds 30 and 60 and stops at 90,
                            // giving band 2; anything at 120 or more ends at band 4.
                            while (true) {
                                double[] bands = TripUtils.SPEED_BANDS;
                                if (band >= 4 || !(avgSpeed >= bands[band])) {
                                    break;
                                }
                                band++;
                            }
                            double covered = bandDistance[band];
                            // The AppUtils.defaultSpeedScale correction is only applied when both rows
                            // carry column 5.
                            if (prev.length > 5 && row.length > 5 && !Double.isNaN(prev[5]) && !Double.isNaN(row[5])) {
                                factor = AppUtils.defaultSpeedScale;
                            }
                            // Example: average 72 for 10 s with factor 1 adds 72*10/3600 = 0.2 to
                            // that band.
                            bandDistance[band] = avgSpeed * factor * seconds / 3600.0 + covered;
                            bandDelta[band] += delta;
                        }
                    }
                }
            }
        }
        if (samples < 5) {
            return null;
        }
        double[] rates = new double[5];
        for (int band = 0; band < 5; band++) {
            double covered = bandDistance[band];
            // Example: a change of 0.3 over 2.0 of distance gives 15. Negative totals are raised
            // to 0.
            rates[band] = covered >= 0.5 ? Math.max(0.0, bandDelta[band] / covered * 100.0) : Double.NaN;
        }
        return rates;
    }

    /**
     * Writes link_enabled=false with apply(), which updates the in-memory preferences at once and
     * writes to disk later. It then clears the backoff under the same class lock that ensureHelper
     * uses, and starts BackgroundTask mode 0 on a daemon thread so the caller does not wait for
     * the helper to stop. The application context is used so the thread keeps no reference to the
     * caller's context.
     */
    public static void disableLink(Context context) {
        Context applicationContext = context.getApplicationContext();
        AppUtils.getPrefs(applicationContext).edit().putBoolean("link_enabled", false).apply();
        synchronized (TripUtils.class) {
            retryCount = 0;
            nextAttemptTime = 0L;
        }
        helperState = 1;
        statusMessage = Strings.translate("turned off");
        DiagLog.log("vehicle data link disabled");
        Thread thread = new Thread(new BackgroundTask(applicationContext, 0), "helper-stop");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Does nothing when the link is disabled. Under the class lock it either starts a launch or
     * leaves things as they are. An unforced call launches only once nextAttemptTime has passed,
     * while force ignores the backoff. A call made while a launch is pending only records
     * restartRequested, and only when forced.
     */
    public static void ensureHelper(Context context, boolean force) {
        Context applicationContext = context.getApplicationContext();
        if (!AppUtils.isLinkEnabled(applicationContext)) {
            return;
        }
        Class<TripUtils> lock = TripUtils.class;
        launch: {
            synchronized (lock) {
                if (launchPending) {
                    if (force) {
                        restartRequested = true;
                    }
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Deciding and setting launchPending in one locked step means two callers
                    // cannot both start a launcher thread.
                    if (force || currentTimeMillis >= nextAttemptTime) {
                        launchPending = true;
                        if (helperState != 4) {
                            helperState = 2;
                        }
                        // Leaves the labelled block, skipping the return, so the thread is started
                        // outside the lock.
                        break launch;
                    }
                }
                return;
            }
        }
        // BackgroundTask mode 1 runs the launch on a daemon thread, which does not keep the
        // process alive.
        Thread thread = new Thread(new BackgroundTask(applicationContext, 1), "helper-launcher");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets the style to FILL and the colour only; stroke width and caps from an earlier setStroke
     * stay on the paint.
     */
    public static void setFill(Paint paint, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Draws two crossed stroked lines under three drawIcon kind-2 shapes. offsetY is applied
     * before the scale, so it is in the caller's canvas units, while the shape coordinates are
     * scaled. save and restore undo the transform, but the paint is left with the last style and
     * colour set.
     */
    public static void drawBonfire(Canvas canvas, Paint paint, float offsetY, float scale) {
        canvas.save();
        canvas.translate(0.0F, offsetY);
        canvas.scale(scale, scale);
        setStroke(paint, -9614271, 0.17F);
        canvas.drawLine(-0.68F, 0.8F, 0.68F, 0.5F, paint);
        canvas.drawLine(0.68F, 0.8F, -0.68F, 0.5F, paint);
        drawIcon(canvas, paint, 2, -0.36F, 0.2F, 0.38F, -8.0F);
        drawIcon(canvas, paint, 2, 0.38F, 0.2F, 0.4F, 8.0F);
        drawIcon(canvas, paint, 2, 0.0F, -0.06F, 0.62F, 0.0F);
        canvas.restore();
    }

    /**
     * Rebuilds the shared path as a closed teardrop pointed at y = -1 and scales it about (0,
     * 0.9), so smaller layers keep the same base. Example: at scale 0.38 the tip moves to 0.9 +
     * (-1 - 0.9) * 0.38 = 0.178. The reset lets one Path be reused for several layers.
     */
    public static void drawFlameLayer(Canvas canvas, Paint paint, Path path, int color, float scale) {
        setFill(paint, color);
        path.reset();
        path.moveTo(0.0F, -1.0F);
        path.cubicTo(0.55F, -0.45F, 0.75F, 0.25F, 0.55F, 0.65F);
        path.cubicTo(0.4F, 0.95F, -0.4F, 0.95F, -0.55F, 0.65F);
        path.cubicTo(-0.75F, 0.25F, -0.55F, -0.45F, 0.0F, -1.0F);
        canvas.save();
        canvas.scale(scale, scale, 0.0F, 0.9F);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Known ids get a translated fixed greeting. Any other id falls back to the holiday's own
     * displayName(), which is already translated.
     */
    public static String holidayGreeting(Festival holiday) {
        String greeting;
        switch (holiday.key) {
            case "nowruz":
                greeting = "Happy Nowruz";
                break;
            case "mehregan":
                greeting = "Happy Mehregan";
                break;
            case "sadeh":
                greeting = "Happy Sadeh";
                break;
            case "yalda":
                greeting = "Happy Yalda";
                break;
            case "sizdah-bedar":
                greeting = "Happy Sizdah Bedar";
                break;
            case "chaharshanbe-suri":
                greeting = "Happy Chaharshanbe Suri";
                break;
            default:
                return holiday.displayName();
        }
        return Strings.translate(greeting);
    }

    /**
     * Returns a new list; input rows are never changed, because rows that are altered are cloned.
     * First, speed-based distance is used to group positioned rows into segments and to pick the
     * best chain of segments. Rows outside that chain get positions interpolated between kept
     * neighbours. Finally, rows taken while standing still are pinned to the last moving position.
     * Lists with fewer than 2 rows, or with no positioned rows, skip straight to that final step.
     */
    public static ArrayList removeGpsJumps(ArrayList list) {
        ArrayList source = list;
        int size = list.size();
        int index = 0;
        interpolation: {
            if (size >= 2) {
                int count = list.size();
                double[] distance = new double[count];
                long[] untimedMillis = new long[count];
                double[] progress = new double[count];
                for (int n = 1; n < count; n++) {
                    double[] row = (double[]) list.get(n);
                    int prevIndex = n - 1;
                    double[] prev = (double[]) list.get(prevIndex);
                    // Negative time steps count as 0 ms.
                    long dtMillis = (long) Math.max(0.0, row[0] - prev[0]);
                    double prevSpeed;
                    if (prev.length > 5) {
                        prevSpeed = prev[5];
                    } else {
                        prevSpeed = Double.NaN;
                    }
                    double speed;
                    if (row.length > 5) {
                        speed = row[5];
                    } else {
                        speed = Double.NaN;
                    }
                    int hasSpeed;
                    // A step counts toward distance only when both rows have column 5 and the gap
                    // is at most 10 s. Other steps add their duration to untimedMillis instead.
                    if (!Double.isNaN(prevSpeed) && !Double.isNaN(speed) && dtMillis <= 10000L) {
                        hasSpeed = 1;
                    } else {
                        hasSpeed = 0;
                    }
                    double step;
                    if (hasSpeed != 0) {
                        // Column 5 is taken as km/h. Example: 36 and 54 over 2000 ms average 45
                        // km/h, which is 12.5 m/s, so the step is 25 m.
                        step = (prevSpeed + speed) / 2.0 / 3.6 * dtMillis / 1000.0;
                    } else {
                        step = 0.0;
                    }
                    distance[n] = distance[prevIndex] + step;
                    untimedMillis[n] = untimedMillis[prevIndex] + (hasSpeed != 0 ? 0L : dtMillis);
                    double prevProgress = progress[prevIndex];
                    if (hasSpeed == 0) {
                        // progress mixes units: metres for steps with speed and seconds for steps
                        // without. It serves only as the axis for interpolation fractions below.
                        step = dtMillis / 1000.0;
                    }
                    progress[n] = prevProgress + step;
                }
                // Group positioned samples into segments of plausibly connected points
                int[] segmentOf = new int[count];
                ArrayList segments = new ArrayList<>();
                ArrayList recent = new ArrayList<>();
                for (int n = 0; n < count; n++) {
                    double[] row = (double[]) list.get(n);
                    segmentOf[n] = -1;
                    // Only rows with finite latitude and longitude join segments; all other rows
                    // keep segmentOf -1 and are never kept.
                    if (row.length >= 3 && !Double.isNaN(row[1]) && !Double.isNaN(row[2])) {
                        int pos = recent.size() - 1;
                        int segment;
                        while (true) {
                            // Only the 8 most recently extended segments are tried, newest first.
                            // A row that is reachable from none of their last points opens a new
                            // segment.
                            if (pos < 0 || pos < recent.size() - 8) {
                                segment = -1;
                                break;
                            }
                            segment = (Integer) recent.get(pos);
                            if (TripFilter.isReachable(list, distance, untimedMillis, ((int[]) segments.get(segment))[1], n)) {
                                // The matched segment is moved to the end of recent, so that list
                                // stays ordered from least to most recently extended.
                                recent.remove(pos);
                                break;
                            }
                            pos--;
                        }
                        if (segment < 0) {
                            segment = segments.size();
                            // A segment is stored as {first row, last row, row count}.
                            segments.add(new int[]{n, n, 0});
                        }
                        int[] bounds = (int[]) segments.get(segment);
                        bounds[1] = n;
                        bounds[2]++;
                        segmentOf[n] = segment;
                        recent.add(Integer.valueOf(segment));
                    }
                }
                int segmentCount = segments.size();
                if (segmentCount != 0) {
                    double[] weight = new double[segmentCount];
                    int seg = 0;
                    while (seg < segmentCount) {
                        int[] bounds = (int[]) segments.get(seg);
                        double[] first = (double[]) list.get(bounds[0]);
                        int pos = bounds[0];
                        double spread = 0.0;
                        int end;
                        while (true) {
                            end = bounds[1];
                            if (pos > end) {
                                break;
                            }
                            if (segmentOf[pos] == seg) {
                                // spread is the largest straight-line distance from the segment's
                                // first point to any of its own rows; rows of other segments in
                                // between are ignored.
                                spread = Math.max(spread,
                                        TripFilter.distanceMeters(first[1], first[2], ((double[]) list.get(pos))[1], ((double[]) list.get(pos))[2]));
                            }
                            pos++;
                        }
                        double endDistance = distance[end];
                        int start = bounds[0];
                        double travelled = endDistance - distance[start];
                        long untimed = untimedMillis[end] - untimedMillis[start];
                        // A segment whose rows barely move while the speed says the car went far
                        // gets weight 0. Example: travelled 1000 m gives a threshold of
                        // 0.3*1000-150 = 150 m, so a spread of 100 m is discarded. Segments mostly
                        // without speed data, at least 120 s untimed, that stay within 100 m count
                        // for a tenth of their rows.
                        if (travelled >= 400.0 && spread < travelled * 0.3 - 150.0) {
                            weight[seg] = 0.0;
                        } else if (untimed >= 120000L && spread < 100.0) {
                            weight[seg] = bounds[2] * 0.1;
                        } else {
                            weight[seg] = bounds[2];
                        }
                        seg++;
                        // Resets index for the chain search below, which starts from segment 0.
                        index = 0;
                    }
                    // Pick the best-scoring chain of compatible segments
                    double[] score = new double[segmentCount];
                    int[] previous = new int[segmentCount];
                    int best = 0;
                    // Segments are in order of their first row. Each one's score is its weight
                    // plus the best score of an earlier segment that ends before it starts and is
                    // reachable from it. previous keeps the link, and best keeps the first segment
                    // with the highest score.
                    for (; index < segmentCount; index++) {
                        score[index] = weight[index];
                        previous[index] = -1;
                        int start = ((int[]) segments.get(index))[0];
                        for (int earlier = 0; earlier < index; earlier++) {
                            int earlierEnd = ((int[]) segments.get(earlier))[1];
                            if (earlierEnd < start && !(score[earlier] + weight[index] <= score[index]) && TripFilter.isReachable(list, distance, untimedMillis, earlierEnd, start)) {
                                score[index] = score[earlier] + weight[index];
                                previous[index] = earlier;
                            }
                        }
                        if (score[index] > score[best]) {
                            best = index;
                        }
                    }
                    boolean[] chosen = new boolean[segmentCount];
                    for (; best >= 0; best = previous[best]) {
                        chosen[best] = true;
                    }
                    boolean[] keep = new boolean[count];
                    for (int n = 0; n < count; n++) {
                        int segment = segmentOf[n];
                        // Rows of a chosen segment with weight 0 are still dropped.
                        keep[n] = segment >= 0 && chosen[segment] && weight[segment] > 0.0;
                    }
                    // Replace dropped samples by positions interpolated between kept neighbours
                    ArrayList result = new ArrayList<>(count);
                    int lastKept = -1;
                    int changed = 0;
                    for (int n = 0; n < count; n++) {
                        double[] row = (double[]) list.get(n);
                        // Rows with fewer than 3 entries pass through unchanged and never become
                        // lastKept.
                        if (row.length >= 3 && !keep[n]) {
                            int next;
                            for (next = n + 1; next < count && !keep[next]; next++) {}
                            double[] before;
                            if (lastKept >= 0) {
                                before = (double[]) list.get(lastKept);
                            } else {
                                before = null;
                            }
                            double[] after;
                            if (next < count) {
                                after = (double[]) list.get(next);
                            } else {
                                after = null;
                            }
                            if (before == null && after == null) {
                                // With no kept row on either side, which happens only when nothing
                                // was kept, interpolation is abandoned and the original list goes
                                // on to the standing-still step.
                                break interpolation;
                            }
                            double fraction;
                            if (before == null) {
                                before = after;
                                fraction = 0.0;
                            } else if (after != null) {
                                double nextProgress = progress[next];
                                double lastProgress = progress[lastKept];
                                double range = nextProgress - lastProgress;
                                if (!(range <= 0.0)) {
                                    // Example: lastKept progress 100, next 300, this row 150,
                                    // giving a fraction of 0.25. A latitude going from 10 to 12
                                    // becomes 10.5.
                                    fraction = (progress[n] - lastProgress) / range;
                                } else {
                                    fraction = 0.0;
                                }
                            } else {
                                // With no kept row after this one, the fraction stays 0, so the
                                // row holds the last kept position; with none before, it takes the
                                // next kept position.
                                fraction = 0.0;
                            }
                            double[] copy = (double[]) row.clone();
                            if (after == null) {
                                after = before;
                            }
                            double lat = before[1];
                            copy[1] = (after[1] - lat) * fraction + lat;
                            double lon = before[2];
                            copy[2] = (after[2] - lon) * fraction + lon;
                            if (copy.length > 3 && before.length > 3) {
                                double third = before[3];
                                copy[3] = (after[3] - third) * fraction + third;
                            }
                            if (copy.length > 4) {
                                // Column 4 of the rewritten row takes this row's column 5, or 0
                                // when that is missing.
                                copy[4] = Double.isNaN(row.length > 5 ? row[5] : Double.NaN) ? 0.0 : row[5];
                            }
                            if (copy.length > 6) {
                                copy[6] = before.length > 6 ? before[6] : 0.0;
                            }
                            result.add(copy);
                            changed = 1;
                        } else {
                            result.add(row);
                            if (row.length >= 3) {
                                lastKept = n;
                            }
                        }
                    }
                    if (changed != 0) {
                        source = result;
                    }
                }
            }
        }
        // Samples taken while standing still keep the last moving position
        ArrayList output = new ArrayList<>(source.size());
        int total = source.size();
        int pos = 0;
        double[] anchor = null;
        while (pos < total) {
            Object item = source.get(pos);
            pos++;
            double[] row = (double[]) item;
            // anchor is the last row passed through unchanged. Rows with at least 5 entries and
            // speedOf below 1 are cloned with anchor's columns 1 to 3, and rows before the first
            // anchor are never changed.
            if (anchor != null && (row.length > 4 && speedOf(row) < 1.0)) {
                double[] copy = (double[]) row.clone();
                copy[1] = anchor[1];
                copy[2] = anchor[2];
                copy[3] = anchor[3];
                output.add(copy);
                continue;
            }
            output.add(row);
            anchor = row;
        }
        return output;
    }

    /**
     * Example: (10, 4) gives 2.5. A NaN on either side or a denominator of 0 or below gives NaN; a
     * negative numerator is allowed.
     */
    public static double ratioOrNaN(double numerator, double denominator) {
        if (!Double.isNaN(numerator) && !Double.isNaN(denominator) && !(denominator <= 0.0)) {
            return numerator / denominator;
        }
        return Double.NaN;
    }

    /**
     * Reads ConsumptionStats.recentConsumption as a percentage and returns it as a fraction: 18
     * gives 0.18. A NaN or non-positive result falls back to 0.15.
     */
    public static double rateFraction(ArrayList list) {
        double percent = ConsumptionStats.recentConsumption(list, null, 20);
        if (!Double.isNaN(percent) && !(percent <= 0.0)) {
            return percent / 100.0;
        }
        return 0.15;
    }

    /**
     * Returns the lower median of energy per SoC % used (kWh per %) over trips with at least 8 %
     * used and energy above 0.5. Example: 4 ratios use index 1. No qualifying trip, or a median outside 0.3
     * to 0.8, falls back to 0.48.
     */
    public static double medianRatio(ArrayList list) {
        ArrayList ratios = new ArrayList<>();
        int size = list.size();
        int n = 0;
        while (n < size) {
            Object item = list.get(n);
            n++;
            TripStats trip = (TripStats) item;
            double socUsed = trip.socUsed();
            double energy = trip.energyUsed();
            if (!Double.isNaN(socUsed) && !Double.isNaN(energy) && socUsed >= 8.0 && energy > 0.5) {
                ratios.add(Double.valueOf(energy / socUsed));
            }
        }
        double median;
        if (ratios.isEmpty()) {
            median = Double.NaN;
        } else {
            Collections.sort(ratios);
            median = (Double) ratios.get((ratios.size() - 1) / 2);
        }
        // Both bounds are inclusive, so medians of exactly 0.3 or 0.8 are kept.
        if (!Double.isNaN(median) && !(median < 0.3) && !(median > 0.8)) {
            return median;
        }
        return 0.48;
    }

    /**
     * Sorts the caller's list in place and expects at least one Double. An even size averages the
     * two middle values: 3, 1, 2, 4 sorts to 1, 2, 3, 4 and gives (2+3)/2 = 2.5.
     */
    public static double median(ArrayList list) {
        Collections.sort(list);
        int size = list.size();
        int odd = size % 2;
        int half = size / 2;
        if (odd == 1) {
            return (Double) list.get(half);
        }
        double doubleValue = (Double) list.get(half - 1);
        return ((Double) list.get(half) + doubleValue) / 2.0;
    }

    /**
     * Returns the same value as median, by the same in-place sort.
     */
    public static double medianOf(ArrayList list) {
        Collections.sort(list);
        int size = list.size();
        int odd = size % 2;
        int half = size / 2;
        if (odd == 1) {
            return (Double) list.get(half);
        }
        double doubleValue = (Double) list.get(half - 1);
        return ((Double) list.get(half) + doubleValue) / 2.0;
    }

    /**
     * Translates, then rotates by angle in degrees, then scales, so each shape is drawn in a box
     * of about -1 to 1 around (x, y). Any kind other than 0 to 15 draws the six-spoke figure. The
     * final restore undoes every transform, including kind 14's extra translate. The paint keeps
     * whatever style and colour the kind set last.
     */
    public static void drawIcon(Canvas canvas, Paint paint, int kind, float x, float y, float scale, float angle) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(angle);
        canvas.scale(scale, scale);
        Path path = new Path();
        switch (kind) {
            case 0:
                setFill(paint, -5208736);
                canvas.drawOval(new RectF(-0.75F, 0.36F, 0.75F, 0.54F), paint);
                setFill(paint, -3628422);
                path.moveTo(-0.72F, 0.46F);
                path.lineTo(0.72F, 0.46F);
                path.quadTo(0.62F, 0.95F, 0.0F, 0.95F);
                path.quadTo(-0.62F, 0.95F, -0.72F, 0.46F);
                canvas.drawPath(path, paint);
                // Draws seven strokes fanning up from the base, alternating two colours; Java's %
                // makes odd negative n use the second colour too. Tips are highest in the middle:
                // n = 0 ends at y -0.92 and n = 3 at -0.53.
                for (int n = -3; n <= 3; n++) {
                    setStroke(paint, n % 2 == 0 ? -10634397 : -7613298, 0.09F);
                    path.reset();
                    float pos = n;
                    path.moveTo(0.16F * pos, 0.45F);
                    path.quadTo(pos * 0.2F, -0.1F, pos * 0.27F, Math.abs(n) * 0.13F + -0.92F);
                    canvas.drawPath(path, paint);
                }
                setFill(paint, -1754827);
                canvas.drawRect(new RectF(-0.6F, 0.2F, 0.6F, 0.32F), paint);
                path.reset();
                path.moveTo(0.0F, 0.26F);
                path.lineTo(-0.22F, 0.1F);
                path.lineTo(-0.22F, 0.42F);
                path.close();
                path.moveTo(0.0F, 0.26F);
                path.lineTo(0.22F, 0.1F);
                path.lineTo(0.22F, 0.42F);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 1:
                setFill(paint, -476208);
                for (int n = 0; n < 5; n++) {
                    // Five circles of radius 0.42 at 72-degree steps on a radius of 0.48, starting
                    // at -90 degrees, which is straight up because canvas y grows downward.
                    double toRadians = Math.toRadians(n * 72 - 90);
                    canvas.drawCircle((float) Math.cos(toRadians) * 0.48F, (float) Math.sin(toRadians) * 0.48F, 0.42F,
                            paint);
                }
                setFill(paint, -10929);
                canvas.drawCircle(0.0F, 0.0F, 0.24F, paint);
                break;
            case 2:
                // Three nested layers scaled by 1, 0.66 and 0.38 share the same base, as
                // drawFlameLayer scales about (0, 0.9).
                drawFlameLayer(canvas, paint, path, -34278, 1.0F);
                drawFlameLayer(canvas, paint, path, -22746, 0.66F);
                drawFlameLayer(canvas, paint, path, -8062, 0.38F);
                break;
            case 3:
                setFill(paint, -10929);
                path.moveTo(0.0F, -1.0F);
                // Quadratic curves with control points near the centre give a four-pointed star
                // with sides curving inward.
                path.quadTo(0.12F, -0.12F, 1.0F, 0.0F);
                path.quadTo(0.12F, 0.12F, 0.0F, 1.0F);
                path.quadTo(-0.12F, 0.12F, -1.0F, 0.0F);
                path.quadTo(-0.12F, -0.12F, 0.0F, -1.0F);
                canvas.drawPath(path, paint);
                break;
            case 4:
                setFill(paint, -1838339);
                canvas.drawCircle(-0.45F, 0.12F, 0.38F, paint);
                canvas.drawCircle(0.05F, -0.14F, 0.52F, paint);
                canvas.drawCircle(0.52F, 0.14F, 0.36F, paint);
                canvas.drawRoundRect(new RectF(-0.83F, 0.1F, 0.88F, 0.5F), 0.2F, 0.2F, paint);
                break;
            case 5:
                setFill(paint, -16121);
                canvas.drawCircle(0.0F, 0.0F, 0.46F, paint);
                setStroke(paint, -16121, 0.11F);
                // Eight rays at 45-degree steps, running from radius 0.62 to 0.92, around the
                // filled disc of radius 0.46.
                for (int n = 0; n < 8; n++) {
                    double toRadians = Math.toRadians(n * 45);
                    float cos = (float) Math.cos(toRadians);
                    float sin = (float) Math.sin(toRadians);
                    canvas.drawLine(cos * 0.62F, sin * 0.62F, cos * 0.92F, 0.92F * sin, paint);
                }
                break;
            case 6:
                setFill(paint, -793145);
                path.moveTo(0.0F, -1.0F);
                path.cubicTo(0.36F, -0.6F, 0.3F, 0.2F, 0.03F, 0.56F);
                path.lineTo(-0.03F, 0.56F);
                path.cubicTo(-0.3F, 0.2F, -0.36F, -0.6F, 0.0F, -1.0F);
                canvas.drawPath(path, paint);
                setStroke(paint, -2636640, 0.03F);
                // Five pairs of slanted strokes at y = -0.7, -0.45, -0.2, 0.05 and 0.3.
                for (int n = 0; n < 5; n++) {
                    float vaneY = n * 0.25F + -0.7F;
                    float upper = vaneY + 0.08F;
                    float lower = vaneY - 0.08F;
                    canvas.drawLine(0.0F, upper, 0.22F, lower, paint);
                    canvas.drawLine(0.0F, upper, -0.22F, lower, paint);
                }
                setStroke(paint, -7508381, 0.05F);
                canvas.drawLine(0.0F, -0.9F, 0.0F, 0.9F, paint);
                setFill(paint, -12703965);
                path.reset();
                path.moveTo(-0.05F, 0.82F);
                path.lineTo(0.05F, 0.82F);
                path.lineTo(0.0F, 1.0F);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 7:
                // side -1 and then 1 mirrors the same path across the y axis, filling and
                // outlining each half.
                for (int side = -1; side <= 1; side += 2) {
                    path.reset();
                    path.moveTo(0.0F, -0.45F);
                    float dir = side;
                    float ctrlX = dir * 0.45F;
                    float edgeX = dir * 0.95F;
                    path.quadTo(ctrlX, -0.72F, edgeX, -0.56F);
                    path.lineTo(edgeX, 0.6F);
                    path.quadTo(ctrlX, 0.44F, 0.0F, 0.7F);
                    path.close();
                    setFill(paint, -462368);
                    canvas.drawPath(path, paint);
                    setStroke(paint, -7508381, 0.04F);
                    canvas.drawPath(path, paint);
                    setStroke(paint, -4412786, 0.035F);
                    for (int line = 0; line < 4; line++) {
                        float lineY = line * 0.22F + -0.32F;
                        canvas.drawLine(dir * 0.18F, lineY, 0.78F * dir, lineY - 0.04F, paint);
                    }
                }
                break;
            case 8:
            case 9:
            case 10:
                {
                    int leafColor;
                    // Kinds 8 to 10 share one shape and differ only in fill colour; the strokes
                    // use that colour blended with another by Strings.blendColors.
                    if (kind == 8) {
                        leafColor = -1671646;
                    } else if (kind == 9) {
                        leafColor = -2842601;
                    } else {
                        leafColor = -4897507;
                    }
                    setFill(paint, leafColor);
                    path.moveTo(0.0F, -1.0F);
                    path.cubicTo(0.62F, -0.6F, 0.56F, 0.4F, 0.0F, 0.82F);
                    path.cubicTo(-0.56F, 0.4F, -0.62F, -0.6F, 0.0F, -1.0F);
                    canvas.drawPath(path, paint);
                    setStroke(paint, Strings.blendColors(leafColor, -16777216, 0.3F), 0.05F);
                    canvas.drawLine(0.0F, -0.78F, 0.0F, 1.0F, paint);
                    canvas.drawLine(0.0F, -0.2F, 0.28F, -0.42F, paint);
                    canvas.drawLine(0.0F, 0.15F, -0.28F, -0.07F, paint);
                    break;
                }
            case 11:
                {
                    setFill(paint, -14244198);
                    canvas.drawRect(new RectF(-0.7F, -0.7F, 0.7F, 0.7F), paint);
                    canvas.save();
                    // A second square rotated 45 degrees over the first gives an eight-pointed
                    // outline.
                    canvas.rotate(45.0F);
                    canvas.drawRect(new RectF(-0.7F, -0.7F, 0.7F, 0.7F), paint);
                    canvas.restore();
                    setFill(paint, -1516352);
                    canvas.drawCircle(0.0F, 0.0F, 0.42F, paint);
                    setFill(paint, -14799268);
                    canvas.drawCircle(0.0F, 0.0F, 0.18F, paint);
                    break;
                }
            case 12:
                setFill(paint, -8062);
                for (int n = 0; n < 10; n++) {
                    // Ten vertices 36 degrees apart alternate between radius 1 and 0.42, making
                    // five outer points, the first at the top.
                    double toRadians = Math.toRadians(n * 36 - 90);
                    float radius;
                    if (n % 2 == 0) {
                        radius = 1.0F;
                    } else {
                        radius = 0.42F;
                    }
                    float px = (float) Math.cos(toRadians) * radius;
                    float py = (float) Math.sin(toRadians) * radius;
                    if (n == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 13:
                setFill(paint, -6415566);
                path.moveTo(-0.26F, -0.58F);
                path.lineTo(-0.32F, -0.94F);
                path.lineTo(-0.12F, -0.76F);
                path.lineTo(0.0F, -1.0F);
                path.lineTo(0.12F, -0.76F);
                path.lineTo(0.32F, -0.94F);
                path.lineTo(0.26F, -0.58F);
                path.close();
                canvas.drawPath(path, paint);
                setFill(paint, -3790779);
                canvas.drawCircle(0.0F, 0.12F, 0.8F, paint);
                setFill(paint, 1090519039);
                canvas.drawOval(new RectF(-0.52F, -0.32F, -0.2F, 0.04F), paint);
                break;
            case 14:
                {
                    // Shifted up by 0.35; the 0 to 180 degree arcs sweep through the lower half
                    // because canvas y grows downward. Three concentric half-discs of radius 1,
                    // 0.9 and 0.82 leave two rings around the inner fill.
                    canvas.translate(0.0F, -0.35F);
                    RectF outer = new RectF(-1.0F, -1.0F, 1.0F, 1.0F);
                    setFill(paint, -13730510);
                    canvas.drawArc(outer, 0.0F, 180.0F, true, paint);
                    setFill(paint, -3808859);
                    canvas.drawArc(new RectF(-0.9F, -0.9F, 0.9F, 0.9F), 0.0F, 180.0F, true, paint);
                    setFill(paint, -1092784);
                    canvas.drawArc(new RectF(-0.82F, -0.82F, 0.82F, 0.82F), 0.0F, 180.0F, true, paint);
                    setFill(paint, -14606047);
                    float[][] seeds = {{-0.45F, 0.2F}, {-0.15F, 0.42F}, {0.2F, 0.3F}, {0.5F, 0.18F}, {0.05F, 0.62F}};
                    for (int n = 0; n < 5; n++) {
                        float[] seed = seeds[n];
                        float sx;
                        float sy;
                        canvas.drawOval(new RectF((sx = seed[0]) - 0.04F, (sy = seed[1]) - 0.07F, sx + 0.04F, sy + 0.07F),
                                paint);
                    }
                    break;
                }
            case 15:
                {
                    setFill(paint, -5720);
                    Path disc = new Path();
                    Path.Direction direction = Path.Direction.CW;
                    disc.addCircle(0.0F, 0.0F, 0.85F, direction);
                    Path cutout = new Path();
                    cutout.addCircle(0.38F, -0.22F, 0.74F, direction);
                    // Subtracting the offset circle from the disc leaves a crescent.
                    disc.op(cutout, Path.Op.DIFFERENCE);
                    canvas.drawPath(disc, paint);
                    break;
                }
            default:
                setStroke(paint, -4464901, 0.09F);
                for (int n = 0; n < 6; n++) {
                    canvas.save();
                    // Six spokes 60 degrees apart, each with two branches leaving from y -0.5.
                    canvas.rotate(n * 60);
                    canvas.drawLine(0.0F, 0.0F, 0.0F, -0.92F, paint);
                    canvas.drawLine(0.0F, -0.5F, 0.22F, -0.7F, paint);
                    canvas.drawLine(0.0F, -0.5F, -0.22F, -0.7F, paint);
                    canvas.restore();
                }
                break;
        }
        canvas.restore();
    }

    /**
     * Keeps one entry per row, so indices line up with the list: column 7, or NaN for rows with
     * fewer than 8 entries.
     */
    public static double[] column7Values(ArrayList list) {
        int size = list.size();
        double[] values = new double[size];
        for (int n = 0; n < size; n++) {
            values[n] = ((double[]) list.get(n)).length > 7 ? ((double[]) list.get(n))[7] : Double.NaN;
        }
        return values;
    }

    /**
     * Prefers column 5 when present and not NaN, otherwise column 4, so rows need at least 5
     * entries. Example: column 5 NaN and column 4 42 gives 42; a NaN in both gives 0.
     */
    public static double speedOf(double[] row) {
        double speed;
        if (row.length > 5 && !Double.isNaN(row[5])) {
            speed = row[5];
        } else {
            speed = row[4];
        }
        return Double.isNaN(speed) ? 0.0 : speed;
    }

    /**
     * A source name equal to either helper-backed name reports connected whatever helperState
     * holds. Otherwise the helperState ordinal chooses the text: 1 gives "Connecting..." with no
     * countdown, 2 waiting for approval, 4 not connected plus statusMessage, and any other ordinal
     * "Connecting soon...".
     */
    public static String linkStatusText(MainActivity activity) {
        if (!AppUtils.getPrefs(activity).getBoolean("link_enabled", false)) {
            return Strings.translate("Off");
        }
        String source = RecorderService.sensorState.sourceName;
        if (!"BYD API via helper".equals(source) && !"Car events via helper".equals(source)) {
            int state = HelperStateCodes.ordinal(TripUtils.helperState);
            if (state != 1) {
                String message;
                String text;
                if (state != 2) {
                    if (state == 4) {
                        text = Strings.translate("Not connected - ") + statusMessage;
                    } else {
                        message = "Connecting soon...";
                        text = Strings.translate(message);
                    }
                } else {
                    message = "Waiting for the car to accept the request (tap Allow on the car screen if it asks)";
                    text = Strings.translate(message);
                }
                long remaining = nextAttemptTime - System.currentTimeMillis();
                // The countdown is added only when more than 1 s remains and uses integer seconds:
                // 12500 ms shows " (retrying in 12 s)".
                return remaining > 1000L ? text + Strings.format(" (retrying in %d s)", Long.valueOf(remaining / 1000L)) : text;
            }
            return Strings.translate("Connecting...");
        }
        return Strings.translate("Connected - helper running");
    }

    /**
     * Round caps and joins, with the width in the current canvas units, so inside drawIcon a width
     * of 0.09 is scaled along with the shape.
     */
    public static void setStroke(Paint paint, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    /**
     * As a static synchronized method it locks TripUtils.class, the same lock ensureHelper and
     * disableLink use, so concurrent first calls cannot create two tokens. The 12 SecureRandom
     * bytes become 24 lowercase hex characters; %02x on a Byte adds 256 to negatives, so -1
     * becomes "ff" and 10 becomes "0a". apply() makes the stored value visible to later reads in
     * the process at once.
     */
    public static synchronized String helperToken(Context context) {
        int n = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("triprecng", 0);
        String token = sharedPreferences.getString("helper_token", null);
        if (token == null) {
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (; n < 12; n++) {
                builder.append(String.format("%02x", Byte.valueOf(bytes[n])));
            }
            token = builder.toString();
            sharedPreferences.edit().putString("helper_token", token).apply();
        }
        return token;
    }

    /**
     * Linear interpolation over the usable points chosen by findBracket. With no usable point the
     * result is NaN, and outside the range the nearest value is held. When the bracket is a single
     * index, or both keys are equal, the lower value is returned. Example: keys 0, 10, 20, values
     * 5, NaN, 25 and target 15 skip index 1 and give (15-0)*(25-5)/(20-0)+5 = 20.
     */
    public static double interpolate(double[] keys, double[] values, double target) {
        int[] bracket = findBracket(keys, values, target);
        int lower = bracket[0];
        if (lower < 0 && bracket[1] < 0) {
            return Double.NaN;
        }
        if (lower < 0) {
            return values[bracket[1]];
        }
        int upper = bracket[1];
        if (upper < 0) {
            return values[lower];
        }
        if (lower != upper) {
            double upperKey = keys[upper];
            double lowerKey = keys[lower];
            if (upperKey != lowerKey) {
                double lowerValue = values[lower];
                return (target - lowerKey) * (values[upper] - lowerValue) / (upperKey - lowerKey) + lowerValue;
            }
        }
        return values[lower];
    }
}
