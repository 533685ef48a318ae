/*
 * Computes a live reach estimate on a worker thread and hands the result to the main thread. A
 * FuelModel built from the trip points is rescaled and then given a base rate. The road model
 * supplies a climb for the trip and a road class for the current position. The RouteFinder in
 * AppState is reused while its three cost parameters stay unchanged, and rebuilt otherwise. The
 * result, or null on failure, is always posted to AppState.mainHandler.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;

/** Live reach computation, run off the main thread. */
public final class ReachTask implements Runnable {
    public final double lat, lon, heading, energyUsed, averageSpeed, movingDistance, expectedHours, movingHours, batteryLevel, startLat, startLon, tripDistance,
            temperature;
    public final ArrayList<TripStats> points;
    public final RoadPack model;

    public ReachTask(ArrayList<TripStats> points, double temperature, double tripDistance, double startLat, RoadPack model,
            double startLon,
            double lat, double lon, double heading, double energyUsed, double averageSpeed, double movingDistance, double expectedHours,
            double movingHours, double batteryLevel) {
        this.points = points;
        this.temperature = temperature;
        this.tripDistance = tripDistance;
        this.startLat = startLat;
        this.model = model;
        this.startLon = startLon;
        this.lat = lat;
        this.lon = lon;
        this.heading = heading;
        this.energyUsed = energyUsed;
        this.averageSpeed = averageSpeed;
        this.movingDistance = movingDistance;
        this.expectedHours = expectedHours;
        this.movingHours = movingHours;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public final void run() {
        TrackState fresh = null;
        try {
            FuelModel costModel = FuelModel.fromTrips(points, temperature);
            // Scaling applies only to a finite trip distance of at least 10 km. Below that, the
            // cost model built from the trips is kept.
            if (AppState.isFinite(tripDistance) && tripDistance >= 10) {
                // The start is matched without a heading. When startLat is not finite, there is no
                // start match and the climb stays NaN.
                RoadMatch start = AppState.isFinite(startLat)
                        ? model.nearestSegment(startLat, startLon, Double.NaN, 60) : null;
                RoadMatch there = model.nearestSegment(lat, lon, heading, 60);
                double slope = start != null && there != null
                        ? model.heightAt(there.wayIndex, there.distance)
                                - model.heightAt(start.wayIndex, start.distance)
                        : Double.NaN;
                costModel = costModel.withScale(tripDistance, energyUsed, slope, averageSpeed);
            }
            RoadMatch here = model.nearestSegment(lat, lon, heading, 60);
            if (here != null) {
                // Road classes above 5 are capped at index 5, so they share the last factor. The
                // factor is posted to the main thread.
                double factor = FuelModel.cruiseFactors[Math.min(5, model.roadClass(here.wayIndex))];
                AppState.mainHandler.post(new SetValueTask(factor));
            }
            costModel = costModel.withBaseRate(movingDistance, expectedHours, movingHours);
            // The comparisons are exact. A NaN in any of the three values never compares equal, so
            // it forces a new RouteFinder on every run.
            if (AppState.currentReader == null || costModel.scale != AppState.cachedScale
                    || costModel.climbRatio != AppState.cachedClimbRatio || costModel.baseRate != AppState.cachedBaseRate) {
                AppState.currentReader = new RouteFinder(model, costModel);
                AppState.cachedScale = costModel.scale;
                AppState.cachedClimbRatio = costModel.climbRatio;
                AppState.cachedBaseRate = costModel.baseRate;
            }
            // The shared climb ratio is set before findRoutes runs.
            TripEstimate.sharedFactor = costModel.climbRatio;
            fresh = AppState.currentReader.findRoutes(lat, lon, heading, batteryLevel);
        } catch (Throwable t) {
            // Any failure is logged, and fresh stays null.
            Log.w("ReachLive", "reach failed", t);
        }
        final TrackState map = fresh;
        // The post happens after a failure too, so the main thread receives a null map in that
        // case.
        AppState.mainHandler.post(new PostAction(map, 7));
    }
}
