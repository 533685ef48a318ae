/*
 * Estimates which named places on a road graph can be reached from a position, heading and battery
 * percent, and at what charge, and traces the charge and height along the road ahead. findRoutes
 * snaps the position to a segment and runs routeFrom in one or two directions. It then reads the
 * time, cost and meters each search stored per node, ranks the places, and adds profiles from
 * buildProfile. routeFrom and expand price segments through segmentCost, which fills a
 * per-direction cache and returns the lowest running cost through the shared field lastLowestCost,
 * so each caller reads that field right after its own segmentCost call. coords and bearing supply
 * positions and headings along a way's polyline.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Holds mutable state in lastLowestCost and the two caches; nothing here clears the caches, so
 * they match graph and costModel only as long as those stay unchanged.
 */
public final class RouteFinder {
    /**
     * Road class number that marks a ramp; every cruise factor lookup clamps with
     * Math.min(CLASS_RAMP, class), so higher class numbers share the ramp factor.
     */
    private static final int CLASS_RAMP = 5;
    /**
     * Score added in buildProfile when turning from a non-ramp onto a ramp, in the same degree
     * units as the turn angle.
     */
    private static final double RAMP_PENALTY = 80.0;
    /**
     * Added per class step when the next way has a higher class number and neither side is a ramp;
     * going from class 1 to class 3 adds 50.
     */
    private static final double CLASS_GAP_PENALTY = 25.0;
    /**
     * buildProfile stops, marking the profile truncated, when the chosen continuation turns more
     * than this many degrees.
     */
    private static final double MAX_TURN_DEG = 100.0;
    /**
     * Seconds by which the forward search may be slower than the reverse one for a place to still
     * count as reachable when the heading is known.
     */
    private static final double REJOIN_TOLERANCE_S = 120.0;
    /**
     * Battery percent treated as full; (percent - 100) * rate is the room left below it, zero or
     * negative for percents up to 100.
     */
    private static final double PROFILE_RISK_PCT = 100.0;
    private static final double PROFILE_STEP_KM = 0.3;
    /**
     * Straight-line meters beyond which a place must also lie within PRUNE_SIDE_HEADING_DEG of the
     * heading.
     */
    private static final double SIDE_ROAD_LIMIT_M = 3000.0;
    private static final double PRUNE_SIDE_HEADING_DEG = 110.0;
    private static final double MIN_DISTANCE_KM = 2.0;
    /**
     * Search time limit in seconds; expand returns once it settles a node later than this.
     */
    private static final double WAY_AHEAD_HORIZON_S = 21_600.0;
    private static final int MAX_RESULTS = 6;
    private static final int MAX_ALTERNATIVES = 3;
    /**
     * A place must lie within this many meters of a profile coordinate sample to become a
     * milestone.
     */
    private static final double MILESTONE_DEVIATION_M = 2500.0;
    /**
     * Meters per degree of latitude, used for flat-earth distances over short spans.
     */
    private static final double METERS_PER_DEGREE = 111195.0;
    /**
     * Latitude margin around the profile's bounding box; the longitude margin is this divided by
     * cos(latitude).
     */
    private static final double BOX_MARGIN_DEG = 0.03;
    /**
     * Extra km the profile runs past 1.3 times the distance at which charge reaches 10.
     */
    private static final double PROFILE_OVERSHOOT_KM = 8.0;

    /**
     * Classes 0 to 3 and 5 get fixed labels; every other number, including 4, becomes "Road". The
     * label then passes through Strings.localize.
     */
    public static String roadClassName(int roadClass) {
        return Strings.localize(roadClass != 0
                ? roadClass != 1 ? roadClass != 2 ? roadClass != 3 ? roadClass != 5 ? "Road" : "Ramp" : "Secondary road" : "Main road" : "Highway"
                : "Freeway");
    }

    /**
     * Second output of segmentCost: the lowest running cost of its last call, zero or below,
     * overwritten on every call.
     */
    public double lastLowestCost;
    public final RoadPack graph;
    public final FuelModel costModel;
    /**
     * Each segment has two slots: way * 2 for forward and way * 2 + 1 for backward. NaN marks a
     * slot as not yet computed. cachedLowestCost is only read after its cost slot is filled, so it needs
     * no NaN fill.
     */
    public final float[] cachedCost;
    public final float[] cachedLowestCost;

    /**
     * Two slots per segment; only cachedCost is NaN-filled, as its comment allows.
     */
    public RouteFinder(RoadPack graph, FuelModel costModel) {
        this.graph = graph;
        this.costModel = costModel;
        cachedCost = new float[graph.segmentCount * 2];
        Arrays.fill(cachedCost, Float.NaN);
        cachedLowestCost = new float[graph.segmentCount * 2];
    }

