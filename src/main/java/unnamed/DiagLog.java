/*
 * Writes timestamped diagnostic lines to the Android log. Once initLogFile has chosen the file, it
 * also appends them to diag.log in the app's external files folder, or the internal one if that is
 * unavailable. Before initialisation, lines go only to the Android log.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DiagLog {
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized log.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static File logFile;

    public static synchronized void initLogFile(Context context) {
        if (logFile != null) return;
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) baseDir = context.getFilesDir();
        logFile = new File(baseDir, "diag.log");
    }

    public static synchronized void log(String message) {
        Log.i("TripRec", message);
        if (logFile == null) return;

        try {
            // Rotate once the log passes 512 KiB
            if (logFile.length() > 524288L) {
                File old = new File(logFile.getPath() + ".1");
                old.delete();
                logFile.renameTo(old);
            }
            try (Writer writer = new FileWriter(logFile, true)) {
                writer.write(dateFormat.format(new Date()) + "  " + message + "\n");
            }
        } catch (Throwable ignored) {}
    }

    public static void logError(String message, Throwable t) {
        log(message + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
    }
}
