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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.AppUtils;
import unnamed.LicenseManager;
import unnamed.TripDatabase;
import unnamed.TripStats;

/**
 * The main screen as the launcher opens it: the tab shell, the Guide, the startup dialogs, the
 * licence gate and view-only mode, the 1-second ticker and the list load. The licence stays
 * keyless: an active licence is set by the test's own call on LicenseManager.cachedStatus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        LicenseManager.originalApp = null;
        LicenseManager.cachedStatus = null;
        LicenseManager.expiryTime = 0;
        MainActivity.lastAutostartAlert = 0;
        if (TripDatabase.instance != null) TripDatabase.instance.close();
        TripDatabase.instance = null; // a fresh database in each test's app directory
    }

    private static Intent extras(boolean viewOnly) {
        return new Intent().putExtra("view_only", viewOnly);
    }

    private void acceptTerms() {
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).apply();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the list load (MainTask 8 on its thread) has been handed back. */
    private static void waitForLists(MainActivity a) throws InterruptedException {
        for (int i = 0; i < 200 && (a.loading || a.listSignature == null); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse("the list load must end", a.loading);
    }

    /** View-only opens the screen without recording; every tab opens. */
    @Test
    public void viewOnlyOpensEveryTab() {
        acceptTerms();
        MainActivity a = (MainActivity) Launcher.launch(extras(true));
        assertNull("view-only starts no recording", shadowOf(app).getNextStartedService());
        assertEquals("view-only opens on the recorded trips", 1, a.currentTab);
        assertNull("the screen has its own title bar, no action bar", a.getActionBar());
        assertEquals(6, a.tabViews.length);
        for (int i = 5; i >= 0; i--) {
            a.tabViews[i].performClick();
            idle();
            assertEquals(i, a.currentTab);
            assertNull(a.subPage);
            assertTrue("tab " + i + " has a page", a.content.getChildCount() > 0);
            assertEquals(a.tabViews[i].getText(), a.titleText.getText());
            assertEquals(View.GONE, a.backButton.getVisibility());
        }
        // Only This Trip gets the ticker's redraw.
        assertNotNull(a.tickListener);
        a.tabViews[1].performClick();
        assertNull(a.tickListener);
        // Re-tapping the tab keeps the scroll but clears the selection; another tab resets it.
        a.scrollIndex = 7;
        a.selectedItem = new Object();
        a.tabViews[1].performClick();
        assertEquals(7, a.scrollIndex);
        assertNull(a.selectedItem);
        a.tabViews[2].performClick();
        assertEquals(0, a.scrollIndex);
        // Back on a plain tab leaves the app.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** The Guide button opens the FAQ; a question opens its answer; Back returns to the tab. */
    @Test
    public void guideOpensAndBackReturnsToTheTab() {
        acceptTerms();
        MainActivity a = (MainActivity) Launcher.launch(extras(true));
        a.tabViews[3].performClick();
        a.guideButton.performClick();
        assertEquals("guide", a.subPage);
        assertEquals(View.VISIBLE, a.backButton.getVisibility());
        assertEquals(View.GONE, a.guideButton.getVisibility());
        ViewGroup column = (ViewGroup) ((ViewGroup) a.content.getChildAt(0)).getChildAt(0);
        ViewGroup card = (ViewGroup) column.getChildAt(1);
        View answer = card.getChildAt(1);
        boolean open = answer.getVisibility() == View.VISIBLE;
        card.getChildAt(0).performClick();
        assertEquals(!open, answer.getVisibility() == View.VISIBLE);
        card.getChildAt(0).performClick();
        assertEquals(open, answer.getVisibility() == View.VISIBLE);
        // The title bar's back button and the system Back both return to the tab.
        a.backButton.performClick();
        assertNull(a.subPage);
        assertEquals(3, a.currentTab);
        a.guideButton.performClick();
        a.onBackPressed();
        assertNull(a.subPage);
        assertEquals(3, a.currentTab);
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.backButton.getVisibility());
    }

    /**
     * Jobs 3 and 4: a licensed first run starts the recorder and shows the terms; accepting stores
     * terms_accepted and goes on to the permission request, then to the auto-start reminder, which
     * is not shown again within ten minutes. With the terms accepted no terms dialog shows.
     */
    @Test
    public void licensedFirstRunShowsTermsThenPermissionThenReminder() {
        // Without a licence and without view_only the screen hands over to the activation screen.
        assertTrue(Launcher.launch(null) instanceof ActivationActivity);
        assertNull(shadowOf(app).getNextStartedService());
        LicenseManager.cachedStatus = LicenseManager.ACTIVATED;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        MainActivity a = (MainActivity) Launcher.launch(null);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the recorder starts", service);
        assertEquals(RecorderService.class.getName(), service.getComponent().getClassName());
        assertTrue(a.termsDialog.isShowing());
        assertNull("no permission request before the terms", shadowOf(a).getLastRequestedPermission());

        ((AlertDialog) a.termsDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, AppUtils.getPrefs(app).getInt("terms_accepted", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull("then the location permission is asked for", shadowOf(a).getLastRequestedPermission());
        assertNull(a.autostartDialog);

        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        a.onRequestPermissionsResult(1, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue("then the auto-start reminder", a.autostartDialog.isShowing());
        assertTrue(MainActivity.lastAutostartAlert > 0);
        a.autostartDialog.dismiss();
        a.startupRunnable.run();
        assertFalse("not again within ten minutes", a.autostartDialog.isShowing());

        // A later start with the terms accepted shows no terms dialog.
        MainActivity again = (MainActivity) Launcher.launch(null);
        assertNull(again.termsDialog);
    }

    /** Exit on the first-run terms closes the app and stores nothing. */
    @Test
    public void exitOnTheTermsClosesTheApp() {
        MainActivity a = (MainActivity) Launcher.launch(extras(true));
        ((AlertDialog) a.termsDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(0, AppUtils.getPrefs(app).getInt("terms_accepted", 0));
    }

    /**
     * The auto-start reminder's rules: not before 3 min of uptime, not with skip_alert, not
     * while driving, at most every 10 min, and while muted only on every 15th opening.
     */
    @Test
    public void autostartReminderRules() {
        acceptTerms();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity a = (MainActivity) Launcher.launch(extras(true));
        assertNull("uptime under 3 min", a.autostartDialog);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        Intent skip = extras(true).putExtra("skip_alert", true);
        assertNull(((MainActivity) Launcher.launch(skip)).autostartDialog);
        try {
            RecorderService.sensorState.speedKmh = 20;
            a.startupRunnable.run();
            assertNull("not while driving", a.autostartDialog);
        } finally {
            RecorderService.sensorState.speedKmh = Double.NaN;
        }
        a.startupRunnable.run();
        assertTrue(a.autostartDialog.isShowing());
        a.autostartDialog.dismiss();
        a.startupRunnable.run();
        assertFalse("ten minutes apart", a.autostartDialog.isShowing());

        MainActivity.lastAutostartAlert -= 11 * 60_000L;
        AppUtils.getPrefs(app).edit().putBoolean("autostart_alert_muted", true).putInt("autostart_muted_opens", 13).apply();
        a.startupRunnable.run();
        assertFalse("muted: the 14th opening shows nothing", a.autostartDialog.isShowing());
        assertEquals(14, AppUtils.getPrefs(app).getInt("autostart_muted_opens", 0));
        a.startupRunnable.run();
        assertTrue("muted: the 15th opening shows it", a.autostartDialog.isShowing());
        assertEquals(0, AppUtils.getPrefs(app).getInt("autostart_muted_opens", -1));
    }

    /**
     * The ticker runs every second after resume, refreshes a stale status, redraws through
     * tickListener, stops on pause, and recreates the screen when the language changed.
     */
    @Test
    public void tickerRunsWhileResumedAndStopsOnPause() throws Exception {
        acceptTerms();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, extras(true)).setup();
        MainActivity a = c.get();
        idle();
        waitForLists(a);
        int[] ticks = {0};
        a.tickListener = () -> ticks[0]++;
        a.lastUpdate = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("ticks every second: " + ticks[0], ticks[0] >= 3);
        assertTrue("the stale status was refreshed", a.lastUpdate > 0);
        c.pause();
        int before = ticks[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before, ticks[0]);
        c.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ticks[0] > before);
        // A language change is looked for once a minute and recreates the screen.
        AppUtils.getPrefs(app).edit().putString("lang", "en").apply();
        a.lastLocaleCheck = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("recreated", a.isDestroyed() && a.isChangingConfigurations());
    }

    /**
     * Saved trips appear after the list load; a trip row opens the trip and Back returns to
     * My Trips; only a changed list redraws; worker threads go through the handler.
     */
    @Test
    public void savedTripsShowInMyTripsAndOpen() throws Exception {
        acceptTerms();
        TripStats trip = new TripStats();
        trip.id = "t1";
        trip.startMillis = System.currentTimeMillis() - 3_600_000L;
        trip.endMillis = trip.lastMillis = trip.startMillis + 1_800_000L;
        trip.finished = true;
        trip.distanceKm = 12.5;
        TripDatabase.getInstance(app).saveTrip(trip);
        MainActivity a = (MainActivity) Launcher.launch(extras(true));
        waitForLists(a);
        assertEquals(1, a.trips.size());
        a.tabViews[1].performClick();
        ListView list = a.listView;
        assertNotNull(list);
        assertTrue(list.getAdapter().getCount() > 0);

        Launcher.clickable(list.getAdapter().getView(0, null, list)).performClick();
        assertEquals("trip", a.subPage);
        assertSame(a.trips.get(0), a.selectedItem);
        a.onBackPressed();
        assertNull(a.subPage);
        assertEquals(1, a.currentTab);

        // A reload that finds the same lists does not redraw (the ticker reloads every 8 s);
        // a second trip saved later is shown after onDataChanged.
        ListView shown = a.listView;
        MainActivity.onDataChanged(a);
        waitForLists(a);
        assertSame(shown, a.listView);
        TripStats second = new TripStats();
        second.id = "t2";
        second.startMillis = trip.endMillis + 60_000L;
        second.endMillis = second.lastMillis = second.startMillis + 600_000L;
        second.finished = true;
        TripDatabase.getInstance(app).saveTrip(second);
        MainActivity.onDataChanged(a);
        waitForLists(a);
        assertEquals(2, a.trips.size());
        assertNotSame(shown, a.listView);

        // Worker threads reach the screen through the handler.
        Thread worker = new Thread(() -> { a.showMessage("done"); a.refresh(); });
        worker.start();
        worker.join();
        idle();
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        assertNotSame(shown, a.listView);
    }
}
