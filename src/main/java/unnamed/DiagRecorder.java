/*
 * Runs a background logcat capture that filters, throttles and deduplicates vehicle-related log
 * lines, and writes them into size-rotated text logs together with changes of system properties
 * and content-provider settings. It also packs those logs into zip bundles that are copied to
 * shared and removable storage. streamLogcat feeds each line to onLogLine, which checks free space
 * and the capture state, then either rate-limits generic watched lines per message key or
 * deduplicates postEvent lines per tag and event type, parking early or out-of-drive changes in
 * pendingChanges for flushPending. All log output goes through writeLine, which owns the single
 * static writer and the rotation of diag files. The shared static maps and counters are touched by
 * the synchronized entry points, and flushPending, snapshotSettings and writeLine are invoked here
 * only from synchronized methods.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Records selected logcat lines and changes of system properties and car settings into
 * rotating diag logs while the car is moving, and exports them as zip bundles.
 */
public abstract class DiagRecorder {
    /**
     * 1500 MiB, that is 1,572,864,000 bytes; below this much usable space onLogLine sets lowSpace
     * and discards every line until a later check finds room again.
     */
    private static final long MIN_FREE_BYTES = 1500L * 1024 * 1024;
    /** Log lines that are not postEvent lines are kept only when they contain one of these substrings. */
    public static final String[] WATCH_KEYWORDS = {
            "postEvent", "peed", "SOC", "Soc=", "soc=", "ileage", "dometer", "gnition",
            "harg", "owerLevel", "Gear", "gear="
    };
    /** Log tags whose lines are skipped. */
    public static final String[] IGNORED_TAGS = {
            "zygote", "dex2oat", "installd", "dexopt", "BatteryStats", "Backup", "Bugle",
            "ActivityManager", "ActivityTaskManager", "PackageManager", "UsbDeviceManager",
            "chatty", "gearhead", "GoogleApiManager", "WifiHAL", "wpa_supplicant",
            "Telephony", "RILJ", "libprocessgroup", "StrictMode"
    };
    /**
     * Seventeen characters from digits and capitals without I, O and Q, the form of a vehicle
     * identification number; redact replaces each match with <vin>.
     */
    public static final Pattern VIN_PATTERN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    /**
     * Any run of 14 or more digits; redact applies it after the VIN pattern, and the millisecond
     * timestamps that callers prepend lie outside the redacted text, so they survive.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d{14,}");
    /** Last written value of each event, so that only changes are logged. */
    public static final HashMap<String, String> lastValues = new HashMap<>();
    /** Last time that every event was actually written, to limit the frequency of repetitive values. */
    public static final HashMap<String, Long> lastValueTimes = new HashMap<>();
    /** Changed values that were not written yet; flushPending writes them later. */
    public static final HashMap<String, String[]> pendingChanges = new HashMap<>();
    /** Occurrences of other watched lines per message key: only a few per minute per key are written. */
    public static final HashMap<String, int[]> lineCounts = new HashMap<>();
    /**
     * Time of the last accepted line per message key, paired with lineCounts; both maps are
     * cleared together once lineCounts passes 3000 keys.
     */
    public static final HashMap<String, Long> lastCountTimes = new HashMap<>();
    /**
     * Time of the last free-space probe; onLogLine probes again only after more than 10 seconds.
     */
    public static long lastSpaceCheck;
    /**
     * Time of the last writer flush, read and updated by writeLine.
     */
    public static long lastFlush;
    /** Rate limit for watched lines that are not postEvent lines: at most 60 per minute. */
    public static long burstWindowStart;
    /**
     * Lines accepted in the window that began at burstWindowStart; the 61st and later in that
     * window are dropped and counted in eventsDropped.
     */
    public static int burstCount;
    /** Last seen system properties and car settings, so that only changes are written. */
    public static final TreeMap<String, String> propValues = new TreeMap<>();
    /**
     * Keys are the last path segment of the provider URI, a dot, then the row key.
     */
    public static final TreeMap<String, String> settingValues = new TreeMap<>();
    /**
     * Time of the last snapshotSettings call; onLogLine rescans after more than 300 seconds, and
     * only on paths reached while capturing.
     */
    public static long lastPropScan;

