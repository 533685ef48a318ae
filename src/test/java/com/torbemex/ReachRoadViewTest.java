/*
 * Renders ReachRoadView into an off-screen bitmap and collects every string it draws. It first
 * draws with only an empty message set, then with a route forecast from RouteFinder over the road
 * pack. Finally it adds a profile that has a labelled stop but no samples, and checks that the
 * stop's label is not drawn.
 */
package com.torbemex;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BackgroundTask;
import unnamed.FuelModel;
import unnamed.RoadPack;
import unnamed.RouteFinder;
import unnamed.Strings;
import unnamed.TrackBuffer;
import unnamed.TripSample2;

/** "The road ahead" draws a forecast from the road pack, and its message without one. */
@RunWith(RobolectricTestRunner.class)
public class ReachRoadViewTest {

    /**
     * Measures and lays out the view at exactly 660 by 352 px, then draws into a Canvas subclass
     * that records each drawText string before drawing it, so tests can check which texts appeared
     * without reading pixels.
     */
    private static ArrayList<String> draw(ReachRoadView view) {
        ArrayList<String> texts = new ArrayList<>();
        view.measure(View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(352, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 660, 352);
        view.draw(new Canvas(Bitmap.createBitmap(660, 352, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    @Test
    public void drawsForecastAndEmptyMessage() {
        // The task runs synchronously on the test thread and finishes before RoadPack.instance is
        // read in the findRoutes call below.
        new BackgroundTask(RuntimeEnvironment.getApplication(), 3).run();
        ReachRoadView view = new ReachRoadView(RuntimeEnvironment.getApplication());
        view.emptyMessage = "no map";
        // With reach still unset, the only content expected is the empty message.
        assertTrue(draw(view).contains("no map"));

        view.reach = new RouteFinder(RoadPack.instance, new FuelModel(1.0, 0.6, 1.0)).findRoutes(35.7150, 51.2840, 290, 30);
        ArrayList<String> texts = draw(view);
        // At 30 %: Karaj and Hashtgerd along the road with arrival levels, 10 % reached at 67 km.
        assertFalse(texts.contains("no map"));
        assertTrue(texts.contains("کرج"));
        // The arrival level is compared in its bidi-wrapped form, the exact string the view passes
        // to drawText.
        assertTrue(texts.contains(Strings.bidiWrap("19%")));
        assertTrue(texts.contains(Strings.format("%s km", "67")));
        // Matched by prefix, so only the start of the summary line, with the count of 2 towns, is
        // fixed.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith(Strings.format("In reach: %d towns", 2))));

        // A second road without samples but with a town on it is left out, as its line is.
        TrackBuffer empty = new TrackBuffer();
        TripSample2 town = new TripSample2();
        town.label = "x";
        empty.stops.add(town);
        // The sample-less profile is added to the reach already drawn, so the same view must skip
        // it on the next draw.
        view.reach.profiles.add(empty);
        assertFalse(draw(view).contains("x"));
    }
}
