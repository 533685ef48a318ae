/*
 * Builds the list views for a day-grouped history screen, one card per entry of rows. Each card
 * has a header with the day's date and a totals line, followed by one clickable 64dp line per item
 * in the day's samples. The kind field picks between the charging-session layout and the trip
 * layout, while count, item and id are the same for both. The show_cost preference switches the
 * value column between a formatted cost and a km figure. Each getView call builds a new view tree,
 * since convertView is never reused.
 */
package com.torbemex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import unnamed.AppUtils;
import unnamed.Costs;
import unnamed.DateFormatter;
import unnamed.DialogClickListener;
import unnamed.Strings;
import unnamed.TimestampedList;
import unnamed.TripStats;
import unnamed.TripUtils;
import unnamed.ViewFactory;
import unnamed.ChargeSession;

/**
 * Draws one card per row. When kind is 0, rows hold TimestampedList days and host must be a
 * DetailRowBuilder; any other kind means rows hold TimestampedList groups and host must be a
 * Controller. A mismatch fails with ClassCastException inside getView.
 */
public final class TripListAdapter extends BaseAdapter {
    /**
     * Zero selects the charging-session layout in getView; every other value selects the trip
     * layout.
     */
    public final int kind;
    /**
     * The rows list is read directly by every adapter method, host is cast in getView according to
     * kind, and timeFormat's format2 renders each card's header date.
     */
    public final ArrayList rows; public final DateFormatter timeFormat; public final Object host;
    /**
     * The given list is stored by reference, so changes made to it elsewhere are seen on the next
     * getCount or getView call.
     */
    public TripListAdapter(Object host, ArrayList rows, DateFormatter timeFormat, int kind) { this.kind = kind; this.rows = rows; this.timeFormat = timeFormat; this.host = host; }

