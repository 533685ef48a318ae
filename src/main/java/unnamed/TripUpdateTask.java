package unnamed;

import com.torbemex.MainActivity;

import java.util.ArrayList;

public final class TripUpdateTask implements Runnable {
    public final String trackId;
    public final ArrayList routePoints, markers;
    public final MainTask owner;

    public TripUpdateTask(MainTask mainTask, String finalId, final ArrayList points,
                          final ArrayList ems) {
        this.trackId = finalId;
        routePoints = points;
        markers = ems;
        owner = mainTask;
    }

    @Override
    public final void run() {
        final MainActivity activity = owner.activity;
        activity.loading = false;
        // The comparison is taken before currentTrackId is overwritten. trackId must be non-null.
        final boolean updatingCurrentTrip = trackId.equals(activity.currentTrackId);
        activity.currentTrackId = trackId;
        activity.routePoints = routePoints;
        activity.markers = markers;
        // Redraws only when switching to a different track with no overlay shown, and only on
        // screens 1 to 4.
        if (!updatingCurrentTrip && activity.overlay == null) {
            final int screen = activity.screen;
            if (screen == 1 || screen == 2 || screen == 3 || screen == 4)
                activity.refreshTrip();
        }
    }
}