    /**
     * Compass heading in degrees (0 north, 90 east) of the first non-degenerate polyline step,
     * scanning from the end picked by tail == rejoin. With rejoin true it is the heading arriving
     * at the node the way is left by (tail true uses the last step, in point order). With rejoin
     * false it is the heading leaving the node the way is entered at. Returns NaN when there are
     * fewer than two points or all of them coincide.
     */
    public final double bearing(int way, boolean tail, boolean rejoin) {
        RoadPack d = graph;
        int first = d.pointOffsets[way], count = d.pointOffsets[way + 1] - first;
        boolean backward = tail == rejoin;
        for (int i = 0; i < count - 1; i++) {
            int a = first + (backward ? count - 2 - i : i), b = a + 1;
            int from = tail ? a : b, to = tail ? b : a;
            double dLat = d.pointLats[to] - d.pointLats[from];
            double dLon = d.pointLons[to] - d.pointLons[from];
            // Latitude is rescaled from its stored 100000 factor to degrees before taking the
            // cosine that turns longitude change into east distance.
            double east = dLon * Math.cos(Math.toRadians(d.pointLats[from] / 100000.0));
            if (dLat != 0.0 || east != 0.0)
                return (Math.toDegrees(Math.atan2(east, dLat)) + 360.0) % 360.0;
        }
        return Double.NaN;
    }

    /**
     * Cost of the stretch from begin to end, in meters along the way. Going backward flips the
     * sign of each height change. The lowest running cost is handed back through lastLowestCost, so a
     * caller must read lastLowestCost before making the next call.
     */
    public final double segmentCost(int way, double begin, double end, boolean forward) {
        RoadPack d = graph;
        // Only whole-segment requests use the cache, since a partial stretch costs differently.
        boolean fullSegment = begin <= 0.0 && end >= d.segmentLengths[way];
        int cacheIndex = way * 2 + (forward ? 0 : 1);
        if (fullSegment && !Float.isNaN(cachedCost[cacheIndex])) {
            lastLowestCost = cachedLowestCost[cacheIndex];
            return cachedCost[cacheIndex];
        }
        double baseRate =
            FuelModel.cruiseFactors[Math.min(CLASS_RAMP, d.roadClass(way))] * costModel.baseRate;
        double cost, lowestCost;

        double length = Math.max(0.0, end - begin);
        int firstPoint = d.shapeOffsets[way];
        int pointCount = d.shapeOffsets[way + 1] - firstPoint;
        // With fewer than two shape heights, or an empty stretch, cost is the flat interpolated
        // rate times length / 100000 and lowestCost stays 0.
        if (pointCount < 2 || length <= 0.0) {
            cost = costModel.interpolateRate(baseRate) * length / 100000.0;
            lowestCost = 0.0;
        } else {
            // Heights are spread evenly over the segment, with length floored at 0.01. Example:
            // length 300 with 4 heights gives interval 100. Then begin 50 and end 250 visit
            // indices 1 and 2, pricing 50 m to 100 and 100 m to 200, and the tail adds the last 50
            // m using heightAt(end).
            double interval = Math.max(d.segmentLengths[way], 0.01) / (pointCount - 1);
            int firstInside = (int) Math.ceil(begin / interval);
            int lastInside = (int) Math.floor(end / interval);
            // From here begin serves as the running position, advanced to each shape point.
            double previousHeight = d.heightAt(way, begin);
            cost = 0.0;
            lowestCost = 0.0;
            for (int index = Math.max(0, firstInside),
                last = Math.min(pointCount - 1, lastInside); index <= last; index++) {
                double cut = index * interval;
                // shape points at or before the start add nothing
                if (cut <= begin) {
                    cut = begin;
                } else {
                    double nextHeight = d.shapeValues[firstPoint + index] / 4.0;
                    cost +=
                        costModel.consumptionPerKm(cut - begin,
                            forward ? nextHeight - previousHeight : previousHeight - nextHeight,
                            baseRate);
                    // lowestCost is the minimum of zero and every running total, so it goes below
                    // zero only when a descent returns energy before later climbs.
                    lowestCost = Math.min(lowestCost, cost);
                    previousHeight = nextHeight;
                }
                begin = cut;
            }
            // Prices the part from the last shape point reached to end.
            if (end > begin) {
                double finalHeight = d.heightAt(way, end);
                cost += costModel.consumptionPerKm(end - begin,
                    forward ? finalHeight - previousHeight : previousHeight - finalHeight, baseRate);
                lowestCost = Math.min(lowestCost, cost);
            }
        }
        // Stored as float, so a cache hit can differ slightly from a freshly computed double.
        if (fullSegment) {
            cachedCost[cacheIndex] = (float) cost;
            cachedLowestCost[cacheIndex] = (float) lowestCost;
        }
        lastLowestCost = lowestCost;
        return cost;
    }

