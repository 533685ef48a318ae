/*
 * Handles tab clicks. In mode 0 it switches MainActivity to tabIndex; any other mode forwards the
 * index to TripSummaryBuilder.selectTab. Moving to a different tab resets the scroll position to
 * the top, and entering tab 5 also zeroes MainScreenPanel.pendingCount. Clicking the tab already
 * shown calls keepScroll instead. In mode 0 the selection is cleared before showTab redraws either
 * way.
 */
package unnamed;

import android.view.View;

import com.torbemex.MainActivity;

/**
 * Tab click handler: either switches the tab of {@link MainActivity} or
 * selects a tab of {@link com.torbemex.TripSummaryBuilder}.
 */
public final class MainTabClickListener implements View.OnClickListener {

    private static final int MODE_MAIN_TAB = 0;

    public final int mode;
    public final int tabIndex;
    public final Object owner;

    public MainTabClickListener(Object owner, int tabIndex, int mode) {
        this.mode = mode;
        this.tabIndex = tabIndex;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case MODE_MAIN_TAB:
                final MainActivity act = (MainActivity) owner;
                // Only a change of tab resets scrolling; re-clicking the current tab still redraws
                // it below.
                if (tabIndex != act.currentTab) {
                    act.scrollIndex = 0;
                    act.scrollOffset = 0;
                    if (tabIndex == 5) com.torbemex.MainScreenPanel.pendingCount = 0;
                } else {
                    act.keepScroll();
                }
                act.selectedItem = null;
                act.showTab(tabIndex);
                return;
            default:
                ((com.torbemex.TripSummaryBuilder) owner).selectTab(tabIndex);
        }
    }
}
