/*
 * Dismiss listener that calls the stored WorkerTask's run method directly each time its dialog is
 * dismissed.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissAction implements DialogInterface.OnDismissListener {

    public final WorkerTask callback;

    public DismissAction(WorkerTask callback) {
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        callback.run();
    }
}
