/*
 * Decides which GPS fixes extend a trip. Each fix's straight-line move from the last accepted fix
 * is compared with a tolerance. The tolerance is built from the reported distance (totalDistance)
 * or a 200 km/h time bound, plus slack and both fixes' accuracies. A fix outside tolerance starts
 * or extends a pending jump chain, which becomes the new baseline only once consecutive pending
 * fixes agree and the recovery conditions hold. commitFix sets the baseline and clears the chain,
 * while each rejection bumps rejectedCount and sets status.
 */
package unnamed;

import java.util.ArrayList;

/** Filters GPS fixes, rejecting inaccurate ones and implausible jumps. */
public final class TripFilter {
    public boolean hasFix;
    public double lastLat;
    public double lastLon;
    public double lastAccuracy;
    public long timeAtLastFix;
    /**
     * totalDistance at the last accepted fix. Subtracting it from the current totalDistance gives
     * the reported move since then, in metres.
     */
    public double distanceAtLastFix;
    /**
     * Long.MIN_VALUE marks that no speed reading has been recorded. This field and lastSpeed are
     * only read in this class.
     */
    public long lastSpeedTime;
    public double lastSpeed;

    /**
     * pending* follow the latest fix of a suspected jump chain, and jumpStart* keep its first fix.
     */
    public boolean pendingJump;
    public double pendingLat;
    public double pendingLon;
    public double pendingAccuracy;
    public long pendingTime;
    public double pendingDistance;
    public double jumpStartLat;
    public double jumpStartLon;
    public long jumpStartTime;
    public double jumpStartDistance;
    /**
     * Stays true only while every fix in the chain saw a fresh speed reading, because of the &=
     * below.
     */
    public boolean pendingStable;

    /**
     * Read here and never assigned in this class. It is compared against distances in metres.
     */
    public double totalDistance;

    public int rejectedCount;
    public long lastRejectTime;
    public String status;

    private static final double JUMP_FACTOR = 1.15;
    private static final double JUMP_ABSOLUTE_SLACK_METERS = 150;
    private static final long SPEED_CONFIRM_CAP_MS = 5 * 60 * 1000L;

    private static final long RESUME_REBASELINE_MS = 45 * 1000L;
    private static final double RESUME_REBASELINE_FACTOR = 0.5;
    private static final double RESUME_REBASELINE_SLACK = JUMP_ABSOLUTE_SLACK_METERS;
    private static final long RESUME_REBASELINE_DISAGREE_MS = 3 * 60 * 1000L;
    private static final double RESUME_REBASELINE_DISAGREE_METERS = 400;

    /**
     * Equirectangular approximation: the longitude difference is scaled by the cosine of the mean
     * latitude, then the hypotenuse is multiplied by a mean Earth radius in metres. For example,
     * 0.001° of latitude apart gives about 111 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double dlon = Math.toRadians(lon2 - lon1);
        double dx = dlon * Math.cos((rlat1 + rlat2) / 2.0);
        double dy = rlat2 - rlat1;
        return 6371008.8 * Math.hypot(dx, dy);
    }

    /** Checks that the straight-line distance between two samples fits their distance and time difference. */
    public static boolean isReachable(ArrayList samples, double[] distances, long[] times, int from, int to) {
        double[] first = (double[]) samples.get(from);
        double[] second = (double[]) samples.get(to);
        // Unlike jumpTolerance, this adds both the reported distance and the time bound. For
        // example, 1000 m reported over 60 s allows 1150 + 3333 + 150 = 4633 m.
        double reported = (distances[to] - distances[from]) * JUMP_FACTOR;
        double speedBound = (times[to] - times[from]) / 3600000.0 * 200.0 * 1000.0;
        return distanceMeters(first[1], first[2], second[1], second[2]) <= reported + speedBound + JUMP_ABSOLUTE_SLACK_METERS;
    }

