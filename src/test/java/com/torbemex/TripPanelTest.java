package com.torbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.SensorState;
import unnamed.TripDatabase;
import unnamed.TripStats;

/**
 * The This Trip page (tab 0) as MainActivity builds it: the live panel redrawn by the 1-second
 * ticker, the two notice bars, the full-screen gauge and the trip's charts. The recorder is not
 * started (view-only); the test writes the recorder's live state itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TripPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        TripDatabase.instance = null; // a fresh database in each test's app directory
        SensorState s = RecorderService.sensorState;
        s.running = s.gpsOn = s.hasFix = s.gpsDisturbed = false;
        s.speedKmh = s.socPercent = s.displaySocPercent = s.powerKw = Double.NaN;
        s.rangeKm = 0;
        s.packReadings = s.cellReadings = null;
        s.sourceName = "none";
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished trip of 42.7 km that ended ten minutes ago. */
    private static TripStats trip() {
        TripStats t = new TripStats();
        t.id = "t1";
        t.endMillis = t.lastMillis = System.currentTimeMillis() - 600_000L;
        t.startMillis = t.endMillis - 3_000_000L;
        t.finished = true;
        t.distanceKm = 42.7;
        t.movingSeconds = 2700;
        t.maxSpeed = 118;
        t.startSoc = 88;
        t.endSoc = 71.4;
        return t;
    }

    /** Opens the app view-only on This Trip and waits for the saved trips to be loaded. */
    private static MainActivity open() throws InterruptedException {
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        a.tabViews[0].performClick();
        for (int i = 0; i < 200 && (a.loading || a.listSignature == null); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0, a.currentTab);
        return a;
    }

    /** The recorder's live readings: 72 km/h, 64.3 % (64 shown), 18.5 kW out, 310 km range. */
    private static void drive(double speed) {
        SensorState s = RecorderService.sensorState;
        s.running = s.gpsOn = s.hasFix = true;
        s.speedKmh = speed;
        s.socPercent = 64.3;
        s.displaySocPercent = 64;
        s.powerKw = 18.5;
        s.rangeKm = 310;
        s.packReadings = new double[]{4, 0, 398, 45};
        s.cellReadings = new double[]{3301, 17, 3318, 80};
        s.sourceName = "Car events via helper";
    }

    /** A finger dragged over 60 % of the pager's width towards the next page (rightwards in RTL). */
    private static void swipe(SwipePager pager) {
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        float from = pager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 0.2f : 0.8f, step = (0.5f - from) / 3;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 6; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, w * (from + step * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * (from + step * 6), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * The ticker redraws the panel each second from the recorder's state (the gauge follows
     * the speed on its 180 km/h scale), the last trip's summary shows, and both pagers swipe.
     */
    @Test
    public void liveTripRedrawsEverySecondAndPagersSwipe() throws Exception {
        TripDatabase.getInstance(app).saveTrip(trip());
        MainActivity a = open();
        TripPanel p = a.tripPanel;
        assertSame(p.root, a.tripPanelView);
        for (LiveChart chart : p.charts) assertNotNull(chart.getParent());
        drive(72);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.4f, p.speedGauge.fraction, 1e-4f);
        assertEquals("72", p.speedGauge.valueText);
        assertEquals(72, p.dashView.speed, 1e-9);
        assertTrue(p.distanceText.getText().toString(), p.distanceText.getText().toString().contains("42.7"));
        assertSame(a.trips.get(0), p.selectedTrip);
        // No fuel counter on this car: the litres figure is a dash, not "0.0 L".
        assertEquals("--", p.litresText.getText().toString());
        Launcher.png(a.getWindow().getDecorView(), "TripPanel.png");
        drive(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.5f, p.speedGauge.fraction, 1e-4f);

        SwipePager top = (SwipePager) p.dashView.getParent();
        SwipePager lower = (SwipePager) p.batteryCellsView.getParent();
        swipe(top);
        swipe(lower);
        assertEquals(1, top.page);
        assertEquals(1, lower.page);
        assertEquals(top.getWidth(), top.offset, 1f);
        assertEquals(0f, p.batteryCellsView.getTranslationX(), 1f);
    }

    /**
     * The auto-start notice shows while auto-start is blocked (boot state 2) and a tap opens
     * Setting; the link notice shows only in GPS-only mode.
     */
    @Test
    public void noticesShowAndOpenSetting() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        AppUtils.getPrefs(app).edit().putInt("boot_seen_v2", 4).commit();
        MainActivity a = open();
        TripPanel p = a.tripPanel;
        drive(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, AppUtils.bootState(a));
        assertEquals(View.VISIBLE, p.autoStartController.bar.getVisibility());
        assertEquals(View.GONE, p.linkController.bar.getVisibility());
        RecorderService.sensorState.sourceName = "GPS only";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, p.linkController.bar.getVisibility());
        assertEquals(unnamed.Strings.translate("Vehicle data link is off"), p.linkController.text.getText().toString());
        p.autoStartController.bar.performClick();
        assertEquals(5, a.currentTab);
        assertNull(a.tickListener);
        // Back on This Trip with auto-start allowed again, the notice is gone.
        AppUtils.getPrefs(app).edit().putInt("boot_seen_v2", 5).commit();
        a.tabViews[0].performClick();
        assertEquals(View.GONE, p.autoStartController.bar.getVisibility());
    }

    /**
     * A tap on the dashboard opens the full-screen gauge; a tap on it closes it and clears
     * the panel's field, so it opens again.
     */
    @Test
    public void fullScreenGaugeOpensAndClosesTwice() throws Exception {
        MainActivity a = open();
        TripPanel p = a.tripPanel;
        drive(72);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int round = 0; round < 2; round++) {
            p.dashView.performClick();
            idle();
            assertNotNull("opened " + round, p.fullGauge);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertSame(dialog.getWindow().getDecorView(), p.fullGauge.getRootView());
            // A second tap while it is open does not open another.
            p.dashView.performClick();
            assertSame(dialog, ShadowDialog.getLatestDialog());
            p.fullGauge.performClick();
            idle();
            assertFalse(dialog.isShowing());
            assertNull("closed " + round, p.fullGauge);
        }
    }

    /**
     * A saved trip's samples are loaded off the UI thread and reach the six charts; a tap on
     * the lower pager opens that trip.
     */
    @Test
    public void chartsLoadTheTripAndTapOpensIt() throws Exception {
        TripStats t = trip();
        TripDatabase db = TripDatabase.getInstance(app);
        db.saveTrip(t);
        ArrayList<double[]> rows = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            // 10 s apart at 60 km/h, the battery going down from 88 %, the counters going up.
            rows.add(new double[]{t.startMillis + i * 10_000L, 35.7 + i * 0.0015, 51.4, 1200 + i,
                    60, 60, 0, 88 - i * 0.1, i * 0.03, i * 0.005});
        }
        db.saveTripPoints(t.id, rows);
        MainActivity a = open();
        TripPanel p = a.tripPanel;
        p.refreshTrip(null);
        for (int i = 0; i < 200 && p.chartLoading; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(p.chartLoading);
        assertEquals(t.id, p.lastTripId);
        for (LiveChart chart : p.charts) {
            assertNotNull(chart.series);
            assertEquals(120, chart.series.count);
        }
        // A finished trip leaves the live gauges without a series.
        assertNull(p.dashView.dataSource);
        // Under half a km the trip average is unknown: the consumption axis still shows 0 to 1, not "--".
        LiveChart consumption = p.charts[3];
        consumption.series = LiveChart.buildSeries(new ArrayList<>(rows.subList(0, 3)));
        ArrayList<String> drawn = new ArrayList<>();
        consumption.draw(new Canvas(Bitmap.createBitmap(consumption.getWidth(), consumption.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertFalse(drawn.toString(), drawn.contains("--"));

        SwipePager lower = (SwipePager) p.batteryCellsView.getParent();
        long now = SystemClock.uptimeMillis();
        lower.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        lower.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 101, 100, 0));
        idle();
        assertEquals("trip", a.subPage);
        assertSame(p.selectedTrip, a.selectedItem);
    }
}