    /**
     * Time of the last flushPending pass; passes less than 250 ms apart are skipped.
     */
    public static long lastSweep;

    /**
     * Size of the current diag file: its length when opened plus line length + 1 per write,
     * counting characters rather than encoded bytes.
     */
    public static long currentFileSize;
    /** The running logcat process. */
    public static volatile Process logcatProcess;
    /**
     * Set by setEnabled and, at start, from the flag file; streamLogcat stops reading once it is
     * false, and addGpsFix refuses writes.
     */
    public static volatile boolean enabled;
    /** Not enough free storage: no new lines are written. */
    public static volatile boolean lowSpace;
    /** The car is moving or was moving within the last two minutes. */
    public static volatile boolean capturing;
    /**
     * Wall-clock time of the most recent writeLine call, reported by status.
     */
    public static volatile long lastWrite;
    /**
     * Lines that passed the capture and keyword checks; postEvent lines are counted only while
     * capturing.
     */
    public static volatile long eventsSeen;
    /**
     * Incremented by every writeLine call, including #PROP, #ROW and #GPS lines; also drives the
     * flush-every-50 rule.
     */
    public static volatile long eventsWritten;
    /**
     * Lines dropped by the burst limit, the per-key limit, a repeated value or the minimum gap.
     */
    public static volatile long eventsDropped;

    /** Streams the matching logcat lines into onLogLine until disabled or the stream ends. */
    public static void streamLogcat() throws IOException {
        // Passed to logcat -e so logcat itself filters the stream; WATCH_KEYWORDS leaves out the
        // first letter of these words, for example peed for [Ss]peed, so both checks accept either
        // case of the initial.
        String regex = "postEvent|[Ss]peed|SOC|[Ss]oc=|[Mm]ileage|[Oo]dometer|[Ii]gnition|[Cc]harg|[Pp]owerLevel|Gear|gear=";
        Process process;
        try {
            // "nice" runs logcat at the lowest priority; without it, plain logcat is started.
            process = new ProcessBuilder("nice", "-n", "19", "logcat", "-v", "time", "-T", "1", "-e", regex)
                    .redirectErrorStream(true).start();
        } catch (IOException ignored) {
            // Same arguments without nice; -T 1 starts from only the latest buffered line instead
            // of replaying the whole buffer.
            process = new ProcessBuilder("logcat", "-v", "time", "-T", "1", "-e", regex)
                    .redirectErrorStream(true).start();
        }
        // Kept in a volatile field so another thread sees the current process.
        logcatProcess = process;
        try {
            // A 64 KiB buffer for a line stream that may be busy.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 64 * 1024);
            String line;
            // enabled is checked before and after each read. A readLine blocked on a quiet logcat
            // keeps the process alive until the next line arrives, which is then dropped.
            while (enabled && (line = reader.readLine()) != null && enabled) {
                try {
                    // onLogLine is synchronized, so each line waits for any running export, note,
                    // reset or status call.
                    onLogLine(line);
                } catch (Throwable ignored2) {
                    // A bad log line must not stop the stream.
                }
            }
        } finally {
            // Runs on every exit: when disabled, at end of stream, or when readLine throws.
            process.destroy();
        }
    }

    /**
     * Last time updateCaptureState saw the car rolling; capturing stays on for 120 seconds after
     * it.
     */
    public static long lastActive;
    /**
     * Guards start so the collector thread is launched once.
     */
    public static boolean started;


    /**
     * Capturing is on unless gear 1 is engaged without a recent speed of at least 3,
     * and it stays on for two minutes after that.
     */
    public static boolean updateCaptureState(long now) {
        // Only gear value 1 is treated as inPark; any other gear value counts as rolling whatever
        // the speed.
        boolean inPark = VehicleDataLogger.gear == 1;
        // A speed whose timestamp is more than 60 seconds old becomes NaN, and a NaN speed in gear
        // 1 never counts as rolling.
        double speedValue = System.currentTimeMillis() - VehicleDataLogger.lastSpeedTime > 60_000
                ? Double.NaN : VehicleDataLogger.speed;
        // Examples: gear 1 with a fresh speed of 2.5 is not rolling; gear 1 with -4 is rolling
        // because of abs; gear 3 is rolling with any speed.
        boolean rolling = inPark ? !Double.isNaN(speedValue) && Math.abs(speedValue) >= 3 : true;
        if (rolling) {
            lastActive = now;
        }
        // Example: last rolling at t=0 with gear 1 then held: at t=119,999 capturing is still
        // true, at t=120,000 it turns false.
        capturing = rolling || now - lastActive < 120_000;
        return capturing;
    }