    /** Decides whether one raw point can be trusted enough to extend the trip. */
    public final boolean addFix(double lat, double lon, double accuracy, long elapsedTime) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            rejectedCount++;
            lastRejectTime = elapsedTime;
            status = "inaccurate";
            return false;
        }
        // Unknown accuracy adds nothing to the tolerance.
        if (Double.isNaN(accuracy))
            accuracy = 0.0;

        // Any fix with accuracy worse than 150 m is rejected without touching the jump state.
        if (accuracy > 150.0F) {
            rejectedCount++;
            lastRejectTime = elapsedTime;
            status = "inaccurate";
            return false;
        } else {
            // Stable requires a recorded lastSpeedTime, a known lastSpeed, and a speed reading no more
            // than 10 s old. commitFix never updates lastSpeedTime.
            boolean stable = lastSpeedTime != Long.MIN_VALUE
                    && !Double.isNaN(lastSpeed) && elapsedTime - lastSpeedTime <= 10 * 1000L;
            // The first fix is accepted unconditionally and becomes the baseline.
            if (!hasFix) {
                commitFix(lat, lon, accuracy, elapsedTime);
                return true;
            } else {
                double impliedMove = distanceMeters(lastLat, lastLon, lat, lon);
                double reportedMove = totalDistance - distanceAtLastFix;
                // For example, stable with 500 m reported and accuracies of 10 and 20 gives 575 +
                // 150 + 30 = 755 m. Unstable after 30 s gives 1667 + 150 + 30 ≈ 1847 m.
                double tolerance = jumpTolerance(reportedMove, elapsedTime - timeAtLastFix, stable) + lastAccuracy + accuracy;
                if (impliedMove <= tolerance) {
                    commitFix(lat, lon, accuracy, elapsedTime);
                    return true;
                } else {
                    // A fix near the previous pending fix extends the chain. Otherwise the chain
                    // restarts at this fix.
                    if (pendingJump) {
                        double confirmMove = distanceMeters(pendingLat, pendingLon, lat, lon);
                        double confirmReported = totalDistance - pendingDistance;
                        double confirmTol = jumpTolerance(confirmReported, elapsedTime - pendingTime, stable)
                                + pendingAccuracy + accuracy;
                        if (confirmMove <= confirmTol) {
                            pendingLat = lat;
                            pendingLon = lon;
                            pendingAccuracy = accuracy;
                            pendingDistance = totalDistance;
                            pendingTime = elapsedTime;
                            pendingStable &= stable;
                            // trueMove is the reported distance since the chain began, and
                            // consistency is the straight line from the chain's first fix.
                            double trueMove = totalDistance - jumpStartDistance;
                            double consistency = distanceMeters(jumpStartLat, jumpStartLon, lat, lon);

                            boolean recovered;
                            // For example, a stable chain with trueMove 1000 m after 45 s recovers
                            // once consistency reaches 0.5 × 1000 − 150 = 350 m.
                            if (pendingStable) {
                                // Fresh speed readings throughout: the new position must have moved
                                // roughly as far as the reported distance.
                                recovered = elapsedTime - jumpStartTime >= RESUME_REBASELINE_MS
                                        && trueMove >= RESUME_REBASELINE_DISAGREE_METERS
                                        && consistency >= RESUME_REBASELINE_FACTOR * trueMove - RESUME_REBASELINE_SLACK;
                            } else {
                                // No usable speed readings: accept the new position once it has
                                // held together for three minutes and lies far from where it started.
                                recovered = elapsedTime - jumpStartTime >= RESUME_REBASELINE_DISAGREE_MS
                                        && consistency >= RESUME_REBASELINE_DISAGREE_METERS;
                            }
                            // A chain that is extended but not recovered falls through to the
                            // rejection below.
                            if (recovered) {
                                commitFix(lat, lon, accuracy, elapsedTime);
                                return true;
                            }
                        } else {
                            pendingJump = true;
                            pendingLat = lat;
                            pendingLon = lon;
                            pendingAccuracy = accuracy;
                            pendingDistance = totalDistance;
                            pendingTime = elapsedTime;
                            jumpStartLat = lat;
                            jumpStartLon = lon;
                            jumpStartTime = elapsedTime;
                            jumpStartDistance = totalDistance;
                            pendingStable = stable;
                        }
                    } else {
                        pendingJump = true;
                        pendingLat = lat;
                        pendingLon = lon;
                        pendingAccuracy = accuracy;
                        pendingDistance = totalDistance;
                        pendingTime = elapsedTime;
                        jumpStartLat = lat;
                        jumpStartLon = lon;
                        jumpStartTime = elapsedTime;
                        jumpStartDistance = totalDistance;
                        pendingStable = stable;
                    }
                    // Every path that reaches here rejects the fix, including a pending fix that
                    // extended the chain without recovering.
                    rejectedCount++;
                    lastRejectTime = elapsedTime;
                    status = "jump";
                    return false;
                }
            }
        }
    }

    /**
     * For example, an unstable gap of 10 min is capped at 5 min: 300000 / 3600000 × 200000 ≈ 16667
     * m, plus 150 m gives 16817 m. A negative dtMs leaves only the 150 m slack.
     */
    public static double jumpTolerance(double reported, long dtMs, boolean stable) {
        // With a fresh speed reading the reported distance is trusted; otherwise the
        // bound is 200 km/h over the elapsed time, capped at five minutes.
        double bound = stable
                ? reported * JUMP_FACTOR
                : Math.min(SPEED_CONFIRM_CAP_MS, Math.max(0L, dtMs)) / 3600000.0 * 200.0 * 1000.0;
        return bound + JUMP_ABSOLUTE_SLACK_METERS;
    }

    /**
     * Accepting a fix ends any pending chain and resets the baseline that the next reported move
     * is measured from.
     */
    public final void commitFix(double lat, double lon, double accuracy, long elapsedTime) {
        hasFix = true;
        lastLat = lat;
        lastLon = lon;
        lastAccuracy = accuracy;
        timeAtLastFix = elapsedTime;
        distanceAtLastFix = totalDistance;
        pendingJump = false;
        status = "";
    }
}
