package unnamed;

import java.util.ArrayList;

/**
 * Distances between positions in plain degrees, and the jump test TripUtils.removeGpsJumps uses to
 * chain track pieces.
 */
public final class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6_371_008.8;
    // Allowance for GPS error at both ends of a jump.
    private static final double GPS_SLACK_M = 100.0;
    // The speed-integrated distance may fall short by this factor (speedometer error, curves cut).
    private static final double DISTANCE_SLACK = 1.2;
    // Time without a usable speed may be covered at up to 50 m/s (180 km/h).
    private static final double UNTIMED_SPEED_MS = 50.0;

    /**
     * Great-circle (haversine) distance in metres between two positions in degrees.
     */
    public static double distanceMeters(double latA, double lonA, double latB, double lonB) {
        final double phiA = Math.toRadians(latA), phiB = Math.toRadians(latB);
        final double halfLat = Math.sin((phiB - phiA) / 2), halfLon = Math.sin(Math.toRadians(lonB - lonA) / 2);
        final double h = halfLat * halfLat + Math.cos(phiA) * Math.cos(phiB) * halfLon * halfLon;
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * Whether row {@code to} can follow row {@code from} (rows: [1] lat, [2] lon): the straight
     * distance between them must not exceed what the car covered in between, that is the
     * speed-integrated metres (cumDistanceM) plus the untimed gaps (untimedMillis) at a top speed,
     * with slack for GPS error.
     */
    public static boolean isPlausibleJump(ArrayList rows, double[] cumDistanceM, long[] untimedMillis, int from, int to) {
        final double[] a = (double[]) rows.get(from), b = (double[]) rows.get(to);
        final double straight = distanceMeters(a[1], a[2], b[1], b[2]);
        final double travelled = Math.max(0.0, cumDistanceM[to] - cumDistanceM[from]);
        final double untimedSeconds = Math.max(0L, untimedMillis[to] - untimedMillis[from]) / 1000.0;
        return straight <= GPS_SLACK_M + travelled * DISTANCE_SLACK + untimedSeconds * UNTIMED_SPEED_MS;
    }
}
