package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Guard for one short command (thread "collector-run"): a process that has not ended within
 * 15 seconds is destroyed, so DiagRecorder.runCommand cannot hang.
 */
public final class ProcessRunnable implements Runnable {
    public static final long LIMIT_MS = 15000;
    public final Process process;
    public final int kind;

    public ProcessRunnable(Process process, int kind) {
        this.process = process;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (!process.waitFor(LIMIT_MS, TimeUnit.MILLISECONDS)) {
                process.destroy();
            }
        } catch (InterruptedException ignored) {
            process.destroy();
        }
    }
}
