package unnamed;

import com.torbemex.Helper;

public final class PeriodicRunner implements Runnable {
    public final int level;
    public final String[] timerCallback;
    public final String tag;

    public PeriodicRunner(int x, String[] y, String z) {
        this.level = x;
        this.timerCallback = y;
        this.tag = z;
    }

    @Override
    public final void run() {
        // Runs every 5 seconds; a failed run is logged with the tag and does not end the loop.
        while (true) {
            try {
                VehicleDataLogger.runLogcat(this.level, this.timerCallback);
            } catch (Throwable e) {
                Helper.log(this.tag + ": " + e);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep is the only exit.
                break;
            }
        }
    }
}
