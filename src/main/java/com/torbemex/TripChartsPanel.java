package com.torbemex;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Format;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.TripStats;
import unnamed.TripUtils;
import unnamed.VehicleData;
import unnamed.ViewFactory;

/**
 * The charts under the map on the trip details page: one tab each for Speed, Battery and
 * Elevation over time (TripChartView), Use by speed (BarChartView over the five speed bands) and
 * Use and regen per stretch of road (FlowChartView). Touching a chart shows that moment or
 * stretch in the info line and on the map (ChartHoverListener). ChartDataUpdater fills the data.
 */
public final class TripChartsPanel extends LinearLayout {
    public static final String[] TAB_NAMES = {"Speed", "Battery", "Elevation", "Use by speed", "Use and regen"};

    public final ViewFactory factory;
    public final TextView[] tabViews = new TextView[TAB_NAMES.length];
    public final TripChartView lineChart;
    public final BarChartView bandChart;
    public final FlowChartView flowChart;
    public final ChartHoverListener hoverListener;
    public final TextView infoText;
    /** The route map of the same page; set by the page builder. */
    public RouteView routeView;
    public int selectedChart;

    // The trip's data, from ChartDataUpdater.
    public TripStats stats;
    public ArrayList samples;
    public double[] times, speeds, percents, altitudes, bandValues;
    public VehicleData energy;
    /** The data the charts last showed, so new data is picked up once. */
    public double[] drawnTimes;
    public VehicleData drawnEnergy;
    /** The clock time of a touched sample, h:mm in the app's calendar with Latin digits. */
    public final Format timeFormat;

    public TripChartsPanel(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        factory = new ViewFactory(context, 1f);
        timeFormat = Strings.persian
                ? new SimpleDateFormat("HH:mm", new ULocale("fa_IR@calendar=persian;numbers=latn"))
                : new java.text.SimpleDateFormat("HH:mm", Locale.US);
        hoverListener = new ChartHoverListener(this);
        LinearLayout tabs = factory.createRow();
        for (int i = 0; i < TAB_NAMES.length; i++) {
            TextView tab = factory.createText(Strings.translate(TAB_NAMES[i]), 16f, ViewFactory.dividerColor, 1);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            int pad = factory.scaledPx(6f);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new ChartTabClickListener(this, i));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
            tabViews[i] = tab;
        }
        addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout frame = new FrameLayout(context);
        lineChart = new TripChartView(context);
        lineChart.listener = hoverListener;
        frame.addView(lineChart, new FrameLayout.LayoutParams(-1, -1));
        bandChart = new BarChartView(context);
        bandChart.labels = TripUtils.BAND_LABELS;
        bandChart.barColor = ViewFactory.primaryColor;
        bandChart.decimals = 1;
        frame.addView(bandChart, new FrameLayout.LayoutParams(-1, -1));
        flowChart = new FlowChartView(context);
        flowChart.listener = hoverListener;
        frame.addView(flowChart, new FrameLayout.LayoutParams(-1, -1));
        addView(frame, new LinearLayout.LayoutParams(-1, 0, 1f));
        infoText = factory.createText("", 16f, ViewFactory.textSecondary, 0);
        infoText.setSingleLine(true);
        infoText.setGravity(Gravity.CENTER);
        addView(infoText, factory.topMarginParams(6f));
        int saved = AppUtils.getUiState(context, "detail.chart");
        selectedChart = saved >= 0 && saved < TAB_NAMES.length ? saved : 0;
        refreshCharts();
    }

    /** Shows the selected tab's chart with the data loaded so far. */
    public final void refreshCharts() {
        for (int i = 0; i < tabViews.length; i++) {
            boolean selected = i == selectedChart;
            tabViews[i].setTextColor(selected ? ViewFactory.accentLight : ViewFactory.dividerColor);
            tabViews[i].setBackground(selected
                    ? AppUtils.roundedBackground(ViewFactory.selectedChipColor, 12f, getContext()) : null);
        }
        lineChart.setVisibility(selectedChart <= 2 ? View.VISIBLE : View.GONE);
        bandChart.setVisibility(selectedChart == 3 ? View.VISIBLE : View.GONE);
        flowChart.setVisibility(selectedChart == 4 ? View.VISIBLE : View.GONE);
        drawnTimes = times;
        drawnEnergy = energy;
        double[] xs = times != null ? times : new double[0];
        switch (selectedChart) {
            case 0:
                lineChart.setData(xs, orEmpty(speeds, xs), ViewFactory.borderColor, Strings.translate("No speed data"));
                break;
            case 1:
                lineChart.setData(xs, orEmpty(percents, xs), ViewFactory.primaryColor, Strings.translate("No battery data"));
                break;
            case 2:
                lineChart.setData(xs, orEmpty(altitudes, xs), ViewFactory.cautionColor, Strings.translate("No elevation data"));
                break;
            case 3:
                bandChart.values = bandValues != null ? bandValues : new double[0];
                bandChart.invalidate();
                break;
            default:
                flowChart.data = energy;
                flowChart.selectedIndex = -1;
                flowChart.invalidate();
                break;
        }
    }

    /** The info line when nothing is touched: the energy totals on Use and regen, else a hint. */
    public final void refreshInfo() {
        // Newly loaded data is put on the charts; a touch that ends here keeps the chart as it is.
        if (times != drawnTimes || energy != drawnEnergy) refreshCharts();
        if (selectedChart == 4 && energy != null) {
            hoverListener.showPointInfo(-1);
            return;
        }
        String hint;
        if (selectedChart == 3) hint = "kWh/100km in each speed band (km/h)";
        else if (selectedChart == 4) hint = "No energy readings for this trip";
        else hint = "Touch the chart to see that moment on the map";
        infoText.setText(Strings.translate(hint));
    }

    /** The series, or NaN for each x when it is missing or of another length. */
    public static double[] orEmpty(double[] values, double[] xs) {
        if (values != null && values.length == xs.length) return values;
        double[] empty = new double[xs.length];
        java.util.Arrays.fill(empty, Double.NaN);
        return empty;
    }
}
