/*
 * Handles a click on a trip's button, with the behaviour chosen by the action code given at
 * construction. Code 0 starts a UiTask for the trip on a new thread. Any other code checks whether
 * the recorder service is recording that trip and, if so, shows a notice. Otherwise it asks for
 * confirmation and hands deletion to a DialogActionListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

public final class TripActionListener implements View.OnClickListener {
    public final int action;
    public final TripStats trip;
    public final MainActivity activity;

    public TripActionListener(MainActivity mainActivity, TripStats tripStats, int action) {
        this.action = action;
        this.trip = tripStats;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                TripStats tripStats = this.trip;
                // The task runs on its own thread, so the click handler returns at once.
                new Thread(new UiTask(mainActivity, tripStats, 5)).start();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                TripStats tripStats = this.trip;
                TripStats recording = RecorderService.currentTrip;
                // The trip the service is recording right now cannot be deleted; trips are matched
                // by id.
                if (recording != null && recording.id.equals(tripStats.id)) {
                    AppUtils.showDialog(new AlertDialog.Builder(mainActivity).setMessage(Strings.translate("This trip is still being recorded. It can be deleted once it has ended.")).setPositiveButton(Strings.translate("OK"), null));
                } else {
                    // Confirming passes the activity and the trip to DialogActionListener with
                    // code 2; Cancel only closes the dialog.
                    AppUtils.showDialog(new AlertDialog.Builder(mainActivity).setMessage(Strings.translate("Delete this trip permanently?")).setPositiveButton(Strings.translate("Delete"), new DialogActionListener((Object) mainActivity, (Object) tripStats, 2)).setNegativeButton(Strings.translate("Cancel"), null));
                }
                return;
            }
        }
    }
}
