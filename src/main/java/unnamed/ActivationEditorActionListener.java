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
        // A hardware Enter calls this on key down and again on key up, so only the key up (or an
        // IME action, which has no event) activates.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP)
            activity.tryActivate();
        return true;
    }
}
