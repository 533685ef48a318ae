package com.torbemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.AppUtils;
import unnamed.BackgroundTask3;
import unnamed.ChargeTracker;
import unnamed.DemoDriveSource;
import unnamed.DiagLog;
import unnamed.GpsSpeedSource;
import unnamed.HelperCarSource;
import unnamed.HelperMonitor;
import unnamed.LicenseManager;
import unnamed.LocationTracker;
import unnamed.RecorderTask;
import unnamed.Sample;
import unnamed.SampleHolder;
import unnamed.SensorState;
import unnamed.ShellSession;
import unnamed.Strings;
import unnamed.TripDatabase;
import unnamed.TripExport;
import unnamed.TripSplitter;
import unnamed.TripStats;
import unnamed.TripSummary;
import unnamed.TripUtils;

/**
 * The recorder: a foreground service that reads the GPS and the chosen car data source once a
 * second, records trips (with a row every 3 s while moving and every 10 s standing) and charging
 * sessions, and publishes the live readings for the UI in static fields that are never null.
 * It records only with an active licence.
 */
public final class RecorderService extends Service {
    /** Live readings for the UI. The field meanings are described in SensorState's readers. */
    public static final SensorState sensorState = new SensorState();
    /** The trip being recorded, or null. */
    public static volatile TripStats currentTrip;
    public static final SampleHolder liveData = new SampleHolder();
    /** Rows of the current trip not yet written to the store; lock on the list. */
    public static final ArrayList<double[]> liveSamples = new ArrayList<>();
    public static volatile String liveTripId;
    /** Links other code reaches while the service may be stopped. */
    public static final Shared shared = new Shared();

    public static final class Shared {
        public volatile HelperMonitor monitor;
    }

    public static final int NOTIFICATION_ID = 1;
    public static final long LOW_STORAGE_BYTES = 200L * 1024 * 1024;

