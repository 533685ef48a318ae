/*
 * Performs one recorder-service step per instance, chosen by the mode given at construction. Mode
 * 0 starts location tracking on the worker's looper, and mode 1 finishes any open trip at
 * shutdown. Mode 2 starts up: it reopens the newest unended trip and charge session from the
 * database and either resumes them into the service and ChargeTracker state or closes them as
 * stale. It then starts the tick loop and background threads. Any other mode saves state and stops
 * location updates. All steps read and write the service's fields directly.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbemex.RecorderService;

import java.util.ArrayList;

/** Runs one of the recorder service's lifecycle steps, chosen by mode. */
public final class RecorderTask implements Runnable {
    public final int mode;
    public final RecorderService service;

    public RecorderTask(RecorderService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                service.locationTracker.start(service.worker.getLooper());
                break;

            case 1:
                // With no open trip, shutdown finishes nothing.
                if (service.trip != null) {
                    TripSummary telemetry = service.sources.current();
                    long recovery = 0L;
                    if (telemetry instanceof HelperCarSource) {
                        HelperCarSource helper = (HelperCarSource) telemetry;
                        long fix = helper.timeInPark(helper.source.lastSnapshot());
                        // Only a non-negative value from timeInPark gives a recovery time, and
                        // the clamped end time is used only when that time is positive; otherwise
                        // 0 is passed to finishTrip.
                        if (fix >= 0L) recovery = System.currentTimeMillis() - fix;
                    }
                    // One elapsedRealtime reading is passed twice. With no positive recovery time,
                    // the end time given to finishTrip is 0.
                    long elapsed = android.os.SystemClock.elapsedRealtime();
                    service.finishTrip(recovery > 0L
                            ? TripExport.clampTime(System.currentTimeMillis(), elapsed, elapsed, service.lastSampleElapsed, recovery, service.trip.startMillis)
                            : 0L, "shutdown");
                }
                break;

            case 2: {
                service.locationTracker.start(service.worker.getLooper());
                service.sources.start();
                TripStats trip = null;
                SQLiteOpenHelper h = service.tripDb;
                // Holds the helper's lock during the query, so other code locking the same helper
                // object cannot run alongside it. The cursor is closed in finally even if readTrip
                // throws.
                synchronized (h) {
                    SQLiteDatabase db = h.getReadableDatabase();
                    // Only the newest trip with ended=0 is considered, and any older open trips
                    // are left alone.
                    Cursor c = db.rawQuery(
                            "SELECT id,start_ms,end_ms,last_update_ms,ended,mode,distance_km,odo_start,odo_end,moving_s,idle_s,max_speed,soc_start,soc_end,elec_start,elec_end,hard_accel,hard_brake,start_lat,start_lon,end_lat,end_lon,fuel_start,fuel_end,ev_start,ev_end,hev_start,hev_end,speed_km,journey_acc,journey_last,drive_kwh,drive_s,range_start,range_end,regen_start,regen_end,temp_start,temp_avg,temp_w,temp_end FROM trips WHERE ended=0 ORDER BY start_ms DESC LIMIT 1",
                            null);
                    try {
                        if (c.moveToFirst()) {
                            trip = TripDatabase.readTrip(c);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (trip != null) {
                    long now = System.currentTimeMillis();
                    ArrayList pts = service.tripDb.tripPoints(trip.id);
                    boolean recentlyMoving = false;
                    if (!pts.isEmpty()) {
                        double[] last = (double[]) pts.get(pts.size() - 1);
                        // Index 5 of the last point is used as speed, with index 4 as the fallback
                        // when 5 is NaN. A speed of at least 1.0 counts as recently moving.
                        double spd = Double.isNaN(last[5]) ? last[4] : last[5];
                        recentlyMoving = !Double.isNaN(spd) && spd >= 1.0;
                    }
                    long recoveryGap = now - trip.lastMillis;
                    // Closes the trip when its last update lies in the future, or when the gap is
                    // over 3 min and the trip was either not moving or idle over 10 min. For
                    // example, a 5 min gap resumes a moving trip but closes a stopped one, and a
                    // 12 min gap always closes.
                    if (recoveryGap < 0L || (recoveryGap > 3 * 60 * 1000L
                            && (!recentlyMoving || recoveryGap > 600000L))) {
                        trip.finished = true;
                        // The end time never precedes the start, even if lastMillis does.
                        trip.endMillis = Math.max(trip.startMillis, trip.lastMillis);
                        // A trip under 0.05 km (50 m) is deleted instead of being saved as ended.
                        if (trip.distanceKm < 0.05) {
                            service.tripDb.deleteTrip(trip.id);
                        } else {
                            service.tripDb.updateTrip(trip);
                        }
                        DiagLog.log("closed stale trip " + trip.id);
                    } else {
                        // The service field and the static currentTrip both point at the same
                        // resumed object.
                        service.trip = trip;
                        RecorderService.currentTrip = trip;
                        service.sampleCount = 0;
                        try {
                            // Rebuilds the splitter from the stored points and applies its totals
                            // to the trip. Any throwable leaves a fresh empty splitter instead.
                            service.splitter = TripSplitter.fromSamples(pts);
                            service.splitter.applyTotals(service.trip);
                        } catch (Throwable t) {
                            service.splitter = new TripSplitter();
                        }
                        service.resumedAt = now;
                        service.resumed = true;
                        service.lastTripUpdate = trip.lastMillis;
                        // A NaN or zero speedKm is seeded from distanceKm.
                        if (Double.isNaN(service.trip.speedKm) || service.trip.speedKm == 0.0)
                            service.trip.speedKm = service.trip.distanceKm;
                        // Every elapsed-time marker restarts at this moment, so gaps measured from
                        // them begin now, not when the trip was last written.
                        long rt = android.os.SystemClock.elapsedRealtime();
                        service.lastFixElapsed = rt;
                        service.lastSampleElapsed = rt;
                        service.lastMoveElapsed = rt;
                        service.lastSpeedElapsed = rt;
                        service.lastSaveElapsed = rt;
                        DiagLog.log("resumed open trip " + trip.id);
                    }
                }
                ChargeSession cs = null;
                ChargeTracker ct = service.chargeTracker;
                SQLiteOpenHelper h2 = ct.dbHelper;
                synchronized (h2) {
                    SQLiteDatabase db = h2.getReadableDatabase();
                    Cursor c = db.rawQuery(
                            "SELECT id,start_ms,end_ms,last_update_ms,ended,soc_start,soc_end,kwh,max_power,gun,lat,lon,partial FROM charges WHERE ended=0 ORDER BY start_ms DESC LIMIT 1",
                            null);
                    try {
                        if (c.moveToFirst()) cs = TripDatabase.readCharge(c);
                    } finally {
                        c.close();
                    }
                }
                if (cs != null) {
                    long csNow = System.currentTimeMillis();
                    long csGap = csNow - cs.lastUpdateTime;
                    // A session idle over 10 min is closed using its last update time. Between 150
                    // s and 10 min it resumes marked partial, and under 150 s it resumes
                    // unchanged.
                    if (csGap > 600000L) {
                        cs.ended = true;
                        cs.partial = true;
                        cs.endTime = cs.lastUpdateTime;
                        // A stale session ends at its last update time, not at the current time.
                        ct.closeSession(cs);
                        DiagLog.log("charge: closed stale session " + cs.id);
                    } else {
                        if (csGap > 150000L) cs.partial = true;
                        ct.session = cs;
                        ChargeTracker.activeSession = cs;
                        ct.lastUpdate = cs.lastUpdateTime;
                        // The energy baseline and powerSeen start fresh instead of carrying over
                        // from before the restart.
                        ct.lastEnergy = Double.NaN;
                        ct.powerSeen = false;
                        DiagLog.log("charge: resumed open session " + cs.id);
                    }
                }
                // Attaches only after any open session has been resumed or closed above.
                ChargeTracker.attach(service, service.tripDb);
                service.startedElapsed = android.os.SystemClock.elapsedRealtime();
                // The first tick runs 250 ms after startup.
                service.handler.postDelayed(service.tickRunnable, 250);
                final Context ctx = service.getApplicationContext();
                Thread monthlySplit = new Thread(new BackgroundTask3(ctx, 2), "drive-split");
                // Daemon threads do not keep the process's JVM alive on their own.
                monthlySplit.setDaemon(true);
                monthlySplit.start();
                SharedPreferences bp = service.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE);
                // auto_backup counts as on when the preference has never been set.
                if (bp.getBoolean("auto_backup", true)) {
                    Thread backup = new Thread(new BackgroundTask3(ctx, 3), "backup-catchup");
                    backup.setDaemon(true);
                    backup.start();
                }
                break;
            }

            default:
                // Saves an open trip before location updates are stopped.
                if (service.trip != null) service.saveTrip();
                if (service.chargeTracker != null) service.chargeTracker.stop();
                LocationTracker loc = service.locationTracker;
                // Locks the tracker while unregistering. listening is cleared even when
                // removeUpdates throws or there is no location manager.
                synchronized (loc) {
                    if (loc.locationManager != null && loc.listening) {
                        try {
                            loc.locationManager.removeUpdates(loc);
                        } catch (Throwable ignored) {
                        }
                    }
                    loc.listening = false;
                }
                break;
        }
    }
}
