package unnamed;

import android.content.Context;

/**
 * Keeps the vehicle data link up for the recorder: on each tick, while the link is on and the
 * session has no current status, it reopens the session to a running helper or asks TripUtils to
 * launch one (the retry back-off limits how often). startTime is the start of a launch in
 * progress, 0 when none; the launcher thread resets it.
 */
public final class HelperMonitor {
    public final Context context;
    public final ShellSession session;
    /** Guarded by this monitor. */
    public long startTime;

    public HelperMonitor(Context context, ShellSession session) {
        this.context = context.getApplicationContext();
        this.session = session;
    }

    /** One check; call it from the recorder's tick, off the UI thread. */
    public void check() {
        if (!AppUtils.isLinkEnabled(context)) {
            if (session.connected) session.close();
            return;
        }
        if (session.getSnapshot() != null) return;
        if (TripUtils.helperState == 4 && !session.connected && session.open() == null) {
            // The helper reads the car's VIN; the licence checks it against the activation.
            String reply = Strings.queryHelper(context, "vin", 5000);
            if (reply != null && reply.startsWith("vin ")) LicenseManager.onVinRead(context, reply.substring(4));
            return;
        }
        synchronized (this) {
            if (startTime != 0) return;
            startTime = System.currentTimeMillis();
        }
        TripUtils.ensureHelper(context, false);
        synchronized (TripUtils.class) {
            // No launcher was started (the back-off is still running), so nothing will reset it.
            if (!TripUtils.launchPending) {
                synchronized (this) {
                    startTime = 0;
                }
            }
        }
    }
}