    /**
     * The root sits under the helper's temp directory; diagDir holds logs and notes, exportDir the
     * zip bundles, and the flag file's presence makes start enable recording.
     */
    public static final File rootDir = new File(com.torbemex.Helper.tmpDir(), "fararah");
    public static final File diagDir = new File(rootDir, "diag");
    public static final File exportDir = new File(rootDir, "export");
    public static final File enabledFlagFile = new File(rootDir, "diag-enabled");
    public static final File notesFile = new File(diagDir, "notes.txt");

    /**
     * Closes the writer first so the open log can be deleted, then removes files in diagDir, notes
     * included, and in exportDir and clears the dedup maps and counters; enabled, the burst window
     * and the timers keep their values.
     */
    public static synchronized String resetState() {
        closeWriter();
        File[] files = diagDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        File[] exports = exportDir.listFiles();
        if (exports != null) {
            for (File file : exports) {
                file.delete();
            }
        }
        lastValues.clear();
        lastValueTimes.clear();
        pendingChanges.clear();
        lineCounts.clear();
        lastCountTimes.clear();
        propValues.clear();
        settingValues.clear();
        eventsSeen = eventsWritten = eventsDropped = 0;
        return status();
    }

    /**
     * Close errors are ignored; writer is always nulled, so the next writeLine opens a fresh
     * timestamped file.
     */
    public static void closeWriter() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Throwable ignored) {
        }
        writer = null;
    }

    /**
     * Export destinations: a folder on the shared storage plus a FaraRah folder on every
     * removable volume listed in /proc/mounts.
     */
    public static ArrayList<File> findStorageRoots() {
        ArrayList<File> roots = new ArrayList<>();
        // The first destination is always present, under the shared storage path from the helper
        // setting, which defaults to /sdcard.
        roots.add(new File(com.torbemex.Helper.setting("sdcard", "/sdcard"), "Documents/BZ3TripRecorder/diag"));
        ArrayList<String> seen = new ArrayList<>();
        // Each /proc/mounts line holds device, mount point and type separated by spaces, with
        // spaces inside the mount point written as \040.
        for (String line : runCommand("cat", "/proc/mounts")) {
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                continue;
            }
            String mount = parts[1].replace("\\040", " ");
            // Removable cards are /storage/ mounts other than emulated storage and the
            // /storage/self alias; USB drives are under /mnt/media_rw/. seen drops a mount point
            // listed twice.
            boolean isSd = mount.startsWith("/storage/") && !mount.contains("emulated") && !mount.equals("/storage/self");
            boolean isUsb = mount.startsWith("/mnt/media_rw/");
            if ((isSd || isUsb) && !seen.contains(mount)) {
                seen.add(mount);
                roots.add(new File(mount, "FaraRah"));
            }
        }
        return roots;
    }

    /**
     * Closes the writer so the current log is complete in the zip; the next write opens a new
     * file. Replies "d2 ok <bytes> <name> <destinations or ->" or "d2 err <class> <message>".
     */
    public static synchronized String exportBundle() {
        try {
            closeWriter();
            exportDir.mkdirs();
            // The stamp has second resolution, so two exports within one second share a name and
            // the second overwrites the first.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File bundle = new File(exportDir, "fararah-diag-" + stamp + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
                zip.putNextEntry(new ZipEntry("info.txt"));
                zip.write(buildInfoText().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                File[] files = diagDir.listFiles();
                if (files != null) {
                    // Sorting by path puts the timestamped diag- logs in time order, with
                    // notes.txt after them.
                    Arrays.sort(files);
                    for (File file : files) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new FileInputStream(file)) {
                            byte[] buf = new byte[32 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                zip.write(buf, 0, n);
                            }
                        }
                        zip.closeEntry();
                    }
                }
            }
            File[] bundles = exportDir.listFiles();
            // Every file in exportDir counts; names sort in time order, so all but the last 3 are
            // deleted.
            if (bundles != null && bundles.length > 3) {
                Arrays.sort(bundles);
                for (int index = 0; index < bundles.length - 3; index++) {
                    bundles[index].delete();
                }
            }
            // Copy the bundle to every destination with enough free space; failures are skipped.
            ArrayList<String> copiedTo = new ArrayList<>();
            for (File root : findStorageRoots()) {
                try {
                    root.mkdirs();
                    // A destination needs the bundle size plus 8 MiB; for a 2 MiB bundle, 10 MiB
                    // usable. A folder that could not be created reports 0 usable space and is
                    // skipped.
                    if (root.getUsableSpace() < bundle.length() + 8L * 1024 * 1024) {
                        continue;
                    }
                    File copy = new File(root, bundle.getName());
                    try (InputStream in = new FileInputStream(bundle);
                         OutputStream out = new FileOutputStream(copy)) {
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    // A destination is reported only when the copy's length matches; pruning below
                    // still runs after a short copy.
                    if (copy.length() == bundle.length()) {
                        copiedTo.add(root.getPath());
                    }
                    // Each destination keeps only the 3 most recent bundles.
                    File[] onSd = root.listFiles();
                    if (onSd != null) {
                        ArrayList<File> ours = new ArrayList<>();
                        for (File entry : onSd) {
                            // Only names starting with fararah-diag- are pruned, so other files in
                            // the folder stay.
                            if (entry.getName().startsWith("fararah-diag-"))
                                ours.add(entry);
                        }
                        Collections.sort(ours);
                        while (ours.size() > 3) {
                            ours.remove(0).delete();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // Flush the copies to disk.
            try {
                // Waits for sync so the copies reach the media before the reply.
                new ProcessBuilder("sync").start().waitFor();
            } catch (Throwable ignored) {
            }
            StringBuilder destinations = new StringBuilder();
            for (String destination : copiedTo) {
                // Joined with ';' and with spaces turned into '_', keeping the reply
                // space-separated; for example two roots give "/a/x;/b_c/x".
                destinations.append(destinations.length() == 0 ? "" : ";").append(destination.replace(' ', '_'));
            }
            return "d2 ok " + bundle.length() + " " + bundle.getName() + " "
                    + (copiedTo.isEmpty() ? "-" : destinations.toString());
        } catch (Throwable error) {
            // Spaces in the message become '_' and a null message becomes the text null.
            return "d2 err " + error.getClass().getSimpleName() + " " + String.valueOf(error.getMessage()).replace(' ', '_');
        }
    }

    /**
     * At most every 250 ms, writes the pending changes whose event was not written within the last
     * second, unless the value equals the last written one.
     */
    public static void flushPending(long now) throws IOException {
        // Only called from onLogLine while capturing, so parked changes are written once driving
        // is detected.
        if (pendingChanges.isEmpty() || now - lastSweep < 250) {
            return;
        }
        lastSweep = now;
        Iterator<Map.Entry<String, String[]>> iterator = pendingChanges.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String[]> entry = iterator.next();
            Long last = lastValueTimes.get(entry.getKey());
            // A key written less than a second ago stays pending for a later pass.
            if (last != null && now - last < 1000) {
                continue;
            }
            String[] pending = entry.getValue();
            // The entry is removed before the comparison, so a pending value equal to the last
            // written one is discarded.
            iterator.remove();
            if (pending[2].equals(lastValues.get(entry.getKey()))) {
                continue;
            }
            lastValues.put(entry.getKey(), pending[2]);
            lastValueTimes.put(entry.getKey(), now);
            // The time column is pending[0], when the change was seen, not the flush time; a
            // change seen at 5,000 and flushed at 6,200 is written as 5000.
            writeLine(pending[0] + "\t" + redact(pending[1]));
        }
    }

    /**
     * Gets each logcat line: skips everything when space is low, passes only watched lines or
     * postEvent lines, throttles or deduplicates them, and writes the survivors as time, tab and
     * redacted line.
     */
    public static synchronized void onLogLine(String line) throws IOException {
        long now = System.currentTimeMillis();
        // Check the free space at most every 10 seconds.
        if (now - lastSpaceCheck > 10_000) {
            lastSpaceCheck = now;
            // When rootDir does not exist yet, the temp directory is measured instead.
            lowSpace = (rootDir.exists() ? rootDir : new File(com.torbemex.Helper.tmpDir())).getUsableSpace() < MIN_FREE_BYTES;
        }
        if (lowSpace) {
            return;
        }
        // Called for every line, so the capture state advances with each logcat line.
        boolean drive = updateCaptureState(now);
        boolean postEventLine = line.contains("postEvent device_type: ");
        // postEvent lines go on even when not capturing so their changes can be parked as pending.
        if (!drive && !postEventLine) {
            return;
        }
        // The tag sits between the first '/' and the following '('.
        int tagEnd = line.indexOf('/');
        // Example: "I/CarSvc( 42): speed=5" gives tag CarSvc; without '/' or a following '(' the
        // tag is "?".
        int tagStart = line.indexOf('(', tagEnd < 0 ? 0 : tagEnd);
        String tag = tagEnd >= 0 && tagStart >= 0 ? line.substring(tagEnd + 1, tagStart).trim() : "?";
        if (!postEventLine) {
            if (now - lastPropScan > 300_000) {
                snapshotSettings(now);
            }
            eventsSeen++;
            boolean watched = false;
            for (String keyword : WATCH_KEYWORDS) {
                if (line.contains(keyword)) {
                    watched = true;
                    break;
                }
            }
            // Stack-trace frames and any line containing Exception are dropped even when a keyword
            // matched.
            if (!watched || line.contains("): \tat ") || line.contains("Exception")) {
                return;
            }
            for (String ignored : IGNORED_TAGS) {
                // Matching is by substring, so any tag containing one of these names is skipped.
                if (tag.contains(ignored)) {
                    return;
                }
            }
            // A fixed window: it restarts 60 seconds after its first line, not per line.
            if (now - burstWindowStart > 60_000) {
                burstWindowStart = now;
                burstCount = 0;
            }
            if (++burstCount > 60) {
                eventsDropped++;
                return;
            }
            // Lines are keyed by their tag and the text after the header, cut to 90 characters.
            String messageKey = tag + ":" + line.substring(Math.min(line.length(), tag.length() + 24));
            if (messageKey.length() > 90) {
                messageKey = messageKey.substring(0, 90);
            }
            int[] seenCount = lineCounts.get(messageKey);
            if (seenCount == null) {
                seenCount = new int[]{0};
                lineCounts.put(messageKey, seenCount);
            }
            Long lastSeen = lastCountTimes.get(messageKey);
            // The first 3 occurrences of a key are kept, then at most 1 every 60 seconds.
            if (seenCount[0] >= 3 && lastSeen != null && now - lastSeen < 60_000) {
                eventsDropped++;
                return;
            }
            seenCount[0]++;
            lastCountTimes.put(messageKey, now);
            // After the clear every key gets three free lines again.
            if (lineCounts.size() > 3000) {
                lineCounts.clear();
                lastCountTimes.clear();
            }
        } else { // Repeated events are filtered
            // Example: "event_type = 7, value = 12" gives eventType 7, value 12 and key Tag:7; the
            // type ends at the first comma unless that comma lies after "value = ".
            int typeIndex = line.indexOf("event_type =");
            int valueIndex = line.indexOf("value = ", typeIndex < 0 ? 0 : typeIndex);
            if (typeIndex < 0 || valueIndex < 0) {
                return;
            }
            int endComma = line.indexOf(',', typeIndex);
            String eventType = line.substring(typeIndex + 12, endComma < 0 || endComma > valueIndex ? valueIndex : endComma).trim();
            String value = line.substring(valueIndex + 8).trim();
            String key = tag + ":" + eventType;
            // BigData events are throttled harder and are never kept as pending.
            boolean spammy = tag.contains("BigData");
            if (spammy) {
                // The key also takes the value up to its fourth comma.
                String prefix = value;
                int cut = -1;
                for (int i = 0; i < 4; i++) {
                    cut = value.indexOf(',', cut + 1);
                    if (cut < 0) {
                        break;
                    }
                }
                if (cut >= 0) {
                    prefix = value.substring(0, cut);
                }
                key = tag + ":" + eventType + ":" + prefix;
            }
            // Minimum time between two written values of the same key.
            long minGap = spammy ? 500 : 1000;
            boolean repeated = value.equals(lastValues.get(key));
            // While not capturing nothing is written and no counter moves: BigData lines are
            // dropped, other changes are parked with the newest per key winning, and a value equal
            // to the last written one cancels its pending entry.
            if (!drive) {
                if (spammy) {
                    return;
                }
                if (repeated) {
                    pendingChanges.remove(key);
                } else {
                    // Pending entries hold the time seen, the full line and the value, as
                    // flushPending reads them.
                    pendingChanges.put(key, new String[]{String.valueOf(now), line, value});
                }
                // Above 3000 keys every pending change is discarded.
                if (pendingChanges.size() > 3000) {
                    pendingChanges.clear();
                }
                return;
            }
            if (now - lastPropScan > 300_000) {
                snapshotSettings(now);
            }
            eventsSeen++;
            // Write the pending changes that are due.
            flushPending(now);
            // A value equal to the last written one cancels any pending change, since the value
            // returned to what the log shows.
            if (repeated) {
                pendingChanges.remove(key);
                eventsDropped++;
                return;
            }
            Long lastTime = lastValueTimes.get(key);
            // Example: key written at 10,000, new value at 10,400: it is parked and counted as
            // dropped, and a pass at 11,000 or later writes it; a BigData value inside 500 ms is
            // simply dropped.
            if (lastTime != null && now - lastTime < minGap) {
                if (!spammy) {
                    // Too soon after the last write: the latest value is kept as pending.
                    pendingChanges.put(key, new String[]{String.valueOf(now), line, value});
                }
                eventsDropped++;
                return;
            }
            pendingChanges.remove(key);
            lastValues.put(key, value);
            lastValueTimes.put(key, now);
            // Above 6000 keys all dedup state is cleared, so the next value of every key is
            // written again.
            if (lastValues.size() > 6000) {
                lastValues.clear();
                lastValueTimes.clear();
                pendingChanges.clear();
            }
        }
        // Reached only by lines that passed every check in either branch.
        writeLine(now + "\t" + redact(line));
    }

    /**
     * Runs getprop once per property; VehicleDataLogger supplies the last known status line.
     */
    public static String buildInfoText() {
        StringBuilder out = new StringBuilder();
        out.append("fararah diagnostics, exported ").append(new Date()).append('\n');
        out.append("helper 20, android ").append(getProperty("ro.build.version.release"))
                .append(" sdk ").append(getProperty("ro.build.version.sdk")).append('\n');
        out.append("model ").append(getProperty("ro.product.model"))
                .append(", protocol ").append(getProperty("sys.car.protocol")).append('\n');
        out.append("events seen ").append(eventsSeen).append(", written ").append(eventsWritten)
                .append(", dropped as repeats ").append(eventsDropped).append('\n');
        out.append("last known: ").append(VehicleDataLogger.getStatusLine()).append('\n');
        out.append("columns of diag-*.log: time in ms since 1970, then the log line; #PROP and #ROW lines are changes of system properties and of the car's settings. notes.txt: time ms, time, the tester's note.").append('\n');
        return out.toString();
    }

    /**
     * Notes over 256 KiB are refused; newlines become spaces so each note is one tab-separated
     * line of ms time, local time and text, not redacted. writeLine's pruning only touches diag-
     * names, so notes survive rotation.
     */
    public static synchronized String addNote(String note) {
        try {
            diagDir.mkdirs();
            if (notesFile.length() > 256 * 1024)
                return "d1 err notes full";
            try (FileWriter out = new FileWriter(notesFile, true)) {
                out.write(System.currentTimeMillis() + "\t"
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + "\t" + note.replace('\n', ' ') + '\n');
            }
        } catch (Throwable error) {
            return "d1 err " + error.getClass().getSimpleName();
        }
        return status();
    }

    /**
     * Writes a #GPS line while capturing.
     * Only numeric fields are accepted and they are written within the usual log format.
     */
    public static synchronized String addGpsFix(String fields) {
        try {
            // Also advances the capture state; a fix is written only while enabled, with space and
            // while capturing.
            if (!enabled || lowSpace || !updateCaptureState(System.currentTimeMillis())) {
                return "d1 skip";
            }
            // Only digits, spaces, '.', 'e', 'E', '+' and '-', 1 to 200 characters, so a fix
            // cannot add tabs or line breaks; "48.1 11.5 3.2" passes, "48,1" fails.
            if (!fields.matches("[0-9 .eE+-]{1,200}")) {
                return "d1 err fields";
            }
            // Not redacted, so the numbers are written as given.
            writeLine(System.currentTimeMillis() + "\t#GPS " + fields.trim());
            return "d1 ok";
        } catch (Throwable error) {
            return "d1 err " + error.getClass().getSimpleName();
        }
    }

    /**
     * Returns the first output line trimmed, or "" when there is no output or the command fails.
     */
    public static String getProperty(String name) {
        for (String line : runCommand("getprop", name)) {
            return line.trim();
        }
        return "";
    }

    /**
     * VINs are replaced first, then long digit runs.
     */
    public static String redact(String line) {
        String out = VIN_PATTERN.matcher(line).replaceAll("<vin>");
        return NUMBER_PATTERN.matcher(out).replaceAll("<number>");
    }

    /**
     * Merges stderr into stdout, keeps at most 5000 lines and destroys the process afterwards; on
     * failure returns whatever was read, possibly nothing.
     */
    public static ArrayList<String> runCommand(String... command) {
        ArrayList<String> lines = new ArrayList<>();
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread guard = new Thread(new ProcessRunnable(process, 0), "collector-run");
            // A daemon thread, so it does not keep the JVM alive.
            guard.setDaemon(true);
            guard.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null && lines.size() < 5000) {
                    lines.add(line);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return lines;
    }

    /**
     * The flag file carries the choice to the next start; if the file step throws, enabled is left
     * unchanged and an error is returned. Disabling closes the writer, and streamLogcat ends after
     * its next line.
     */
    public static synchronized String setEnabled(boolean value) {
        try {
            rootDir.mkdirs();
            diagDir.mkdirs();
            if (value) {
                enabledFlagFile.createNewFile();
            } else {
                enabledFlagFile.delete();
            }
        } catch (Throwable error) {
            return "d1 err " + error.getClass().getSimpleName();
        }
        enabled = value;
        if (!value) {
            closeWriter();
        }
        return status();
    }

    /** Writes the system properties and car settings that changed since the last scan. */
    public static void snapshotSettings(long now) throws IOException {
        // Set first, so a failing scan is not retried on every following line.
        lastPropScan = now;
        for (String line : runCommand("getprop")) {
            // getprop prints "[name]: [value]"; the value sits between "]: [" and the final ']'.
            int separator = line.indexOf("]: [");
            if (line.startsWith("[") && separator >= 0) {
                String name = line.substring(1, separator);
                String value = line.substring(separator + 4, line.length() - (line.endsWith("]") ? 1 : 0));
                String lowerName = name.toLowerCase(Locale.US);
                // Properties whose names may hold identifiers are skipped.
                if (!lowerName.contains("vin") && !lowerName.contains("serial") && !lowerName.contains("imei")
                        && !lowerName.contains("iccid") && !lowerName.contains("mac")
                        && !lowerName.contains("android_id") && !lowerName.contains("bluetooth")
                        && !lowerName.contains("wifi") && !lowerName.contains("ssid") && !lowerName.contains("phone")
                        && !lowerName.contains("number") && !lowerName.contains("imsi")
                        && !value.equals(propValues.put(name, value))) {
                    writeLine(now + "\t#PROP " + name + "=" + redact(value));
                }
            }
        }
        // content query prints rows like "Row: 0 key=..., value=..."; the key prefix is the URI's
        // last segment, which is empty for the first URI, giving keys starting with '.'.
        String[] uris = {"content://com.byd.carStatusProvider/", "content://carsettings/settings",
                "content://carsettings/system_settings", "content://carsettings/global"};
        for (String uri : uris) {
            for (String row : runCommand("content", "query", "--uri", uri)) {
                if (!row.startsWith("Row:")) {
                    continue;
                }
                int keyIndex = row.indexOf("key=");
                int valueIndex = row.indexOf("value=");
                if (keyIndex >= 0 && valueIndex >= 0) {
                    String key = uri.substring(uri.lastIndexOf('/') + 1) + "."
                            + row.substring(keyIndex + 4, row.indexOf(',', keyIndex)).trim();
                    String value = row.substring(valueIndex + 6).trim();
                    // Same change test as for properties: the first scan writes every row.
                    if (!value.equals(settingValues.put(key, value))) {
                        writeLine(now + "\t#ROW " + key + "=" + redact(value));
                    }
                }
            }
        }
    }

    /** Starts the collector thread once. */
    public static synchronized void start() {
        // Later calls return at once; the flag file sets the initial enabled state.
        if (started) {
            return;
        }
        started = true;
        enabled = enabledFlagFile.exists();
        Thread thread = new Thread(new CollectorRunnable(0), "collector");
        thread.setDaemon(true);
        // A daemon at minimum priority, so collecting yields to other work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Flushes first so the sizes include buffered lines. Fields: enabled, total bytes, file count,
     * seen, written, dropped, capturing, lowSpace, last write time and free MiB.
     */
    public static synchronized String status() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (Throwable ignored) {
        }
        long total = 0;
        int files = 0;
        File[] list = diagDir.listFiles();
        if (list != null) {
            for (File file : list) {
                total += file.length();
                files++;
            }
        }
        // Shifting by 20 gives MiB; when rootDir is missing /data is measured, since diagDir
        // always has rootDir as parent.
        long free = rootDir.exists() ? rootDir.getUsableSpace() >> 20
                : (diagDir.getParentFile() != null ? new File("/data").getUsableSpace() >> 20 : 0);
        return "d1 " + (enabled ? 1 : 0) + " " + total + " " + files + " " + eventsSeen
                + " " + eventsWritten + " " + eventsDropped + " " + (capturing ? 1 : 0) + " " + (lowSpace ? 1 : 0)
                + " " + lastWrite + " " + free;
    }

    /**
     * The single open diag log; null between files.
     */
    public static BufferedWriter writer;

    public static void writeLine(String line) throws IOException {
        // Opens a new file when none is open or the current one passed 4 MiB; a name already used
        // within the same second is appended to, with its size taken from the file.
        if (writer == null || currentFileSize > 4L * 1024 * 1024) {
            closeWriter();
            diagDir.mkdirs();
            File file = new File(diagDir, "diag-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log");
            writer = new BufferedWriter(new FileWriter(file, true), 16 * 1024);
            currentFileSize = file.length();
            // Keep only the four most recent diag- logs.
            File[] files = diagDir.listFiles();
            if (files != null) {
                ArrayList<File> logs = new ArrayList<>();
                for (File entry : files) {
                    if (entry.getName().startsWith("diag-"))
                        logs.add(entry);
                }
                Collections.sort(logs);
                while (logs.size() > 4) {
                    logs.remove(0).delete();
                }
            }
        }
        writer.write(line);
        writer.write('\n');
        // Counts characters plus one for the newline.
        currentFileSize += line.length() + 1;
        eventsWritten++;
        lastWrite = System.currentTimeMillis();
        // Flush every 50 lines or when more than 2 seconds passed since the last flush.
        long now = System.currentTimeMillis();
        // Example: the 50th, 100th and so on line flushes, as does any line more than 2 s after
        // the last flush; after a quiet spell lines stay buffered until the next write, status or
        // close.
        if (eventsWritten % 50 == 0 || now - lastFlush > 2000) {
            writer.flush();
            lastFlush = now;
        }
    }
}
