package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.torbemex.RecorderService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Records charging sessions from the car source's charging info: a session opens when charging is
 * seen, follows the battery level, power and energy, and ends a minute after charging stops. A
 * level rise seen at start, with no charge recorded, is saved as a partial session.
 */
public final class ChargeTracker {
    /** The open session, for the UI, and the status text shown while charging ("" otherwise). */
    public static volatile ChargeSession activeSession;
    public static volatile String statusText = "";
    public static volatile ChargeTracker attached;

    public final Context context;
    public final SQLiteOpenHelper dbHelper;
    public final TripDatabase db;
    public ChargeSession session;
    /** Wall time of the last charging reading. */
    public long lastUpdate;
    public double lastEnergy = Double.NaN;
    public boolean powerSeen;
    /** Rows [time ms, SoC %, power kW] not yet written. */
    public final ArrayList<double[]> pending = new ArrayList<>();
    public long lastRowTime;
    public long lastSaveTime;
    /** The last battery level known from the store, checked once against the first reading. */
    public double baselineSoc = Double.NaN;
    public long baselineTime;
    public boolean checkWake;

    public ChargeTracker(Context context, TripDatabase db) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.db = db;
        this.dbHelper = db;
    }

    /** Makes the service's tracker the live one and reads the level it last knew. */
    public static void attach(RecorderService service, TripDatabase db) {
        attached = service.chargeTracker;
        refresh(service, db);
    }

    /** Reads the baseline level again, e.g. after a restore added newer trips or charges. */
    public static void refresh(Context context, TripDatabase db) {
        ChargeTracker ct = attached;
        if (ct == null) return;
        synchronized (ct) {
            ct.readBaseline();
        }
    }

    public final void readBaseline() {
        double soc = Double.NaN;
        long time = 0L;
        try {
            for (ChargeSession c : db.loadCharges()) {
                if (c.id == null || c.id.startsWith("demo-") || !c.ended) continue;
                soc = c.endSoc;
                time = Math.max(c.endTime, c.lastUpdateTime);
                break;
            }
            for (TripStats t : db.loadTrips()) {
                if ("demo".equals(t.note) || !t.finished) continue;
                long end = Math.max(t.endMillis, t.lastMillis);
                if (end > time && !Double.isNaN(t.endSoc)) {
                    soc = t.endSoc;
                    time = end;
                }
                break;
            }
        } catch (Throwable t) {
            DiagLog.logError("charge: could not read the last level", t);
        }
        baselineSoc = soc;
        baselineTime = time;
        checkWake = session == null && !Double.isNaN(soc);
    }

    /** One reading from the car source; called by the recorder about once a second. */
    public final synchronized void update(TripSummary src, double speed, Location where, long now) {
        double[] info = src.getChargingInfo();
        double soc = src.getSocPercent();
        boolean charging = info != null && info[0] >= 1.0;
        if (!Double.isNaN(speed) && speed >= 5.0) {
            // A drive ends any chance of a charge missed while asleep.
            checkWake = false;
        }
        if (checkWake && !charging && !Double.isNaN(soc)) {
            checkWake = false;
            if (soc - baselineSoc >= 2.0) savePartial(soc, where, now);
        }
        if (charging) {
            checkWake = false;
            if (session == null) open(soc, where, now);
            ChargeSession s = session;
            double kw = info[3];
            if (!Double.isNaN(kw) && kw > 0) powerSeen = true;
            lastUpdate = now;
            s.lastUpdateTime = now;
            if (!Double.isNaN(soc)) {
                if (Double.isNaN(s.startSoc)) s.startSoc = soc;
                s.endSoc = soc;
            }
            if (!Double.isNaN(kw)) s.maxPowerKw = Double.isNaN(s.maxPowerKw) ? kw : Math.max(s.maxPowerKw, kw);
            if (info.length > 1 && !Double.isNaN(info[1]) && info[1] > 0) s.chargerType = (int) info[1];
            double e = info.length > 4 ? info[4] : Double.NaN;
            if (!Double.isNaN(e)) {
                // The helper's count restarts at each stop; a drop means it began again from 0.
                if (!Double.isNaN(lastEnergy))
                    s.energyKwh = (Double.isNaN(s.energyKwh) ? 0.0 : s.energyKwh) + (e >= lastEnergy ? e - lastEnergy : e);
                lastEnergy = e;
            }
            if (now - lastRowTime >= 30000L) {
                lastRowTime = now;
                pending.add(new double[] {now, soc, kw});
            }
            statusText = Double.isNaN(kw) ? Strings.translate("Charging")
                    : Strings.translate("Charging") + " " + AppUtils.formatDouble(kw, "%.1f") + " kW";
            if (now - lastSaveTime >= 60000L) save(s);
        } else if (session != null && now - lastUpdate > 60000L) {
            closeSession(session);
        }
    }

    public final void open(double soc, Location where, long now) {
        ChargeSession s = new ChargeSession();
        s.id = UUID.randomUUID().toString();
        s.startTime = now;
        s.lastUpdateTime = now;
        s.startSoc = soc;
        s.endSoc = soc;
        if (where != null) {
            s.lat = where.getLatitude();
            s.lon = where.getLongitude();
        }
        DiagLog.log("charge: session started " + s.id);
        session = s;
        activeSession = s;
        lastEnergy = Double.NaN;
        powerSeen = false;
        lastRowTime = 0L;
        save(s);
    }

    /** Writes the session row and any pending rows. */
    public final synchronized void save(ChargeSession s) {
        lastSaveTime = System.currentTimeMillis();
        try {
            db.saveCharge(s);
            if (s == session && !pending.isEmpty()) {
                db.saveChargePoints(s.id, new ArrayList<>(pending));
                pending.clear();
            }
        } catch (Throwable t) {
            DiagLog.logError("charge: save failed", t);
        }
    }

    /** Ends a session at its last reading, saves it and writes its backup file. */
    public final synchronized void closeSession(ChargeSession cs) {
        if (!cs.ended || cs.endTime <= 0L) cs.endTime = cs.lastUpdateTime;
        cs.ended = true;
        boolean open = cs == session;
        save(cs);
        if (open) {
            session = null;
            activeSession = null;
            statusText = "";
        }
        DiagLog.log("charge: session ended " + cs.id + " " + AppUtils.formatDouble(cs.levelSpan(), "%.1f") + " %");
        if (AppUtils.getPrefs(context).getBoolean("auto_backup", true)) TripExport.backupCharge(context, cs);
    }

    /** A charge that happened while the app was not running: from the last known level to now. */
    public final void savePartial(double soc, Location where, long now) {
        ChargeSession s = new ChargeSession();
        s.id = UUID.randomUUID().toString();
        s.startTime = baselineTime > 0L ? baselineTime : now;
        s.lastUpdateTime = now;
        s.endTime = now;
        s.ended = true;
        s.partial = true;
        s.windowOnly = true; // window_only: only the levels before and after are known
        s.startSoc = baselineSoc;
        s.endSoc = soc;
        if (where != null) {
            s.lat = where.getLatitude();
            s.lon = where.getLongitude();
        }
        save(s);
        DiagLog.log("charge: level rose while asleep, partial session " + s.id);
        if (AppUtils.getPrefs(context).getBoolean("auto_backup", true)) TripExport.backupCharge(context, s);
    }

    /** The recorder is stopping: the open session is saved as it is, to be resumed. */
    public final synchronized void stop() {
        if (session != null) save(session);
        session = null;
        activeSession = null;
        statusText = "";
        if (attached == this) attached = null;
    }
}