    @Override public int getCount() { switch (kind) {
 case 0: return rows.size();
 default: return rows.size();
} }
    @Override public Object getItem(int position) { switch (kind) {
 case 0: return rows.get(position);
 default: return rows.get(position);
} }
    /**
     * The id is just the position, so an id refers to a different day after rows are inserted or
     * removed.
     */
    @Override public long getItemId(int position) { switch (kind) {
 case 0: return position;
 default: return position;
} }
    /**
     * Returning false makes no list item selectable as a whole; taps are handled only by the inner
     * lines, which get their own click listeners in getView.
     */
    @Override public boolean isEnabled(int position) { switch (kind) {
 case 0: return false;
 default: return false;
} }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { switch (kind) {
 case 0: {
            // The builder supplies energyRate (passed on as the capacity), styles, activity,
            // distanceRate and columnParams for the session layout.
            DetailRowBuilder builder = (DetailRowBuilder) host;
    TimestampedList<ChargeSession> day = (TimestampedList<ChargeSession>) rows.get(position);
    double capacity = builder.energyRate;
    ViewFactory styles = builder.styles;
    MainActivity activity = builder.activity;
    // The totals loop sums only levelSpan values that are positive and not NaN. For example, spans
    // of 20, NaN and -3 give gained = 20. Energy adds every non-NaN estimateOrDefault result, and
    // hasEnergy records whether at least one session gave a value.
    double energy = 0;
        double gained = 0;
        boolean hasEnergy = false;
        for (ChargeSession item : day.samples) {
            double percent = item.levelSpan();
            if (!Double.isNaN(percent) && percent > 0) {
                gained += percent;
            }
            double added = item.estimateOrDefault(capacity);
            if (!Double.isNaN(added)) {
                energy += added;
                hasEnergy = true;
            }
        }
        // The session count appears only when there is more than one session. For two sessions
        // with gains of 30 and 15 and energies of 6.2 and 3.0, the text is "2 session(s)", a
        // separator, "+45%", a separator, and "about 9.2 kWh". A single session gaining 12 with no
        // energy shows just "+12%".
        String summary = (day.samples.size() == 1
                ? ""
                : Strings.format("%d session(s)", day.samples.size()) + Strings.separator())
                + Strings.bidiWrap("+" + AppUtils.formatDouble(gained, "%.0f") + "%")
                + (hasEnergy
                    ? Strings.separator().concat(Strings.format("about %s",
                        Strings.bidiWrap(AppUtils.formatDouble(energy, "%.1f") + " " + Strings.translate("kWh"))))
                    : "");

        // The outer row1 holds the card, and its 12dp bottom padding makes the gap between cards.
        // The card (visible) holds the header and one line per session.
        LinearLayout row1 = new LinearLayout(activity);
        row1.setPadding(0, 0, 0, AppUtils.dpToPx(activity, 12));
        LinearLayout visible = styles.card();
        visible.setPaddingRelative(
                AppUtils.dpToPx(activity, 14),
                AppUtils.dpToPx(activity, 4),
                AppUtils.dpToPx(activity, 14),
                AppUtils.dpToPx(activity, 6));

        LinearLayout header = styles.horizontal();
        header.setPaddingRelative(
                AppUtils.dpToPx(activity, 2),
                0,
                AppUtils.dpToPx(activity, 2),
                0);
        // The date takes width 0 with weight 1, so it fills whatever the summary, sized to its own
        // content, leaves free at the end.
        TextView headerDate = styles.text(
                timeFormat.format2(new Date(day.startTime)),
                22, ViewFactory.accentLight, 1);
        headerDate.setSingleLine(true);
        header.addView(headerDate, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView headerSummary = styles.text(summary, 18, ViewFactory.dividerColor, 0);
        headerSummary.setSingleLine(true);
        header.addView(headerSummary);
        // The header is full width (-1) and a fixed 44dp tall.
        visible.addView(header, new LinearLayout.LayoutParams(
                -1,
                AppUtils.dpToPx(activity, 44)));

        // One line is added per session, in the order the day's samples list holds them.
        for (ChargeSession item : day.samples) {
            LinearLayout row = styles.horizontal();
            row.setPaddingRelative(
                    AppUtils.dpToPx(activity, 2),
                    0,
                    AppUtils.dpToPx(activity, 2),
                    0);
            // The pressed entry must be added before the empty state set, because
            // StateListDrawable uses the first matching entry and an empty set matches every
            // state.
            StateListDrawable pressed = new StateListDrawable();
            pressed.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(ViewFactory.whiteWithAlpha(20)));
            pressed.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            row.setBackground(pressed);
            row.setClickable(true);
            // A tap on the line hands this session and the builder to ChargingDetailsListener.
            row.setOnClickListener(new ChargingDetailsListener(builder, item));

            // The badge background and icon colour both follow item.partial, switching from the
            // charging colours to the partial colours.
            FrameLayout badge = new FrameLayout(activity);
            badge.setBackground(AppUtils.roundedBackground(
                    item.partial ? ViewFactory.partialBackground : ViewFactory.chargingBackground,
                    24, activity));
            Kit.IconView badgeIcon = new Kit.IconView(activity, 4,
                    item.partial ? ViewFactory.partialColor : ViewFactory.chargingColor);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    AppUtils.dpToPx(activity, 26),
                    AppUtils.dpToPx(activity, 26));
            iconParams.gravity = Gravity.CENTER;
            badge.addView(badgeIcon, iconParams);
            row.addView(badge, new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(activity, 48),
                    AppUtils.dpToPx(activity, 48)));

            // A new HH:mm formatter is created for each line.
            DateFormatter sessionTime = new DateFormatter("HH:mm");
            LinearLayout timeColumn = styles.vertical();
            timeColumn.setPaddingRelative(AppUtils.dpToPx(activity, 14), 0, 0, 0);
            TextView times = styles.text("", 22, ViewFactory.accentLight, 1);
            // An ended session passes its endTime. A session still running passes 0 as the end,
            // together with "...".
            times.setText(AppUtils.formatDateRange(
                    sessionTime,
                    item.startTime,
                    item.ended ? item.endTime : 0,
                    "..."));
            times.setSingleLine(true);
            timeColumn.addView(times);
            LinearLayout statusInline = styles.horizontal();
            // Only a running session gets the pulsing indicator: 8dp square, with an 8dp end
            // margin before the duration text.
            if (!item.ended) {
                LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(activity, 8),
                        AppUtils.dpToPx(activity, 8));
                indicatorParams.setMarginEnd(AppUtils.dpToPx(activity, 8));
                statusInline.addView(
                        AppUtils.createPulseView(activity, ViewFactory.chargingColor,
                                Strings.translate("Charging")),
                        indicatorParams);
            }
            // The duration uses chargingColor while the session runs and dividerColor once it has
            // ended.
            TextView dur = styles.text(
                    AppUtils.formatDuration(item.elapsedSeconds()),
                    18,
                    item.ended ? ViewFactory.dividerColor : ViewFactory.chargingColor,
                    0);
            dur.setSingleLine(true);
            statusInline.addView(dur);
            // Partial sessions get an 18dp icon after the duration, with a translated content
            // description for accessibility.
            if (item.partial) {
                View partialIcon = new Kit.IconView(activity, 1, ViewFactory.partialColor);
                partialIcon.setContentDescription(Strings.translate("Partial"));
                LinearLayout.LayoutParams partialParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(activity, 18),
                        AppUtils.dpToPx(activity, 18));
                partialParams.setMarginStart(AppUtils.dpToPx(activity, 8));
                statusInline.addView(partialIcon, partialParams);
            }
            timeColumn.addView(statusInline);
            // This column and the level and value columns take their layout from
            // builder.columnParams with 228, 190 and 150.
            row.addView(timeColumn, builder.columnParams(228));

