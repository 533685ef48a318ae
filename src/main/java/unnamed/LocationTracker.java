package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.torbemex.RecorderService;

/**
 * Listens to the GPS on the looper it is started with. Every fix is published in
 * RecorderService.sensorState and passed through the filter; only fixes the filter accepts become
 * the track position.
 */
public final class LocationTracker implements LocationListener {
    public final Context context;
    public LocationManager locationManager;
    public volatile boolean listening;
    /** The newest fix as received, and the newest fix the filter accepted. */
    public volatile Location lastFix;
    public volatile Location accepted;
    public volatile long lastFixElapsed = Long.MIN_VALUE;
    public volatile long acceptedElapsed = Long.MIN_VALUE;
    /**
     * The owner keeps the filter's totalDistance (m), lastSpeed and lastSpeedTime up to date from
     * its speed readings; until then no speed is known.
     */
    public final TripFilter filter = new TripFilter();

    public LocationTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        filter.lastSpeedTime = Long.MIN_VALUE;
        filter.lastSpeed = Double.NaN;
    }

    /** Asks for GPS fixes about once a second, delivered on the given looper. */
    public final synchronized void start(Looper looper) {
        if (listening) return;
        try {
            if (locationManager == null)
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, looper);
            listening = true;
        } catch (Throwable t) {
            // No permission, or no GPS provider: the recorder goes on without positions.
            DiagLog.logError("gps: could not start", t);
            listening = false;
        }
        RecorderService.sensorState.gpsOn = listening;
    }

    /** The newest fix, or null when there is none or it is older than maxAgeMs. */
    public final Location lastLocation(int maxAgeMs) {
        Location fix = lastFix;
        if (fix == null || SystemClock.elapsedRealtime() - lastFixElapsed > maxAgeMs) return null;
        return fix;
    }

    /** The newest accepted fix, or null when there is none or it is older than maxAgeMs. */
    public final Location acceptedLocation(int maxAgeMs) {
        Location fix = accepted;
        if (fix == null || SystemClock.elapsedRealtime() - acceptedElapsed > maxAgeMs) return null;
        return fix;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location == null) return;
        long now = SystemClock.elapsedRealtime();
        lastFix = location;
        lastFixElapsed = now;
        boolean ok;
        // The filter is also read by the recorder's tick, which runs on the same looper.
        synchronized (filter) {
            ok = filter.addFix(location.getLatitude(), location.getLongitude(),
                    location.hasAccuracy() ? location.getAccuracy() : Double.NaN, now);
        }
        if (ok) {
            accepted = location;
            acceptedElapsed = now;
        }
        SensorState st = RecorderService.sensorState;
        st.lastLocation = location;
        st.hasFix = true;
        // A fix rejected as a jump shows as "GPS disturbed"; an accepted one clears it.
        st.gpsDisturbed = !ok && "jump".equals(filter.status);
        st.lastUpdateTime = now;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        RecorderService.sensorState.hasFix = false;
    }
}