    /**
     * Walks the road ahead from start in direction first, one shape-point step at a time,
     * recording km, height and remaining battery percent; budget here is a percent, not energy. At
     * each node it picks the straightest unused way, and it stops on the charge or distance
     * limits. It then matches named places near the sampled coordinates as milestones and thins
     * the series to about 600 points.
     */
    public final TrackBuffer buildProfile(RoadMatch start, boolean first, double budget) {
        TrackBuffer profile = new TrackBuffer();
        RoadPack d = graph;
        int[] slots = d.nodeSegmentIndex;
        int[] index = d.nodeSegmentOffsets;
        float[] length = d.segmentLengths;
        profile.roadClass = roadClassName(d.roadClass(start.wayIndex));
        // km, heights and remain share the index point, and lat/lon/displayKm share the index
        // coordinates. Each array doubles when it fills.
        float[] km = new float[512];
        float[] heights = new float[512];
        float[] remain = new float[512];
        float[] latProfile = new float[512];
        float[] lonProfile = new float[512];
        float[] displayKm = new float[512];

        int way = start.wayIndex;
        // A missing height counts as 0 at the start and as the previous height later on.
        double position = start.distance, current = d.heightAt(way, position);
        current = Double.isNaN(current) ? 0.0 : current;
        km[0] = 0f;
        heights[0] = (float) current;
        remain[0] = (float) budget;
        double[] xy = coords(way, position);
        latProfile[0] = (float) xy[0];
        lonProfile[0] = (float) xy[1];
        displayKm[0] = 0f;
        // Ways already walked; the junction choice skips them, so the walk never reuses a way.
        HashSet<Integer> used = new HashSet<>();
        used.add(way);
        // climbRatio converts energy to battery percent: percent = energy / ratio.
        double reserveRate = costModel.climbRatio;
        boolean finished = false;
        int point = 1, coordinates = 1;
        double nextDisplay = PROFILE_STEP_KM;
        double travelled = 0.0;
        // Energy used so far, held at or above (budget - 100) * ratio so the shown charge never
        // exceeds 100. Example: budget 95 lets reserve fall to -5 * ratio, giving at most 100.
        double reserve = 0.0;

        while (!finished) {
            double len = length[way];
            double baseRate =
                FuelModel.cruiseFactors[Math.min(CLASS_RAMP, d.roadClass(way))] * costModel.baseRate;
            int pointsInWay = d.shapeOffsets[way + 1] - d.shapeOffsets[way];
            double interval;
            // With fewer than two shape heights the whole way is one step of at least 1 m.
            if (pointsInWay >= 2)
                interval = Math.max(len, 0.01) / (pointsInWay - 1);
            else
                interval = Math.max(len, 1.0);
            while (!finished) {
                // step to the next shape point in the direction of travel
                double boundary;
                // The 1e-09 nudge keeps a position already on a shape point from giving a zero
                // step. Forward travel goes to the next multiple of interval, capped at len;
                // backward travel goes to the previous one, floored at 0.
                if (first)
                    boundary = Math.min(len, (Math.floor(position / interval + 1e-09) + 1.0) * interval);
                else
                    boundary = Math.max(0.0, (Math.ceil(position / interval - 1e-09) - 1.0) * interval);
                double delta = Math.abs(boundary - position);
                // A step under 0.01 m means the way's end is reached, so control passes to the
                // junction choice.
                if (delta < 0.01)
                    break;
                double nextHeight = d.heightAt(way, boundary);
                nextHeight = Double.isNaN(nextHeight) ? current : nextHeight;
                reserve = Math.max(reserve +
                    costModel.consumptionPerKm(delta, nextHeight - current, baseRate),
                    (budget - PROFILE_RISK_PCT) * reserveRate);
                travelled += delta;
                double currentBudget = budget - reserve / reserveRate;
                double actual = remain[point - 1];
                double travelledKm = travelled / 1000.0;

                // Each array doubles separately once point reaches its length.
                if (point == km.length)
                    km = Arrays.copyOf(km, point * 2);
                float shownKm = km[point] = (float) travelledKm;
                if (point == heights.length)
                    heights = Arrays.copyOf(heights, point * 2);
                heights[point] = (float) nextHeight;
                if (point == remain.length)
                    remain = Arrays.copyOf(remain, point * 2);
                remain[point] = (float) currentBudget;
                point++;

                // distance at which the budget first drops to 10
                if (Double.isNaN(profile.reserveDistance) && currentBudget <= 10.0 && actual > 10.0) {
                    // Linear interpolation inside the crossing step. Example: previous 12, now 8,
                    // delta 200 m, travelled 5200 m gives (2 / 4 * 200 + 5000) / 1000 = 5.1 km.
                    profile.reserveDistance = ((actual - 10.0) / Math.max(1e-06, actual - currentBudget) * delta
                        + (travelled - delta)) / 1000.0;
                }

                // A coordinate sample is taken once PROFILE_STEP_KM has passed since the last one,
                // so the real spacing also depends on step lengths.
                if (travelledKm >= nextDisplay) {
                    double[] sample = coords(way, boundary);
                    if (coordinates == latProfile.length)
                        latProfile = Arrays.copyOf(latProfile, coordinates * 2);
                    latProfile[coordinates] = (float) sample[0];
                    if (coordinates == lonProfile.length)
                        lonProfile = Arrays.copyOf(lonProfile, coordinates * 2);
                    lonProfile[coordinates] = (float) sample[1];
                    if (coordinates == displayKm.length)
                        displayKm = Arrays.copyOf(displayKm, coordinates * 2);
                    displayKm[coordinates] = shownKm;
                    coordinates++;
                    nextDisplay = travelledKm + PROFILE_STEP_KM;
                }

                // Stops after 600 km, below -20 percent, or past 1.3 times the 10-percent distance
                // plus 8 km; a crossing at 40 km ends the walk after 60 km.
                if (travelled > 600000.0 || currentBudget < -20.0
                    || !Double.isNaN(profile.reserveDistance) && travelledKm > profile.reserveDistance * 1.3 + PROFILE_OVERSHOOT_KM) {
                    finished = true;
                }
                position = boundary;
                current = nextHeight;
            }
            if (finished)
                break;

            int node = first ? d.segmentEnd[way] : d.segmentStart[way];
            double inbound = bearing(way, first, true);
            int currentClass = d.roadClass(way), bestWay = -1;
            boolean bestForward = true;
            double bestAlignment = 0.0, bestScore = Double.MAX_VALUE;

            // continue on the straightest way, avoiding ramps and lower classes
            for (int slot = index[node]; slot < index[node + 1]; slot++) {
                // Each slot packs way * 2 plus a low bit that is 0 when the way leaves node in its
                // forward direction.
                int other = slots[slot] >> 1;
                if (other == way || used.contains(other))
                    continue;
                boolean nextForward = (slots[slot] & 1) == 0;
                double outbound = bearing(other, nextForward, false);

                double alignment = 0.0;
                if (!Double.isNaN(inbound) && !Double.isNaN(outbound)) {
                    // The signed difference is folded into [-180, 180) and made absolute: inbound
                    // 350 and outbound 10 give 20. If either heading is NaN the turn counts as 0.
                    alignment = Math.abs(((outbound - inbound) % 360.0 + 540.0) % 360.0 - 180.0);
                }

                int nextClass = d.roadClass(other);
                double score = alignment;
                if (nextClass == CLASS_RAMP && currentClass != CLASS_RAMP)
                    score += RAMP_PENALTY;
                else if (nextClass != CLASS_RAMP && currentClass != CLASS_RAMP && nextClass > currentClass)
                    score += (nextClass - currentClass) * CLASS_GAP_PENALTY;
                // Only a strictly lower score wins, so ties keep the earlier slot.
                if (score < bestScore) {
                    bestScore = score;
                    bestWay = other;
                    bestForward = nextForward;
                    bestAlignment = alignment;
                }
            }
            // The turn limit tests the winner's raw angle, not its penalized score.
            if (bestWay < 0 || bestAlignment > MAX_TURN_DEG) {
                profile.truncated = true;
                break;
            }
            first = bestForward;
            // The next way is entered at its start when forward, else at its end.
            position = bestForward ? 0.0 : length[bestWay];
            used.add(bestWay);
            way = bestWay;
        }

        // Longitude scale for flat-earth distances, taken once at the first coordinate.
        double cosine = Math.cos(Math.toRadians(latProfile[0]));
        float maxLat = -Float.MAX_VALUE, minLat = Float.MAX_VALUE, minLon = Float.MAX_VALUE, maxLon = -Float.MAX_VALUE;
        for (int i = 0; i < coordinates; i++) {
            minLat = Math.min(minLat, latProfile[i]);
            maxLat = Math.max(maxLat, latProfile[i]);
            minLon = Math.min(minLon, lonProfile[i]);
            maxLon = Math.max(maxLon, lonProfile[i]);
        }
        for (int i = 0; i < d.nameCount; i++) {
            double lat2 = d.placeLats[i] / 100000.0;
            double lon2 = d.placeLons[i] / 100000.0;
            if (lat2 < minLat - BOX_MARGIN_DEG || lat2 > maxLat + BOX_MARGIN_DEG)
                continue;
            double margin = BOX_MARGIN_DEG / cosine;
            if (lon2 < minLon - margin || lon2 > maxLon + margin)
                continue;

            double deviation = Double.MAX_VALUE;
            int bestPoint = -1;
            for (int sample = 0; sample < coordinates; sample++) {
                double meters = Math.hypot(latProfile[sample] - lat2, (lonProfile[sample] - lon2) * cosine)
                    * METERS_PER_DEGREE;
                if (meters < deviation) {
                    deviation = meters;
                    bestPoint = sample;
                }
            }
            // Skips places more than 2500 m from every sample, and those matched under 1.5 km
            // along the road.
            if (bestPoint < 0 || deviation > MILESTONE_DEVIATION_M)
                continue;
            // displayKm holds coordinate-sample distances, which are then looked up in the finer
            // km series.
            double distanceKm = displayKm[bestPoint];
            if (distanceKm < 1.5)
                continue;

            TripSample2 milestone = new TripSample2();
            milestone.label = d.roadName(i);
            milestone.enabled = d.flags[i];
            milestone.population = d.populations[i];
            milestone.distanceKm = distanceKm;
            int high = point - 1;
            double percent;
            // Charge at that distance comes from km and remain: clamped to the first or last value
            // outside their range, and interpolated between the two enclosing samples inside it.
            if (distanceKm <= km[0]) {
                percent = remain[0];
            } else if (!(distanceKm >= km[high])) {
                // binary search for the enclosing samples, then interpolate
                int low = 0;
                // Keeps km[low] <= distanceKm < km[high], which relies on km never decreasing.
                while (high - low > 1) {
                    int middle = (low + high) >>> 1;
                    if (km[middle] <= distanceKm) {
                        low = middle;
                    } else {
                        high = middle;
                    }
                }
                float lowKm = km[low];
                double fraction = (distanceKm - lowKm) / Math.max(1e-09, km[high] - lowKm);
                float lowRemain = remain[low];
                percent = fraction * (remain[high] - lowRemain) + lowRemain;
            } else {
                percent = remain[high];
            }
            milestone.arrivalPercent = percent;
            profile.stops.add(milestone);
        }
        Collections.sort(profile.stops, new StatComparator(2));

        // thin out to roughly 600 samples, always keeping the last one
        int stride = Math.max(1, (int) Math.ceil(point / 600.0));
        int lastPoint = point - 1;
        // Room for every stride-th sample plus the last. Example: 1500 points give stride 3,
        // samples 0, 3, ..., 1497 (500 entries), then 1499 is appended; capacity is 1499 / 3 + 2 =
        // 501.
        int capacity = lastPoint / stride + 2;
        profile.distances = new float[capacity];
        profile.elevations = new float[capacity];
        profile.batteryLevels = new float[capacity];
        int written = 0, filledLast = 0;
        while (written < point) {
            profile.distances[filledLast] = km[written];
            profile.elevations[filledLast] = heights[written];
            profile.batteryLevels[filledLast] = remain[written];
            written += stride;
            filledLast++;
        }
        // Appends the final point unless the last kept sample already has its distance.
        if (profile.distances[filledLast - 1] != km[lastPoint]) {
            profile.distances[filledLast] = km[lastPoint];
            profile.elevations[filledLast] = heights[lastPoint];
            profile.batteryLevels[filledLast++] = remain[lastPoint];
        }
        profile.pointCount = filledLast;
        return profile;
    }

