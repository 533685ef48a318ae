package unnamed;

import com.torbemex.Helper;

/**
 * The diagnostics collector loop (thread "collector"): while diagnostics are enabled it streams
 * logcat into DiagRecorder, and it checks again every 5 seconds.
 */
public final class CollectorRunnable implements Runnable {
    public final int kind;

    public CollectorRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        while (true) {
            if (DiagRecorder.enabled) {
                try {
                    DiagRecorder.streamLogcat();
                } catch (Throwable error) {
                    Helper.log("collector: " + error);
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException stop) {
                return;
            }
        }
    }
}
