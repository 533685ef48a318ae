package unnamed;

import android.app.Dialog;

import com.torbemex.Controller;
import com.torbemex.MainActivity;
import com.torbemex.MainScreenPanel;
import com.torbemex.TripPanel;

/**
 * Kind 0 dismisses a Dialog. Kind 1 sends back to a MainActivity. Kind 2 opens a TripPanel's
 * selected trip. Any other kind shows page 5 through a Controller's trip panel.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {
    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: {
Dialog dialog = (Dialog) target;
dialog.dismiss();
return;
            }
            default:
                switch (kind) {
                    case 1: {
MainActivity a = (MainActivity) target;
a.onBackPressed();
return;
                    }
                    default:
                        switch (kind) {
                            case 2: {
TripPanel tp = (TripPanel) target;
TripStats t = tp.selectedTrip;
// With no trip selected, the click does nothing.
if (t != null)
    MainActivity.openTrip(tp.activity, t);
return;
                            }
                            default: {
TripPanel tp = (TripPanel) ((Controller) target).tripPanel;
MainActivity a = tp.activity;
// Coming from another page, or with a subpage open, resets the pending count.
if (a.currentTab != 5 || a.subPage != null)
    MainScreenPanel.pendingCount = 0;
// The count is reset before showTab, while the current page and subpage still reflect the
// previous view.
a.showTab(5);
                            }
                        }
                }
        }
    }
    public final int kind;
    public final Object target;
    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
