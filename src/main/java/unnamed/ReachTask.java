package unnamed;

import android.util.Log;

import java.util.ArrayList;

/** Live reach computation, run off the main thread. */
public final class ReachTask implements Runnable {
    public final double lat, lon, alt, speedRef, factorK, decayL, maxM, nLimit, outputO, startLat, startLon, speedKmh,
            baseValue;
    public final ArrayList<TripStats> points;
    public final RoadPack model;

    public ReachTask(ArrayList<TripStats> points, double baseValue, double speedKmh, double startLat, RoadPack model,
            double startLon,
            double lat, double lon, double alt, double speedRef, double factorK, double decayL, double maxM,
            double nLimit, double outputO) {
        this.points = points;
        this.baseValue = baseValue;
        this.speedKmh = speedKmh;
        this.startLat = startLat;
        this.model = model;
        this.startLon = startLon;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.speedRef = speedRef;
        this.factorK = factorK;
        this.decayL = decayL;
        this.maxM = maxM;
        this.nLimit = nLimit;
        this.outputO = outputO;
    }

    @Override
    public final void run() {
        TrackState fresh = null;
        try {
            FuelModel costModel = FuelModel.fromTrips(points, baseValue);
            // Speed scaling applies only to a finite speed of at least 10 km/h. Below that, the
            // cost model built from the trips is kept.
            if (AppState.isFinite(speedKmh) && speedKmh >= 10) {
                // The start snap is skipped when startLat is not finite. Slope is then NaN, and so
                // is whenever either snap fails.
                RoadMatch start = AppState.isFinite(startLat)
                        ? model.nearestSegment(startLat, startLon, Double.NaN, 60) : null;
                RoadMatch there = model.nearestSegment(lat, lon, alt, 60);
                double slope = start != null && there != null
                        ? model.heightAt(there.wayIndex, there.distance)
                                - model.heightAt(start.wayIndex, start.distance)
                        : Double.NaN;
                costModel = costModel.withScale(speedKmh, speedRef, slope, factorK);
            }
            RoadMatch here = model.nearestSegment(lat, lon, alt, 60);
            if (here != null) {
                // The road class is capped at 5 to index cruiseFactors.
                double factor = FuelModel.cruiseFactors[Math.min(5, model.roadClass(here.wayIndex))];
                // Posted so the factor reaches the main thread.
                AppState.mainHandler.post(new SetValueTask(factor));
            }
            costModel = costModel.withBaseRate(decayL, maxM, nLimit);
            // The route finder is rebuilt only when none exists or one of the three cost values
            // differs. The doubles are compared exactly.
            if (AppState.currentReader == null || costModel.scale != AppState.cachedVoltage
                    || costModel.climbRatio != AppState.cachedCurrent || costModel.baseRate != AppState.cachedPower) {
                AppState.currentReader = new RouteFinder(model, costModel);
                AppState.cachedVoltage = costModel.scale;
                AppState.cachedCurrent = costModel.climbRatio;
                AppState.cachedPower = costModel.baseRate;
            }
            TripEstimate.sharedFactor = costModel.climbRatio;
            fresh = AppState.currentReader.findRoutes(lat, lon, alt, outputO);
        } catch (Throwable t) {
            Log.w("ReachLive", "reach failed", t);
        }
        final TrackState map = fresh;
        // Always posted, with a null map after a failure, so the main thread always hears back.
        AppState.mainHandler.post(new PostAction(map, 7));
    }
}
