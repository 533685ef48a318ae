package com.torbemex;

import static com.torbemex.TripsPageTest.idle;
import static com.torbemex.TripsPageTest.row;
import static com.torbemex.TripsPageTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ChargeSession;
import unnamed.ChargeTracker;
import unnamed.Costs;
import unnamed.LicenseManager;
import unnamed.TripDatabase;
import unnamed.TripExport;
import unnamed.TripStats;

/**
 * Charging (tab 4) and a charge session's details, run as a user would with sessions in the
 * store: the list and its totals, the details with chart and rows, the map and delete buttons,
 * and the costs with Show costs on. No trips are stored, so the app's fallbacks apply: 0.48 kWh
 * per SoC % and 0.15 kWh per km.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ChargingPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    static final long HOUR = 3_600_000L;

    @Before
    @After
    public void reset() {
        ShadowEnvironment.reset(); // a fresh backup folder: see TripStoreTest.freshStore
        LicenseManager.cachedStatus = null;
        TripDatabase.instance = null;
        ChargeTracker.activeSession = null;
        Costs.reloadPrices();
    }

    /** An ended session; kwh NaN when the car did not report it. */
    static ChargeSession session(String id, long start, long end, double from, double to, double kwh, int gun,
                                 double maxKw, boolean partial) {
        ChargeSession c = new ChargeSession();
        c.id = id;
        c.startTime = start;
        c.endTime = c.lastUpdateTime = end;
        c.ended = true;
        c.startSoc = from;
        c.endSoc = to;
        c.energyKwh = kwh;
        c.chargerType = gun;
        c.maxPowerKw = maxKw;
        c.partial = partial;
        c.lat = 35.6892;
        c.lon = 51.389;
        return c;
    }

    /**
     * Today: 10:00-11:00 AC 20 -> 80 % with 30 kWh reported, 14:00-14:30 DC 50 -> 90 % without kWh;
     * yesterday: a partial session 40 -> 60 % with 5 kWh reported. The AC one has SoC samples.
     */
    ChargeSession[] store() {
        long today = AppUtils.startOfDay(System.currentTimeMillis());
        ChargeSession ac = session("aaaa1111-ac", today + 10 * HOUR, today + 11 * HOUR, 20, 80, 30, 2, 7.4, false);
        ChargeSession dc = session("bbbb2222-dc", today + 14 * HOUR, today + 14 * HOUR + HOUR / 2, 50, 90, Double.NaN, 3, 60, false);
        ChargeSession partial = session("cccc3333-pt", today - 20 * HOUR, today - 19 * HOUR, 40, 60, 5, 2, Double.NaN, true);
        TripDatabase db = TripDatabase.getInstance(app);
        ArrayList<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 6; i++) points.add(new double[]{ac.startTime + i * 600_000L, 20 + i * 10, 7.1});
        for (ChargeSession c : new ChargeSession[]{ac, dc, partial}) db.saveCharge(c);
        db.saveChargePoints(ac.id, points);
        return new ChargeSession[]{ac, dc, partial};
    }

    MainActivity charging() throws Exception {
        MainActivity a = TripsPageTest.start(app);
        a.tabViews[4].performClick();
        return a;
    }

    /**
     * A row opens the session's details: the SoC chart loaded off the UI thread (ChartLoader)
     * with its touch read-out, and the info rows; a partial session adds its note.
     */
    @Test
    public void sessionDetailsShowChartAndRows() throws Exception {
        ChargeSession[] s = store();
        MainActivity a = charging();
        open(a, 0, 1);
        assertEquals("detail", a.subPage);
        assertEquals("Charging details", a.titleText.getText().toString());
        List<String> texts = Launcher.texts(a.content);
        int at = texts.indexOf("Battery");
        assertTrue(texts.toString(), at > 0);
        assertEquals(List.of("Battery", "20.0% \u2192 80.0%", "Energy added", "30.0 kWh", "Average power", "30.0 kW",
                "Highest power reported", "7.4 kW", "Charger", "AC", "Range added", "\u2248 192 km"),
                texts.subList(at, at + 12));
        assertTrue(texts.contains("+60%"));
        TripChartView chart = TripsPageTest.find(a.content, TripChartView.class);
        settle(() -> chart.listener != null);
        assertEquals(7, chart.xValues.length);
        assertEquals(50.0, chart.yValues[3], 1e-9);
        chart.listener.onValue(3, s[0].startTime + 1_800_000L);
        android.widget.TextView title = Launcher.text(a.content, "10:30   50%   7.1 kW");
        assertNotNull(Launcher.texts(a.content).toString(), title);

        a.onBackPressed();
        open(a, 1, 0);
        List<String> partial = Launcher.texts(a.content);
        assertTrue(partial.contains("Energy added (estimate)"));
        assertTrue(partial.get(partial.indexOf("Average power") + 1).equals("--"));
        assertTrue(partial.toString(), partial.stream().anyMatch(t -> t.startsWith("Partial: the app missed part")));
        TripChartView empty = TripsPageTest.find(a.content, TripChartView.class);
        settle(() -> empty.listener != null);
        assertEquals(0, empty.xValues.length);
    }

    /** Show on map opens the place in Google Maps, else says so; no place, no button. */
    @Test
    public void showOnMapOpensThePlaceOrSaysSo() throws Exception {
        ChargeSession[] s = store();
        MainActivity a = charging();
        open(a, 0, 1);
        assertEquals(View.VISIBLE, a.mapButton.getVisibility());
        a.mapButton.performClick();
        Intent maps = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/search/?api=1&query=35.689200,51.389000", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        shadowOf(app).checkActivities(true);
        a.mapButton.performClick();
        assertEquals("Could not open Google Maps", ShadowToast.getTextOfLatestToast());

        s[1].lat = Double.NaN;
        TripDatabase.getInstance(app).saveCharge(s[1]);
        MainActivity.onDataChanged(a);
        settle(() -> !a.loading);
        a.tabViews[4].performClick();
        open(a, 0, 0);
        assertEquals(View.GONE, a.mapButton.getVisibility());
    }

    /** Delete asks, then removes the session and its backup file; the active one is refused. */
    @Test
    public void deleteSessionRemovesRowAndBackup() throws Exception {
        ChargeSession[] s = store();
        assertTrue(TripExport.backupCharge(app, s[0]));
        File backup = TripExport.findBackupFile(TripExport.backupDir(app), s[0].id);
        assertNotNull(backup);
        MainActivity a = charging();
        open(a, 0, 1);
        assertEquals(View.VISIBLE, a.deleteButton.getVisibility());

        ChargeTracker.activeSession = s[0];
        a.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("This charging session is still being recorded. It can be deleted once it has ended.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(3, TripDatabase.getInstance(app).loadCharges().size());

        ChargeTracker.activeSession = null;
        a.deleteButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this charging session permanently?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, TripDatabase.getInstance(app).loadCharges().size());
        assertTrue(TripDatabase.getInstance(app).chargePoints(s[0].id).isEmpty());
        assertFalse(backup.exists());
        assertNull(a.subPage);
        settle(() -> !a.loading && a.charges.size() == 2);
        assertEquals("14:00 \u2013 14:30", row(a.listView, 0).get(2));
    }

    /** With Show costs on and a price, the rows and the details show the cost, not the range. */
    @Test
    public void costsShowOnlyWithShowCosts() throws Exception {
        store();
        AppUtils.getPrefs(app).edit().putString("price_elec", "5000").putString("price_currency", "IRT").apply();
        MainActivity a = charging();
        assertTrue(row(a.listView, 0).contains("192 km"));
        AppUtils.getPrefs(app).edit().putBoolean("show_cost", true).apply();
        a.tabViews[4].performClick();
        List<String> today = row(a.listView, 0);
        // 30 kWh reported x 5000; the DC one 21.12 kWh estimated.
        assertTrue(today.toString(), today.contains("150,000 IRT") && today.contains("105,600 IRT"));
        assertFalse(today.contains("192 km"));
        open(a, 0, 1);
        List<String> texts = Launcher.texts(a.content);
        assertEquals("150,000 IRT", texts.get(texts.indexOf("Cost") + 1));
        assertFalse(texts.contains("Range added"));
    }

    /**
     * Cost rules: no price counts as 0; a trip costs its driving energy times the kWh price, a
     * session the energy it added; a partial session whose reported kWh is below what its SoC gain
     * needs is costed from the SoC gain; prices are kept until MainActivity.reloadPrices.
     */
    @Test
    public void costRules() throws Exception {
        ChargeSession[] s = store();
        assertEquals(0.0, Costs.sessionCost(0.48, s[0], app), 1e-9);
        AppUtils.getPrefs(app).edit().putString("price_elec", "2.5").apply();
        assertEquals("kept until reloaded", 0.0, Costs.electricityPrice(app), 1e-9);
        MainActivity a = TripsPageTest.start(app);
        MainActivity.reloadPrices(a);
        assertEquals(75.0, Costs.sessionCost(0.48, s[0], app), 1e-9);
        // Partial: 5 kWh reported, but 20 % x 0.48 x 1.1 = 10.56 kWh were needed.
        assertEquals(26.4, Costs.sessionCost(0.48, s[2], app), 1e-9);
        TripStats t = new TripStats();
        t.distanceKm = 20;
        t.startEnergy = 100;
        t.endEnergy = 104;
        t.energyCap = 3; // the drive part; the rest was used while parked
        assertEquals(7.5, Costs.tripCost(t, app), 1e-9);
        assertEquals(7.5, Costs.totalCost(t, app), 1e-9);
        t.startEnergy = Double.NaN;
        t.energyCap = Double.NaN;
        assertTrue(Double.isNaN(Costs.tripCost(t, app)));
        assertEquals("1,235", Costs.formatPrice(app, 1234.6));
        assertEquals("12.35", Costs.formatPrice(app, 12.345));
        assertEquals("--", Costs.formatPrice(app, Double.NaN));
    }

    /** Opens the session at the given place of the first day card. */
    static void open(MainActivity a, int day, int place) {
        View card = a.listView.getAdapter().getView(day, null, a.listView);
        ArrayList<View> rows = new ArrayList<>();
        clickables(card, rows);
        rows.get(place).performClick();
    }

    static void clickables(View root, List<View> out) {
        if (root.hasOnClickListeners()) out.add(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                clickables(((android.view.ViewGroup) root).getChildAt(i), out);
        }
    }

    /** Day cards, newest first, each row's texts, and the top line over all sessions. */
    @Test
    public void chargingListShowsSessionsByDayWithTotals() throws Exception {
        store();
        MainActivity a = charging();
        List<String> top = Launcher.texts(((android.view.ViewGroup) a.content.getChildAt(0)).getChildAt(0));
        // 60 + 40 + 20 %; 28.8 + 19.2 + 9.6 kWh into the battery; / 0.15 kWh per km.
        assertEquals(List.of("3 session(s)", " \u00b7 +120%", " \u00b7 about 57.6 kWh", " \u00b7 \u2248 384 km"), top);
        assertEquals(2, a.listView.getAdapter().getCount());
        List<String> today = row(a.listView, 0);
        long day = AppUtils.startOfDay(System.currentTimeMillis());
        assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date(day)), today.get(0));
        // 30 kWh reported + the DC estimate 40 % x 0.48 x 1.1.
        assertEquals("2 session(s) \u00b7 +100% \u00b7 about 51.1 kWh", today.get(1));
        assertEquals(List.of("14:00 \u2013 14:30", "30 min", "50.0% \u2192 90.0%", "128 km", "DC",
                "10:00 \u2013 11:00", "1h 0m", "20.0% \u2192 80.0%", "192 km", "AC"), today.subList(2, 12));
        assertEquals("+20% \u00b7 about 10.6 kWh", row(a.listView, 1).get(1));
    }
}
