/*
 * Routes button clicks of ActivationActivity by action code: 0 starts a VIN read on a background
 * thread named "license-vin", 1 asks the activity to activate, and any other value opens
 * MainActivity with the "view_only" extra and finishes the activation screen. The VIN read is
 * guarded by the activity's vinReading flag, which is set and shown on the UI thread before the
 * thread starts.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.torbemex.ActivationActivity;
import com.torbemex.MainActivity;

/**
 * Click handler for the buttons of {@link ActivationActivity}; {@code action}
 * picks reading the VIN, activating, or opening the app in view-only mode.
 */
public final class ActivationClickListener implements View.OnClickListener {

    static final int ACTION_SCAN_VIN = 0;
    static final int ACTION_ACTIVATE = 1;

    public final ActivationActivity activity;
    public final int action;

    public ActivationClickListener(ActivationActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case ACTION_SCAN_VIN:
                // While vinReading stays true, further taps do nothing, so only one reader thread
                // is started.
                if (!activity.vinReading) {
                    activity.vinReading = true;
                    activity.updateVinDisplay();
                    Thread t = new Thread(new BackgroundTask3(activity, 4), "license-vin");
                    t.start();
                }
                return;
            case ACTION_ACTIVATE:
                activity.tryActivate();
                return;
            default:
                // Every action other than 0 or 1 lands here.
                activity.startActivity(new Intent(activity, MainActivity.class).putExtra("view_only", true));
                activity.finish();
        }
    }
}