            LinearLayout levelColumn = styles.vertical();
            // The arrow points left when Strings.isRtl is set and right otherwise, so it runs from
            // start to end SoC in reading order, e.g. "20.0% → 80.0%".
            TextView levels = styles.text(
                    AppUtils.formatDouble(item.startSoc, "%.1f") + "% "
                            + (Strings.isRtl ? "\u2190" : "\u2192") + " "
                            + AppUtils.formatDouble(item.endSoc, "%.1f") + "%",
                    22,
                    ViewFactory.accentLight,
                    2);
            levels.setSingleLine(true);
            levelColumn.addView(levels);
            Kit.RangeBar bar = new Kit.RangeBar(activity);
            bar.setRange(item.startSoc, item.endSoc, ViewFactory.rangeBarColor);
            // In portrait the bar fills the column width and the column gets 14dp start padding.
            // Otherwise the bar is a fixed 140dp wide.
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    AppUtils.isPortrait(activity) ? -1 : AppUtils.dpToPx(activity, 140),
                    AppUtils.dpToPx(activity, 6));
            barParams.topMargin = AppUtils.dpToPx(activity, 5);
            levelColumn.addView(bar, barParams);
            if (AppUtils.isPortrait(activity)) {
                levelColumn.setPaddingRelative(AppUtils.dpToPx(activity, 14), 0, 0, 0);
            }
            row.addView(levelColumn, builder.columnParams(190));

            TextView valueText = styles.text("", 26, ViewFactory.accentLight, 2);
            // show_cost defaults to false. When it is on, the text is the session cost, or "--"
            // for NaN. When it is off, it is ratioOrNaN of the estimated amount and distanceRate,
            // rounded to whole km, or "--" for NaN. Digits are scaled by 0.9/1.3, about 0.69.
            if (AppUtils.getPrefs(activity).getBoolean("show_cost", false)) {
                double cost = Costs.sessionCost(capacity, item, activity);
                valueText.setText(Double.isNaN(cost)
                        ? "--"
                        : ViewFactory.scaleDigits(Costs.formatPriceWithCurrency(activity, cost), 0.9f / 1.3f));
            } else {
                double range = TripUtils.ratioOrNaN(item.estimateAmount(capacity), builder.distanceRate);
                valueText.setText(Double.isNaN(range)
                        ? "--"
                        : ViewFactory.scaleDigits(
                                Strings.format("%s km", AppUtils.formatDouble(range, "%.0f")), 0.9f / 1.3f));
            }
            valueText.setSingleLine(true);
            if (AppUtils.isPortrait(activity)) {
                // Portrait shrinks the value text to 20.8sp and adds 8dp start padding. The label
                // below gets the same treatment.
                valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.800001f);
                valueText.setPaddingRelative(AppUtils.dpToPx(activity, 8), 0, 0, 0);
            }
            row.addView(valueText, builder.columnParams(150));

            // An empty typeLabel is shown as "--".
            TextView labelText = styles.text(
                    item.typeLabel().isEmpty() ? "--" : item.typeLabel(),
                    22,
                    ViewFactory.accentLight,
                    1);
            labelText.setSingleLine(true);
            if (AppUtils.isPortrait(activity)) {
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.800001f);
                labelText.setPaddingRelative(AppUtils.dpToPx(activity, 8), 0, 0, 0);
            }
            // The label has width 0, so it takes a share of the leftover width by weight: 80 in
            // portrait, 1 otherwise.
            row.addView(labelText, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    AppUtils.isPortrait(activity) ? 80 : 1));
            row.addView(new Kit.IconView(activity, 10, ViewFactory.dividerColor), new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(activity, 22),
                    AppUtils.dpToPx(activity, 22)));

            // Each line is stacked under a 1px rule in its own vertical container. The line has
            // height 0 with weight 1, so it fills the 64dp slot minus the rule.
            View rule = new View(activity);
            rule.setBackgroundColor(ViewFactory.overlayTint);
            LinearLayout row21 = styles.vertical();
            row21.addView(rule, new LinearLayout.LayoutParams(
                    -1,
                    1));
            row21.addView(row, new LinearLayout.LayoutParams(
                    -1,
                    0,
                    1));
            visible.addView(row21, new LinearLayout.LayoutParams(
                    -1,
                    AppUtils.dpToPx(activity, 64)));
        }
        // The card is full width (-1) and wraps its height (-2).
        row1.addView(visible, new LinearLayout.LayoutParams(-1, -2));
        return row1;
        }
 default: {
            // The controller supplies styles, activity, cell and columnParams for the trip layout.
            // Both fields are cast here.
            Controller controller = (Controller) host;
    TimestampedList<TripStats> day = (TimestampedList<TripStats>) rows.get(position);
    ViewFactory styles = (ViewFactory) controller.styles;
    MainActivity activity = (MainActivity) controller.activity;
    double distance = 0;
        double fuel = 0;
        boolean hasCost = false;
        // Distance is summed from every trip. The second total depends on show_cost: with it on,
        // trip costs are summed; with it off, energyUsed() is summed, and the header prints that
        // total with a kWh unit. NaN values are skipped, and hasCost stays false only when every
        // trip gave NaN.
        for (TripStats item : day.samples) {
            distance += item.distanceKm;
            double value = AppUtils.getPrefs(activity).getBoolean("show_cost", false)
                    ? Costs.totalCost(item, activity)
                    : item.energyUsed();
            if (!Double.isNaN(value)) {
                fuel += value;
                hasCost = true;
            }
        }
        // summary is null when no trip gave a non-NaN value. Otherwise it is the summed cost with
        // currency, or the summed energy with one decimal and kWh.
        String summary = hasCost
                ? (AppUtils.getPrefs(activity).getBoolean("show_cost", false)
                    ? Costs.formatPriceWithCurrency(activity, fuel)
                    : Strings.format("%s kWh", AppUtils.formatDouble(fuel, "%.1f")))
                : null;
        // For a single trip, a non-NaN displayPercentUsed is formatted with formatRangeOffset and
        // placed before the total. If both are missing the text is "". For several trips,
        // distances of 12.4, 20.1 and 9.8 give "3 trips, 42 km", followed by a separator and the
        // total if there is one.
        if (day.samples.size() == 1) {
            double amount = day.samples.get(0).displayPercentUsed();
            String value = Double.isNaN(amount) ? null : AppUtils.formatRangeOffset(amount);
            summary = value == null ? (summary == null ? "" : summary)
                    : (summary == null ? value : value + Strings.separator() + summary);
        } else {
            summary = Strings.format(
                    "%1$d trips, %2$s km",
                    day.samples.size(),
                    AppUtils.formatDouble(distance, "%.0f"))
                    + (summary == null ? "" : Strings.separator() + summary);
        }

        LinearLayout row1 = new LinearLayout(activity);
        row1.setPadding(0, 0, 0, AppUtils.dpToPx(activity, 12));
        LinearLayout visible = styles.card();
        visible.setPaddingRelative(
                AppUtils.dpToPx(activity, 14),
                AppUtils.dpToPx(activity, 4),
                AppUtils.dpToPx(activity, 14),
                AppUtils.dpToPx(activity, 6));

        LinearLayout header = styles.horizontal();
        header.setPaddingRelative(
                AppUtils.dpToPx(activity, 2),
                0,
                AppUtils.dpToPx(activity, 2),
                0);
        TextView headerDate = styles.text(
                timeFormat.format2(new Date(day.startTime)),
                22, ViewFactory.accentLight, 1);
        headerDate.setSingleLine(true);
        header.addView(headerDate, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView headerFuel = styles.text(summary, 18, ViewFactory.dividerColor, 0);
        headerFuel.setSingleLine(true);
        header.addView(headerFuel);
        visible.addView(header, new LinearLayout.LayoutParams(
                -1,
                AppUtils.dpToPx(activity, 44)));

        for (TripStats item : day.samples) {
            LinearLayout row = styles.horizontal();
            row.setPaddingRelative(
                    AppUtils.dpToPx(activity, 2),
                    0,
                    AppUtils.dpToPx(activity, 2),
                    0);
            StateListDrawable pressed = new StateListDrawable();
            pressed.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(ViewFactory.whiteWithAlpha(20)));
            pressed.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            row.setBackground(pressed);
            row.setClickable(true);
            // A tap opens DialogClickListener with the controller, this trip and 1.
            row.setOnClickListener(new DialogClickListener(controller, item, 1));

            View rule = new View(activity);
            rule.setBackgroundColor(ViewFactory.overlayTint);

            // A NaN score sets the ring value to 0, but the label and colour are still derived
            // from the raw score.
            final double score = Costs.tripScore(item);
            RingView ring = new RingView(activity, 4.8f, 18, 10);
            // The track colour is changed after construction, so invalidate forces the ring to
            // redraw with it.
            ring.trackPaint.setColor(ViewFactory.whiteWithAlpha(23));
            ring.invalidate();
            ring.setValue(
                    Double.isNaN(score) ? 0 : score,
                    AppUtils.formatDouble(score, "%.0f"),
                    ViewFactory.colorForValue(score));
            row.addView(ring, new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(activity, 48),
                    AppUtils.dpToPx(activity, 48)));

            DateFormatter tripTime = new DateFormatter("HH:mm");
            LinearLayout timeColumn = styles.vertical();
            timeColumn.setPaddingRelative(AppUtils.dpToPx(activity, 14), 0, 0, 0);
            TextView times = styles.text("", 22, ViewFactory.accentLight, 1);
            // An unfinished trip passes 0 as the end time with "...". Its pulse indicator and
            // duration use recordingColor instead of dividerColor.
            times.setText(AppUtils.formatDateRange(
                    tripTime,
                    item.startMillis,
                    item.finished ? item.endMillis : 0,
                    "..."));
            times.setSingleLine(true);
            timeColumn.addView(times);
            LinearLayout statusInline = styles.horizontal();
            if (!item.finished) {
                LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(activity, 8),
                        AppUtils.dpToPx(activity, 8));
                indicatorParams.setMarginEnd(AppUtils.dpToPx(activity, 8));
                statusInline.addView(
                        AppUtils.createPulseView(activity, ViewFactory.recordingColor,
                                Strings.translate("Recording")),
                        indicatorParams);
            }
            TextView dur = styles.text(
                    AppUtils.formatDuration(item.effectiveDurationSeconds()),
                    18,
                    item.finished ? ViewFactory.dividerColor : ViewFactory.recordingColor,
                    0);
            dur.setSingleLine(true);
            statusInline.addView(dur);
            timeColumn.addView(statusInline);
            row.addView(timeColumn, controller.columnParams(228));

            // Distance is shown with one decimal and km in a controller cell created with 128.
            // Consumption and SoC use cells created with 190 and 122.
            TextView distTV = controller.cell(
                    ViewFactory.scaleDigits(Strings.format("%s km", AppUtils.formatDouble(item.distanceKm, "%.1f")), 0.9f / 1.3f),
                    128);
            row.addView(distTV);
            // Consumption is read once, before the branch, and a NaN value is shown as "--".
            double consumption = item.consumption();
            // Always true: the stacked energy/litres column is never shown.
            if (Double.isNaN(Double.NaN)) {
                TextView fuelCell = controller.cell(
                        Double.isNaN(consumption)
                                ? "--"
                               : ViewFactory.scaleDigits(
                                        AppUtils.formatDouble(consumption, "%.1f") + " " + Strings.text("kWh/100km"),
                                        0.9f / 1.3f),
                        190);
                row.addView(fuelCell);
            } else {
                LinearLayout fuelColumn = styles.vertical();

                TextView fuelTV = styles.text(
                        "",
                        20,
                        ViewFactory.accentLight,
                        2
                );
                fuelTV.setText(
                        Double.isNaN(consumption)
                                ? "--"
                                : ViewFactory.scaleDigits(
                                AppUtils.formatDouble(consumption, "%.1f") + " " + Strings.translate("kWh"),
                                0.9f
                        )
                );
                fuelTV.setSingleLine(true);

                TextView fuelTVL = styles.text(
                        "",
                        20,
                        ViewFactory.accentLight,
                        2
                );
                fuelTVL.setText(ViewFactory.scaleDigits(
                        Strings.format("%s L", AppUtils.formatDouble(Double.NaN, "%.1f")),
                        0.9f
                ));
                fuelTVL.setSingleLine(true);

                fuelColumn.addView(fuelTV);
                fuelColumn.addView(fuelTVL);

                row.addView(fuelColumn, controller.columnParams(190));
            }
            // The SoC used is shown as a whole-number percentage, or "--" when it is NaN.
            double socUsed = item.socUsed();
            TextView dif = controller.cell(
                    Double.isNaN(socUsed)
                            ? "--"
                            : ViewFactory.scaleDigits(
                            AppUtils.formatDouble(socUsed, "%.0f") + "%",
                            0.9f / 1.3f
                    ),
                    122
            );
            row.addView(dif);
            TextView fuelDiffTV = styles.text(
                    "",
                    26,
                    ViewFactory.accentLight,
                    2
            );

            // diffText stays "--" unless the chosen source gives a non-NaN value.
            CharSequence diffText = "--";

            boolean showCost =
                    AppUtils.getPrefs(activity).getBoolean("show_cost", false);

            // When show_cost is on, the column shows totalCost with currency. When it is off, it
            // shows displayPercentUsed rounded and suffixed with km.
            if (showCost) {
                double cost = Costs.totalCost(item, activity);

                if (!Double.isNaN(cost)) {
                    diffText = ViewFactory.scaleDigits(
                            Costs.formatPriceWithCurrency(activity, cost),
                            0.9f / 1.3f
                    );
                }
            } else {
                double fuelDiff = item.displayPercentUsed();

                if (!Double.isNaN(fuelDiff)) {
                    diffText = ViewFactory.scaleDigits(
                            Strings.format("%s km",
                                    AppUtils.formatDouble(fuelDiff, "%.0f")),
                            0.9f / 1.3f
                    );
                }
            }

            fuelDiffTV.setText(diffText);
            fuelDiffTV.setSingleLine(true);

            LinearLayout.LayoutParams fuelDiffParams =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    );
            // The last text column has width 0 and weight 1, so it takes the remaining width
            // before the 22dp trailing icon.
            row.addView(fuelDiffTV, fuelDiffParams);
            row.addView(new Kit.IconView(activity, 10, ViewFactory.dividerColor), new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(activity, 22),
                    AppUtils.dpToPx(activity, 22)));

            // Each trip line is wrapped like the session lines: a 1px rule over a line that fills
            // the rest of a 64dp slot.
            LinearLayout row21 = styles.vertical();
            row21.addView(rule, new LinearLayout.LayoutParams(
                    -1,
                    1));
            row21.addView(row, new LinearLayout.LayoutParams(
                    -1,
                    0,
                    1));
            visible.addView(row21, new LinearLayout.LayoutParams(
                    -1,
                    AppUtils.dpToPx(activity, 64)));
        }
        row1.addView(visible, new LinearLayout.LayoutParams(-1, -2));
        return row1;
        }
} }
}
