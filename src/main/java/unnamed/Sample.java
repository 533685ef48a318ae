package unnamed;

import android.content.Context;

/**
 * Picks the car data source the recorder reads. In order: the demo drive on an emulator; the
 * helper's car events while the link is on and its snapshot is fresh; the car framework, then the
 * autoservice binder, when they bound at start; otherwise the GPS alone.
 */
public final class Sample {
    public final Context context;
    /** The helper connection, or null when there is none (then the helper is never used). */
    public final ShellSession session;
    public final LocationTracker locator;
    public final GpsSpeedSource gps;
    public final HelperCarSource helper;
    public final boolean demo;
    public TripSummary framework;
    public TripSummary binder;
    public String frameworkResult = "not tried";
    public String binderResult = "not tried";
    public boolean started;

    public Sample(Context context, ShellSession session) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.session = session;
        this.locator = new LocationTracker(this.context);
        this.gps = new GpsSpeedSource(locator);
        this.helper = session == null ? null : new HelperCarSource(session, gps);
        this.demo = AppUtils.isEmulator();
    }

    /** Binds the framework readers once; a failed bind keeps its error text for describe(). */
    public final synchronized void start() {
        if (started || demo) return;
        started = true;
        try {
            BydFrameworkReader byd = new BydFrameworkReader(context);
            frameworkResult = byd.bind();
            if (frameworkResult == null) {
                framework = byd;
                frameworkResult = "ok";
            }
        } catch (Throwable t) {
            frameworkResult = String.valueOf(t);
        }
        try {
            AutoServiceReader svc = new AutoServiceReader();
            binderResult = svc.bind();
            if (binderResult == null) {
                binder = svc;
                binderResult = "ok";
            }
        } catch (Throwable t) {
            binderResult = String.valueOf(t);
        }
    }

    /** The source to read now; it can change from one call to the next. */
    public final TripSummary current() {
        TripSummary src;
        if (demo) {
            src = DemoDriveSource.INSTANCE;
        } else if (helperFresh()) {
            src = helper;
        } else if (framework != null) {
            src = framework;
        } else if (binder != null) {
            src = binder;
        } else {
            src = gps;
        }
        return src;
    }

    public final TripSummary getSummary() {
        return current();
    }

    public final boolean helperFresh() {
        return helper != null && AppUtils.isLinkEnabled(context) && session.getSnapshot() != null;
    }

    /** Which source is in use and how each candidate fared, one per line. */
    public final String describe() {
        TripSummary src = current();
        StringBuilder sb = new StringBuilder();
        sb.append("source: ").append(src.name()).append('\n');
        sb.append("Car events via helper: ").append(!AppUtils.isLinkEnabled(context) ? "link off"
                : helper == null ? "recorder not running" : helperFresh() ? "ok" : "no fresh data").append('\n');
        sb.append("BYD framework API: ").append(frameworkResult).append('\n');
        sb.append("autoservice binder: ").append(binderResult).append('\n');
        sb.append("Demo drive: ").append(demo ? "emulator" : "not an emulator");
        return sb.toString();
    }
}
