package com.torbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.LicenseManager;
import unnamed.TripDatabase;
import unnamed.TripExport;
import unnamed.TripStats;
import unnamed.ViewFactory;

/**
 * My Trips (tab 1) and a trip's details page, run as a user would: trips in the store, the list,
 * a row opening the details with its cards, map and charts, Export GPX, open with a map app, and
 * Delete. View-only start (no recording, no licence key); English texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TripsPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    static final long DAY = 86_400_000L;

    @Before
    @After
    public void reset() {
        ShadowEnvironment.reset(); // a fresh backup folder: see TripStoreTest.freshStore
        LicenseManager.cachedStatus = null;
        TripDatabase.instance = null;
        RecorderService.currentTrip = null;
        unnamed.Costs.reloadPrices();
        AppUtils.saveUiState(RuntimeEnvironment.getApplication(), "detail.tab", 0);
        AppUtils.saveUiState(RuntimeEnvironment.getApplication(), "detail.chart", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the UI thread while a background step (list load, loader, export) finishes. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the background step ends", done.getAsBoolean());
    }

    static MainActivity start(Application app) throws Exception {
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).putString("lang", "en").apply();
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        settle(() -> !a.loading && a.listSignature != null);
        return a;
    }

    /**
     * A finished 10-minute trip: 6 % and 2.4 kWh used, range 300 to 262 km, 0.5 kWh regained, one
     * hard acceleration and one hard braking. With points, a track every 10 s going north, 30 rows
     * at 60 km/h then 31 at 105 km/h, climbing 1 m per row.
     */
    static TripStats saveTrip(Application app, String id, long start, double km, boolean points) {
        TripStats t = new TripStats();
        t.id = id;
        t.startMillis = start;
        t.endMillis = t.lastMillis = start + 600_000L;
        t.finished = true;
        t.distanceKm = km;
        t.movingSeconds = 600;
        t.maxSpeed = 110;
        t.startSoc = 80;
        t.endSoc = 74;
        t.startEnergy = 100;
        t.endEnergy = 102.4;
        t.startDisplayPercent = 300;
        t.endDisplayPercent = 262;
        t.startRegen = 10;
        t.endRegen = 10.5;
        t.hardAccelCount = 1;
        t.hardBrakeCount = 1;
        TripDatabase db = TripDatabase.getInstance(app);
        db.saveTrip(t);
        if (points) {
            db.saveTripPoints(id, track(start));
            ArrayList<double[]> ev = new ArrayList<>();
            ev.add(new double[]{start + 100_000L, 1, 35.71, 51.4, -3.6});
            db.saveTripEvents(id, ev);
        }
        return t;
    }

    static ArrayList<double[]> track(long start) {
        ArrayList<double[]> rows = new ArrayList<>();
        double lat = 35.7;
        for (int i = 0; i <= 60; i++) {
            double speed = i < 30 ? 60 : 105;
            if (i > 0) lat += speed / 3.6 * 10 / 111_195.0;
            rows.add(new double[]{start + i * 10_000L, lat, 51.4, 1200 + i, speed, speed, 0, 80 - i * 0.1,
                    100 + i * 0.04, 10 + i * 0.008});
        }
        return rows;
    }

    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> row(ListView list, int i) {
        return Launcher.texts(list.getAdapter().getView(i, null, list));
    }

    /** Opens the first trip of My Trips and waits for TripDetailLoader's ChartDataUpdater. */
    static TripChartsPanel openFirst(MainActivity a) throws Exception {
        a.tabViews[1].performClick();
        Launcher.clickable(a.listView.getAdapter().getView(0, null, a.listView)).performClick();
        TripChartsPanel charts = find(a.content, TripChartsPanel.class);
        settle(() -> charts.samples != null);
        return charts;
    }

    /** Day groups, newest first, each row's figures; a row opens the trip's details. */
    @Test
    public void myTripsListsTripsByDayAndOpensOne() throws Exception {
        long today = AppUtils.startOfDay(System.currentTimeMillis());
        saveTrip(app, "aaaa0001", today - 3 * DAY + 9 * 3_600_000L, 12.0, false);
        saveTrip(app, "bbbb0001", today + 60_000L, 8.0, false);
        saveTrip(app, "bbbb0002", today + 3_600_000L, 20.0, false);
        MainActivity a = start(app);
        a.tabViews[1].performClick();
        ListView list = a.listView;
        assertEquals("two days", 2, list.getAdapter().getCount());
        List<String> day = row(list, 0);
        String header = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date(today));
        assertEquals("the day, not a time of day", header, day.get(0));
        assertEquals("2 trips, 28 km \u00b7 4.8 kWh", day.get(1));
        // Newest first: time, duration, km, kWh/100km, SoC used, km off the range.
        String first = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(today + 3_600_000L));
        assertTrue(day.get(2), day.get(2).startsWith(first));
        assertEquals(List.of("10 min", "20.0 km", "12.0 kWh/100km", "6%", "38 km"), day.subList(3, 8));
        assertEquals("a lone trip leads with its range figure", "38 km off the range \u00b7 2.4 kWh", row(list, 1).get(1));
        // The score ring: 100 - 5 per hard event.
        RingView ring = find(list.getAdapter().getView(1, null, list), RingView.class);
        assertEquals("90", ring.label);

        Launcher.clickable(list.getAdapter().getView(0, null, list)).performClick();
        assertEquals("trip", a.subPage);
        assertEquals("bbbb0002", ((TripStats) a.selectedItem).id);
        assertEquals("Trip details", a.titleText.getText().toString());
    }

    /**
     * The details page: Consumption cards from the trip and its points, the route map with
     * the track and the marker, the charts with their tabs and touch read-outs, tabs restored.
     */
    @Test
    public void tripDetailsShowCardsMapAndCharts() throws Exception {
        TripStats t = saveTrip(app, "cccc0001", System.currentTimeMillis() - 3_600_000L, 20.0, true);
        t.averageTemperature = 21;
        TripDatabase.getInstance(app).saveTrip(t);
        AppUtils.saveUiState(app, "detail.chart", 2);
        MainActivity a = start(app);
        TripChartsPanel charts = openFirst(a);
        List<String> texts = Launcher.texts(a.content);
        for (String card : new String[]{"2.4 kWh", "Energy used", "12.0 kWh/100km", "Consumption", "54 m", "Net climb", "\u2248 10.4 kWh/100km",
                "0.5 kWh", "21 \u00b0C"}) {
            assertTrue(card + " in " + texts, texts.contains(card));
        }
        // The climb and temperature pair fills its own row: no row holds more than two cards.
        ViewGroup summary = (ViewGroup) Launcher.text(a.content, "Energy used").getParent().getParent().getParent();
        for (int i = 0; i < summary.getChildCount(); i++) {
            assertTrue(Launcher.texts(summary.getChildAt(i)).toString(), Launcher.texts(summary.getChildAt(i)).size() <= 4);
        }
        RouteView route = charts.routeView;
        assertEquals(61, route.points.size());
        assertEquals(1, route.markers.size());
        a.content.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        a.content.layout(0, 0, 1200, 600);
        Bitmap map = Bitmap.createBitmap(route.getWidth(), route.getHeight(), Bitmap.Config.ARGB_8888);
        route.draw(new Canvas(map));
        assertTrue("the track is drawn", countColor(map, ViewFactory.primaryColor) > 50);

        // Elevation restored from detail.chart; a touch reads out time, speed, battery, altitude.
        assertEquals(2, charts.selectedChart);
        assertEquals(View.VISIBLE, charts.lineChart.getVisibility());
        charts.lineChart.listener.onValue(40, charts.times[40]);
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date((long) charts.times[40]));
        assertEquals(time + "   105 km/h   76%   1240 m", charts.infoText.getText().toString());
        assertEquals(40, route.highlight);

        // Use and regen: totals, then one stretch, with its point on the map.
        charts.tabViews[4].performClick();
        assertEquals(4, AppUtils.getUiState(app, "detail.chart"));
        assertEquals(-1, route.highlight);
        assertEquals(View.VISIBLE, charts.flowChart.getVisibility());
        assertEquals("Below the line: used 2.9 kWh \u00b7 above: regained by braking 0.5 kWh", charts.infoText.getText().toString());
        charts.hoverListener.showPointInfo(0);
        assertTrue(charts.infoText.getText().toString(), charts.infoText.getText().toString().startsWith("Km 0.0 to 0.5: used"));
        assertEquals(charts.energy.pointIndex[0], route.highlight);
        charts.tabViews[3].performClick();
        assertEquals(View.VISIBLE, charts.bandChart.getVisibility());
        assertEquals(5, charts.bandChart.values.length);

        // The summary tabs: a tap selects and saves the tab; the page opens on it again.
        TextView tripTab = Launcher.text(a.content, "Trip");
        ((View) tripTab.getParent()).performClick();
        assertEquals(1, AppUtils.getUiState(app, "detail.tab"));
        assertEquals(ViewFactory.primaryColor, tripTab.getCurrentTextColor());
        // This Trip's Details opens the same page.
        a.backButton.performClick();
        a.tripPanel.selectedTrip = a.trips.get(0);
        new unnamed.ActionClickListener(a.tripPanel, 2).onClick(null);
        assertEquals("trip", a.subPage);
        assertEquals(ViewFactory.primaryColor, Launcher.text(a.content, "Trip").getCurrentTextColor());
        assertEquals(ViewFactory.dividerColor, Launcher.text(a.content, "Consumption").getCurrentTextColor());
        TripChartsPanel again = find(a.content, TripChartsPanel.class);
        assertEquals(3, again.selectedChart);
        // The page's loader posts its samples before the test ends, not in the next test's set-up.
        settle(() -> again.samples != null);
    }

    /**
     * Export GPX (title bar, then UiTask 5) writes trip-yyyyMMdd-HHmmss.gpx with one point
     * per row with a fix: a row without a fix is left out, a row without altitude has no ele, and
     * no NaN reaches the file. ExportTask 1 (This Trip) exports the same way.
     */
    @Test
    public void exportGpxWritesTheTrack() throws Exception {
        long start = System.currentTimeMillis() - 3_600_000L;
        TripStats t = saveTrip(app, "dddd0001", start, 20.0, true);
        ArrayList<double[]> extra = new ArrayList<>();
        extra.add(new double[]{start - 5_000L, Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 80, 100, 10});
        extra.add(new double[]{start + 605_000L, Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 74, 102.4, 10.5});
        extra.add(new double[]{start + 607_000L, 35.7 + 0.05, 51.4, Double.NaN, 0, 0, 0, 74, 102.4, 10.5});
        TripDatabase.getInstance(app).saveTripPoints(t.id, extra);
        MainActivity a = start(app);
        openFirst(a);
        assertEquals("Export GPX", a.mapButton.getText().toString());
        File gpx = new File(TripExport.tripsDir(app),
                "trip-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(start)) + ".gpx");
        a.mapButton.performClick();
        settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Saved " + gpx.getPath(), ShadowToast.getTextOfLatestToast());
        String xml = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<?xml") && xml.trim().endsWith("</gpx>"));
        int fixed = 0;
        for (Object row : unnamed.TripUtils.removeGpsJumps(TripDatabase.getInstance(app).tripPoints(t.id))) {
            if (!Double.isNaN(((double[]) row)[1])) fixed++;
        }
        assertEquals(fixed, count(xml, "<trkpt "));
        // The cleaning step places rows without a fix on the track; no NaN reaches the file.
        assertEquals(fixed, count(xml, "<ele>"));
        assertFalse(xml.contains("NaN"));
        ArrayList<double[]> raw = new ArrayList<>();
        raw.add(new double[]{0, Double.NaN, Double.NaN, 5});
        raw.add(new double[]{1000, 35.7, 51.4, Double.NaN});
        String bare = TripExport.buildGpx(0, raw);
        assertEquals("a row without a fix is left out", 1, count(bare, "<trkpt "));
        assertFalse("a row without altitude has no ele", bare.contains("<ele>"));
        assertTrue(xml.contains("<trkpt lat=\"35.700000\" lon=\"51.400000\"><ele>1200.0</ele><time>"));

        assertTrue(gpx.delete());
        a.tripPanel.selectedTrip = t;
        int toasts = ShadowToast.shownToastCount();
        new unnamed.ExportTask(a.tripPanel, 1).run();
        // The export's toast is its last step: one left behind would show in the next test's set-up.
        settle(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(gpx.isFile());
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /**
     * A tap on the map builds the track file and lists the apps that take GPX; the choice
     * opens content://com.bz3.torbemex.tracks/<name> with a read grant, and the provider serves
     * the file.
     */
    @Test
    public void openWithListsGpxAppsAndServesTheTrack() throws Exception {
        ComponentName osmand = new ComponentName("net.osmand", "net.osmand.plus.activities.MapActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(osmand);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/gpx+xml");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(osmand, filter);
        saveTrip(app, "eeee0001", System.currentTimeMillis() - 3_600_000L, 20.0, true);
        MainActivity a = start(app);
        TripChartsPanel charts = openFirst(a);
        charts.routeView.performClick();
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = chooser.getListView();
        assertEquals(1, apps.getAdapter().getCount());
        assertTrue(Launcher.texts(apps.getAdapter().getView(0, null, apps)).contains("net.osmand"));
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(osmand, open.getComponent());
        Uri uri = open.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.bz3.torbemex.tracks", uri.getAuthority());
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("trip-\\d{8}-\\d{6}\\.gpx"));
        assertEquals("application/gpx+xml", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String served = new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(61, count(served, "<trkpt "));
    }

    /**
     * Delete asks, then removes the trip, its points and its backup file, and the list no
     * longer has it; the trip being recorded is refused and kept.
     */
    @Test
    public void deleteRemovesTripAndBackupButNotWhileRecording() throws Exception {
        TripStats t = saveTrip(app, "ffff0001", System.currentTimeMillis() - 3_600_000L, 20.0, true);
        assertTrue(TripExport.backupTrip(t, app));
        File backup = TripExport.findBackupFile(TripExport.backupDir(app), t.id);
        assertNotNull(backup);
        MainActivity a = start(app);
        openFirst(a);

        RecorderService.currentTrip = t;
        a.deleteButton.performClick();
        assertEquals("This trip is still being recorded. It can be deleted once it has ended.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, TripDatabase.getInstance(app).loadTrips().size());

        RecorderService.currentTrip = null;
        a.deleteButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this trip permanently?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(TripDatabase.getInstance(app).loadTrips().isEmpty());
        assertTrue(TripDatabase.getInstance(app).tripPoints(t.id).isEmpty());
        assertFalse("the backup goes too, or a restore brings the trip back", backup.exists());
        assertNull(a.subPage);
        assertEquals(1, a.currentTab);
        settle(() -> !a.loading);
        assertTrue(a.trips.isEmpty());
    }

    /**
     * Rules of the list and the empty page: with no trip, UiTask 7 counts the backup files
     * (RestoreMessageTask); a trip still recording shows "..." for its end; missing figures show
     * "--"; with Show costs the cost replaces the range figure.
     */
    @Test
    public void listRulesEmptyPageRecordingTripAndCosts() throws Exception {
        MainActivity a = start(app);
        a.tabViews[1].performClick();
        List<String> empty = Launcher.texts(a.content);
        assertTrue(empty.toString(), empty.contains("No trips recorded yet. A trip is recorded by itself when you drive."));
        settle(() -> Launcher.text(a.content, "No backup files found.") != null);
        File dir = TripExport.backupDir(app);
        Files.write(new File(dir, "trip-20250101-080000-aaaa.json").toPath(), "{}".getBytes());
        Files.write(new File(dir, "charge-20250101-090000-bbbb.json").toPath(), "{}".getBytes());
        a.tabViews[1].performClick();
        settle(() -> Launcher.texts(a.content).contains(
                "2 backup file(s) found. Restore from backup adds the trips and charging sessions that are missing."));

        TripStats open = new TripStats();
        open.id = "gggg0001";
        open.startMillis = AppUtils.startOfDay(System.currentTimeMillis()) + 60_000L;
        open.lastMillis = open.startMillis + 60_000L;
        open.distanceKm = 0.2;
        TripDatabase.getInstance(app).saveTrip(open);
        saveTrip(app, "gggg0002", AppUtils.startOfDay(System.currentTimeMillis()) - DAY + 3_600_000L, 20.0, false);
        AppUtils.getPrefs(app).edit().putBoolean("show_cost", true).putString("price_elec", "5000")
                .putString("price_currency", "IRT").apply();
        MainActivity.reloadPrices(a);
        MainActivity.onDataChanged(a);
        settle(() -> !a.loading && a.trips.size() == 2);
        a.tabViews[1].performClick();
        List<String> recording = row(a.listView, 0);
        // A lone trip with no figures has an empty day summary.
        assertTrue(recording.toString(), recording.get(1).endsWith(" \u2013 ..."));
        assertEquals(List.of("1 min", "0.2 km", "--", "--", "--"), recording.subList(2, 7));
        List<String> costed = row(a.listView, 1);
        assertEquals("38 km off the range \u00b7 12,000 IRT", costed.get(1));
        assertEquals("12,000 IRT", costed.get(costed.size() - 1));
    }

    /**
     * Details rules: energy used while parked (drive part from drive_kwh/drive_s), the time to
     * charge it back at the median power of complete sessions (a partial one is left out), the
     * cost per 100 km with Show costs; a trip without points has no energy chart, and its map
     * offers no track. With a track but no map app, open-with says so.
     */
    @Test
    public void detailRulesParkedChargeBackCostAndNoTrack() throws Exception {
        long start = System.currentTimeMillis() - 3 * 3_600_000L;
        TripStats t = saveTrip(app, "hhhh0001", start, 20.0, false);
        t.endMillis = t.lastMillis = start + 1_800_000L;
        t.durationCapSeconds = 600;
        t.energyCap = 2.0;
        TripDatabase db = TripDatabase.getInstance(app);
        db.updateTrip(t);
        for (int i = 0; i < 2; i++) {
            unnamed.ChargeSession c = ChargingPageTest.session("iiii000" + i, start - (i + 2) * 3_600_000L,
                    start - (i + 1) * 3_600_000L, 20, 80, i == 0 ? 30 : 300, 2, 7.4, i == 1);
            db.saveCharge(c);
        }
        AppUtils.getPrefs(app).edit().putBoolean("show_cost", true).putString("price_elec", "5000")
                .putString("price_currency", "IRT").apply();
        MainActivity a = start(app);
        TripChartsPanel charts = openFirst(a);
        List<String> texts = Launcher.texts(a.content);
        assertEquals("0.4 kWh", texts.get(texts.indexOf("While parked \u00b7 20 min") - 1));
        assertEquals("\u2248 5 min", texts.get(texts.indexOf("Charging to put it back \u00b7 30.0 kW") - 1));
        assertEquals("50,000 IRT/100km", texts.get(texts.indexOf("Cost") - 1));

        charts.tabViews[4].performClick();
        assertEquals("No energy readings for this trip", charts.infoText.getText().toString());
        charts.routeView.performClick();
        assertEquals("This trip has no GPS track", ShadowToast.getTextOfLatestToast());

        db.saveTripPoints(t.id, track(start));
        MainActivity.openTrip(a, t);
        TripChartsPanel again = find(a.content, TripChartsPanel.class);
        settle(() -> again.samples != null);
        again.routeView.performClick();
        settle(() -> "No map app that opens GPX files is installed. OsmAnd is one.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Two trips as the recorder saves them: yesterday 08:00, 2h 30m with 10 min parked, 220 km,
     * 18 kWh/100km, battery 80 to 40 %, odometer 12000 to 12220, two hard accelerations and three
     * hard brakings, with its points; and two days ago a calm 10-minute, 4 km trip at 15 kWh/100km
     * with no odometer reading. Returns the long one.
     */
    static TripStats saveLongAndCalm(Application app) {
        long yesterday = AppUtils.startOfDay(System.currentTimeMillis()) - DAY;
        TripStats calm = saveTrip(app, "jjjj0002", yesterday - DAY + 8 * 3_600_000L, 4.0, false);
        calm.endEnergy = 100.6;
        calm.hardAccelCount = calm.hardBrakeCount = 0;
        TripStats t = saveTrip(app, "jjjj0001", yesterday + 8 * 3_600_000L, 220.0, true);
        t.endMillis = t.lastMillis = t.startMillis + 9_000_000L;
        t.movingSeconds = 9000;
        t.durationCapSeconds = 8400;
        t.startSoc = 80;
        t.endSoc = 40;
        t.endEnergy = 139.6;
        t.startOdometer = 12000;
        t.endOdometer = 12220;
        t.hardAccelCount = 2;
        t.hardBrakeCount = 3;
        TripDatabase.getInstance(app).updateTrip(calm);
        TripDatabase.getInstance(app).updateTrip(t);
        return t;
    }

    /** The Trip tab: a tap shows the trip's own figures ("--" for what it lacks); the page reopens on it. */
    @Test
    public void tripTabShowsDistanceTimesSpeedsBatteryAndOdometer() throws Exception {
        TripStats t = saveLongAndCalm(app);
        MainActivity a = start(app);
        openFirst(a);
        ((View) Launcher.text(a.content, "Trip").getParent()).performClick();
        idle();
        Launcher.png(a.getWindow().getDecorView(), "TripTab.png");
        List<String> texts = Launcher.texts(a.content);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String[] cards = {"220.0 km", "Distance", hm.format(new Date(t.startMillis)) + " \u2013 " + hm.format(new Date(t.endMillis)),
                "Start and end", "2h 20m", "Drive time", "10 min", "While parked", "88 km/h", "Average speed", "110 km/h",
                "Top speed", "80.0 \u2192 40.0%", "Battery", "12000 \u2192 12220 km", "Odometer", "5 min", "At 100 km/h or more"};
        for (int i = 0; i < cards.length; i += 2) {
            assertEquals(cards[i + 1], cards[i], texts.get(texts.indexOf(cards[i + 1]) - 1));
        }
        assertFalse("no Consumption card", texts.contains("Energy used"));

        MainActivity.openTrip(a, a.trips.get(1));
        texts = Launcher.texts(a.content);
        assertEquals("the page opens on the saved tab", ViewFactory.primaryColor, Launcher.text(a.content, "Trip").getCurrentTextColor());
        assertEquals("4.0 km", texts.get(texts.indexOf("Distance") - 1));
        assertEquals("--", texts.get(texts.indexOf("Odometer") - 1));
        assertFalse("no parked time without the split", texts.contains("While parked"));
    }

    /** Driving advice: a tip for each rule the long trip meets, none for the calm one. */
    @Test
    public void adviceTabTipsFromTheTripsFiguresOrNone() throws Exception {
        saveLongAndCalm(app);
        MainActivity a = start(app);
        openFirst(a);
        ((View) Launcher.text(a.content, "Driving advice").getParent()).performClick();
        idle();
        Launcher.png(a.getWindow().getDecorView(), "AdviceTab.png");
        List<String> texts = Launcher.texts(a.content);
        assertEquals(List.of("Hard acceleration \u00b7 2", "Speed up gently: a smooth start uses less energy.",
                "Hard braking \u00b7 3", "Look further ahead and ease off early: a gentle stop lets braking put energy back.",
                "Average speed \u00b7 88 km/h", "At high speed the air takes most of the energy: a little slower goes a lot further.",
                "18.0 kWh/100km \u00b7 20% above your usual", "Check the tyre pressure and the load, and use the air conditioning sparingly.",
                "Drive time \u00b7 2h 20m", "A long drive: take a break every two hours to stay alert."),
                texts.subList(texts.indexOf("Driving advice") + 1, texts.indexOf("Driving advice") + 11));

        MainActivity.openTrip(a, a.trips.get(1));
        texts = Launcher.texts(a.content);
        assertEquals("No advice for this trip: it went smoothly.", texts.get(texts.indexOf("Driving advice") + 1));
    }

    static int countColor(Bitmap b, int color) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px) if (p == color) n++;
        return n;
    }
}
