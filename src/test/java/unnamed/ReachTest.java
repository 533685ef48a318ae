/*
 * Tests the reach forecast over the bundled road pack asset. It covers the background load of
 * RoadPack, matching a position and heading to a segment, RouteFinder's reachable towns at two
 * charge levels, ReachTask posting its result to AppState, and the reach check over a stored trip.
 * The statics in RoadPack and AppState outlive a single test, so setUp resets them before each
 * one. Positions lie on segment 0, on the one-way ramp (segment 9), or at the off-map point 35.0,
 * 50.0, which matches no road.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reach forecast over the road pack asset: load, road matching, findRoutes, ReachTask. */
@RunWith(RobolectricTestRunner.class)
public class ReachTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Loaded again for every test by setUp.
     */
    private RoadPack pack;

    /** The pack as the app loads it: ensureLoaded starts the "roadpack" thread (BackgroundTask mode 3). */
    private static RoadPack load(Context context) throws Exception {
        // Clearing all three makes ensureLoaded start a new load thread instead of returning a
        // cached pack or a cached failure.
        RoadPack.instance = null;
        RoadPack.loadFailed = false;
        RoadPack.loadThread = null;
        // The first call only starts the thread and returns null; after the join of up to 10 s,
        // the second call returns the pack, or null if the load failed.
        assertNull(RoadPack.ensureLoaded(context));
        RoadPack.loadThread.join(10000);
        return RoadPack.ensureLoaded(context);
    }

    @Before
    public void setUp() throws Exception {
        pack = load(app);
        AppState.activeSession = null;
        AppState.currentReader = null;
        AppState.busy = false;
    }

    @Test
    public void roadPackLoadsFromAssetAndFailsWithoutIt() throws Exception {
        assertFalse(RoadPack.loadFailed);
        // These counts are those of the bundled roads-iran.bin.
        assertEquals(11, pack.segmentCount);
        assertEquals(8, pack.nameCount);

        byte[] bytes;
        try (InputStream in = app.getAssets().open("roads-iran.bin")) { bytes = in.readAllBytes(); }
        try {
            // A 200-byte prefix of the asset must throw while decoding.
            new RoadPack(Arrays.copyOf(bytes, 200));
            fail("a cut pack must not decode");
        } catch (Exception expected) { }

        // An app without the asset: the load fails once, the forecast stays off and is not retried.
        Context noAsset = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
        };
        assertNull(load(noAsset));
        assertTrue(RoadPack.loadFailed);
        // loadFailed stays set, so even with a good context ensureLoaded returns null without
        // starting a new load.
        assertNull(RoadPack.ensureLoaded(app));
    }

    @Test
    public void matchesRoadByHeadingOneWayAndRadius() {
        // Tehran-Karaj freeway (segment 0) runs west-north-west: heading 290 drives it forward.
        RoadMatch m = pack.nearestSegment(35.7150, 51.2840, 290, 40);
        assertEquals(0, m.wayIndex);
        assertTrue(m.forward);
        assertTrue(m.distance > 4000 && m.distance < 6000);
        // The opposite heading of 110 matches the same two-way segment, driven backward.
        assertFalse(pack.nearestSegment(35.7150, 51.2840, 110, 40).forward);
        // The one-way ramp (segment 9) runs east-south-east; against it there is no match.
        assertEquals(9, pack.nearestSegment(35.585, 51.345, 112, 40).wayIndex);
        // Against the ramp's one-way direction, nearestSegment returns null.
        assertNull(pack.nearestSegment(35.585, 51.345, 292, 40));
        assertNull(pack.nearestSegment(35.0, 50.0, Double.NaN, 40));

        double h = pack.heightAt(m.wayIndex, m.distance);
        assertTrue(h > 1190 && h < 1300);
        assertEquals(5, pack.roadClass(9));
        // roadName follows these language flags; finally puts persian back to true for later
        // tests.
        Strings.persian = false;
        Strings.arabic = false;
        try {
            assertEquals("Tehran", pack.roadName(0));
            Strings.persian = true;
            assertEquals("تهران", pack.roadName(0));
        } finally {
            Strings.persian = true;
        }
    }

    @Test
    public void findRoutesGivesFewerTownsAtLowerLevel() {
        RouteFinder finder = new RouteFinder(pack, new FuelModel(1.0, 0.6, 1.0));
        TrackState full = finder.findRoutes(35.7150, 51.2840, 290, 60);
        // At 60 there are three reachable towns and none falls beyond the reserve, so the reserve
        // distance of the profile is NaN.
        assertEquals(3, full.safeCount);
        TripData karaj = full.reachable.get(0);
        assertEquals("کرج", karaj.name);
        assertEquals(34, karaj.distanceKm, 2);
        assertEquals(50, karaj.arrivalPercent, 3);
        assertNull(full.firstBeyondReserve);
        assertTrue(Double.isNaN(full.profiles.get(0).reserveDistance));

        // At 15 no town is safe: the first town ahead is arrived at below 10 %, and the reserve
        // point lies before it.
        TrackState low = finder.findRoutes(35.7150, 51.2840, 290, 15);
        assertEquals(0, low.safeCount);
        assertEquals("کرج", low.firstBeyondReserve.name);
        assertTrue(low.firstBeyondReserve.arrivalPercent < 10);
        // 10 % is reached before Karaj on the road ahead.
        assertEquals(1, low.profiles.size());
        assertTrue(low.profiles.get(0).reserveDistance < karaj.distanceKm);
        // Off the map there is no forecast.
        assertNull(finder.findRoutes(35.0, 50.0, 290, 60));
    }

    @Test
    public void reachTaskStoresResultAndClearsBusy() {
        // Captured so each run can be checked to raise the revision by exactly one.
        int revision = AppState.revision;
        AppState.busy = true;
        new ReachTask(new ArrayList<TripStats>(), Double.NaN, Double.NaN, Double.NaN, pack, Double.NaN,
                35.7150, 51.2840, 290, Double.NaN, Double.NaN, 0, 0, 0, 60).run();
        // run posts its result to the main looper, so AppState changes only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.busy);
        assertEquals(revision + 1, AppState.revision);
        assertEquals(3, AppState.activeSession.safeCount);
        assertEquals(110, AppState.referenceSpeed, 0);

        // Off-road: no forecast, a message instead, and busy is still cleared.
        AppState.busy = true;
        new ReachTask(new ArrayList<TripStats>(), Double.NaN, Double.NaN, Double.NaN, pack, Double.NaN,
                35.0, 50.0, 290, Double.NaN, Double.NaN, 0, 0, 0, 60).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.busy);
        assertNull(AppState.activeSession);
        assertEquals(revision + 2, AppState.revision);
    }

    @Test
    public void reachCheckScoresFinishedTripAlongTheRoads() throws Exception {
        TripStats trip = new TripStats();
        trip.id = "t1"; trip.finished = true; trip.startMillis = 1000; trip.distanceKm = 30;
        // Clearing the singleton makes getInstance open a database for this test's application.
        TripDatabase.instance = null; // a fresh database for this test's application
        TripDatabase db = TripDatabase.getInstance(app);
        db.saveTrip(trip);
        ArrayList<double[]> points = new ArrayList<>();
        // Tehran towards Karaj along segment 0 at 90 km/h, one point every 20 s (500 m).
        RouteFinder finder = new RouteFinder(pack, new FuelModel(1.0, 0.6, 1.0));
        // 66 points spaced 500 m apart cover 32.5 km of segment 0. Time goes up by 20 000 ms per
        // point from the trip start, SoC falls 0.1 per point from 80 to 73.5, and energy grows
        // 0.09 per point.
        for (int i = 0; i < 66; i++) {
            double[] at = finder.coords(0, i * 500.0);
            points.add(new double[]{1000 + i * 20000L, at[0], at[1], 1200, 90, 90, 290, 80 - i * 0.1, i * 0.09, 0});
        }
        db.saveTripPoints("t1", points);
        // Writes reach-check.json to the files directory; the finished trip t1 must be its only
        // entry.
        TripExport.runReachCheck(app);
        JSONArray results = new JSONArray(new String(Files.readAllBytes(new File(app.getFilesDir(), "reach-check.json").toPath()), "UTF-8"));
        assertEquals(1, results.length());
        assertEquals("t1", results.getJSONObject(0).getString("id"));
    }
}
