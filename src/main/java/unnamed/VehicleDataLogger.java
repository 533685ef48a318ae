/*
 * Follows two logcat streams of vehicle device events and keeps the latest reading of each kind in
 * shared static fields, each with the time it was logged. It also integrates a running energy
 * total from the speed-like event and the last voltage. Each stream's reader calls parseLine for
 * every line. parseLine dates the line, drops lines already read before a restart, and updates the
 * fields under the class lock. getStatusLine takes the same lock and extends the energy figures up
 * to the current time without storing them. It then prints every field as one space-separated
 * line, with "nan" for values never seen.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Follows vehicle device events in logcat, keeps the latest readings and
 * accumulates energy figures from them, and reports everything as one
 * status line.
 **/

public abstract class VehicleDataLogger {

    /**
     * Captured once at class load and printed unchanged in every status line.
     */
    public static final long startTime = System.currentTimeMillis();
    /**
     * -1 means no reading yet, and getStatusLine prints "nan" for both the gear and gearTime while
     * it stays negative.
     */
    public static volatile int gear = -1;
    public static volatile long gearTime = 0;
    public static volatile int powerMode = -1;
    /**
     * NaN marks a reading not yet seen. formatValue prints it as "nan", and integrate adds no
     * energy while voltage is NaN.
     */
    public static volatile double voltage = Double.NaN;
    public static volatile double speed = Double.NaN;
    public static volatile double carSpeed = Double.NaN;
    public static volatile double temperature = Double.NaN;
    public static volatile double rangeKm = Double.NaN;
    public static volatile double displaySoc = Double.NaN;
    public static volatile double socPercent = Double.NaN;
    public static volatile double packMin = Double.NaN;
    public static volatile double packMax = Double.NaN;
    public static volatile double odometer = Double.NaN;
    /**
     * Accumulators start at zero and are only changed by integrate, under the class lock.
     */
    public static volatile double energyTotal = 0;
    public static volatile double regenEnergy = 0;
    /**
     * stillEnergy is zeroed by the two-minute rules in integrate, while totalStillEnergy keeps
     * growing.
     */
    public static volatile double stillEnergy = 0;
    public static volatile double totalStillEnergy = 0;
    public static volatile double cellA = Double.NaN;
    public static volatile double cellB = Double.NaN;
    /**
     * Timestamps of 0 mean never seen and print as "nan". formatSoc uses 0 to detect a missing SoC
     * reading.
     */
    public static volatile long odometerTime = 0;
    public static volatile long packTime = 0;
    public static volatile long carSpeedTime = 0;
    public static volatile long temperatureTime = 0;
    public static volatile long rangeTime = 0;
    public static volatile long displaySocTime = 0;
    public static volatile long socTime = 0;
    public static volatile long lastSpeedTime = 0;
    // per-process timestamps, used to ignore log lines that were already read.
    // Indexed by the source id passed to acceptTimestamp.
    public static final long[] maxTimes = new long[2];
    /**
     * lastAccepted is copied from maxTimes whenever runLogcat starts a process for that index.
     * Lines logged at or before that copy are then rejected.
     */
    public static final long[] lastAccepted = new long[2];
    /**
     * These integration fields are not volatile. They are read and written only inside blocks that
     * hold the class lock.
     */
    public static long prevSampleTime = 0;
    public static double prevSpeed = 0;
    /**
     * 0 means the timer is stopped, which happens while the last speed value is at or below
     * STILL_SPEED_THRESHOLD.
     */
    public static long stillSince = 0;
    /**
     * Set only from SoC readings in parseLine, so the streak used by elapsedMillis follows those
     * lines alone.
     */
    public static long eventStart = 0; // first reading after a gap of more than DISCONTINUITY_MS
    public static long lastEventTime = 0; // most recent reading seen
    private static final long DISCONTINUITY_MS = 120_000;   // a longer pause between readings starts a new streak
    private static final long CAP_MS = 15 * 60_000;         // longest interval integrated at once unless readings kept coming
    private static final double STILL_SPEED_THRESHOLD = -3.0;
    private static final long STILL_RESET_MS = 120_000;     // 2 minutes
    /**
     * SimpleDateFormat is not thread-safe, so parseTimestamp locks on this object around every use
     * and every time-zone change.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Guarded by the class lock through the synchronized startLogging, so a second call returns
     * without starting more threads.
     */
    public static boolean started = false;
    /**
     * One slot per source index, in step with maxTimes and lastAccepted.
     */
    public static final Process[] processes = new Process[2];

