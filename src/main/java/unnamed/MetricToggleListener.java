/*
 * Click handler that sets the shared stats display options in SummaryRow, saves both through
 * AppUtils.saveUiState, and asks the activity to refresh its stats. A negative metric leaves the
 * unit mode unchanged and sets only the monthly flag. The host must be a MainActivity.
 */
package unnamed;

import android.view.View;

import com.torbemex.MainActivity;
import com.torbemex.SummaryRow;

public final class MetricToggleListener implements View.OnClickListener {
    public final boolean monthly; public final int metric; public final SummaryRow state;

    public MetricToggleListener(SummaryRow state, int metric, boolean monthly) { this.metric = metric; this.monthly = monthly; this.state = state; }

    @Override
    public final void onClick(View v) {
        MainActivity activity = (MainActivity) state.host;
        if (metric >= 0) SummaryRow.unitMode = metric;
        SummaryRow.showRange = monthly;
        AppUtils.saveUiState(activity, "stats.metric", SummaryRow.unitMode);
        // The flag is stored as 1 or 0 because saveUiState is given an int here.
        AppUtils.saveUiState(activity, "stats.monthly", SummaryRow.showRange ? 1 : 0);
        ((ActivityActions) state.valueView).activity.refreshStats();
    }
}
