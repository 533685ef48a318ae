/*
 * Handles dialog button presses by mode. Mode 0 records acceptance of the terms in preferences and
 * runs an optional follow-up Runnable. Modes 1 and 2 delete a charge session or a trip, unless it
 * is the one being recorded at that moment. Any other mode starts the activity of the tapped list
 * entry. Both constructors only store their arguments, so each mode casts context and data to the
 * types it expects, and a mismatch throws ClassCastException at click time.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

import java.util.ArrayList;

/**
 * Dialog button handler: accepts the terms, deletes a charge session or a
 * trip, or opens the track with the chosen entry.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    private static final int MODE_TERMS_ACCEPT = 0;
    private static final int MODE_DELETE_CHARGE_ROW = 1;
    private static final int MODE_DELETE_TRIP_ROW = 2;

    public final int mode;
    /**
     * An Activity or Context in mode 0 and the default mode; the ChargeSession or TripStats to
     * delete in modes 1 and 2.
     */
    public final Object context;
    /**
     * A Runnable (possibly null) in mode 0, a SessionClickListener in mode 1, a MainActivity in
     * mode 2, and an ArrayList of AppEntry otherwise.
     */
    public final Object data;

    public DialogActionListener(Context context, Object data, int mode) {
        this.mode = mode;
        this.context = context;
        this.data = data;
    }

    /**
     * Fills the same fields; its Object-typed context lets modes 1 and 2 pass the row to delete.
     */
    public DialogActionListener(Object data, Object context, int mode) {
        this.mode = mode;
        this.context = context;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        switch (mode) {
            case MODE_TERMS_ACCEPT:
                Activity activity = (Activity) context;
                // The flag is stored as the int 1; apply writes it asynchronously, so the
                // follow-up below does not wait for the disk.
                AppUtils.getPrefs(activity).edit().putInt("terms_accepted", 1).apply();
                DiagLog.log("terms: accepted (1)");
                Runnable r = (Runnable) data;
                // With no follow-up, accepting only saves the flag.
                if (r != null) r.run();
                return;
            case MODE_DELETE_CHARGE_ROW:
                SessionClickListener clk = (SessionClickListener) data;
                MainActivity act = clk.activity;
                // In this mode context holds the ChargeSession and data the SessionClickListener;
                // deletion is by id. The session being recorded is refused, like a trip.
                ChargeSession open = ChargeTracker.activeSession;
                if (open != null && open.id.equals(((ChargeSession) context).id)) {
                    AppUtils.showDialog(new AlertDialog.Builder(act)
                            .setMessage(Strings.localize("This charging session is still being recorded. It can be deleted once it has ended."))
                            .setPositiveButton(Strings.localize("OK"), null));
                    return;
                }
                TripDatabase.getInstance(act).deleteCharge(((ChargeSession) context).id);
                // The backup file goes too, or a restore would bring the session back.
                TripExport.removeBackups(act, ((ChargeSession) context).id);
                // The selection is cleared before showTab redraws the same tab, so nothing stays
                // selected after the row is gone.
                act.selectedItem = null;
                act.showTab(act.currentTab);
                MainActivity.onDataChanged(act);
                return;
            case MODE_DELETE_TRIP_ROW:
                MainActivity mainActivity = (MainActivity) data;
                TripStats target = (TripStats) context;
                TripStats recording = RecorderService.currentTrip;
                if (recording != null && recording.id.equals(target.id)) {
                    // Can't have this vanish while it's actively being recorded.
                    AppUtils.showDialog(new AlertDialog.Builder(mainActivity)
                            .setMessage(Strings.localize("This trip is still being recorded. It can be deleted once it has ended."))
                            .setPositiveButton(Strings.localize("OK"), null));
                } else {
                    // Same order as for charge sessions: the database row, then the backup files,
                    // then the redraw and change notification.
                    TripDatabase.getInstance(mainActivity).deleteTrip(target.id);
                    TripExport.removeBackups(mainActivity, target.id);
                    mainActivity.selectedItem = null;
                    mainActivity.showTab(mainActivity.currentTab);
                    MainActivity.onDataChanged(mainActivity);
                }
                return;
            default:
                Context ctx = (Context) context;
                try {
                    // which is the tapped position, so the list must be in the dialog's item
                    // order. A bad index, a wrong element type or a failed start is caught below
                    // and shown as a toast.
                    ctx.startActivity(((AppEntry) ((ArrayList) data).get(which)).intent);
                } catch (Throwable e) {
                    DiagLog.logError("open the track failed", e);
                    Toast.makeText(ctx, Strings.localize("Could not open the track"), Toast.LENGTH_LONG).show();
                }
        }
    }
}
