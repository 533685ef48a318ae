/*
 * Exercises the backup features end to end under Robolectric: each test starts from a fresh store,
 * adds trips and charges through the TripStoreTest helpers, taps Setting rows or calls TripExport
 * and the background tasks directly, then checks the .json files in the backup folder, the rows
 * read back from the store and the toasts shown. Background work is awaited by polling with
 * waitFor. The toast count is always read before the step, so an earlier toast cannot satisfy the
 * wait. The db field, the preferences and the folders on disk are the state that the steps share.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TripStoreTest.T0;
import static unnamed.TripStoreTest.MIN;
import static unnamed.TripStoreTest.charge;
import static unnamed.TripStoreTest.idle;
import static unnamed.TripStoreTest.point;
import static unnamed.TripStoreTest.trip;
import static unnamed.TripStoreTest.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;

import com.torbemex.Launcher;
import com.torbemex.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Automatic backup and the catch-up at service start, Back up now, restore and the CSV
 * export, through the Setting rows (SettingsClickListener 12 to 15) and the tasks they start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BackupTest {
    final Application app = RuntimeEnvironment.getApplication();
    TripDatabase db;

    @Before
    public void setUp() {
        // Each test gets its own store from TripStoreTest.freshStore, so row counts begin from
        // what that test saves.
        db = TripStoreTest.freshStore(app);
    }

    /** A finished trip with 20 points (one without a fix) and an event, saved. */
    TripStats savedTrip(String id, long start, double km) {
        TripStats t = trip(id, start, km);
        db.saveTrip(t);
        ArrayList<double[]> points = new ArrayList<>();
        // Point i is taken at start + i minutes, with its third field falling by 0.2 and its
        // fourth rising by 0.1 per point; for example, i = 19 gives 76.2 and 1001.9.
        for (int i = 0; i < 20; i++) points.add(point(start + i * MIN, 50, 80 - i * 0.2, 1000 + i * 0.1));
        // The chained assignment sets the second and third fields of point 3 to NaN. The restore
        // test later compares every point with delta 0, so that NaN has to survive the round trip.
        points.get(3)[1] = points.get(3)[2] = Double.NaN;
        db.saveTripPoints(id, points);
        ArrayList<double[]> events = new ArrayList<>();
        events.add(new double[]{start + MIN, 0, 35.7, 51.4, 3.1});
        db.saveTripEvents(id, events);
        return t;
    }

    File backupDir() {
        return TripExport.backupDir(app);
    }

    String[] jsonFiles() {
        // The filter counts only .json names, so notes.txt and trips.csv never change the totals
        // asserted below.
        return backupDir().list((d, n) -> n.endsWith(".json"));
    }

    /** Taps a Setting row and returns the next toast it shows. */
    static String tapAndToast(MainActivity a, int action) throws InterruptedException {
        // The count is taken before the tap so that waitFor ends on this row's toast and not on an
        // earlier one.
        int before = ShadowToast.shownToastCount();
        new SettingsClickListener(a.settings, action).onClick(null);
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    static File write(File dir, String name, String text) throws Exception {
        // mkdirs is needed because the old Download folders do not exist yet. FileWriter replaces
        // any existing file, which is how a truncated copy is planted.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    // The auto_backup switch (Setting 12) decides whether a finished charge gets its file;
    // switching it on catches up. At service start, BackgroundTask3 3 moves the old Download
    // folders' files and writes the missing ones.
    @Test
    public void autoBackupSwitchAndServiceStartCatchUp() throws Exception {
        MainActivity a = TripStoreTest.launch();
        savedTrip("1a2b3c4d-trip", T0, 10);
        ChargeSession c = charge(db, "9f8e7d6c-chg", T0 + 60 * MIN);
        // The charge is marked open so that closeSession has a running session to close; with
        // auto_backup off, the close must write no file.
        c.ended = false;
        // The preference reads as true by default at the next line, so this first tap turns the
        // switch off.
        new SettingsClickListener(a.settings, 12).onClick(null);
        assertFalse(AppUtils.getPrefs(app).getBoolean("auto_backup", true));
        new ChargeTracker(app, db).closeSession(c);
        assertEquals(0, jsonFiles().length);

        int toasts = ShadowToast.shownToastCount();
        new SettingsClickListener(a.settings, 12).onClick(null);
        assertTrue(AppUtils.getPrefs(app).getBoolean("auto_backup", true));
        // The two files are the trip and the charge, written by the catch-up that switching on
        // starts. They appear in the background, so the count is polled.
        waitFor(() -> jsonFiles().length == 2);
        assertNotNull(TripExport.findBackupFile(backupDir(), "9f8e7d6c-chg"));
        assertEquals("switching on reports nothing", toasts, ShadowToast.shownToastCount());

        // Files left in the old folders, a new trip without a file, an open trip and a demo trip.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File oldNg = new File(downloads, "TorbeMexNG/backup"), old = new File(downloads, "TorbeMex/backup");
        write(oldNg, "trip-20200101-000000-aaaaaaaa.json", "{\"trip\":{}}");
        write(old, "charge-20200101-000000-bbbbbbbb.json", "{\"charge\":{}}");
        write(backupDir(), "charge-20200101-000000-bbbbbbbb.json", "{\"cha"); // an earlier copy cut short
        write(oldNg, "notes.txt", "x");
        write(new File(downloads, "TorbeMexNG"), "trips.csv", "start\n");
        savedTrip("5e6f7a8b-new", T0 + 120 * MIN, 4);
        TripStats open = trip("00000000-open", T0 + 180 * MIN, 1);
        open.finished = false;
        db.saveTrip(open);
        TripStats demo = trip("11111111-demo", T0 + 240 * MIN, 1);
        demo.note = "demo";
        db.saveTrip(demo);

        // The task is run directly on the test thread with argument 3, so its work is finished
        // when run returns.
        new BackgroundTask3(app, 3).run();
        assertTrue(new File(backupDir(), "trip-20200101-000000-aaaaaaaa.json").isFile());
        assertEquals("{\"charge\":{}}", Files.readString(new File(backupDir(), "charge-20200101-000000-bbbbbbbb.json").toPath()));
        assertTrue(new File(TripExport.tripsDir(app), "trips.csv").isFile());
        // The old folder, emptied of its only file, is removed. TorbeMexNG/backup stays because
        // notes.txt is still in it.
        assertFalse(old.exists());
        assertTrue("other files and their folder stay", new File(oldNg, "notes.txt").exists());
        assertNotNull(TripExport.findBackupFile(backupDir(), "5e6f7a8b-new"));
        assertNull(TripExport.findBackupFile(backupDir(), "00000000-open"));
        assertNull(TripExport.findBackupFile(backupDir(), "11111111-demo"));
        // Five is the two earlier files, the moved trip file, the single charge-bbbbbbbb file and
        // the new trip's file; the open and demo trips add none.
        assertEquals(5, jsonFiles().length);
    }

    // Back up now (Setting 13) writes what is missing and reports the count; the status's
    // fileCount is the number of backup files.
    @Test
    public void backUpNowReportsTheCount() throws Exception {
        MainActivity a = TripStoreTest.launch();
        savedTrip("1a2b3c4d-one", T0, 10);
        savedTrip("2b3c4d5e-two", T0 + 60 * MIN, 5);
        charge(db, "3c4d5e6f-chg", T0 + 120 * MIN);
        File dir = backupDir();
        // Three items (two trips and one charge) give three files.
        assertEquals(Strings.format("Backed up %1$d item(s) (%2$d files in %3$s)", 3, 3, Strings.displayPath(dir.getPath())),
                tapAndToast(a, 13));
        PendingFile status = TripExport.buildBackupStatus(app);
        assertEquals(3, status.fileCount);
        assertEquals(3, jsonFiles().length);
        assertTrue(status.inSharedFolder);
        // A second tap finds nothing missing and reports the same count.
        assertEquals(Strings.format("Everything is already backed up (%d files)", 3), tapAndToast(a, 13));
    }

    // The round trip: the restore prompt counts the files, Restore brings back the same
    // trips, points, events, charges and samples, reloads the lists, and a second restore adds
    // nothing; an unreadable file is counted.
    @Test
    public void restoreBringsBackTheSameRows() throws Exception {
        TripStats t = savedTrip("1a2b3c4d-trip", T0, 10);
        t.firstTemperature = 21.5;
        t.startDisplayPercent = 300;
        t.endDisplayPercent = 280;
        db.saveTrip(t);
        ChargeSession c = charge(db, "9f8e7d6c-chg", T0 + 60 * MIN);
        // The 2 counts both the trip and the charge, not trips alone.
        assertEquals(2, TripExport.backupMissingTrips(app));
        // The rows are copied before deletion so the restored ones can be compared with them.
        ArrayList<double[]> points = db.tripPoints(t.id), events = db.tripEvents(t.id), samples = db.chargePoints(c.id);
        db.deleteTrip(t.id);
        db.deleteCharge(c.id);
        // With the two backups, this unreadable file makes the prompt count 3, and the restore
        // reports it as 1 that could not be read.
        write(backupDir(), "trip-20200101-000000-cccccccc.json", "{not json");
        // The activity is launched after the deletions, so its lists start empty.
        MainActivity a = TripStoreTest.launch();
        assertTrue(a.trips.isEmpty());

        new SettingsClickListener(a.settings, 14).onClick(null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> Launcher.texts(prompt.getWindow().getDecorView()).contains(
                Strings.format("%d backup file(s) found. Restore from backup adds the trips and charging sessions that are missing.", 3)));
        int toasts = ShadowToast.shownToastCount();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(Strings.format("%1$d trip(s) and %2$d charging session(s) restored", 1, 1)
                + Strings.lineBreak() + Strings.format("%d could not be read", 1), ShadowToast.getTextOfLatestToast());
        // The wait ends only once the lists have reloaded with the restored trip and charge.
        waitFor(() -> !a.loading && a.trips.size() == 1 && a.charges.size() == 1);

        TripStats back = db.loadTrips().get(0);
        assertEquals(t.id, back.id);
        assertEquals(t.startMillis, back.startMillis);
        assertEquals(t.endMillis, back.endMillis);
        assertEquals(t.distanceKm, back.distanceKm, 0);
        assertEquals(t.energyUsed(), back.energyUsed(), 1e-9);
        assertEquals(t.hardBrakeCount, back.hardBrakeCount);
        assertEquals(21.5, back.firstTemperature, 0);
        assertEquals(20, back.displayPercentUsed(), 0);
        assertTrue(back.finished);
        assertEquals(points.size(), db.tripPoints(t.id).size());
        for (int i = 0; i < points.size(); i++) assertArrayEquals(points.get(i), db.tripPoints(t.id).get(i), 0);
        assertArrayEquals(events.get(0), db.tripEvents(t.id).get(0), 0);
        ChargeSession cb = db.loadCharges().get(0);
        assertEquals(c.id, cb.id);
        assertEquals(c.endSoc, cb.endSoc, 0);
        assertEquals(c.chargerType, cb.chargerType);
        assertEquals(samples.size(), db.chargePoints(c.id).size());
        for (int i = 0; i < samples.size(); i++) assertArrayEquals(samples.get(i), db.chargePoints(c.id).get(i), 0);

        int again = ShadowToast.shownToastCount();
        // Index 0 runs the restore again without the prompt. It must find both items already
        // present, and the unchanged counts below show that no points or samples were duplicated.
        new DialogClickHandler(a, 1).onClick(null, 0);
        waitFor(() -> ShadowToast.shownToastCount() > again);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Strings.format("%d already in the app", 2)));
        assertEquals(1, db.loadTrips().size());
        assertEquals(points.size(), db.tripPoints(t.id).size());
        assertEquals(samples.size(), db.chargePoints(c.id).size());
    }

    // Export CSV (Setting 15) writes trips.csv, a header and one line per trip with the
    // trip's figures in 32 columns; a failed write is reported.
    @Test
    public void exportCsvWritesOneLinePerTrip() throws Exception {
        MainActivity a = TripStoreTest.launch();
        TripStats t = trip("1a2b3c4d-trip", T0, 12.5);
        t.durationCapSeconds = 1200;
        t.energyCap = 1.5;
        db.saveTrip(t);
        db.saveTrip(trip("2b3c4d5e-trip", T0 + 60 * MIN, 4));
        File csv = new File(TripExport.tripsDir(app), "trips.csv");
        assertEquals(Strings.format("Saved %s", Strings.quote(csv.getPath())), tapAndToast(a, 15));
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(3, lines.size());
        String[] head = lines.get(0).split(",", -1);
        assertEquals(32, head.length);
        String[] row = lines.get(2).split(",", -1);
        assertEquals(32, row.length);
        assertEquals("1a2b3c4d-trip", row[22]);
        // drive_s 1200 plus parked_s 600 gives the duration of 1800.
        assertEquals("1800", row[2]);          // duration_s
        assertEquals("12.500", row[3]);        // distance_km
        assertEquals("3.1", row[11]);          // soc_used
        // drive_energy 1.50 plus parked_energy 0.38 gives the 1.88 used.
        assertEquals("1.88", row[12]);         // energy_used
        assertEquals("", row[4]);              // no odometer: empty
        assertEquals("1200", row[28]);         // drive_s
        assertEquals("600", row[29]);          // parked_s
        assertEquals("1.50", row[30]);         // drive_energy
        assertEquals("0.38", row[31]);         // parked_energy
        assertEquals("", lines.get(1).split(",", -1)[28]);

        // A directory now stands where trips.csv was, so writing it fails. Only the prefix before
        // %s is compared, because the error text follows it.
        assertTrue(csv.delete() && csv.mkdir());
        String failed = Strings.translate("Export failed: %s");
        assertTrue(tapAndToast(a, 15).startsWith(failed.substring(0, failed.indexOf("%s"))));
    }

    // Backup file rules: a NaN field is written as null, a trip whose start moved keeps one file
    // under its new name, open and demo items get no file, and the folder is the one the Guide names.
    @Test
    public void backupFileRules() throws Exception {
        TripStats t = savedTrip("1a2b3c4d-trip", T0, 10);
        t.temperatureWeight = Double.NaN;       // the recorder backs up its own copy: a NaN must not stop it
        assertTrue(TripExport.backupTrip(t, app));
        File first = TripExport.findBackupFile(backupDir(), t.id);
        t.startMillis -= 3600_000L;
        db.saveTrip(t);
        assertTrue(TripExport.backupTrip(t, app));
        File second = TripExport.findBackupFile(backupDir(), t.id);
        assertFalse(first.exists());
        assertEquals(TripExport.tripFileName(t), second.getName());

        TripStats open = trip("00000000-open", T0, 1);
        open.finished = false;
        TripStats demo = trip("11111111-demo", T0, 1);
        demo.note = "demo";
        ChargeSession openCharge = charge(db, "22222222-chg", T0);
        openCharge.ended = false;
        ChargeSession demoCharge = charge(db, "demo-3333", T0);
        assertTrue(TripExport.backupTrip(open, app) && TripExport.backupTrip(demo, app));
        assertTrue(TripExport.backupCharge(app, openCharge) && TripExport.backupCharge(app, demoCharge));
        assertEquals(1, jsonFiles().length);
        // The expected path ends in the folder named as the backup folder.
        assertTrue(backupDir().getPath().endsWith("Documents/BZ3TripRecorder/backup"));
    }
}