    public HandlerThread worker;
    public Handler handler;
    public Runnable tickRunnable;
    public LocationTracker locationTracker;
    public Sample sources;
    public ShellSession session;
    public TripDatabase tripDb;
    public ChargeTracker chargeTracker;
    public BroadcastReceiver shutdownReceiver;
    public TripStats trip;
    public TripSplitter splitter;
    public final ArrayList<double[]> pendingEvents = new ArrayList<>();
    public int sampleCount;
    public long resumedAt;
    public boolean resumed;
    public long lastTripUpdate;
    public long lastFixElapsed, lastSampleElapsed, lastMoveElapsed, lastSpeedElapsed, lastSaveElapsed, startedElapsed;
    /** Elapsed time since the speed has been 5 km/h or more, 0 when below. */
    public long fastSinceElapsed;
    public long lastStorageCheck;
    public double distanceMeters;
    public double previousSpeed = Double.NaN;
    public boolean inAccel, inBrake;
    public double lastCellTime = Double.NaN;
    /** The source of the last trip row. */
    public TripSummary rowSource;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
        int licence;
        try {
            licence = LicenseManager.getStatus(this);
        } catch (Throwable t) {
            DiagLog.logError("recorder: licence check failed", t);
            licence = LicenseManager.NOT_ACTIVATED;
        }
        if (licence != LicenseManager.ACTIVATED) {
            DiagLog.log("recorder: the licence is not active, nothing is recorded");
            stopSelf();
            return;
        }
        sensorState.running = true;
        worker = new HandlerThread("recorder");
        worker.start();
        handler = new Handler(worker.getLooper());
        HelperCarSource.prefs = getSharedPreferences("carcounters", Context.MODE_PRIVATE);
        DemoDriveSource.storage = getSharedPreferences("demodrive", Context.MODE_PRIVATE);
        AppUtils.defaultSpeedScale = AppUtils.getSpeedScale(this);
        HelperCarSource.staleMillis = AppUtils.getParkHoldMinutes(this) * 60_000L;
        tripDb = TripDatabase.getInstance(this);
        session = new ShellSession(TripUtils.helperToken(this));
        sources = new Sample(this, session);
        liveData.sample = sources;
        locationTracker = sources.locator;
        chargeTracker = new ChargeTracker(this, tripDb);
        shared.monitor = new HelperMonitor(this, session);
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(new RecorderTask(RecorderService.this, 1));
            }
        };
        // The shutdown broadcast comes from the system, which reaches unexported receivers too.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        handler.post(new RecorderTask(this, 2));
        DiagLog.log("recorder: started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start (e.g. after the location permission was granted) starts the GPS if it
        // is not running yet.
        if (handler != null) handler.post(new RecorderTask(this, 0));
        // Started by itself at boot: this boot is marked as seen, which clears the auto-start
        // reminder (AppUtils.bootState).
        if (intent != null && intent.getBooleanExtra("boot", false)) {
            int boot = android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
            if (boot >= 0) AppUtils.getPrefs(this).edit().putInt("boot_seen_v2", boot).apply();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            try {
                unregisterReceiver(shutdownReceiver);
            } catch (Throwable ignored) {
            }
            handler.removeCallbacks(tickRunnable);
            // The stop step runs on the worker before it quits: the open trip and charge are
            // saved as they are, to be resumed at the next start.
            handler.post(new RecorderTask(this, 3));
            worker.quitSafely();
            session.close();
            DiagLog.log("recorder: stopped");
        }
        sensorState.running = false;
        sensorState.gpsOn = false;
        sensorState.hasFix = false;
        sensorState.sourceName = "none";
        currentTrip = null;
        liveTripId = null;
        liveData.sample = null;
        shared.monitor = null;
        super.onDestroy();
    }

    public final void startInForeground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("recorder",
                    Strings.translate("Trip recording"), NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, "recorder")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle(Strings.translate("Trip recorder is running"))
                    .setContentText(Strings.translate("Trips and charging are recorded"))
                    .setContentIntent(open)
                    .setOngoing(true)
                    .build();
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(NOTIFICATION_ID, n);
        } catch (Throwable t) {
            // Without the location permission Android refuses a location service in the
            // foreground; the recorder then runs in the background.
            DiagLog.logError("recorder: could not go to the foreground", t);
        }
    }

    /** One reading of every source, the trip and charge rules, then the next tick in 1 s. */
    public final void tick() {
        try {
            long nowEl = SystemClock.elapsedRealtime();
            long now = System.currentTimeMillis();
            HelperMonitor monitor = shared.monitor;
            if (monitor != null) monitor.check();
            TripSummary src = sources.current();
            SensorState st = sensorState;
            double speed = src.getSpeedKmh();
            double power = src.getPowerKw();
            st.sourceName = src.name();
            st.speedKmh = speed;
            st.socPercent = src.getSocPercent();
            st.displaySocPercent = src.getDisplaySocPercent();
            st.outsideTemp = src.getTemperature();
            st.powerKw = power;
            st.rangeKm = src.getElecRangeKm();
            st.packReadings = src.getPackReadings();
            countCells(st, src.getCellReadings());
            st.gpsOn = locationTracker.listening;
            st.hasFix = locationTracker.lastLocation(10000) != null;
            if (st.hasFix) lastFixElapsed = locationTracker.lastFixElapsed;
            if (nowEl - lastStorageCheck >= 60_000L || lastStorageCheck == 0L) {
                lastStorageCheck = nowEl;
                st.lowStorage = getFilesDir().getUsableSpace() < LOW_STORAGE_BYTES;
            }

            double dt = lastSpeedElapsed == 0L ? 0.0 : Math.min(10.0, (nowEl - lastSpeedElapsed) / 1000.0);
            lastSpeedElapsed = nowEl;
            if (!Double.isNaN(speed)) {
                distanceMeters += speed / 3.6 * dt;
                // The fix filter bounds jumps by the distance driven since the last good fix.
                synchronized (locationTracker.filter) {
                    locationTracker.filter.totalDistance = distanceMeters;
                    locationTracker.filter.lastSpeed = speed;
                    locationTracker.filter.lastSpeedTime = nowEl;
                }
                if (speed >= 3.0) lastMoveElapsed = nowEl;
                if (speed >= 5.0) {
                    if (fastSinceElapsed == 0L) fastSinceElapsed = nowEl;
                } else {
                    fastSinceElapsed = 0L;
                }
            }

            Location where = locationTracker.acceptedLocation(10000);
            double level = src.getPowerLevel();
            double[] pack = st.packReadings;
            // With the car's gear the trip follows it; otherwise the speed decides.
            boolean gearKnown = !Double.isNaN(level) && pack != null && !Double.isNaN(pack[0]);
            if (trip == null) {
                if (gearKnown ? level >= 1.0 && pack[0] > 1.0
                        : fastSinceElapsed != 0L && nowEl - fastSinceElapsed >= 5000L) {
                    startTrip(src, gearKnown ? now : now - (nowEl - fastSinceElapsed), where);
                }
            } else if (gearKnown) {
                if (level == 0.0) {
                    // Ended after the park hold: the trip ends when the car was put in P.
                    long endAt = 0L;
                    if (src instanceof HelperCarSource) {
                        HelperCarSource helper = (HelperCarSource) src;
                        long inP = helper.timeInPark(helper.source.lastSnapshot());
                        if (inP >= 0L) endAt = now - inP;
                    }
                    finishTrip(endAt, "park");
                }
            } else if (nowEl - lastMoveElapsed >= 180_000L) {
                // Three minutes standing: the trip ends when the car stopped.
                finishTrip(now - (nowEl - lastMoveElapsed), "standing");
            }

            if (trip != null) {
                TripStats t = trip;
                if (!Double.isNaN(speed)) {
                    if (speed >= 3.0) t.movingSeconds += dt;
                    else t.idleSeconds += dt;
                    if (speed > t.maxSpeed) t.maxSpeed = speed;
                    t.speedKm = (Double.isNaN(t.speedKm) ? 0.0 : t.speedKm) + speed * dt / 3600.0;
                    hardEvents(t, speed, dt, where, now);
                }
                if (!Double.isNaN(power) && power > 0 && !(power <= st.peakTractionKw)) st.peakTractionKw = power;
                if (!Double.isNaN(power) && power < 0 && !(-power <= st.peakRegenKw)) st.peakRegenKw = -power;
                long interval = !Double.isNaN(speed) && speed >= 3.0 ? 3000L : 10000L;
                if (lastSampleElapsed == 0L || nowEl - lastSampleElapsed >= interval) {
                    addRow(src, speed, where, now, (nowEl - lastSampleElapsed) / 1000.0);
                    lastSampleElapsed = nowEl;
                }
                if (nowEl - lastSaveElapsed >= 30_000L) saveTrip();
            }
            previousSpeed = speed;
            chargeTracker.update(src, speed, where, now);
        } catch (Throwable t) {
            DiagLog.logError("recorder: tick failed", t);
        }
        handler.postDelayed(tickRunnable, 1000L);
    }

    /** Counts, per cell, how often it was the lowest, and leans it low or high. */
    public final void countCells(SensorState st, double[] cells) {
        st.cellReadings = cells;
        if (cells == null || cells.length < 5 || cells[4] == lastCellTime) return;
        lastCellTime = cells[4];
        int low = (int) cells[1];
        int high = (int) cells[3];
        if (low > 0 && low < st.cellLowCounts.length) {
            st.cellLowCounts[low]++;
            st.cellLean[low]--;
        }
        if (high > 0 && high < st.cellLean.length) st.cellLean[high]++;
    }

    /** Hard acceleration over 2.8 m/s² and hard braking over 3.3 m/s² from above 10 km/h, once each. */
    public final void hardEvents(TripStats t, double speed, double dt, Location where, long now) {
        if (Double.isNaN(previousSpeed) || dt <= 0 || dt > 2.0) return;
        double accel = (speed - previousSpeed) / 3.6 / dt;
        if (accel > 2.8) {
            if (!inAccel) {
                t.hardAccelCount++;
                event(0, accel, where, now);
            }
            inAccel = true;
        } else {
            inAccel = false;
        }
        if (accel < -3.3 && previousSpeed > 10.0) {
            if (!inBrake) {
                t.hardBrakeCount++;
                event(1, accel, where, now);
            }
            inBrake = true;
        } else {
            inBrake = false;
        }
    }

    public final void event(int kind, double accel, Location where, long now) {
        pendingEvents.add(new double[] {now, kind,
                where == null ? Double.NaN : where.getLatitude(),
                where == null ? Double.NaN : where.getLongitude(), accel});
    }

    public final void startTrip(TripSummary src, long startMillis, Location where) {
        long now = System.currentTimeMillis();
        TripStats t = new TripStats();
        t.id = UUID.randomUUID().toString();
        t.startMillis = Math.min(startMillis, now);
        t.lastMillis = now;
        t.speedKm = 0.0;
        if (where != null) {
            t.startLat = where.getLatitude();
            t.startLon = where.getLongitude();
        }
        splitter = new TripSplitter();
        synchronized (liveSamples) {
            liveSamples.clear();
            liveTripId = t.id;
        }
        pendingEvents.clear();
        sampleCount = 0;
        resumed = false;
        inAccel = false;
        inBrake = false;
        sensorState.peakTractionKw = Double.NaN;
        sensorState.peakRegenKw = Double.NaN;
        trip = t;
        currentTrip = t;
        lastSampleElapsed = 0L;
        lastSaveElapsed = SystemClock.elapsedRealtime();
        tripDb.saveTrip(t);
        DiagLog.log("trip started " + t.id + " (" + src.name() + ")");
    }

    /** One row [time, lat, lon, altitude, GPS km/h, car km/h, bearing, SoC, energy, regen]. */
    public final void addRow(TripSummary src, double speed, Location where, long now, double seconds) {
        TripStats t = trip;
        boolean route = AppUtils.getPrefs(this).getBoolean("record_route", true);
        Location raw = locationTracker.lastLocation(4000);
        double[] row = new double[10];
        row[0] = now;
        row[1] = route && where != null ? where.getLatitude() : Double.NaN;
        row[2] = route && where != null ? where.getLongitude() : Double.NaN;
        row[3] = where != null && where.hasAltitude() ? where.getAltitude() : Double.NaN;
        row[4] = raw != null && raw.hasSpeed() ? raw.getSpeed() * 3.6 : Double.NaN;
        row[5] = src instanceof GpsSpeedSource ? Double.NaN : speed;
        row[6] = raw != null && raw.hasBearing() ? raw.getBearing() : Double.NaN;
        row[7] = src.getSocPercent();
        row[8] = src.getTotalElecConsumption();
        row[9] = src.getRegenCounter();
        synchronized (liveSamples) {
            liveTripId = t.id; // also after a resume, which sets only the trip
            liveSamples.add(row);
        }
        sampleCount++;
        double odo = src.getOdometerKm();
        if (rowSource != null && src != rowSource) {
            // Another source took over: the trip keeps what it used and counts on from the new
            // source's counters (the splitter's odometer slot holds the energy counter).
            splitter.lastOdometer = rebase(splitter.lastOdometer, t.endEnergy, row[8]);
            t.startOdometer = rebase(t.startOdometer, t.endOdometer, odo);
            t.startSoc = rebase(t.startSoc, t.endSoc, row[7]);
            t.startEnergy = rebase(t.startEnergy, t.endEnergy, row[8]);
            t.startRegen = rebase(t.startRegen, t.endRegen, row[9]);
            t.journeyLast = Double.NaN;
        }
        rowSource = src;
        splitter.addSample(Double.isNaN(row[5]) ? row[4] : row[5], row[8], row[7], now);
        splitter.applyTotals(t);

        double range = src.getElecRangeKm();
        t.lastMillis = now;
        if (Double.isNaN(t.startOdometer)) t.startOdometer = odo;
        if (Double.isNaN(t.startSoc)) t.startSoc = row[7];
        if (Double.isNaN(t.startEnergy)) t.startEnergy = row[8];
        if (Double.isNaN(t.startRegen)) t.startRegen = row[9];
        if (Double.isNaN(t.startDisplayPercent)) t.startDisplayPercent = range;
        if (!Double.isNaN(odo)) t.endOdometer = odo;
        if (!Double.isNaN(row[7])) t.endSoc = row[7];
        if (!Double.isNaN(row[8])) t.endEnergy = row[8];
        if (!Double.isNaN(row[9])) t.endRegen = row[9];
        if (!Double.isNaN(range)) t.endDisplayPercent = range;
        if (where != null) {
            if (Double.isNaN(t.startLat)) {
                t.startLat = where.getLatitude();
                t.startLon = where.getLongitude();
            }
            t.endLat = where.getLatitude();
            t.endLon = where.getLongitude();
        }
        t.addTemperatureSample(src.getTemperature(), Math.max(1.0, seconds));
        double journey = src.getJourneyKm();
        if (!Double.isNaN(journey)) {
            if (!Double.isNaN(t.journeyLast) && journey >= t.journeyLast)
                t.journeyAcc = (Double.isNaN(t.journeyAcc) ? 0.0 : t.journeyAcc) + journey - t.journeyLast;
            t.journeyLast = journey;
        }
        // The distance comes from the odometer, and from the speed when there is none.
        double odoKm = t.endOdometer - t.startOdometer;
        t.distanceKm = !Double.isNaN(odoKm) && odoKm > 0 ? odoKm : t.speedKm;
    }

    /** A start value moved by the step from the old source's last reading to the new source's first. */
    public static double rebase(double start, double last, double next) {
        return Double.isNaN(next) ? start : start + next - last;
    }

    /** Writes the unsaved rows and events and the trip's row. */
    public final void saveTrip() {
        TripStats t = trip;
        if (t == null) return;
        try {
            synchronized (liveSamples) {
                if (!liveSamples.isEmpty()) {
                    // With storage almost full the route points are dropped; the trip is kept.
                    if (!sensorState.lowStorage) tripDb.saveTripPoints(t.id, new ArrayList<>(liveSamples));
                    liveSamples.clear();
                }
            }
            if (!pendingEvents.isEmpty()) {
                tripDb.saveTripEvents(t.id, new ArrayList<>(pendingEvents));
                pendingEvents.clear();
            }
            tripDb.updateTrip(t);
            lastTripUpdate = t.lastMillis;
        } catch (Throwable e) {
            DiagLog.logError("recorder: trip save failed", e);
        }
        lastSaveElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the trip at endMillis (0: at its last row), saves it, and runs the follow-ups: the
     * backup file and the drive split. A trip under 50 m is dropped.
     */
    public final void finishTrip(long endMillis, String reason) {
        TripStats t = trip;
        if (t == null) return;
        saveTrip();
        t.finished = true;
        t.endMillis = endMillis > 0L ? Math.max(t.startMillis, endMillis) : t.lastMillis;
        trip = null;
        currentTrip = null;
        splitter = null;
        synchronized (liveSamples) {
            liveSamples.clear();
            liveTripId = null;
        }
        if (t.distanceKm < 0.05) {
            tripDb.deleteTrip(t.id);
            DiagLog.log("trip dropped (" + reason + ") " + t.id + ", too short");
            return;
        }
        tripDb.updateTrip(t);
        DiagLog.log("trip ended (" + reason + ") " + t.id + " " + AppUtils.formatDouble(t.distanceKm, "%.2f") + " km");
        Context ctx = getApplicationContext();
        SharedPreferences prefs = AppUtils.getPrefs(ctx);
        if (prefs.getBoolean("auto_backup", true)) TripExport.backupTrip(t, ctx);
        Thread split = new Thread(new BackgroundTask3(ctx, 2), "drive-split");
        split.setDaemon(true);
        split.start();
    }
}
