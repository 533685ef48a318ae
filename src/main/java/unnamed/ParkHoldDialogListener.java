package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog item handler: in one mode it closes the owning activity, in the
 * other it stores the chosen park hold time and refreshes the panel.
 */
public final class ParkHoldDialogListener implements DialogInterface.OnClickListener {

    private static final int MODE_CANCEL = 0;
    private static final int MODE_PARKED_TIMEOUT = 1;

    public final Object owner;
    public final int mode;

    public ParkHoldDialogListener(Activity activity) {
        this.mode = MODE_CANCEL;
        this.owner = activity;
    }

    /**
     * The choices array is not kept; the handler looks the value up in AppUtils.stepValues by the
     * tapped index instead.
     */
    public ParkHoldDialogListener(com.torbemex.MainScreenPanel panel, int[] choices) {
        this.mode = MODE_PARKED_TIMEOUT;
        this.owner = panel;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case MODE_PARKED_TIMEOUT:
                com.torbemex.MainScreenPanel panel = (com.torbemex.MainScreenPanel) owner;
                // The value is stored as minutes under "park_hold_min" and
                // converted to milliseconds below.
                int minutes = AppUtils.stepValues[which];
                panel.activity.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE)
                        .edit().putInt("park_hold_min", minutes).apply();
                // The long literal makes the product long, e.g. 15 becomes 900000.
                HelperCarSource.staleMillis = minutes * 60_000L;
                d.dismiss();
                panel.units.refresh();
                return;
            default:
                ((Activity) owner).finish();
        }
    }
}
