package com.torbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DateFormatter;
import unnamed.LicenseManager;
import unnamed.Strings;
import unnamed.TripDatabase;
import unnamed.TripStats;

/**
 * The Attainment and Statistics pages over trips saved on several days and in two
 * months, opened in view-only mode (no licence needed), in English so the texts can be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StatsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private long todayTrip, twoDaysAgo, lastMonth;

    @Before
    @After
    public void reset() {
        TripDatabase.instance = null; // a static singleton: it would keep another test's database
        LicenseManager.cachedStatus = null;
        SummaryRow.unitMode = 0;
        SummaryRow.showRange = false;
    }

    /** Three trips: today (100 km), two days ago (50 km) and in the month before this one (400 km). */
    private MainActivity openWithTrips() throws InterruptedException {
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).putString("lang", "en").apply();
        long today = AppUtils.startOfDay(System.currentTimeMillis());
        todayTrip = today + 60_000L;
        twoDaysAgo = today - 2 * 86_400_000L + 36_000_000L;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -10);
        lastMonth = c.getTimeInMillis() + 36_000_000L;
        save("a", todayTrip, 60, 100, 14, 120, 1);
        save("b", twoDaysAgo, 30, 50, 8, 90, 0);
        save("c", lastMonth, 240, 400, 60, 140, 3);
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        for (int i = 0; i < 200 && (a.loading || a.trips.size() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, a.trips.size());
        return a;
    }

    private void save(String id, long start, int minutes, double km, double kwh, double maxSpeed, int hardEvents) {
        TripStats t = new TripStats();
        t.id = id;
        t.startMillis = start;
        t.endMillis = t.lastMillis = start + minutes * 60_000L;
        t.durationCapSeconds = minutes * 60;
        t.finished = true;
        t.distanceKm = km;
        t.startEnergy = 1000;
        t.endEnergy = 1000 + kwh;
        t.maxSpeed = maxSpeed;
        t.hardBrakeCount = hardEvents;
        TripDatabase.getInstance(app).saveTrip(t);
    }

    private static BarChartView chart(View v) {
        if (v instanceof BarChartView) return (BarChartView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BarChartView found = chart(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean sameMonth(long a, long b) {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTimeInMillis(a);
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.MONTH) == y.get(Calendar.MONTH);
    }

    /** Totals, level, petrol and CO2 (8 L/100 km, 2.31 kg/L, less 0.4 kg/kWh), trees and records. */
    @Test
    public void attainmentShowsTotalsLevelPetrolCo2AndRecords() throws Exception {
        MainActivity a = openWithTrips();
        a.tabViews[2].performClick();
        List<String> texts = Launcher.texts(a.content);
        String[] expected = {
                "550 km", "Distance", "5h 30m", "3", "Trips", "Level 1", "450 km to the next level",
                "44 L", // 550 km at 8 L/100 km
                "69 kg", // 44 L x 2.31 = 101.6 kg, less 82 kWh x 0.4 = 32.8 kg
                "3.3", // trees: 68.8 kg / 21 kg a year
                "400.0 km", "4h 0m", "140 km/h", "14.0 kWh/100km", "100"};
        for (String e : expected) assertTrue(e + " in " + texts, texts.contains(e));
        assertFalse("no cost tile with costs off", texts.contains("Cost"));
    }

    /**
     * The chart by day, the metric chips, the tiles, the Months switch (kept in uistate and
     * after a restart) and the Cost chip only with costs on.
     */
    @Test
    public void statisticsChartChipsAndDayMonthSwitch() throws Exception {
        MainActivity a = openWithTrips();
        a.tabViews[3].performClick();
        BarChartView days = chart(a.content);
        assertEquals(14, days.values.length);
        assertEquals(100, days.values[13], 1e-9);
        assertEquals(50, days.values[11], 1e-9);
        List<String> texts = Launcher.texts(a.content);
        for (String e : new String[]{"75.0 km", "100.0 km", "50.0 km", "150.0 km"}) {
            assertTrue(e + " in " + texts, texts.contains(e)); // average, highest, lowest, total
        }
        assertEquals(null, Launcher.text(a.content, "Cost"));

        Launcher.text(a.content, "Trips").performClick();
        assertEquals(3, SummaryRow.unitMode);
        assertEquals(1, chart(a.content).values[13], 1e-9);
        Launcher.text(a.content, "Consumption").performClick();
        assertEquals(14.0, chart(a.content).values[13], 1e-9);
        Launcher.text(a.content, "Petrol saved").performClick();
        assertEquals(8.0, chart(a.content).values[13], 1e-9);

        Launcher.text(a.content, "Months").performClick();
        assertEquals(1, AppUtils.getUiState(a, "stats.monthly"));
        assertEquals(5, AppUtils.getUiState(a, "stats.metric"));
        BarChartView months = chart(a.content);
        assertEquals(12, months.values.length);
        double thisMonth = 100 + (sameMonth(twoDaysAgo, todayTrip) ? 50 : 0);
        assertEquals(thisMonth * 0.08, months.values[11], 1e-9);
        assertEquals((550 - thisMonth) * 0.08, months.values[10], 1e-9);

        // A restart reads the choice back.
        SummaryRow.unitMode = 0;
        SummaryRow.showRange = false;
        MainActivity again = openWithTrips();
        again.tabViews[3].performClick();
        assertEquals(12, chart(again.content).values.length);
        assertEquals(5, SummaryRow.unitMode);

        // The Cost chip shows with costs on; the cost is the kWh times the saved price.
        AppUtils.getPrefs(app).edit().putBoolean("show_cost", true).putString("price_elec", "1000").apply();
        MainActivity.reloadPrices(again);
        again.refreshStats();
        Launcher.text(again.content, "Cost").performClick();
        assertEquals(4, SummaryRow.unitMode);
        assertEquals(thisMonth == 150 ? 22000 : 14000, chart(again.content).values[11], 1e-6);
        // Costs turned off again: the cost metric falls back to mileage.
        AppUtils.getPrefs(app).edit().putBoolean("show_cost", false).apply();
        again.refreshStats();
        assertEquals(0, SummaryRow.unitMode);
    }

    /** Day and month buckets: 14 days or 12 months back to back; in Persian the months are Persian months. */
    @Test
    public void bucketsFollowTheCalendarOfTheLanguage() {
        long now = System.currentTimeMillis();
        long[] days = MainActivity.bucketStarts(false, now);
        assertEquals(15, days.length);
        assertTrue(days[13] <= now && now < days[14]);
        assertEquals(AppUtils.startOfDay(now), days[13]);

        AppUtils.getPrefs(app).edit().putString("lang", "en").apply();
        Strings.loadSettings(app);
        long[] months = MainActivity.bucketStarts(true, now);
        assertEquals(13, months.length);
        assertTrue(months[11] <= now && now < months[12]);
        String[] ones = new String[13];
        java.util.Arrays.fill(ones, "1");
        String[] got = new String[13];
        DateFormatter d = new DateFormatter("d");
        for (int i = 0; i < 13; i++) got[i] = d.format2(months[i]);
        assertArrayEquals(ones, got);

        AppUtils.getPrefs(app).edit().putString("lang", "fa").apply();
        Strings.loadSettings(app);
        months = MainActivity.bucketStarts(true, now);
        assertTrue(months[11] <= now && now < months[12]);
        d = new DateFormatter("d"); // Persian calendar
        for (int i = 0; i < 13; i++) got[i] = d.format2(months[i]);
        assertArrayEquals("Persian month starts", ones, got);
    }
}
