package unnamed;

import android.util.Log;

import java.util.ArrayList;

/** Live reach computation, run off the main thread. */
public final class ReachTask implements Runnable {
    public final double lat, lon, alt, speedRef, factorK, decayL, maxM, nLimit, outputO, startLat, startLon, speedKmh,
            baseValue;
    public final ArrayList<Trip> points;
    public final RoadGraph model;

    public ReachTask(ArrayList<Trip> points, double baseValue, double speedKmh, double startLat, RoadGraph model,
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
        ReachMap fresh = null;
        try {
            CostModel costModel = CostModel.fromTrips(points, baseValue);
            // Speed scaling applies only to a finite speed of at least 10 km/h. Below that, the
            // cost model built from the trips is kept.
            if (ReachLive.isFinite(speedKmh) && speedKmh >= 10) {
                // The start snap is skipped when startLat is not finite. Slope is then NaN, and so
                // is whenever either snap fails.
                SnapPoint start = ReachLive.isFinite(startLat)
                        ? model.nearestSegment(startLat, startLon, Double.NaN, 60) : null;
                SnapPoint there = model.nearestSegment(lat, lon, alt, 60);
                double slope = start != null && there != null
                        ? model.heightAt(there.segment, there.fraction)
                                - model.heightAt(start.segment, start.fraction)
                        : Double.NaN;
                costModel = costModel.withScale(speedKmh, speedRef, slope, factorK);
            }
            SnapPoint here = model.nearestSegment(lat, lon, alt, 60);
            if (here != null) {
                // The road class is capped at 5 to index cruiseFactors.
                double factor = CostModel.cruiseFactors[Math.min(5, model.roadClass(here.segment))];
                // Posted so the factor reaches the main thread.
                ReachLive.mainHandler.post(new CruiseFactorUpdate(factor));
            }
            costModel = costModel.withBaseRate(decayL, maxM, nLimit);
            // The route finder is rebuilt only when none exists or one of the three cost values
            // differs. The doubles are compared exactly.
            if (ReachLive.currentReader == null || costModel.scale != ReachLive.cachedVoltage
                    || costModel.climbRate != ReachLive.cachedCurrent || costModel.baseRate != ReachLive.cachedPower) {
                ReachLive.currentReader = new RouteFinder(model, costModel);
                ReachLive.cachedVoltage = costModel.scale;
                ReachLive.cachedCurrent = costModel.climbRate;
                ReachLive.cachedPower = costModel.baseRate;
            }
            TripEstimate.sharedFactor = costModel.climbRate;
            fresh = ReachLive.currentReader.findRoutes(lat, lon, alt, outputO);
        } catch (Throwable t) {
            Log.w("ReachLive", "reach failed", t);
        }
        final ReachMap map = fresh;
        // Always posted, with a null map after a failure, so the main thread always hears back.
        ReachLive.mainHandler.post(new PostAction(map, 7));
    }
}