    /**
     * Starts two daemon threads, so the process can exit without stopping them. Each is built with
     * its own source index, 0 or 1, which must match the two-slot arrays above.
     */
    public static synchronized void startLogging() {
        if (started) return;
        started = true;
        // "*:S" silences every tag not listed, so only the four device tags reach parseLine from
        // source 0.
        String[] logcatArgs = {
                "logcat", "-v", "time",
                "BYDAutoGearboxDevice:D",
                "BYDAutoChargingDevice:D",
                "BYDAutoStatisticDevice:D",
                "BYDAutoAcDevice:D",
                "*:S"
        };
        Thread t = new Thread(new PeriodicRunner(0, logcatArgs, "event-log"), "event-log");
        t.setDaemon(true);
        t.start();
        // The -e regex lets through only lines whose array begins with 76 or 84, the two array
        // forms parseLine decodes.
        String[] socArgs = {
                "logcat", "-v", "time", "-e", "value = \\[0, 0, 4, (76|84),",
                "BYDAutoBigDataDevice:D",
                "*:S"
        };
        t = new Thread(new PeriodicRunner(1, socArgs, "event-log-soc"), "event-log-soc");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the epoch millis of the line's leading timestamp. Any failure, such as a line
     * shorter than 18 characters or an unparsable date, falls back to the current time.
     */
    public static long parseTimestamp(String line) {
        long now = System.currentTimeMillis();
        synchronized (DATE_FORMAT) {
            try {
                // The zone is re-read at most once a minute, or at once if the clock moved
                // backwards past the last check.
                if (now - lastZoneCheck > 60_000L || now < lastZoneCheck) {
                    lastZoneCheck = now;
                    String tz = null;
                    try {
                        // Read by reflection from the Android system properties. If this fails or
                        // returns an empty value, the previous zone stays in effect.
                        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
                        String v = (String) get.invoke(null, "persist.sys.timezone", "");
                        if (v != null && !v.isEmpty()) tz = v;
                    } catch (Throwable ignored) {
                    }
                    if (tz != null && !tz.equals(lastZone)) {
                        lastZone = tz;
                        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(tz));
                    }
                }
                // The current year is taken in the parser's own zone so that resolveTimestamp
                // tries years consistent with how the line is parsed.
                Calendar cal = Calendar.getInstance(DATE_FORMAT.getTimeZone());
                cal.setTimeInMillis(now);
                // The first 18 characters are the month-day-time part, as "MM-dd HH:mm:ss.SSS" is
                // 18 characters long.
                return resolveTimestamp(DATE_FORMAT, cal.get(Calendar.YEAR), line.substring(0, 18), now);
            } catch (Throwable ignored) {
            }
        }
        return now;
    }

    /**
     * Both fields are only touched inside the DATE_FORMAT lock in parseTimestamp.
     */
    public static String lastZone = "";
    public static long lastZoneCheck = 0;

