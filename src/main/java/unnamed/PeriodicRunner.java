/*
 * Runs a command through VehicleDataLogger.runLogcat in an endless loop. Any failure is logged
 * with the tag, and each run is followed by a five-second pause. The loop stops only when the
 * thread is interrupted during that pause.
 */
package unnamed;

import com.torbemex.Helper;

public final class PeriodicRunner implements Runnable {
    public final int processIndex;
    public final String[] command;
    public final String tag;

    public PeriodicRunner(int processIndex, String[] command, String tag) {
        this.processIndex = processIndex;
        this.command = command;
        this.tag = tag;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                VehicleDataLogger.runLogcat(this.processIndex, this.command);
            } catch (Throwable e) {
                Helper.log(this.tag + ": " + e);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