    /**
     * Position in degrees at cut meters along the way's polyline: sums RoadPack.distanceMeters
     * over point pairs and interpolates within the pair that reaches cut. A cut past the end
     * clamps to the last point and a negative one to the first. A way with fewer than two points
     * returns its first point.
     */
    public final double[] coords(int way, double cut) {
        RoadPack d = graph;
        int first = d.pointOffsets[way], last = d.pointOffsets[way + 1], index = first;
        double begin = 0.0, length;
        while (true) {
            if (index + 1 >= last)
                return new double[] { d.pointLats[first] / 100000.0, d.pointLons[first] / 100000.0 };
            length = RoadPack.distanceMeters(d.pointLats[index], d.pointLons[index],
                    d.pointLats[index + 1], d.pointLons[index + 1]);
            // Once the last pair is reached it is used, so the walk never runs past the point
            // list.
            if (begin + length >= cut || index + 2 == last)
                break;
            begin += length;
            index++;
        }
        double amount = 0.0;
        // A zero-length pair yields its first point instead of dividing by zero.
        if (!(length <= 0.0))
            amount = Math.max(0.0, Math.min(1.0, (cut - begin) / length));
        return new double[] {
            (d.pointLats[index] + (d.pointLats[index + 1] - d.pointLats[index]) * amount) / 100000.0,
            (d.pointLons[index] + (d.pointLons[index + 1] - d.pointLons[index]) * amount)
                / 100000.0 };
    }