    // Parses one logcat line and stores the reading it carries.
    public static void parseLine(int processIndex, String line) {
        // Lines without this marker are not events and are skipped before any timestamp parsing.
        int eventDeviceStart = line.indexOf("postEvent device_type: ");
        if (eventDeviceStart < 0) return;
        // The array searches start at the event marker, so matching text earlier in the line is
        // ignored.
        int cellIndex = line.indexOf("value = [0, 0, 4, 76,", eventDeviceStart);
        if (cellIndex >= 0) {
            long cellTimestamp = parseTimestamp(line);
            if (!acceptTimestamp(processIndex, cellTimestamp)) return;
            // Adding 8 skips "value = ", leaving the bracketed array. Once the brackets are
            // removed, elements 0 to 3 are the 0, 0, 4, 76 prefix.
            String cellsPart = line.substring(cellIndex + 8);
            cellsPart = cellsPart.replace("[", "").replace("]", "");
            String[] cString = cellsPart.split(",");
            if (cString.length >= 12) {
                try {
                    // The & 0xFF keeps each element in 0..255, so a parsed -1 becomes 255.
                    int c11 = Integer.parseInt(cString[10].trim()) & 0xFF;
                    int c12 = Integer.parseInt(cString[11].trim()) & 0xFF;
                    double measured;

                    // Little-endian tenths. For example, c11 = 244 and c12 = 2 give (2 * 256 +
                    // 244) / 10 = 75.6, and anything outside 0..100 is dropped.
                    measured = (c12 * 256.0 + c11) / 10.0;
                    if (measured >= 0 && measured <= 100) {
                        synchronized (VehicleDataLogger.class) {
                            socPercent = measured;
                            socTime = cellTimestamp;
                            // An older line never moves lastEventTime backwards. A jump of more
                            // than two minutes starts a new streak at this reading.
                            if (cellTimestamp > lastEventTime) {
                                if (cellTimestamp - lastEventTime > DISCONTINUITY_MS) {
                                    eventStart = cellTimestamp;
                                }
                                lastEventTime = cellTimestamp;
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        cellIndex = line.indexOf("value = [0, 0, 4, 84,", eventDeviceStart);
        if (cellIndex >= 0) {
            long cellTimestamp = parseTimestamp(line);
            if (!acceptTimestamp(processIndex, cellTimestamp)) return;
            String cellsPart = line.substring(cellIndex + 8);
            cellsPart = cellsPart.replace("[", "").replace("]", "");
            String[] cString = cellsPart.split(",");
            if (cString.length >= 13) {
                try {
                    // Only elements 6 to 12 are read. Lower slots stay 0 and are unused.
                    int[] c = new int[13];
                    for (int i = 6; i < 13; i++) {
                        c[i] = Integer.parseInt(cString[i].trim()) & 0xFF;
                    }
                    // values are little-endian byte pairs
                    int packMinRaw = c[7] + c[8] * 256;
                    int packMaxRaw = c[11] + c[12] * 256;
                    // For example, c7 = 200 and c8 = 12 give packMinRaw 200 + 3072 = 3272. Pairs
                    // outside 2000..4000, or with min above max, leave the previous values in
                    // place.
                    if (packMinRaw < 2000 || packMaxRaw > 4000 || packMinRaw > packMaxRaw) return;
                    // Both cell numbers must be nonzero and different, or the reading is discarded
                    // whole.
                    if (c[6] == 0 || c[10] == 0 || c[6] == c[10]) return;
                    synchronized (VehicleDataLogger.class) {
                        cellA = c[6];
                        packMin = packMinRaw;
                        cellB = c[10];
                        packMax = packMaxRaw;
                        packTime = cellTimestamp;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        // generic event: "event_type = <id>, ... value = <number>"
        int eventTypeIndex = line.indexOf("event_type =", eventDeviceStart);
        // The id text runs from just after "event_type =" to the first comma, but only if that
        // comma comes before "value = ". Otherwise it ends at "value = ".
        if (eventTypeIndex < 0) return;
        int valueIndex = line.indexOf("value = ", eventTypeIndex);
        if (valueIndex < 0) return;
        int commaIndex = line.indexOf(',', eventTypeIndex);
        int idEnd = (commaIndex >= 0 && commaIndex <= valueIndex) ? commaIndex : valueIndex;
        String eventIdHex = line.substring(eventTypeIndex + 12, idEnd).trim();
        // The rest of the line must parse as one number. Any trailing text makes parseDouble fail,
        // and the line is dropped.
        String valuePart = line.substring(valueIndex + 8).trim();

        int eventKind = 0;
        // IDs not listed here are ignored.
        if (eventIdHex.equals("fb00020")) eventKind = 1;
        else if (eventIdHex.equals("21800411")) eventKind = 2;
        else if (eventIdHex.equals("2ff00030")) eventKind = 3;
        else if (eventIdHex.equals("2d300018")) eventKind = 4;
        else if (eventIdHex.equals("15100008")) eventKind = 5;
        else if (eventIdHex.equals("49507028")) eventKind = 6;
        else if (eventIdHex.equals("49505038") || eventIdHex.equals("2d300030")) eventKind = 7;
        else if (eventIdHex.equals("49502010")) eventKind = 8;
        else if (eventIdHex.equals("2fc00038")) eventKind = 9;
        else return;

        // Value parsing comes before timestamp checks, so ignored or malformed lines never advance
        // maxTimes.
        double value;
        try {
            value = Double.parseDouble(valuePart);
        } catch (NumberFormatException e) {
            return;
        }
        long eventTimestamp = parseTimestamp(line);
        if (!acceptTimestamp(processIndex, eventTimestamp)) return;

        // Kind 4 has no case of its own and reaches the default branch, which is the only path
        // into integrate.
        synchronized (VehicleDataLogger.class) {
            switch (eventKind) {
                case 1: {
                    // gearTime changes only when the gear value changes, so it holds the time of
                    // the last shift, not the last report.
                    int newGear = (int) value;
                    if (newGear != gear) {
                        gear = newGear;
                        gearTime = eventTimestamp;
                    }
                    break;
                }
                case 2:
                    powerMode = (int) value;
                    break;
                case 3:
                    // Voltages outside 150..500 inclusive are ignored, keeping the previous
                    // voltage for integration.
                    if (value < 150 || value > 500) break;
                    voltage = value;
                    break;
                case 5:
                    carSpeed = value;
                    carSpeedTime = eventTimestamp;
                    break;
                case 6:
                    rangeKm = value;
                    rangeTime = eventTimestamp;
                    break;
                case 7:
                    if (value < 0 || value > 100) break;
                    displaySoc = value;
                    displaySocTime = eventTimestamp;
                    break;
                case 8:
                    // reported in tenths
                    if (value <= 0) break;
                    // For example, a raw 123456 is stored as 12345.6.
                    odometer = value / 10.0;
                    odometerTime = eventTimestamp;
                    break;
                case 9:
                    if (value < -50 || value > 70) break;
                    temperature = value;
                    temperatureTime = eventTimestamp;
                    break;
                default:
                    // feeds the energy integration
                    if (Math.abs(value) > 1000) break;
                    // Magnitudes above 1000 are discarded before they can reach the energy totals.
                    integrate(value, eventTimestamp);
                    break;
            }
        }
    }

    /**
     * Blocks until logcat closes its output, then destroys the process in finally, also when
     * reading throws. The caller decides whether to start it again.
     */
    public static void runLogcat(int processIndex, String[] args) throws IOException {
        // run at lower priority through nice, falling back to the plain command
        String[] cmd = new String[args.length + 3];
        cmd[0] = "nice";
        cmd[1] = "-n";
        cmd[2] = "10";
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process proc;
        try {
            proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            // The fallback runs when launching through nice throws IOException, for example when
            // nice is absent.
            proc = new ProcessBuilder(args).redirectErrorStream(true).start();
        }
        processes[processIndex] = proc;
        synchronized (VehicleDataLogger.class) {
            // Taken under the class lock, which acceptTimestamp also holds, so the cut-off cannot
            // interleave with an update of maxTimes.
            lastAccepted[processIndex] = maxTimes[processIndex];
        }
        try {
            // Standard error is merged into the same stream, so its lines also pass through
            // parseLine, which ignores lines without the event marker.
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65536);
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(processIndex, line);
            }
        } finally {
            proc.destroy();
        }
    }

    /**
     * Called only from parseLine while holding the class lock. Each call closes the interval since
     * the previous sample, then makes this sample the new baseline.
     */
    public static void integrate(double currentSpeed, long timestamp) {
        double volts = voltage;
        // The first sample only sets the baseline. While voltage is NaN no energy is added, but
        // prevSampleTime and prevSpeed still advance.
        if (prevSampleTime != 0 && timestamp > prevSampleTime && !Double.isNaN(volts)) {
            long dtMs = elapsedMillis(timestamp);
            // Energy for the interval uses the voltage and the previous sample's speed, not the
            // current one. For example, voltage 400, prevSpeed -10 and dtMs 60000 give 400 * -10 /
            // 1000 * 60000 / 3600000 = -0.0667.
            double energySinceLast = volts * prevSpeed / 1000.0 * dtMs / 3_600_000.0;
            energyTotal += energySinceLast;
            if (energySinceLast < 0) {
                // negative energy is split by whether the vehicle is driving
                if (isDriving(timestamp)) {
                    regenEnergy -= energySinceLast;
                } else if (prevSpeed <= STILL_SPEED_THRESHOLD) {
                    stillEnergy -= energySinceLast;
                    totalStillEnergy -= energySinceLast;
                }
            }
        }
        // Checked against the timer before this sample updates it, so a timer already two minutes
        // old clears stillEnergy even if this sample stops it.
        if (stillSince != 0 && timestamp - stillSince >= STILL_RESET_MS) {
            stillEnergy = 0;
        }
        // At or below the threshold the timer stops. Above it, the timer starts if needed, and two
        // minutes of such samples zero stillEnergy.
        if (currentSpeed <= STILL_SPEED_THRESHOLD) {
            stillSince = 0;
        } else {
            if (stillSince == 0) {
                stillSince = timestamp;
            }
            if (timestamp - stillSince >= STILL_RESET_MS) {
                stillEnergy = 0;
            }
        }
        prevSampleTime = timestamp;
        prevSpeed = currentSpeed;
        speed = currentSpeed;
        lastSpeedTime = timestamp;
    }

    /**
     * Any gear value above 1 counts as driving on its own.
     */
    public static boolean isDriving(long timestamp) {
        if (gear > 1) return true;
        // A car speed above 2 counts as driving only if it was read within 10 seconds of the
        // timestamp, in either direction.
        return !Double.isNaN(carSpeed) && carSpeed > 2 && Math.abs(timestamp - carSpeedTime) < 10_000;
    }

    // Rejects lines not newer than those read before the source's logcat was
    // (re)started, and records the newest timestamp seen.
    public static synchronized boolean acceptTimestamp(int processIndex, long timestamp) {
        // A negative index bypasses both the cut-off and the maxTimes update.
        if (processIndex < 0) return true;
        // Equal timestamps are rejected too, so a line stamped exactly at the cut-off is treated
        // as already read.
        if (timestamp <= lastAccepted[processIndex]) return false;
        if (timestamp > maxTimes[processIndex]) maxTimes[processIndex] = timestamp;
        return true;
    }

    /**
     * Must run before prevSampleTime is updated, because the gap is measured from the previous
     * sample. For example, a 20-minute gap returns the full 1,200,000 ms only if the streak began
     * at or before the previous sample and a SoC reading came within the last two minutes.
     * Otherwise it returns 900,000.
     */
    public static long elapsedMillis(long timestamp) {
        long dt = timestamp - prevSampleTime;
        if (dt <= CAP_MS) return dt;
        // A long gap counts in full only if the current streak of readings
        // began before the previous sample and is still going.
        if (eventStart <= prevSampleTime && lastEventTime >= timestamp - DISCONTINUITY_MS) {
            return dt;
        }
        return CAP_MS;
    }
    /**
     * Locale.US keeps a dot as the decimal separator, so status-line fields do not depend on the
     * device locale.
     */
    public static String formatValue(double value) {
        return Double.isNaN(value) ? "nan" : String.format(Locale.US, "%.4f", value);
    }

    // logcat lines carry month-day without year, so pick the year that puts
    // the timestamp closest to the current wall-clock time.
    public static long resolveTimestamp(SimpleDateFormat dateFormat, int year, String monthDayTime, long nowMs) throws ParseException {
        // The loop tries only year - 1 and year + 1. For example, a line logged seconds before the
        // year turned but read seconds after resolves to the previous year. Ties keep the current
        // year.
        long best = dateFormat.parse(year + " " + monthDayTime).getTime();
        for (int y = year - 1; y <= year + 1; y += 2) {
            long candidate = dateFormat.parse(y + " " + monthDayTime).getTime();
            if (Math.abs(candidate - nowMs) < Math.abs(best - nowMs)) {
                best = candidate;
            }
        }
        return best;
    }

    public static String formatSoc() {
        // The display SoC replaces the SoC reading when no SoC reading exists, or when it is
        // older than 3 minutes and the display SoC is newer. Either way the result is two
        // tokens, value and timestamp, so the field count of the status line stays fixed.
        if (socTime == 0
                || (System.currentTimeMillis() - socTime > 180_000
                && socTime < displaySocTime)) {
            // Two tokens are returned even when neither SoC source has a value.
            if (displaySocTime == 0) return "nan nan";
            return formatValue(displaySoc) + " " + displaySocTime;
        }
        return formatValue(socPercent) + " " + socTime;
    }

    /**
     * Holds the class lock so the fields read here are consistent with the updates made in
     * parseLine.
     */
    public static synchronized String getStatusLine() {
        long now = System.currentTimeMillis();
        double energy = energyTotal;
        double regen = regenEnergy;
        double sed = stillEnergy;
        double ssd = totalStillEnergy;
        // Same arithmetic and split as integrate, using now as the end of the interval. Results go
        // only into local copies, so repeated calls never add energy twice.
        if (prevSampleTime != 0 && now > prevSampleTime && !Double.isNaN(voltage)) {
            long dtMs = elapsedMillis(now);
            double energySinceLast = voltage * prevSpeed / 1000.0 * dtMs / 3_600_000.0;
            energy += energySinceLast;
            if (energySinceLast < 0) {
                if (isDriving(now)) regen -= energySinceLast;
                else if (prevSpeed <= STILL_SPEED_THRESHOLD) {
                    sed -= energySinceLast;
                    ssd -= energySinceLast;
                }
            }
        }
        // Only the timer's age is checked here, because no new speed value exists to stop it.
        if (stillSince != 0 && now - stillSince >= STILL_RESET_MS) {
            sed = 0;
        }
        // The order of appends is the field order of the line. Inserting or removing one shifts
        // the position of every later token.
        StringBuilder sb = new StringBuilder("e1 ");
        sb.append(gear < 0 ? "nan" : String.valueOf(gear)).append(" ");
        sb.append(gear < 0 ? "nan" : String.valueOf(gearTime)).append(" ");
        sb.append(powerMode < 0 ? "nan" : String.valueOf(powerMode)).append(" ");
        sb.append(formatValue(voltage)).append(" ");
        sb.append(formatValue(speed)).append(" ");
        sb.append(lastSpeedTime == 0 ? "nan" : String.valueOf(lastSpeedTime)).append(" ");
        sb.append(formatValue(sed)).append(" ");
        sb.append(formatValue(carSpeed)).append(" ");
        sb.append(carSpeedTime == 0 ? "nan" : String.valueOf(carSpeedTime)).append(" ");
        sb.append(formatValue(rangeKm)).append(" ");
        sb.append(rangeTime == 0 ? "nan" : String.valueOf(rangeTime)).append(" ");
        sb.append(formatSoc()).append(" ");
        sb.append(formatValue(odometer)).append(" ");
        sb.append(odometerTime == 0 ? "nan" : String.valueOf(odometerTime)).append(" ");
        sb.append(formatValue(energy)).append(" ");
        // Printed raw, since startTime is always set.
        sb.append(startTime).append(" ");
        sb.append(formatValue(regen)).append(" ");
        sb.append(formatValue(packMin)).append(" ");
        sb.append(formatValue(cellA)).append(" ");
        sb.append(formatValue(packMax)).append(" ");
        sb.append(formatValue(cellB)).append(" ");
        sb.append(packTime == 0 ? "nan" : String.valueOf(packTime)).append(" ");
        sb.append(formatValue(displaySoc)).append(" ");
        sb.append(displaySocTime == 0 ? "nan" : String.valueOf(displaySocTime)).append(" ");
        sb.append(formatValue(ssd)).append(" ");
        sb.append(formatValue(temperature)).append(" ");
        sb.append(temperatureTime == 0 ? "nan" : String.valueOf(temperatureTime));
        return sb.toString();
    }
}
