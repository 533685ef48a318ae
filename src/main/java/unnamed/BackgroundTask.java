/*
 * Runs one job picked by mode. Mode 0 opens a ShellSession with the helper token and sends exit if
 * it opened. Mode 1 launches the helper and then resets the shared launch flags. Mode 2 shows a
 * long toast. Any other value loads the road pack asset into RoadPack.instance;
 * RoadPack.ensureLoaded creates the task with mode 3 on a low-priority thread.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.torbemex.RecorderService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Context context;

    public BackgroundTask(Context context, int type) {
        mode = type;
        this.context = context;
    }

    private void startHelper() {
        try {
            TripUtils.launchHelper(context);
        } catch (Throwable error) {
            // A failed launch records state 5, plus the exception class and message in
            // statusMessage, before the finally block runs.
            TripUtils.helperState = 5;
            TripUtils.statusMessage = error.getClass().getSimpleName() + ": " + error.getMessage();
            DiagLog.logError("helper start failed", error);
        } finally {
            // Runs after success and after failure. Under the TripUtils class lock it schedules a
            // retry, clears launchPending, and takes and clears restartRequested. A restart asked
            // for during the launch is therefore acted on once, outside the lock.
            final boolean restart;
            synchronized (TripUtils.class) {
                TripUtils.scheduleRetry();
                TripUtils.launchPending = false;
                restart = TripUtils.restartRequested;
                TripUtils.restartRequested = false;
            }
            final HelperMonitor monitor = RecorderService.shared.monitor;
            if (monitor != null) {
                synchronized (monitor) {
                    monitor.startTime = 0L;
                }
            }
            if (restart) TripUtils.ensureHelper(context, true);
        }
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                final String token = TripUtils.helperToken(context);
                final ShellSession session = new ShellSession(token);
                final String reason = session.open();
                // A null reason means open succeeded, so exit is written under the session's lock;
                // close runs in every case.
                if (reason == null) {
                    synchronized (session) {
                        final PrintWriter writer = session.writer;
                        if (writer != null) writer.println("exit");
                    }
                }
                session.close();
                break;
            case 1:
                startHelper();
                break;
            case 2:
                Toast.makeText(context, Strings.translate("Could not open the track"), Toast.LENGTH_LONG).show();
                break;
            default:
                try {
                    final InputStream inputStream =
                            context.getAssets().open("roads-iran.bin");
                    final byte[] bytes;
                    try {
                        // The buffer starts at 5 MiB and grows as needed; the loop stops when read
                        // returns -1 at the end of the stream.
                        final ByteArrayOutputStream output = new ByteArrayOutputStream(5 * 1024 * 1024);
                        final byte[] chunk = new byte[65536];
                        int read;
                        while ((read = inputStream.read(chunk)) > 0) output.write(chunk, 0, read);
                        bytes = output.toByteArray();
                    } finally {
                        inputStream.close();
                    }
                    RoadPack.instance = new RoadPack(bytes);
                } catch (Throwable error) {
                    // Covers a missing asset and a pack the constructor rejects. With loadFailed
                    // set, ensureLoaded returns null and starts no new load.
                    RoadPack.loadFailed = true;
                    Log.w("RoadPack", "no road map: " + error);
                }
        }
    }
}