    /**
     * Searches out from firstNode in order of travel time and records per node the settled time
     * (result.context), cost (result.model) and meters (result.helper). A non-NaN time marks a
     * node as settled, and later queue entries for it are skipped. It ends when the queue empties
     * or when a popped time exceeds WAY_AHEAD_HORIZON_S, after recording that node.
     */
    public final SettingsRows expand(int firstNode, double firstTime, double firstCost, double firstMeters,
                            int previousWay, double budget) {
        RoadPack d = graph;
        int[] index = d.nodeSegmentOffsets;
        SettingsRows result = new SettingsRows(d.nodeCount);
        double[] time = (double[]) result.context;
        PriorityHeap queue = new PriorityHeap();
        // Parallel heap arrays: keys hold time, ids the node, values the cost, extras the meters
        // and kinds the way it was reached by.
        queue.keys = new double[1024];
        queue.ids = new int[1024];
        queue.kinds = new int[1024];
        queue.values = new float[1024];
        queue.extras = new float[1024];
        queue.push(firstTime, firstNode, (float) firstCost, (float) firstMeters, previousWay);
        while (true) {
            int size = queue.size;
            if (size <= 0)
                return result;
            size--;
            queue.size = size;

            // move the root to the end and sift the last entry down from the top
            double rootKey = queue.keys[0];
            int rootId = queue.ids[0];
            int rootKind = queue.kinds[0];
            float rootValue = queue.values[0];
            float rootExtra = queue.extras[0];
            double lastKey = queue.keys[size];
            int lastId = queue.ids[size];
            int lastKind = queue.kinds[size];
            float lastValue = queue.values[size];
            float lastExtra = queue.extras[size];
            int hole = 0;
            while (true) {
                int left = hole * 2 + 1;
                if (left >= size)
                    break;
                int child = hole * 2 + 2;
                // The right child is chosen only when strictly smaller, so ties go left.
                if (child >= size || !(queue.keys[child] < queue.keys[left]))
                    child = left;
                // Stops where the moved last entry is no larger than the smaller child, keeping
                // the min-heap order.
                if (queue.keys[child] >= lastKey)
                    break;
                queue.moveSlot(hole, child);
                hole = child;
            }
            if (size > 0) {
                queue.keys[hole] = lastKey;
                queue.ids[hole] = lastId;
                queue.values[hole] = lastValue;
                queue.extras[hole] = lastExtra;
                queue.kinds[hole] = lastKind;
            }
            // The root is parked just past the shrunken heap, so the reads below at index size get
            // the minimum.
            queue.keys[size] = rootKey;
            queue.ids[size] = rootId;
            queue.values[size] = rootValue;
            queue.extras[size] = rootExtra;
            queue.kinds[size] = rootKind;

            int top = queue.size;
            int currentNode = queue.ids[top];
            // A node can be pushed several times; only its earliest pop counts.
            if (!Double.isNaN(time[currentNode]))
                continue;
            double t = queue.keys[top];
            float routeCost = queue.values[top];
            float routeMeters = queue.extras[top];
            int arrivedBy = queue.kinds[top];
            time[currentNode] = t;
            ((float[]) result.model)[currentNode] = routeCost;
            ((float[]) result.helper)[currentNode] = routeMeters;
            if (t > WAY_AHEAD_HORIZON_S)
                return result;

            for (int slot = index[currentNode]; slot < index[currentNode + 1]; slot++) {
                int value = d.nodeSegmentIndex[slot], way = value >> 1;
                // Never leaves by the way it arrived on, which blocks an immediate U-turn.
                if (way == arrivedBy)
                    continue;
                boolean forward = (value & 1) == 0;
                int nextNode = forward ? d.segmentEnd[way] : d.segmentStart[way];
                if (!Double.isNaN(time[nextNode]))
                    continue;
                double distance = d.segmentLengths[way];
                double stepCost = segmentCost(way, 0.0, distance, forward);
                double factor = FuelModel.cruiseFactors[Math.min(CLASS_RAMP, d.roadClass(way))];
                // baseRate * factor is a speed in km/h; dividing by 3.6 gives m/s. Example: 90
                // km/h is 25 m/s, so 1000 m takes 40 s.
                double arrival = distance / (costModel.baseRate * factor / 3.6) + t;
                // The pushed cost adds back any amount by which the lowest point along this
                // segment, spent + lastLowestCost, falls below budget. Example: budget -5, spent
                // -3 and lowest step -4 give a low of -7, so 2 is added and energy beyond the
                // budget is not banked.
                double spent = routeCost;
                // lastLowestCost here comes from the segmentCost call above, so that call must stay
                // first.
                queue.push(arrival, nextNode,
                    (float) (Math.max(0.0, budget - (spent + lastLowestCost)) + (spent + stepCost)),
                    (float) (routeMeters + distance), way);
            }
        }
    }

