/*
 * Dialog button listener whose action code, fixed at construction, selects its response: store
 * vehicle-data consent and start the helper, run a MainTask on a new thread, or open autostart
 * settings.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.torbemex.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public DialogClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // action picks the behavior: 0 and 1 are handled here, and any other value goes to
        // MainActivity.openAutostartSettings.
        switch (action) {
            case 0: {
                // Vehicle-data consent granted -> enable the link and start the helper.
                MainActivity a = activity;
                // Consent goes to the "triprecng" preferences, while the enable flag goes to
                // AppUtils.getPrefs, which may be a different store.
                a.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE)
                    .edit().putBoolean("link_consent", true).apply();
                AppUtils.getPrefs(a).edit().putBoolean("link_enabled", true).apply();
                // The retry count and next-attempt time are cleared under the TripUtils class lock
                // before ensureHelper is called.
                synchronized (TripUtils.class) { TripUtils.retryCount = 0; TripUtils.nextAttemptTime = 0; }
                TripUtils.helperState = 2;       // show "starting" right away
                TripUtils.statusMessage = Strings.translate("starting");
                DiagLog.log("vehicle data link enabled");
                TripUtils.ensureHelper(a, true);
                a.setStatus(Strings.translate("Connecting to the car's data service..."));
                // After 600 ms, the activity's handler runs a WorkerTask that holds this listener
                // and code 5.
                a.handler.postDelayed(new WorkerTask(this, 5), 600);
                break;
            }
            case 1:
                MainActivity a = activity;
                // MainTask code 2 runs on a new thread, so it stays off the thread that delivers
                // the click.
                new Thread(new MainTask(a, 2)).start();
                break;
            default:
                MainActivity.openAutostartSettings(activity);
                break;
        }
    }
}
