package unnamed;

import com.torbemex.MainActivity;
import com.torbemex.TripPanel;

/**
 * Kind 0 refreshes the owner panel. Any other kind exports the panel's trip.
 */
public final class ExportTask implements Runnable {
    public final int kind; public final TripPanel owner;
    public ExportTask(TripPanel owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override
    public final void run() { switch (kind) {
      case 0: owner.refresh(); break;
      // hand the panel's trip, if there is one, to the activity for export
      default: { final TripStats trip = owner.selectedTrip; if (trip != null) MainActivity.exportTrip(owner.activity, trip); break; }
    } }
}
