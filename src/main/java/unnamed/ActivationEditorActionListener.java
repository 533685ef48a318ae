package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.torbemex.ActivationActivity;

/**
 * Starts activation when the editor action key is pressed.
 */
public final class ActivationEditorActionListener implements TextView.OnEditorActionListener {

    public final ActivationActivity activity;

    public ActivationEditorActionListener(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        // Fires for every editor action, whatever actionId is; returning true consumes the event.
        activity.tryActivate();
        return true;
    }
}
