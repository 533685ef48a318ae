package unnamed;

import com.torbemex.MainActivity;

import java.util.ArrayList;

public final class TripUpdateTask implements Runnable {
    public final String signature;
    public final ArrayList trips, charges;
    public final MainTask owner;

    public TripUpdateTask(MainTask mainTask, String signature, final ArrayList trips,
                          final ArrayList charges) {
        this.signature = signature;
        this.trips = trips;
        this.charges = charges;
        owner = mainTask;
    }

    @Override
    public final void run() {
        final MainActivity activity = owner.activity;
        activity.loading = false;
        // The comparison is taken before listSignature is overwritten. signature must be non-null.
        final boolean unchanged = signature.equals(activity.listSignature);
        activity.listSignature = signature;
        activity.trips = trips;
        activity.charges = charges;
        // Redraws only when the lists changed (a new signature) with no overlay shown, and only on
        // screens 1 to 4.
        if (!unchanged && activity.subPage == null) {
            final int screen = activity.currentTab;
            if (screen == 1 || screen == 2 || screen == 3 || screen == 4)
                activity.refreshTrip();
        }
    }
}
