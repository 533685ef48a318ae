package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torbemex.Launcher;
import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The trip and charge store: TripDatabase's rows, the list load (MainTask 8 and
 * TripUpdateTask), the drive/park split and delete, each through the code the app calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TripStoreTest {
    static final long T0 = 1_700_000_000_000L, MIN = 60_000L;
    final Application app = RuntimeEnvironment.getApplication();
    TripDatabase db;

    @Before
    public void setUp() {
        db = freshStore(app);
    }

    /**
     * No trip or charge in progress, terms accepted, and a fresh store in the test's app directory.
     * The external storage folders start anew in this test's temporary folder: a thread of an
     * earlier test may have made them again, with that test's files, after Robolectric's reset.
     */
    static TripDatabase freshStore(Application app) {
        ShadowEnvironment.reset();
        TripSplitter.processedTrips.clear();
        RecorderService.currentTrip = null;
        ChargeTracker.activeSession = null;
        ChargeTracker.attached = null;
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).apply();
        TripDatabase.instance = null;
        return TripDatabase.getInstance(app);
    }

    /** A finished trip of km kilometres, 30 minutes long, 15 kWh/100 km, 1 % SoC per 4 km. */
    static TripStats trip(String id, long start, double km) {
        TripStats t = new TripStats();
        t.id = id;
        t.startMillis = start;
        t.endMillis = t.lastMillis = start + 30 * MIN;
        t.finished = true;
        t.distanceKm = km;
        t.movingSeconds = 1500;
        t.maxSpeed = 80;
        t.startSoc = 80;
        t.endSoc = 80 - km / 4;
        t.startEnergy = 1000;
        t.endEnergy = 1000 + km * 0.15;
        t.hardAccelCount = 1;
        t.hardBrakeCount = 2;
        return t;
    }

    /** A point row: time, lat, lon, altitude, speed twice, heading, SoC, net kWh, regen kWh. */
    static double[] point(long t, double kmh, double soc, double kwh) {
        return new double[]{t, 35.7, 51.4, 1000, kmh, kmh, 90, soc, kwh, 0.1};
    }

    /** An ended charge session from 20 to 80 % with three samples. */
    static ChargeSession charge(TripDatabase db, String id, long start) {
        ChargeSession c = new ChargeSession();
        c.id = id;
        c.startTime = start;
        c.endTime = c.lastUpdateTime = start + 40 * MIN;
        c.ended = true;
        c.startSoc = 20;
        c.endSoc = 80;
        c.energyKwh = 36;
        c.maxPowerKw = 60;
        c.chargerType = 2;
        c.lat = 35.7;
        c.lon = 51.4;
        db.saveCharge(c);
        ArrayList<double[]> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) rows.add(new double[]{start + i * MIN, 20 + i * 30, i == 1 ? Double.NaN : 50});
        db.saveChargePoints(id, rows);
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** My app as the launcher opens it (view-only, so no recorder), with its first list load done. */
    static MainActivity launch() throws InterruptedException {
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        waitFor(() -> !a.loading && a.listSignature != null);
        return a;
    }

    static void clickPositive() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Trips with points and events, charges with samples; newest first, NaN kept.
    @Test
    public void storesTripsPointsEventsAndChargesNewestFirst() {
        // Saved in neither time nor id order, so only "newest start first" gives b, c, a.
        TripStats middle = trip("c-mid", T0, 10), oldest = trip("a-old", T0 - 1440 * MIN, 5), newest = trip("b-new", T0 + 1440 * MIN, 20);
        newest.startOdometer = Double.NaN;
        newest.startLat = 35.7;
        for (TripStats t : new TripStats[]{middle, oldest, newest}) db.saveTrip(t);
        ArrayList<TripStats> trips = db.loadTrips();
        assertEquals(3, trips.size());
        assertEquals("b-new", trips.get(0).id);
        assertEquals("c-mid", trips.get(1).id);
        assertEquals("a-old", trips.get(2).id);
        TripStats back = trips.get(0);
        assertTrue(back.finished);
        assertEquals(20, back.distanceKm, 1e-9);
        assertEquals(3.0, back.energyUsed(), 1e-9);
        assertEquals(35.7, back.startLat, 1e-9);
        assertTrue(Double.isNaN(back.startOdometer));
        assertTrue(Double.isNaN(back.durationCapSeconds));
        assertEquals(2, back.hardBrakeCount);

        // Points come back in time order, a NaN column as NaN; events with their kind and value.
        ArrayList<double[]> points = new ArrayList<>();
        points.add(point(T0 + 2000, 30, 79, 1000.2));
        points.add(point(T0, 0, 80, 1000));
        double[] noFix = point(T0 + 1000, 10, 80, 1000.1);
        noFix[1] = noFix[2] = noFix[3] = Double.NaN;
        points.add(noFix);
        db.saveTripPoints("c-mid", points);
        ArrayList<double[]> events = new ArrayList<>();
        events.add(new double[]{T0 + 1500, 1, 35.7, 51.4, -3.6});
        db.saveTripEvents("c-mid", events);
        ArrayList<double[]> read = db.tripPoints("c-mid");
        assertEquals(3, read.size());
        assertArrayEquals(points.get(1), read.get(0), 0);
        assertArrayEquals(noFix, read.get(1), 0);
        assertTrue(db.tripPoints("b-new").isEmpty());
        assertArrayEquals(events.get(0), db.tripEvents("c-mid").get(0), 0);

        // A charge saved again while open stays one row; its samples come back with NaN power.
        ChargeSession c = charge(db, "chg-1", T0);
        c.endSoc = 85;
        db.saveCharge(c);
        ArrayList<ChargeSession> charges = db.loadCharges();
        assertEquals(1, charges.size());
        assertEquals(85, charges.get(0).endSoc, 0);
        assertEquals(2, charges.get(0).chargerType);
        assertTrue(charges.get(0).ended);
        ArrayList<double[]> samples = db.chargePoints("chg-1");
        assertEquals(3, samples.size());
        assertTrue(Double.isNaN(samples.get(1)[2]));
        assertEquals(80, samples.get(2)[1], 0);
    }

    // MainTask 8 fills the activity's lists, splits finished trips and redraws a list tab
    // only when the signature changed.
    @Test
    public void listLoadFillsListsAndRedrawsOnlyOnChange() throws Exception {
        MainActivity a = launch();
        a.tabViews[1].performClick();
        TripStats t1 = trip("t1", T0, 12), t2 = trip("t2", T0 + 1440 * MIN, 8);
        db.saveTrip(t1);
        db.saveTrip(t2);
        ArrayList<double[]> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) points.add(point(T0 + i * MIN, 50, 80 - i, 1000 + i * 0.1));
        db.saveTripPoints("t1", points);
        charge(db, "c1", T0 + 2880 * MIN);

        new MainTask(a, 8).run();
        idle();
        assertEquals(2, a.trips.size());
        assertEquals("t2", a.trips.get(0).id);
        assertEquals(1, a.charges.size());
        assertEquals("2/1/" + (T0 + 2920 * MIN), a.listSignature);
        // t1 has points and no drive time: the load split it (540 s between the first and last point).
        assertEquals(540, a.trips.get(1).durationCapSeconds, 0);
        assertNotNull(a.listView);
        assertTrue(a.listView.getAdapter().getCount() > 0);

        // The same lists again: no redraw. A change: the list is built anew.
        View list = a.listView;
        new MainTask(a, 8).run();
        idle();
        assertSame(list, a.listView);
        db.saveTrip(trip("t3", T0 + 2 * 1440 * MIN, 3));
        new MainTask(a, 8).run();
        idle();
        assertNotSame(list, a.listView);
        assertEquals(3, a.trips.size());

        // The Charging tab lists the session (with the trips' kWh per % figure).
        a.tabViews[4].performClick();
        assertTrue(a.listView.getAdapter().getCount() > 0);
        a.listView.getAdapter().getView(0, null, a.listView);

        // Off the list tabs nothing is redrawn, but the lists are stored.
        a.tabViews[5].performClick();
        View settingsPage = a.content.getChildAt(0);
        db.deleteTrip("t3");
        new MainTask(a, 8).run();
        idle();
        assertSame(settingsPage, a.content.getChildAt(0));
        assertEquals(2, a.trips.size());
    }

    static TripStats tripWithPoints(TripDatabase db, String id, double[][] rows) {
        TripStats t = trip(id, T0, 5);
        ArrayList<double[]> points = new ArrayList<>();
        for (double[] r : rows) points.add(point(T0 + (long) (r[0] * 1000), r[1], 80, r[2]));
        t.startEnergy = rows[0][2];
        t.endEnergy = rows[rows.length - 1][2];
        db.saveTrip(t);
        db.saveTripPoints(id, points);
        return t;
    }

    /** Rows of {seconds, km/h, kWh counter}: n points every step seconds from t0. */
    static void phase(ArrayList<double[]> out, int n, double t0, double step, double kmh, double kwh0, double kwhStep) {
        for (int i = 0; i < n; i++) out.add(new double[]{t0 + i * step, kmh, kwh0 + i * kwhStep});
    }

    // 30 driving points, then a 29-minute stop: the drive time and energy are saved.
    @Test
    public void splitDrivesSavesDriveTimeAndEnergy() {
        ArrayList<double[]> rows = new ArrayList<>();
        phase(rows, 30, 0, 10, 50, 100, 0.02);        // 0..290 s driving, 100 .. 100.58 kWh
        phase(rows, 30, 300, 60, 0, 100.59, 0.01);    // 300..2040 s parked with the climate on
        tripWithPoints(db, "split", rows.toArray(new double[0][]));
        TripStats open = trip("open", T0 + MIN, 5);
        open.finished = false;
        db.saveTrip(open);
        db.saveTripPoints("open", new ArrayList<>(java.util.Arrays.asList(point(T0, 50, 80, 1), point(T0 + MIN, 50, 80, 2))));

        assertEquals(1, TripSplitter.splitDrives(app));
        TripStats t = byId(db, "split");
        assertEquals(300, t.durationCapSeconds, 1e-9);
        assertEquals(0.59, t.energyCap, 1e-9);
        assertEquals(300, t.effectiveDurationSeconds());
        assertEquals(0.88 - 0.59, t.energyAboveCap(), 1e-9);
        assertTrue("an open trip is not split", Double.isNaN(byId(db, "open").durationCapSeconds));
        assertEquals("a split trip is not split again", 0, TripSplitter.splitDrives(app));
    }

    static TripStats byId(TripDatabase db, String id) {
        for (TripStats t : db.loadTrips()) if (t.id.equals(id)) return t;
        throw new AssertionError("no trip " + id);
    }

    // The split's rules: a stop under five minutes is driving, a longer one parking, also at the
    // end; a gap over five minutes before a stop is parking; a trip with one point is skipped.
    @Test
    public void splitCountsShortStopsAsDriving() {
        ArrayList<double[]> a = new ArrayList<>();
        phase(a, 10, 0, 10, 40, 10, 0.01);       // 0..90 s driving
        phase(a, 5, 100, 60, 0, 10.1, 0.001);    // a 4-minute stop (100..340 s)
        phase(a, 10, 350, 10, 40, 10.2, 0.01);   // 350..440 s driving
        phase(a, 3, 450, 60, 0, 10.3, 0.0);      // 2 minutes stopped at the end
        tripWithPoints(db, "short", a.toArray(new double[0][]));
        ArrayList<double[]> b = new ArrayList<>();
        phase(b, 10, 0, 10, 40, 10, 0.01);       // 0..90 s driving
        phase(b, 7, 100, 60, 0, 10.1, 0.0);      // a 6-minute stop
        phase(b, 10, 470, 10, 40, 10.2, 0.01);   // 470..560 s driving
        phase(b, 2, 1000, 10, 0, 10.4, 0.0);     // no samples for 440 s, then stopped
        tripWithPoints(db, "long", b.toArray(new double[0][]));
        tripWithPoints(db, "one", new double[][]{{0, 50, 10}});

        assertEquals(2, TripSplitter.splitDrives(app));
        assertEquals(570, byId(db, "short").durationCapSeconds, 1e-9);
        assertEquals(200, byId(db, "long").durationCapSeconds, 1e-9);
        assertTrue(Double.isNaN(byId(db, "one").durationCapSeconds));
    }

    // Delete on a trip's page and on a charge's page removes the rows with their points,
    // events, samples and backup file; the lists reload.
    @Test
    public void deleteRemovesTripOrChargeWithItsRows() throws Exception {
        TripStats keep = trip("0b7d4c11-keep", T0, 5), gone = trip("6f1c2a9e-gone", T0 + MIN, 6);
        db.saveTrip(keep);
        db.saveTrip(gone);
        ArrayList<double[]> pts = new ArrayList<>();
        pts.add(point(T0, 0, 80, 1));
        db.saveTripPoints("0b7d4c11-keep", pts);
        db.saveTripPoints("6f1c2a9e-gone", pts);
        ArrayList<double[]> ev = new ArrayList<>();
        ev.add(new double[]{T0, 0, 35.7, 51.4, 3.1});
        db.saveTripEvents("6f1c2a9e-gone", ev);
        ChargeSession c = charge(db, "c3a8e5f0-chg", T0);
        TripExport.backupMissingTrips(app);
        MainActivity a = launch();

        MainActivity.openTrip(a, byId(db, "6f1c2a9e-gone"));
        a.deleteButton.performClick();
        clickPositive();
        assertEquals(1, db.loadTrips().size());
        assertTrue(db.tripPoints("6f1c2a9e-gone").isEmpty());
        assertTrue(db.tripEvents("6f1c2a9e-gone").isEmpty());
        assertEquals(1, db.tripPoints("0b7d4c11-keep").size());
        assertEquals(null, TripExport.findBackupFile(TripExport.backupDir(app), "6f1c2a9e-gone"));
        waitFor(() -> !a.loading && a.trips.size() == 1);
        new SessionClickListener(a, c, 1).onClick(null);
        clickPositive();
        assertTrue(db.loadCharges().isEmpty());
        assertTrue(db.chargePoints("c3a8e5f0-chg").isEmpty());
        assertEquals(null, TripExport.findBackupFile(TripExport.backupDir(app), "c3a8e5f0-chg"));
        waitFor(() -> !a.loading && a.charges.isEmpty());
    }

    // Delete refuses the trip and the charge session being recorded.
    @Test
    public void deleteRefusesWhatIsBeingRecorded() throws Exception {
        TripStats t = trip("rec", T0, 5);
        db.saveTrip(t);
        ChargeSession c = charge(db, "chg-rec", T0);
        MainActivity a = launch();
        RecorderService.currentTrip = t;
        ChargeTracker.activeSession = c;
        new TripActionListener(a, t, 1).onClick(null);
        assertEquals(Strings.translate("This trip is still being recorded. It can be deleted once it has ended."),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        new DialogActionListener(new SessionClickListener(a, c, 1), c, 1).onClick(null, 0);
        assertEquals(1, db.loadTrips().size());
        assertEquals(1, db.loadCharges().size());
        assertEquals(Strings.translate("This charging session is still being recorded. It can be deleted once it has ended."),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(db.chargePoints("chg-rec").isEmpty());
    }
}
