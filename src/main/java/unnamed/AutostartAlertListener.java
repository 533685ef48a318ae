/*
 * Stores the answer to the autostart reminder and confirms it: a true everyTime clears
 * autostart_alert_muted and a false one sets it, while autostart_muted_opens restarts at 0 either
 * way; the message then says which of the two now applies.
 */
package unnamed;

import android.content.DialogInterface;

import com.torbemex.MainActivity;

// Saves the choice made on the autostart reminder and tells the user what it means.
public final class AutostartAlertListener implements DialogInterface.OnClickListener {
    public final boolean everyTime;
    public final MainActivity activity;
    public AutostartAlertListener(MainActivity activity, boolean everyTime) { this.everyTime = everyTime; this.activity = activity; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        // apply writes in the background, so the message is shown without waiting for the write.
        AppUtils.getPrefs(activity).edit()
                .putBoolean("autostart_alert_muted", !everyTime)
                .putInt("autostart_muted_opens", 0)
                .apply();
        activity.showMessage(everyTime ? Strings.translate("This reminder will show every time the app is opened.")
                : Strings.format("Understood. The reminder comes back after %d openings of the app.",
                15));
    }
}