    /**
     * Prices the rest of the start way, from start.distance to the node ahead (segmentEnd when
     * first, else segmentStart), and times it at the class cruise speed. It then hands that node
     * to expand with the start way as the arrival way. The cost uses the same budget clamp as
     * expand, reading lastLowestCost right after its segmentCost call.
     */
    public final SettingsRows routeFrom(RoadMatch start, boolean first, double budget) {
        RoadPack d = graph;
        int way = start.wayIndex;
        double length = d.segmentLengths[way];
        int node;
        double time, cost, distance;
        if (first) {
            double rest = length - start.distance;
            double restCost = segmentCost(way, start.distance, length, true);
            node = d.segmentEnd[way];
            double baseRate =
                FuelModel.cruiseFactors[Math.min(CLASS_RAMP, d.roadClass(way))] * costModel.baseRate;
            time = rest / (baseRate / 3.6);
            cost = Math.max(0.0, budget - lastLowestCost) + restCost;
            distance = rest;
        } else {
            double head = segmentCost(way, 0.0, start.distance, false);
            node = d.segmentStart[way];
            double baseRate =
                FuelModel.cruiseFactors[Math.min(CLASS_RAMP, d.roadClass(way))] * costModel.baseRate;
            time = start.distance / (baseRate / 3.6);
            cost = Math.max(0.0, budget - lastLowestCost) + head;
            distance = start.distance;
        }
        return expand(node, time, cost, distance, way, budget);
    }

