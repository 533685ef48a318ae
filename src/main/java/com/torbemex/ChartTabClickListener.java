package com.torbemex;

import android.view.View;

import unnamed.AppUtils;

/** Selección de pestaña de gráfica: guarda el índice en "detail.chart", quita la marca del mapa y redibuja. */
public final class ChartTabClickListener implements View.OnClickListener {
    public final int chartIndex;
    public final TripChartsPanel panel;

    public ChartTabClickListener(TripChartsPanel panel, int chartIndex) {
        this.chartIndex = chartIndex;
        this.panel = panel;
    }

    /**
     * chartIndex is saved under "detail.chart", and the map highlight is cleared
     * before the charts and info line are redrawn.
     */
    @Override public final void onClick(View v) {
            int index = panel.selectedChart = chartIndex;
            AppUtils.saveUiState(panel.getContext(), "detail.chart", index);
            RouteView route = panel.routeView;
            route.highlight = -1; route.invalidate();
            panel.refreshCharts(); panel.refreshInfo();
    }
}
