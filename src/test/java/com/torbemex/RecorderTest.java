package com.torbemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.bydauto.StandInCar;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ChargeSession;
import unnamed.ChargeTracker;
import unnamed.GpsSpeedSource;
import unnamed.HelperCarSource;
import unnamed.LicenseManager;
import unnamed.TripDatabase;
import unnamed.TripExport;
import unnamed.TripStats;

/**
 * The recorder service as the app starts it: GPS trips, car-data trips, charge sessions, stop,
 * restore and shutdown. The app's packages are instrumented so that their wall clock
 * (System.currentTimeMillis) follows the looper clock like SystemClock does, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.torbemex", "unnamed"})
public class RecorderTest {
    static final double M_PER_DEG = 111195.0;
    Application app;
    ServiceController<RecorderService> ctl;
    RecorderService svc;
    Looper worker;
    double lat = 35.7, lon = 51.4, odo = 12345, soc = 50, energy = 100;

    @Before
    public void setUp() {
        ShadowEnvironment.reset(); // a fresh backup folder: see TripStoreTest.freshStore
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (TripDatabase.instance != null) TripDatabase.instance.close();
        TripDatabase.instance = null;
        app.deleteDatabase("trips.db");
        LicenseManager.cachedStatus = 1;
    }

    @After
    public void tearDown() throws Exception {
        if (ctl != null) stop();
        StandInCar.speedKmh = 0;
        StandInCar.chargingKw = 0;
    }

    void start() {
        ctl = Robolectric.buildService(RecorderService.class).create().startCommand(0, 1);
        svc = ctl.get();
        if (svc.worker != null) {
            worker = svc.worker.getLooper();
            shadowOf(worker).idle();
        }
    }

    /** A head unit without the BYD framework (its stand-ins are on the test class path). */
    void startGpsOnly() {
        start();
        svc.sources.framework = null;
        svc.sources.binder = null;
    }

    void stop() throws InterruptedException {
        ctl.destroy();
        ctl = null;
        if (svc.worker != null) svc.worker.join(5000);
    }

    static long wall() {
        return SystemClock.elapsedRealtime();  // the same clock as the app's wall time here
    }

    void second() {
        shadowOf(worker).idleFor(Duration.ofSeconds(1));
    }

    /** One GPS fix a second at the given speed, moving north. */
    void drive(int seconds, double kmh) {
        for (int i = 0; i < seconds; i++) {
            lat += kmh / 3.6 / M_PER_DEG;
            fix(lat, 5, kmh);
            second();
        }
    }

    void fix(double fixLat, float accuracy, double kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(fixLat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setAltitude(1000);
        l.setSpeed((float) (kmh / 3.6));
        l.setTime(wall());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** One helper snapshot a second: gear (1 = P), speed, battery current (A, < 0 charging). */
    void car(int seconds, int gear, long parkedSince, double kmh, double amps) {
        for (int i = 0; i < seconds; i++) {
            long now = wall();
            odo += kmh / 3600.0;
            if (kmh > 0) {
                soc -= 0.01;
                energy += 0.003;
            }
            if (amps < 0) soc += 0.05;
            double[] s = new double[28];
            Arrays.fill(s, Double.NaN);
            s[0] = gear; s[1] = parkedSince; s[2] = 2; s[3] = 400; s[4] = amps; s[5] = now;
            s[6] = amps < 0 ? i * 0.01 : 0; s[7] = kmh; s[8] = now; s[9] = 300; s[11] = soc; s[12] = now;
            s[13] = odo; s[14] = now; s[15] = energy; s[16] = 1000; s[17] = 5;
            svc.session.snapshot = s;
            svc.session.snapshotTime = now;
            svc.session.connected = true;
            second();
        }
    }

    /** One framework reading a second: the stand-in car drives at the given speed, at 16 kWh/100 km. */
    void byd(int seconds, double kmh) {
        for (int i = 0; i < seconds; i++) {
            StandInCar.speedKmh = kmh;
            StandInCar.odometerKm += kmh / 3600;
            StandInCar.energyKwh += kmh / 3600 * 0.16;
            second();
        }
    }

    File backup(String id) {
        return TripExport.findBackupFile(TripExport.backupDir(app), id);
    }

    // Start (MainActivity.startRecorder, BootReceiver, the service) and stop; the licence gate.
    @Test
    public void startsInForegroundStopsAndRefusesWithoutLicence() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.startRecorder();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("boot", false));

        start();
        assertTrue(RecorderService.sensorState.running);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        assertTrue(svc.locationTracker.listening);
        stop();
        assertFalse(RecorderService.sensorState.running);
        assertFalse(svc.locationTracker.listening);
        assertNull(RecorderService.currentTrip);
        assertNotNull(RecorderService.shared);

        // Without an active licence nothing runs: no worker, the service stops itself.
        LicenseManager.cachedStatus = null;
        activity.startRecorder();
        assertNull(shadowOf(app).getNextStartedService());
        start();
        assertNull(svc.worker);
        assertFalse(RecorderService.sensorState.running);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        ctl.destroy();
        ctl = null;
    }

    // A GPS drive of 5 km and a stop make a finished trip with its rows, and its backup.
    @Test
    public void gpsDriveIsRecordedAsTrip() throws Exception {
        startGpsOnly();
        drive(10, 4);
        assertNull("under 5 km/h no trip starts", RecorderService.currentTrip);
        drive(5, 60);
        assertNull("5 km/h must hold for 5 s", RecorderService.currentTrip);
        drive(1, 60);
        assertNotNull(RecorderService.currentTrip);
        String id = RecorderService.currentTrip.id;
        drive(294, 60);
        drive(178, 0);
        assertNotNull("3 minutes standing not yet over", RecorderService.currentTrip);
        drive(3, 0);
        assertNull(RecorderService.currentTrip);

        TripDatabase db = TripDatabase.getInstance(app);
        ArrayList<TripStats> trips = db.loadTrips();
        assertEquals(1, trips.size());
        TripStats t = trips.get(0);
        assertTrue(t.finished);
        assertEquals(5.0, t.distanceKm, 0.15);
        ArrayList<double[]> rows = db.tripPoints(id);
        double lastMoving = 0;
        for (int i = 1; i < rows.size(); i++) {
            double[] r = rows.get(i);
            assertEquals(10, r.length);
            long gap = (long) (r[0] - rows.get(i - 1)[0]);
            if (r[4] > 3) {
                lastMoving = r[0];
                assertEquals(3000, gap);
                assertEquals(60, r[4], 1);
                assertFalse(Double.isNaN(r[1]));
                assertTrue(Double.isNaN(r[5]));
            } else if (rows.get(i - 1)[4] < 3) {
                assertEquals(10000, gap);
            }
        }
        assertEquals(100, rows.size(), 25);
        // The trip ends when the car stopped, not 3 minutes later.
        assertTrue(t.endMillis >= lastMoving && t.endMillis <= lastMoving + 3000);
        assertNotNull(backup(id));
        assertEquals("drive time", 300, t.effectiveDurationSeconds(), 5);
    }

    // The fix filter: an inaccurate fix and a 5 km jump are not taken as the position.
    @Test
    public void fixFilterRejectsInaccurateFixAndJump() throws Exception {
        startGpsOnly();
        drive(10, 60);
        Location good = svc.locationTracker.accepted;
        fix(lat, 500, 60);
        second();
        assertSame(good, svc.locationTracker.accepted);
        assertEquals("inaccurate", svc.locationTracker.filter.status);
        fix(lat + 5000 / M_PER_DEG, 5, 60);
        second();
        assertSame(good, svc.locationTracker.accepted);
        assertEquals("jump", svc.locationTracker.filter.status);
        assertTrue("shown as GPS disturbed", RecorderService.sensorState.gpsDisturbed);
        assertEquals(2, svc.locationTracker.filter.rejectedCount);
        drive(1, 60);
        assertNotSame(good, svc.locationTracker.accepted);
        assertFalse(RecorderService.sensorState.gpsDisturbed);
        drive(10, 60);
        synchronized (RecorderService.liveSamples) {
            for (double[] r : RecorderService.liveSamples) assertTrue(r[1] < lat + 0.001);
        }
    }

    // With the helper's car data the trip follows the gear and ends after the park hold.
    @Test
    public void carDataTripEndsAfterParkHold() throws Exception {
        app.getSharedPreferences("triprecng", 0).edit().putBoolean("link_enabled", true).commit();
        app.getSharedPreferences("triprecng", 0).edit().putInt("park_hold_min", 1).commit();
        start();
        assertEquals(60_000L, HelperCarSource.staleMillis);
        assertEquals("BYD framework API", svc.sources.current().name());
        car(1, 4, 0, 72, 30);
        assertNotNull("out of P the trip starts at once", RecorderService.currentTrip);
        car(59, 4, 0, 72, 30);
        assertTrue(svc.sources.current() instanceof HelperCarSource);
        assertEquals("Car events via helper", RecorderService.sensorState.sourceName);
        TripStats open = RecorderService.currentTrip;
        assertNotNull(open);
        long parked = wall();
        car(55, 1, parked, 0, 2);
        assertNotNull("park hold not yet over", RecorderService.currentTrip);
        car(7, 1, parked, 0, 2);
        assertNull(RecorderService.currentTrip);
        TripStats t = TripDatabase.getInstance(app).loadTrips().get(0);
        assertTrue(t.finished);
        assertEquals(1.2, t.distanceKm, 0.05);
        assertEquals(parked, t.endMillis, 1500);
        double[] row = TripDatabase.getInstance(app).tripPoints(t.id).get(1);
        assertEquals(72, row[5], 0.01);

        // With the link switched off the framework is the source again, and without it the GPS.
        app.getSharedPreferences("triprecng", 0).edit().putBoolean("link_enabled", false).commit();
        assertEquals("BYD framework API", svc.sources.current().name());
        svc.sources.framework = null;
        svc.sources.binder = null;
        assertTrue(svc.sources.current() instanceof GpsSpeedSource);
    }

    // A steady drive on the framework reads the same kWh/100 km at every tick and at the end.
    @Test
    public void frameworkDriveConsumptionFollowsTheRows() throws Exception {
        start();
        byd(40, 72);
        for (int i = 0; i < 60; i++) {
            byd(1, 72);
            assertEquals(16.0, RecorderService.currentTrip.consumption(), 0.01);
        }
        byd(181, 0);
        assertEquals(16.0, TripDatabase.getInstance(app).loadTrips().get(0).consumption(), 0.01);
    }

    // The helper takes over from the framework mid-trip: the trip keeps the energy of both parts.
    @Test
    public void sourceChangeKeepsTheTripsEnergy() throws Exception {
        app.getSharedPreferences("triprecng", 0).edit().putBoolean("link_enabled", true).commit();
        start();
        byd(40, 72);
        car(60, 4, 0, 72, 30);
        TripStats t = RecorderService.currentTrip;
        assertEquals(0.106 + 0.171, t.effectiveEnergyUsed(), 0.005);
        assertEquals(1.8, t.distanceKm, 0.02);
    }

    // On an emulator the demo drive is the source, and it drives.
    @Test
    public void emulatorRecordsTheDemoDrive() throws Exception {
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        start();
        second();
        second();
        assertEquals("Demo drive", RecorderService.sensorState.sourceName);
        assertNotNull(RecorderService.currentTrip);
    }

    // Charging power opens a session; it follows SoC and energy and closes a minute after.
    @Test
    public void chargeSessionOpensAndCloses() throws Exception {
        app.getSharedPreferences("triprecng", 0).edit().putBoolean("link_enabled", true).commit();
        start();
        long parked = wall() - 600_000;
        car(120, 1, parked, 0, -20);
        ChargeSession cs = ChargeTracker.activeSession;
        assertNotNull(cs);
        assertNull("no trip while charging in P", RecorderService.currentTrip);
        assertTrue(ChargeTracker.statusText.endsWith("8.0 kW"));
        car(50, 1, parked, 0, 0);
        assertNotNull("closes only a minute after charging stopped", ChargeTracker.activeSession);
        car(12, 1, parked, 0, 0);
        assertNull(ChargeTracker.activeSession);
        assertEquals("", ChargeTracker.statusText);

        TripDatabase db = TripDatabase.getInstance(app);
        ArrayList<ChargeSession> list = db.loadCharges();
        assertEquals(1, list.size());
        ChargeSession c = list.get(0);
        assertTrue(c.ended);
        assertEquals(50.05, c.startSoc, 0.01);
        assertEquals(56.0, c.endSoc, 0.01);
        assertEquals(1.19, c.energyKwh, 0.01);
        assertEquals(8.0, c.maxPowerKw, 0.01);
        assertFalse(db.chargePoints(c.id).isEmpty());
        assertNotNull(backup(c.id));
    }

    // The framework's charging at 11 kW for 5 minutes records about 0.9 kWh.
    @Test
    public void frameworkChargeRecordsItsEnergy() throws Exception {
        start();
        StandInCar.chargingKw = 11;
        shadowOf(worker).idleFor(Duration.ofMinutes(5));
        assertEquals(0.92, ChargeTracker.activeSession.energyKwh, 0.01);
    }

    // RecorderTask modes 3, 2 and 1: stop saves the open trip, the next start resumes it, and the
    // shutdown broadcast finishes it.
    @Test
    public void stopResumesAndShutdownFinishesTrip() throws Exception {
        startGpsOnly();
        drive(60, 60);
        String id = RecorderService.currentTrip.id;
        stop();
        assertFalse(TripDatabase.getInstance(app).loadTrips().get(0).finished);
        startGpsOnly();
        assertEquals(id, RecorderService.currentTrip.id);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker).idle();
        assertNull(RecorderService.currentTrip);
        TripStats t = TripDatabase.getInstance(app).loadTrips().get(0);
        assertEquals(id, t.id);
        assertTrue(t.finished);
        assertEquals(0.9, t.distanceKm, 0.1);
    }
}