    /**
     * Snaps the position to a road and searches forward and, where possible, in the opposite
     * direction. It turns the per-node results into ranked places with distance, energy, minutes
     * and arrival percent, or returns null when no segment matches. The result holds up to six
     * reachable places, the first reachable one over the reserve, up to three flagged or large
     * places within the reserve, and one or two profiles.
     */
    public final TrackState findRoutes(double rawLatitude, double rawLongitude, double heading, double percent) {
        double rate = costModel.climbRatio;
        RoadPack d = graph;
        byte[] flags = d.segmentFlags;
        RoadMatch start = d.nearestSegment(rawLatitude, rawLongitude, heading, 40.0);
        if (start == null)
            return null;

        TrackState result = new TrackState();
        result.percent = percent;
        // Energy above 10 percent; places whose energy fits in it count toward safeCount.
        result.reserveEnergy = (percent - 10.0) * rate;
        result.energyPerPercent = rate;
        roadClassName(d.roadClass(start.wayIndex));
        result.height = d.heightAt(start.wayIndex, start.distance);

        boolean headingUnknown = Double.isNaN(heading);
        // Negative of the energy room left to a full battery; zero at 100 percent.
        double budget = (percent - PROFILE_RISK_PCT) * rate;
        SettingsRows forward = routeFrom(start, start.forward, budget);
        SettingsRows reverse = null;
        // With bit value 8 set on the start way, the reverse search starts from a second match
        // found with the heading turned 180 degrees (NaN stays NaN), and is dropped if that match
        // is the same way. Otherwise it runs on the same way in the other direction.
        if ((flags[start.wayIndex] & 8) != 0) {
            RoadMatch opposite =
                d.nearestSegment(rawLatitude, rawLongitude,
                                 headingUnknown ? Double.NaN : (heading + 180.0) % 360.0, 60.0);
            if (opposite != null && opposite.wayIndex != start.wayIndex)
                reverse = routeFrom(opposite, opposite.forward, budget);
        } else {
            reverse = routeFrom(start, !start.forward, budget);
        }
        ArrayList<TripData> output = new ArrayList<>();
        double cosine = Math.cos(Math.toRadians(rawLatitude));
        for (int i = 0; i < d.nameCount; i++) {
            int node = d.placeNodes[i];
            double forwardTime = ((double[]) forward.context)[node];
            double reverseTime = reverse == null ? Double.NaN : ((double[]) reverse.context)[node];
            // With a known heading, only places reached by the forward search are kept. With an
            // unknown heading, the search that reached the place sooner is used, and ties go
            // forward.
            boolean usePrimary =
                !Double.isNaN(forwardTime)
                    && (!headingUnknown || Double.isNaN(reverseTime) || !(reverseTime < forwardTime));
            if (!usePrimary && (!headingUnknown || Double.isNaN(reverseTime)))
                continue;

            SettingsRows search = usePrimary ? forward : reverse;
            TripData item = new TripData();
            item.index = i;
            item.name = d.roadName(i);
            item.flag = d.flags[i];
            item.population = d.populations[i];
            // Meters from the node to the place, added to the searched distance and priced at
            // interpolateRate(50.0) and 11.11 m/s apart from the search's own cost and time.
            double length = d.placeNodeDistances[i];
            item.distanceKm = (((float[]) search.helper)[node] + length) / 1000.0;
            if (item.distanceKm < MIN_DISTANCE_KM)
                continue;
            item.energy = costModel.interpolateRate(50.0) * length / 100000.0 + ((float[]) search.model)[node];
            item.minutes = (length / 11.11111111111111 + ((double[]) search.context)[node]) / 60.0;
            // Arrival percent is percent - energy / rate, capped at 100.
            item.arrivalPercent = Math.min(100.0, percent - item.energy / rate);

            if (headingUnknown) {
                item.reachable = true;
            } else {
                // A place counts as reachable only if the forward time is at most 120 s more than
                // the reverse time, or the reverse search missed it.
                item.reachable = usePrimary
                    && (Double.isNaN(reverseTime) || forwardTime <= reverseTime + REJOIN_TOLERANCE_S);
                double north = d.placeLats[i] / 100000.0 - rawLatitude;
                double east = (d.placeLons[i] / 100000.0 - rawLongitude) * cosine;
                // distant stops must lie roughly ahead
                if (Math.hypot(north, east) * METERS_PER_DEGREE > SIDE_ROAD_LIMIT_M) {
                    double beam = (Math.toDegrees(Math.atan2(east, north)) + 360.0) % 360.0;
                    item.reachable &= Math.abs(((beam - heading) % 360.0 + 540.0) % 360.0 - 180.0) <= PRUNE_SIDE_HEADING_DEG;
                }
            }
            output.add(item);
        }
        Collections.sort(output, new StatComparator(1));

        ArrayList<TripData> alternatives = new ArrayList<>();
        for (TripData item : output) {
            // Safe means the energy fits within the reserve, which is (percent - 10) * rate.
            boolean safeJunction = item.energy <= result.reserveEnergy;
            if (safeJunction)
                result.safeCount++;
            // Runs over output in sorted order, so reachable takes the first six reachable items
            // and firstBeyondReserve the first reachable one over the reserve.
            if (item.reachable && result.reachable.size() < MAX_RESULTS)
                result.reachable.add(item);
            if (item.reachable && !safeJunction && result.firstBeyondReserve == null)
                result.firstBeyondReserve = item;
            // Candidates for safeStops: within the reserve and flagged, or with a population of at
            // least 100000.
            if (safeJunction && (item.flag || item.population >= 100000))
                alternatives.add(item);
        }
        // Takes up to three from the end of the candidates, last sorted item first.
        for (int i = alternatives.size() - 1; i >= 0 && result.safeStops.size() < MAX_ALTERNATIVES; i--)
            result.safeStops.add(alternatives.get(i));

        // The profile gets the battery percent as its budget, while the searches get energy.
        TrackBuffer firstProfile = buildProfile(start, start.forward, percent);
        result.profiles.add(firstProfile);
        // An opposite profile is added only with an unknown heading and bit 8 clear, the case
        // where the reverse search used the same way.
        if (headingUnknown && (flags[start.wayIndex] & 8) == 0)
            result.profiles.add(buildProfile(start, !start.forward, percent));
        return result;
    }

}
