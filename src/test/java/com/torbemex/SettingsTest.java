/*
 * Tests the settings page of MainActivity (tab 5) under Robolectric. open() stores accepted terms
 * and English, optionally sets the licence, builds the activity and selects the tab. tap() finds a
 * row by its visible title and clicks the nearest clickable ancestor. Dialogs are read through
 * ShadowAlertDialog, and idling the main looper runs posted work. Tests then check the preferences
 * written, the intents sent, whether the activity was recreated and which texts are shown. reset()
 * clears static state shared between tests both before and after each one.
 */
package com.torbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.bydauto.StandInCar;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.AppUtils;
import unnamed.Costs;
import unnamed.DateFormatter;
import unnamed.HelperCarSource;
import unnamed.LicenseManager;
import unnamed.Strings;
import unnamed.TripDatabase;
import unnamed.TripStats;

/**
 * The Setting page (tab 5) and its rows, each driven through the row's
 * SettingsClickListener as a tap on the row. Opened in English (the test's choice) except where
 * the language is the subject; the licence is set by the test's own call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-notnight-mdpi")
public class SettingsTest {

    /**
     * Tests write their preferences through this same application, so the activity reads them on
     * its next build or refresh.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can recreate the activity or tear it down and open it again.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs both before and after each test, so statics changed by one test or by the app code it
     * drives do not reach the next test. The stale time of 120 000 ms matches the default 2-minute
     * park hold at 60 000 ms per minute.
     */
    @Before
    @After
    public void reset() {
        TripDatabase.instance = null;
        LicenseManager.cachedStatus = null;
        RecorderService.sensorState.running = false;
        RecorderService.sensorState.lowStorage = false;
        RecorderService.sensorState.sourceName = "none";
        HelperCarSource.staleMillis = 120_000L;
        // The prices test reads 0.0 until a save, so prices stay in memory. They are reloaded here
        // from whatever the preferences now hold.
        Costs.reloadPrices();
    }

    private MainActivity open(boolean licensed) {
        // Written before the activity is built, so setup() skips the terms screen and lays out the
        // English texts that tap() searches for.
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).putString("lang", "en").apply();
        if (licensed) LicenseManager.cachedStatus = LicenseManager.ACTIVATED;
        // Unlicensed runs also pass view_only as true. setup() takes the activity through create,
        // start and resume. idle() then runs posted main-looper work before tab 5 is clicked.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("view_only", !licensed)).setup();
        idle();
        MainActivity a = controller.get();
        a.tabViews[5].performClick();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row whose title is the given text, as the user does. */
    private static void tap(MainActivity a, String title) {
        // The title is the assertion message, so a failed lookup names the missing row.
        View v = Launcher.text(a.content, title);
        assertNotNull(title, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling afterwards lets dialogs, preference writes and posted refreshes triggered by the
        // click complete before the test asserts.
        idle();
    }

    private static AlertDialog dialog() {
        // Fails on a dialog that was already dismissed, so a test cannot read a stale dialog from
        // an earlier tap.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Every section and row shows; the status rows follow the recorder and the link. */
    @Test
    public void pageShowsEveryRowAndTheStatus() {
        MainActivity a = open(false);
        List<String> texts = Launcher.texts(a.content);
        // The list includes the default values shown for an unlicensed, stopped recorder:
        // "Stopped", "2 min" and "Off".
        String[] rows = {"General", "Language", "Theme", "Show costs", "Energy prices", "Risks and responsibility",
                "Trip recording", "Recording service", "Stopped", "GPS route", "Data source", "Location permission",
                "Toyota auto-start apps", "Trip ends after in P", "2 min",
                "Vehicle data link", "Off", "Remove key",
                "Backup and export", "Automatic backup", "Back up now", "Restore from backup", "Export CSV",
                "Diagnostics for testers", "Self-test", "Collect diagnostics", "Add a note", "Export diagnostics", "Delete collected data"};
        for (String r : rows) assertTrue(r + " in " + texts, texts.contains(r));
        assertFalse("the Reconnect row only with the link on", texts.contains("Reconnect"));

        RecorderService.sensorState.running = true;
        RecorderService.sensorState.lowStorage = true;
        RecorderService.sensorState.sourceName = "GPS only";
        AppUtils.getPrefs(app).edit().putBoolean("link_enabled", true).apply();
        // The status fields are changed directly, so refreshStatus is called to redraw them.
        a.settings.refreshStatus();
        texts = Launcher.texts(a.content);
        // With low storage set, the running status carries a note after a middle dot.
        assertTrue(texts.toString(), texts.contains("Running \u00b7 storage almost full: the route is not recorded"));
        assertTrue(texts.contains("GPS only"));
        assertTrue(texts.contains("Reconnect"));
        assertTrue(a.settings.recordSwitch.isChecked());
        assertTrue(a.settings.linkSwitch.isChecked());

        // The ticker refreshes a stale status.
        AppUtils.getPrefs(app).edit().putBoolean("link_enabled", false).apply();
        RecorderService.sensorState.running = false;
        // A lastUpdate of 0 makes the status stale, and 1 100 ms of looper time lets the ticker
        // run its refresh.
        a.lastUpdate = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Launcher.texts(a.content).contains("Stopped"));
        assertFalse(a.settings.recordSwitch.isChecked());

        // View-only never starts the recorder, not even from its switch.
        tap(a, "Recording service");
        // The activity was opened with view_only true, so the tap must not start any service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The backup switch shows the tapped state; re-tapping the tab keeps the page's scroll. */
    @Test
    public void backupSwitchFollowsTheTapAndRetapKeepsTheScroll() {
        MainActivity a = open(false);
        tap(a, "Automatic backup");
        // The preference defaults to true, so one tap stores false.
        assertFalse(AppUtils.getPrefs(app).getBoolean("auto_backup", true));
        assertFalse(a.settings.backupSwitch.isChecked());
        // Clicking tab 5 again while it is already shown must leave the 400 px scroll offset in
        // place.
        a.pageScroll.scrollTo(0, 400);
        a.tabViews[5].performClick();
        idle();
        assertEquals(400, a.pageScroll.getScrollY());
    }

    /** The recording switch starts the recorder, or stops it, and refreshes 800 ms later. */
    @Test
    public void recordingSwitchStartsAndStopsTheRecorder() {
        MainActivity a = open(true);
        // Clears services started while the activity was opened, so the next started service can
        // only come from the switch.
        shadowOf(app).clearStartedServices();
        a.lastUpdate = Long.MAX_VALUE / 2; // not stale: only the switch's follow-up refreshes
        tap(a, "Recording service");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        RecorderService.sensorState.running = true;
        // After 700 ms lastUpdate is still unchanged. After 850 ms it has changed, so the
        // follow-up refresh lands between the two, which fits 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(Long.MAX_VALUE / 2, a.lastUpdate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(a.lastUpdate < Long.MAX_VALUE / 2);
        assertTrue(a.settings.recordSwitch.isChecked());

        tap(a, "Recording service");
        // With the recorder marked running, a second tap on the same row sends a stop for
        // RecorderService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(RecorderService.class.getName(), stopped.getComponent().getClassName());
    }

    /** GPS route toggles record_route; location permission is asked; auto-start opens the app's details. */
    @Test
    public void routePermissionAndAutoStartRows() {
        MainActivity a = open(false);
        tap(a, "GPS route");
        // record_route defaults to true, so the first tap stores false and the second stores true.
        assertFalse(AppUtils.getPrefs(app).getBoolean("record_route", true));
        tap(a, "GPS route");
        assertTrue(AppUtils.getPrefs(app).getBoolean("record_route", false));

        tap(a, "Location permission");
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        tap(a, "Toyota auto-start apps");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The details screen is opened for this app's own package through a package: data URI.
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }

    /** The park hold list stores park_hold_min, sets the helper's stale time and is kept after a restart. */
    @Test
    public void parkHoldChoiceIsStoredAndKept() {
        MainActivity a = open(false);
        tap(a, "Trip ends after in P");
        AlertDialog d = dialog();
        ListView list = d.getListView();
        // The list has six choices, and index 1 is the checked default.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("2 min (default)", list.getAdapter().getItem(1).toString());
        assertEquals(1, list.getCheckedItemPosition());
        // Item 4 is 10 minutes, and the helper's stale time becomes 10 × 60 000 = 600 000 ms.
        shadowOf(d).clickOnItem(4);
        idle();
        assertFalse(d.isShowing());
        assertEquals(10, AppUtils.getPrefs(app).getInt("park_hold_min", 0));
        assertEquals(600_000L, HelperCarSource.staleMillis);
        assertTrue(Launcher.texts(a.content).contains("10 min"));

        controller.pause().stop().destroy();
        // A fresh activity reads the stored value again and shows "10 min".
        MainActivity again = open(false);
        assertTrue(Launcher.texts(again.content).contains("10 min"));

        // Stored values outside 1..60 read as the default 2.
        int[][] cases = {{0, 2}, {1, 1}, {60, 60}, {61, 2}, {-5, 2}};
        for (int[] c : cases) {
            AppUtils.getPrefs(app).edit().putInt("park_hold_min", c[0]).apply();
            assertEquals("stored " + c[0], c[1], AppUtils.getParkHoldMinutes(app));
        }
    }

    /**
     * Persian recreates the screen right-to-left with the Persian calendar; light
     * recreates it with the light colours; "follows the head unit" (light here) only refreshes.
     */
    @Test
    public void languageAndThemePicks() {
        MainActivity a = open(false);
        tap(a, "Language");
        // Item 0 stores "fa" and recreates the activity, so controller.get() then returns a new
        // instance.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("fa", AppUtils.getPrefs(app).getString("lang", ""));
        MainActivity fa = controller.get();
        assertNotSame(a, fa);
        assertTrue(Strings.rtl);
        assertEquals(View.LAYOUT_DIRECTION_RTL, fa.root.getLayoutDirection());
        assertEquals("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a", fa.tabViews[5].getText().toString()); // "Setting"
        Calendar nowruz = Calendar.getInstance();
        // The instant is set at noon, which keeps it well inside the chosen day when it is
        // formatted.
        nowruz.set(2026, Calendar.MARCH, 21, 12, 0);
        assertEquals("1 \u0641\u0631\u0648\u0631\u062f\u06cc\u0646", new DateFormatter("d MMMM").format2(nowruz.getTimeInMillis()));

        AppUtils.getPrefs(app).edit().putString("lang", "en").apply();
        // English is restored through the preference and a manual recreate. Tab 5 is then clicked
        // on the new instance before its rows are tapped.
        controller.recreate();
        idle();
        MainActivity en = controller.get();
        en.tabViews[5].performClick();
        // The dark page colour is read first so the light one can be compared against it.
        int dark = ((ColorDrawable) en.root.getBackground()).getColor();
        tap(en, "Theme");
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("light", AppUtils.getPrefs(app).getString("theme", ""));
        MainActivity light = controller.get();
        assertNotSame(en, light);
        assertTrue(Strings.lightTheme);
        int lightColour = ((ColorDrawable) light.root.getBackground()).getColor();
        assertTrue(lightColour != dark);
        assertEquals(0xFFEEF1F4, lightColour); // the light palette's page colour

        light.tabViews[5].performClick();
        tap(light, "Theme");
        // Item 2 stores "system". Under the test's notnight qualifier it resolves to light, the
        // look already in use, so the same activity stays and keeps tab 5.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals("system", AppUtils.getPrefs(app).getString("theme", ""));
        assertSame("no recreate when the look stays the same", light, controller.get());
        assertEquals(5, light.currentTab);
    }

    /**
     * The prices dialog shows a live hint, saves Persian digits as a number and reloads the
     * prices; show costs puts costs on My Trips; the risks text opens read-only.
     */
    @Test
    public void pricesShowCostsAndRisks() throws Exception {
        TripStats t = new TripStats();
        t.id = "t1";
        t.startMillis = System.currentTimeMillis() - 3_600_000L;
        // The trip runs 30 minutes, 60 km and 10 kWh (110 − 100). It is saved before the activity
        // opens, so My Trips lists it.
        t.endMillis = t.lastMillis = t.startMillis + 1_800_000L;
        t.durationCapSeconds = 1800;
        t.finished = true;
        t.distanceKm = 60;
        t.startEnergy = 100;
        t.endEnergy = 110;
        TripDatabase.getInstance(app).saveTrip(t);
        MainActivity a = open(false);

        tap(a, "Energy prices");
        AlertDialog d = dialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        // The hint is the form's first child, and the fields are collected as every EditText child
        // in order: currency, electricity, fuel.
        TextView hint = (TextView) form.getChildAt(0);
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) fields.add((EditText) form.getChildAt(i));
        }
        assertEquals(3, fields.size());
        assertEquals("fuel price hidden", View.GONE, fields.get(2).getVisibility());
        assertTrue(hint.getText().toString(), hint.getText().toString().contains("(default)"));
        fields.get(0).setText("\u0631\u06cc\u0627\u0644"); // currency
        fields.get(1).setText("\u06f1\u06f2\u066b\u06f5"); // Persian 12.5
        // The hint updates as text is typed and already shows the normalised amount before any
        // save.
        assertTrue(hint.getText().toString(), hint.getText().toString().contains("12.5 \u0631\u06cc\u0627\u0644"));
        assertEquals(0.0, Costs.electricityPrice(app), 0); // loaded before the save
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("12.5", AppUtils.getPrefs(app).getString("price_elec", null));
        // The hidden fuel field is saved as an empty string.
        assertEquals("", AppUtils.getPrefs(app).getString("price_fuel", null));
        assertEquals("\u0631\u06cc\u0627\u0644", AppUtils.getPriceCurrency(app));
        assertEquals("Prices saved", ShadowToast.getTextOfLatestToast());
        assertEquals(12.5, Costs.electricityPrice(app), 1e-9);

        // Before show_cost is set, no row of My Trips shows the currency.
        assertFalse(myTripsText(a).contains("\u0631\u06cc\u0627\u0644"));
        // myTripsText switched to tab 1, so the settings tab is selected again before the next
        // tap.
        a.tabViews[5].performClick();
        tap(a, "Show costs");
        assertTrue(AppUtils.getPrefs(app).getBoolean("show_cost", false));
        String trips = myTripsText(a);
        assertTrue(trips, trips.contains("125 \u0631\u06cc\u0627\u0644")); // 10 kWh x 12.5

        a.tabViews[5].performClick();
        tap(a, "Risks and responsibility");
        AlertDialog risks = dialog();
        assertTrue(Launcher.texts(shadowOf(risks).getView()).contains("Please read this before you use the app."));
        assertEquals("Close", risks.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The risks text opens with only Close shown.
        assertEquals("read only: no Exit", View.GONE, risks.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** The self-test with the recorder stopped tries the sources and shows the framework's readings. */
    @Test
    public void selfTestWithRecorderStoppedTriesTheSources() throws Exception {
        MainActivity a = open(true);
        tap(a, "Self-test");
        // The self-test result appears asynchronously, so this polls up to 200 × 20 ms = 4 s,
        // idling the main looper each time so the dialog can be posted.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        String text = shadowOf(dialog()).getMessage().toString();
        assertTrue(text, text.startsWith("source: BYD framework API\n") && text.contains("BYD framework API: ok\n"));
        assertTrue(text, text.contains(String.format("odometer %.1f km", StandInCar.odometerKm)));
    }

    /** The texts of every row of My Trips, after the list load. */
    private String myTripsText(MainActivity a) throws InterruptedException {
        // Waits up to 4 s for the trip list to finish loading and hold at least one trip.
        for (int i = 0; i < 200 && (a.loading || a.trips.isEmpty()); i++) {
            Thread.sleep(20);
            idle();
        }
        a.tabViews[1].performClick();
        ListAdapter adapter = a.listView.getAdapter();
        StringBuilder b = new StringBuilder();
        // Builds each row through the adapter with no view to reuse, and collects the texts of
        // each row line by line.
        for (int i = 0; i < adapter.getCount(); i++) b.append(Launcher.texts(adapter.getView(i, null, a.listView))).append('\n');
        return b.toString();
    }

    /** Prices in Persian, Arabic and Latin digits and separators become plain numbers; anything else "". */
    @Test
    public void normalizeNumberAndFormatAmount() {
        String[][] cases = {
                {"\u06f1\u06f2\u066b\u06f5", "12.5"}, // Persian digits, Arabic decimal separator
                {"\u0661\u066c\u0662\u0665\u0660", "1250"}, // Arabic digits, Arabic thousands separator
                {"12,5", "12.5"}, {"1,250", "1250"}, {"1,250.5", "1250.5"}, {" 3500 ", "3500"},
                {"\u06f1\u06f2\u06f5\u06f0\u06f0", "12500"},
                {"", ""}, {"   ", ""}, {"abc", ""}, {"12.5.3", ""}, {null, ""}};
        // Each pair is the input and the expected normalised result. For example, "1,250" drops
        // the thousands separator to give "1250", while "12,5" reads the comma as a decimal point
        // to give "12.5". Inputs with a second point, letters, only blanks, or null give "".
        for (String[] c : cases) assertEquals(c[0], c[1], MainActivity.normalizeNumber(c[0]));
        // formatAmount drops trailing zeros, so 12.50 gives "12.5" and 1250.0 gives "1250". NaN
        // gives an empty string.
        assertEquals("12.5", MainActivity.formatAmount(12.50));
        assertEquals("1250", MainActivity.formatAmount(1250.0));
        assertEquals("0", MainActivity.formatAmount(0));
        assertEquals("", MainActivity.formatAmount(Double.NaN));
    }
}
