/*
 * Opens a charging-session detail page when clicked. It switches the activity to the "detail"
 * sub-page, clears its content and builds a horizontal two-card layout from the session and from
 * the energy rate held by the DetailRowBuilder. The left card holds a battery chart, which a
 * background ChartLoader thread fills in. The right card shows the date, weekday and time range,
 * the battery gain, the duration, a range bar and a scrollable list of rows added through
 * SettingsRows. Last, it binds the activity's map and delete buttons to this session.
 */
package com.torbemex;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Format;
import java.util.Date;
import java.util.Locale;

import unnamed.ActivityActions;
import unnamed.AppUtils;
import unnamed.ChargeSession;
import unnamed.Costs;
import unnamed.DateFormatter;
import unnamed.LocaleFactory;
import unnamed.SessionClickListener;
import unnamed.SettingsRows;
import unnamed.Strings;
import unnamed.TripDatabase;
import unnamed.TripUtils;
import unnamed.ViewFactory;

/**
 * Each click rebuilds the whole page from the stored session and builder, so clicking again
 * produces a fresh page rather than reusing views.
 */
public final class ChargingDetailsListener implements View.OnClickListener {
    public final ChargeSession session;
    public final DetailRowBuilder screen;

    public ChargingDetailsListener(DetailRowBuilder screen, ChargeSession session) {
        this.session = session;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        DetailRowBuilder builder = this.screen;
        ActivityActions host = builder.host;
        // The builder computes energyRate once in its constructor, as the median ratio over the
        // host activity's trips, so the value stays the same across clicks.
        double energyRate = builder.energyRate;
        MainActivity activity = host.activity;
        activity.subPage = "detail";
        activity.pageState = null;
        activity.enterPage(true);
        activity.titleText.setText(Strings.text("Charging details"));
        // The previous page's views are removed first, so only this page's layout ends up in
        // content.
        activity.content.removeAllViews();
        ViewGroup content = activity.content;
        SettingsRows settingsRows = new SettingsRows(energyRate, session, activity);
        LinearLayout root = new LinearLayout(activity);
        // Orientation 0 is horizontal, which puts the chart card and the info card side by side.
        root.setOrientation(0);
        LinearLayout chartCard = ((ViewFactory) settingsRows.helper).createCard();
        chartCard.setPaddingRelative(AppUtils.dpToPx(activity, 18.0f), AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 18.0f), AppUtils.dpToPx(activity, 12.0f));
        TextView chartTitle = ((ViewFactory) settingsRows.helper).createText(Strings.text("Battery (%) while charging - touch the chart to inspect"), 18.0f, ViewFactory.dividerColor, 0);
        chartCard.addView(chartTitle);
        TripChartView chartView = new TripChartView(activity);
        // Setting gapThreshold to Double.MAX_VALUE leaves no finite value above it.
        chartView.gapThreshold = Double.MAX_VALUE;
        // Full width and zero height with weight 1 give the chart all the card height left below
        // its title.
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        chartParams.topMargin = AppUtils.dpToPx(activity, 8.0f);
        chartCard.addView(chartView, chartParams);
        // Width 0 with weight 1 gives the chart card the row width the 430dp info card does not
        // use, before applyWeights is run on the row.
        root.addView(chartCard, new LinearLayout.LayoutParams(0, -1, 1.0f));
        // The page is built without waiting for chart data, because ChartLoader runs on its own
        // thread and receives the chart view and its title view.
        new Thread(new ChartLoader(settingsRows, chartView, chartTitle, 0)).start();
        // The info card has a fixed 430dp width, full height and a 12dp start margin that
        // separates it from the chart card.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 430.0f), -1);
        infoParams.setMarginStart(AppUtils.dpToPx(activity, 12.0f));
        LinearLayout infoCard = ((ViewFactory) settingsRows.helper).createCard();
        infoCard.setPaddingRelative(AppUtils.dpToPx(activity, 18.0f), AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 18.0f), 0);
        // Persian uses the ICU formatter for the Persian calendar; other languages use java.text
        Format format;
        // After this block exactly one of format and javaFormat is non-null, and the date text
        // below uses whichever one is set.
        Format javaFormat;
        if (Strings.isPersian) {
            format = new SimpleDateFormat("d MMMM yyyy", new ULocale("fa_IR@calendar=persian;numbers=latn"));
            javaFormat = null;
        } else {
            // A Russian language gets ru_RU first. Otherwise a left-to-right language uses the
            // device default and a right-to-left one uses Arabic for Oman with Latin digits.
            javaFormat = new java.text.SimpleDateFormat("d MMMM yyyy",
                    "ru".equals(Strings.language) ? new Locale.Builder().setLanguage("ru").setRegion("RU").build()
                    : Strings.isPersian ? LocaleFactory.create("fa", "IR", "nu", "latn")
                    : !Strings.isRtl ? Locale.getDefault() : LocaleFactory.create("ar", "OM", "nu", "latn"));
            format = null;
        }
        Format androidWeek;
        Format weekFormat;
        // The weekday formatter follows the same Persian or locale choice as the date formatter,
        // so again exactly one of the pair is non-null.
        if (Strings.isPersian) {
            androidWeek = new SimpleDateFormat("EEEE", new ULocale("fa_IR@calendar=persian;numbers=latn"));
            weekFormat = null;
        } else {
            weekFormat = new java.text.SimpleDateFormat("EEEE",
                    "ru".equals(Strings.language) ? new Locale.Builder().setLanguage("ru").setRegion("RU").build()
                    : Strings.isPersian ? LocaleFactory.create("fa", "IR", "nu", "latn")
                    : !Strings.isRtl ? Locale.getDefault() : LocaleFactory.create("ar", "OM", "nu", "latn"));
            androidWeek = null;
        }
        // HH:mm is a 24-hour clock, so 2:05 pm shows as 14:05.
        DateFormatter dateFormatter = new DateFormatter("HH:mm");
        Date startDate = new Date(session.startTime);
        TextView dateView = ((ViewFactory) settingsRows.helper).createText(format != null ? format.format(startDate) : javaFormat.format(startDate), 22.0f, ViewFactory.accentLight, 1);
        infoCard.addView(dateView);
        TextView dateLine = ((ViewFactory) settingsRows.helper).createText("", 18.0f, ViewFactory.dividerColor, 0);
        // While the session has not ended, an end time of 0 is passed along with the
        // "charging now" text.
        dateLine.setText(TextUtils.concat((androidWeek != null ? androidWeek.format(startDate) : weekFormat.format(startDate)) + " \u00b7 ", AppUtils.formatDateRange(dateFormatter, session.startTime, session.ended ? session.endTime : 0L, Strings.text("charging now"))));
        infoCard.addView(dateLine);
        double percent = session.levelSpan();
        TextView percentBig = ((ViewFactory) settingsRows.helper).createText("", 48.0f, ViewFactory.accentLight, 2);
        // A NaN span shows "--". A span of zero or more gets an explicit "+", so 35.4 reads
        // "+35%", while -2 keeps its own sign as "-2%".
        percentBig.setText(Double.isNaN(percent) ? "--" : ViewFactory.scaleDigits(Strings.isolate(((percent >= 0.0d ? "+" : "") + AppUtils.formatDouble(percent, "%.0f")) + "%"), 0.46f));
        percentBig.setSingleLine(true);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(-2, -2);
        percentParams.topMargin = AppUtils.dpToPx(activity, 8.0f);
        infoCard.addView(percentBig, percentParams);
        infoCard.addView(((ViewFactory) settingsRows.helper).createText(AppUtils.formatDuration(session.elapsedSeconds()), 20.0f, ViewFactory.dividerColor, 0));
        Kit.RangeBar levelBar = new Kit.RangeBar(activity);
        levelBar.setRange(session.startSoc, session.endSoc, ViewFactory.borderColor);
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 8.0f));
        levelParams.topMargin = AppUtils.dpToPx(activity, 10.0f);
        infoCard.addView(levelBar, levelParams);
        // energy may be NaN, in which case the energy and average power rows below show "--".
        double energy = session.estimateOrDefault(energyRate);
        // Seconds become hours, e.g. 5400 s gives 1.5 h.
        double hours = session.elapsedSeconds() / 3600.0d;
        LinearLayout col = ((ViewFactory) settingsRows.helper).createColumn();
        col.setPadding(0, AppUtils.dpToPx(activity, 8.0f), 0, 0);
        // The arrow points left in right-to-left layouts so it still runs from the start level to
        // the end level, e.g. "20.0% → 80.0%".
        settingsRows.addRow(col, Strings.text("Battery"), AppUtils.formatDouble(session.startSoc, "%.1f") + "% " + (Strings.isRtl ? "\u2190" : "\u2192") + " " + AppUtils.formatDouble(session.endSoc, "%.1f") + "%");
        settingsRows.addRow(col, Strings.text(session.isUnreliable(energyRate) ? "Energy added (estimate)" : "Energy added"), Double.isNaN(energy) ? "--" : Strings.format("%s kWh", AppUtils.formatDouble(energy, "%.1f")));
        // Average power is energy divided by hours, e.g. 30 kWh over 1.5 h gives 20.0 kW. It shows
        // "--" for NaN energy, for partial sessions, or for under 0.02 h (72 s), which avoids
        // dividing by a near-zero duration.
        settingsRows.addRow(col, Strings.text("Average power"), (Double.isNaN(energy) || hours < 0.02d || session.partial) ? "--" : Strings.format("%s kW", AppUtils.formatDouble(energy / hours, "%.1f")));
        // A NaN maxPowerKw means the session never reported a power value.
        settingsRows.addRow(col, Strings.text("Highest power reported"), Double.isNaN(session.maxPowerKw) ? Strings.text("not reported") : Strings.format("%s kW", AppUtils.formatDouble(session.maxPowerKw, "%.1f")));
        settingsRows.addRow(col, Strings.text("Charger"), session.typeLabel().isEmpty() ? "--" : session.typeLabel());
        // The show_cost preference, false by default, picks either a cost row or a range row, and
        // only one of the two is added.
        if (AppUtils.getPrefs(activity).getBoolean("show_cost", false)) {
            settingsRows.addRow(col, Strings.text("Cost"), Costs.formatPriceWithCurrency(activity, Costs.sessionCost(energyRate, session, activity)));
        } else {
            // A NaN result from ratioOrNaN shows "--". Any other value is prefixed with "≈".
            double rangeKm = TripUtils.ratioOrNaN(session.estimateAmount(energyRate), TripUtils.rateFraction(TripDatabase.getInstance(activity).loadTrips()));
            // For example, a rangeKm of 123.6 reads "≈ 124 km".
            settingsRows.addRow(col, Strings.text("Range added"), !Double.isNaN(rangeKm) ? "\u2248 " + Strings.format("%s km", AppUtils.formatDouble(rangeKm, "%.0f")) : "--");
        }
        // Only partial sessions get the warning box. windowOnly selects the asleep-window text;
        // otherwise the missed-part text is shown.
        if (session.partial) {
            TextView partial = ((ViewFactory) settingsRows.helper).createText(Strings.text(session.windowOnly ? "Partial: this charge happened while the head unit was asleep. Only the battery level before and after is known, so the times shown are the window in which it happened, not how long it charged." : "Partial: the app missed part of this session (the head unit was asleep or the app was not running), so the battery gain and energy can be lower than the real total."), 18.0f, ViewFactory.cautionColor, 0);
            partial.setLineSpacing(AppUtils.dpToPx(activity, 2.0f), 1.0f);
            partial.setBackground(AppUtils.roundedBackground(ViewFactory.overlayBackground, 16.0f, activity));
            partial.setPadding(AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 10.0f), AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 10.0f));
            LinearLayout.LayoutParams partialParams = new LinearLayout.LayoutParams(-1, -2);
            partialParams.topMargin = AppUtils.dpToPx(activity, 12.0f);
            col.addView(partial, partialParams);
        }
        col.addView(new View(activity), new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 28.0f)));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(col, new ViewGroup.LayoutParams(-1, -2));
        // The scroll view is wrapped by wrapWithFade with a 34dp size and the panel background. It
        // then takes all height left in the info card (height 0, weight 1).
        infoCard.addView(ViewFactory.wrapWithFade(activity, scrollView, AppUtils.dpToPx(activity, 34.0f), ViewFactory.panelBackground), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        root.addView(infoCard, infoParams);
        // Weights are applied only after both cards are in the row.
        AppUtils.applyWeights(root, 1.0f, 1.2f);
        content.addView(root);
        // Both buttons act on this session. Kind 0 is for the map button and kind 1 for the delete
        // button.
        activity.mapButton.setOnClickListener(new SessionClickListener(activity, session, 0));
        activity.deleteButton.setOnClickListener(new SessionClickListener(activity, session, 1));
        // 8 is GONE. The map button shows only when both lat and lon are numbers,
        // while Delete is always visible.
        activity.mapButton.setVisibility((Double.isNaN(session.lat) || Double.isNaN(session.lon)) ? 8 : 0);
        // Visibility 0 is VISIBLE.
        activity.deleteButton.setVisibility(0);
    }
}
