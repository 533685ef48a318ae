/*
 * Builds the cards of a trip detail screen from one TripStats. selectTab stores the chosen tab,
 * restyles the tab views and their indicators, then calls buildSummary. buildSummary clears
 * summaryLayout and fills it with tab 0's energy cards, or hands off to buildTripCards for tab 1
 * and buildAdvice for tab 2. Cards come from createStat and buildCard, and addRow packs them two
 * to a horizontal row, while addTip adds full-width cards. The caller must assign tabViews,
 * tabIndicators and summaryLayout before selectTab or buildSummary runs; samples, fallbackKwhPerKm
 * and chargePowerKw feed optional cards, which a null or NaN value hides.
 */
package com.torbemex;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ConsumptionStats;
import unnamed.Costs;
import unnamed.DateFormatter;
import unnamed.Strings;
import unnamed.TripStats;
import unnamed.TripUtils;
import unnamed.ViewFactory;

public final class TripSummaryBuilder {

    public final MainActivity activity;
    public final ViewFactory   styles;

    public final TextView titleView;
    /**
     * Assigned from outside; selectTab indexes this array and tabIndicators by the same position,
     * so both must be set before it runs.
     */
    public TextView[] tabViews;
    public View[] tabIndicators;

    /**
     * The container that every build method clears or appends to; it must be assigned before
     * buildSummary, which starts by removing all its children.
     */
    public LinearLayout summaryLayout;

    public final TripStats trip;

    /**
     * Set from outside and read only by the braking card, when the trip's own kWh per km can't be
     * used.
     */
    public double fallbackKwhPerKm = Double.NaN;
    /**
     * Charging power for the recharge-time card; a NaN, zero or negative value hides that card,
     * and the value is also printed in its label.
     */
    public double chargePowerKw    = Double.NaN;

    /**
     * Each entry is read with the time in milliseconds at index 0 and the altitude at index 3;
     * null leaves no altitude trend, so no climb card.
     */
    public ArrayList<double[]> samples;

    /** The tab whose cards buildSummary builds: 0 Consumption, 1 Trip, 2 Driving advice. */
    public int tab;

    /** Time driven at 100 km/h or more; filled in once the samples are loaded. */
    public final TextView fastTimeText;

    /**
     * tabViews, tabIndicators and summaryLayout stay null here; only the two text views are made
     * up front, so fastTimeText exists before any tab is built.
     */
    public TripSummaryBuilder(MainActivity activity, TripStats trip) {
        this.activity = activity;
        this.trip = trip;
        this.styles = new ViewFactory(activity, 1.0f);
        this.titleView = styles.createText("...", 26, ViewFactory.accentLight, 2);
        this.fastTimeText = styles.createText("--", 26, ViewFactory.accentLight, 2);
    }
    
    /**
     * The content keeps full width at its own height, with 16 dp of empty space below the last
     * card, and the column fills the frame.
     */
    public final View wrapInFrame(LinearLayout content) {
        FitFrame frame = new FitFrame(activity);

        LinearLayout column = styles.createColumn();

        column.addView(content, new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT,
           LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        View spacer = new View(activity);
        column.addView(spacer, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(activity, 16)
        ));

        frame.addView(column, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        return frame;
    }

    /**
     * The index is saved before restyling, and the tab's cards are built after. An index outside
     * the array range leaves every tab unselected. tabIndicators must be at least as long as tabViews.
     */
    public final void selectTab(int tabIndex) {
        AppUtils.saveUiState(activity, "detail.tab", tabIndex);
        for (int i = 0; i < tabViews.length; i++) {
            boolean selected = i == tabIndex;

            tabViews[i].setTextColor(selected
                    ? ViewFactory.primaryColor
                    : ViewFactory.dividerColor);

            tabViews[i].setBackground(
                    AppUtils.roundedBackground(
                            selected ? ViewFactory.selectedChipColor : Color.TRANSPARENT,
                            24,
                            activity)
            );

            // INVISIBLE rather than GONE keeps each indicator's space, so the tab row does not
            // shift when the selection moves.
            tabIndicators[i].setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
        // buildSummary picks its cards from tab, so tab has to be set before that call.
        tab = tabIndex;
        buildSummary();
    }

    /**
     * The value view starts at size 26 in the given color; buildCard then lets it shrink to 18/26
     * of that size to fit.
     */
    public final LinearLayout createStat(int color, CharSequence value, String label) {
        TextView valueView = styles.createText("", 26, color, 2);

        valueView.setText(value);
        return buildCard(valueView, label);
    }

    /**
     * Places exactly two cards with weight 1 each, so they split the row width equally, with a 6
     * dp start margin on b as the gap. Padding is reset to 10/7 dp, tighter than the 14/7 dp from
     * buildCard.
     */
    public final LinearLayout pairRow(LinearLayout a, LinearLayout b) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (LinearLayout card : new LinearLayout[]{ a, b }) {
            card.setPaddingRelative(
                    AppUtils.dpToPx(activity, 10),
                    AppUtils.dpToPx(activity, 7),
                    AppUtils.dpToPx(activity, 10),
                    AppUtils.dpToPx(activity, 7));

            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            if (card == b) p.setMarginStart(AppUtils.dpToPx(activity, 6));
            row.addView(card, p);
        }
        return row;
    }

    /**
     * Fills rows two cards at a time: if the last child of parent has fewer than two children the
     * card joins it, otherwise a new row starts. Example: cards 1, 2, 3 give rows [1, 2] and [3].
     * Every child of parent is cast to LinearLayout; a pairRow or an addTip card has two children,
     * so it counts as a full row.
     */
    public final void addRow(LinearLayout parent, LinearLayout stat) {
        int n = parent.getChildCount();
        LinearLayout lastRow = n == 0 ? null : (LinearLayout) parent.getChildAt(n - 1);
        if (lastRow != null && lastRow.getChildCount() < 2) {
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            p.setMarginStart(AppUtils.dpToPx(activity, 6));
            lastRow.addView(stat, p);
            return;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 2 makes a lone card take half the width instead of stretching across the
        // row.
        row.setWeightSum(2f);
        LinearLayout.LayoutParams rp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin goes only between rows, never above the first.
        if (n > 0) rp.topMargin = AppUtils.dpToPx(activity, 6);
        parent.addView(row, rp);
        row.addView(stat, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    public final void buildSummary() {
        summaryLayout.removeAllViews();
        if (tab == 1) {
            buildTripCards();
            return;
        }
        if (tab == 2) {
            buildAdvice();
            return;
        }
        // The cost uses effectiveEnergyUsed, while the energy card below shows energyUsed.
        double usedKwh = trip.effectiveEnergyUsed();
        double fuelLitres = 0.0;
        double fuelCost;
        if (Double.isNaN(fuelLitres)) {
            fuelCost = Double.NaN;
        } else {
            double fuelPrice = AppUtils.getDoublePref(activity, "price_fuel");
            fuelCost = (Double.isNaN(fuelPrice) ? 0.0 : fuelPrice) * fuelLitres;
        }
        double cost;
        // Cost is NaN only when both parts are NaN; a single NaN part counts as 0.
        if (Double.isNaN(usedKwh) && Double.isNaN(fuelCost)) {
            cost = Double.NaN;
        } else {
            cost = (Double.isNaN(usedKwh) ? 0.0 : Costs.electricityPrice(activity) * usedKwh)
                    + (Double.isNaN(fuelCost) ? 0.0 : fuelCost);
        }

        // Stays "--" for a NaN cost or a trip under 0.5 km. Example: a cost of 3.00 over 20 km
        // gives 3.00 / 20 * 100 = 15.00 per 100 km.
        String km100Display = "--";
        if (!Double.isNaN(cost) && !(trip.distanceKm < 0.5)) {
            km100Display = Strings.combine(Costs.formatPrice(activity, cost / trip.distanceKm * 100.0)
                    + " " + AppUtils.getPriceCurrency(activity),
                    Strings.localize("100km"));
        }

        double elecUsedKwh = trip.energyUsed();
        addRow(summaryLayout, createStat(ViewFactory.accentLight,
                ViewFactory.scaleDigits(Strings.format("%s kWh", AppUtils.formatDouble(elecUsedKwh, "%.1f")),
                        18f / 26f), Strings.localize("Energy used")));

        double consumption = trip.consumption();
        addRow(summaryLayout, createStat(ViewFactory.accentLight,
                ViewFactory.scaleDigits(Strings.format("%s kWh/100km", AppUtils.formatDouble(consumption, "%.1f")),
                        18f / 26f), Strings.localize("Consumption")));

        LinearLayout tempStat = null;

        // averageTemperature only decides whether the card exists and stands in for a missing last
        // temperature; the card shows the first and last values.
        double tempEnd = trip.averageTemperature;
        if (!Double.isNaN(tempEnd)) {
            double tempStart = trip.firstTemperature;
            double tempNow = Double.isNaN(trip.lastTemperature) ? tempEnd : trip.lastTemperature;

            String tempValue;

            // Example: 4.4 and 3.6 both round to 4 and show "4 °C", while 2.0 and 5.0 show "2 → 5
            // °C".
            if (Double.isNaN(tempStart) || Math.round(tempStart) == Math.round(tempNow)) {
                tempValue = AppUtils.formatDouble(tempNow, "%.0f") + " °C";
            } else {
                tempValue = AppUtils.formatDouble(tempStart, "%.0f")
                        + " → "
                        + AppUtils.formatDouble(tempNow, "%.0f")
                        + " °C";
            }
            tempStat = createStat(ViewFactory.accentLight,
                    ViewFactory.scaleDigits(Strings.localizeMixed(tempValue), 18f / 26f),
                    Strings.localize("Outside temperature"));
        }

        double trend = Double.NaN;
        // Keeps samples with at least four values and a non-NaN altitude above 0.01 in magnitude,
        // so zero readings are dropped.
        if (samples != null) {
            ArrayList<double[]> alt = new ArrayList<>();
            for (double[] s : samples) {
                if (s.length > 3 && Math.abs(s[3]) > 0.01d && !Double.isNaN(s[3]))
                    alt.add(s);
            }
            // At least two kept samples spanning 120000 ms or more are needed. t0 and t1 are the
            // first and last kept samples, so the list is read as being in time order.
            if (alt.size() >= 2) {
                double t0 = alt.get(0)[0];
                double t1 = alt.get(alt.size() - 1)[0];
                double dur = t1 - t0;

                if (!(dur < 120000d)) {
                    // Compare the median altitude of the first and last minute
                    ArrayList<Double> startAltitudes = new ArrayList<>();
                    ArrayList<Double> endAltitudes = new ArrayList<>();
                    for (double[] s : alt) {
                        if (s[0] <= t0 + 60000d) startAltitudes.add(s[3]);
                        if (s[0] >= t1 - 60000d) endAltitudes.add(s[3]);
                    }
                    // Medians ignore single spikes: start altitudes 100, 102 and 180 give 102, and
                    // end altitudes 150, 151 and 149 give 150, so the trend is +48 m.
                    trend = TripUtils.median(endAltitudes) - TripUtils.median(startAltitudes);
                }
            }
        }

        // Without a trend, the temperature card goes through addRow on its own.
        if (Double.isNaN(trend)) {
            if (tempStat != null) {
                addRow(summaryLayout, tempStat);
            }
        } else {
            String label = Strings.localize(trend >= 0 ? "Net climb" : "Net descent");
            LinearLayout stat = createStat(ViewFactory.accentLight,
                    ViewFactory.scaleDigits(Strings.format("%d m", Math.round(Math.abs(trend))),
                            18f / 26f), label);
            if (tempStat == null) addRow(summaryLayout, stat);
            else {
                // The pair is a full row of its own, so the next card starts a new row.
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.topMargin = AppUtils.dpToPx(activity, 6);
                summaryLayout.addView(pairRow(stat, tempStat), rp);
            }

            // The flat-road figure needs a usable kWh, at least 1 km, and a height change of at
            // least 10 m.
            double kWh = trip.effectiveEnergyUsed(), dist = trip.distanceKm;
            double flatPer100 = Double.NaN;
            if (!Double.isNaN(kWh) && !Double.isNaN(trend) && !(dist < 1.0)
                    && !(Math.abs(trend) < 10d)) {
                // Remove the energy spent on (or regained from) the height change
                double climbKwh = 18639.0 * trend / 3.6e6;
                // Example: a trend of 100 m gives climbKwh 18639 * 100 / 3.6e6 = 0.51775, divided
                // by 0.88 = 0.588; with 10 kWh over 50 km that is (10 - 0.588) / 50 * 100 = 18.82.
                // At -100 m, -0.51775 * 0.75 = -0.388, giving 20.78. Math.max stops a negative
                // result.
                flatPer100 = Math.max(0, kWh - (trend >= 0 ? climbKwh / 0.88 : climbKwh * 0.75)) / dist * 100.0;
            }
            if (!Double.isNaN(flatPer100)) {
                addRow(summaryLayout, createStat(ViewFactory.accentLight,
                        ViewFactory.scaleDigits("≈ "
                        + Strings.format("%s kWh/100km", AppUtils.formatDouble(flatPer100, "%.1f")),
                        18f / 26f), Strings.localize("On a flat road")));
            }
        }

        // NaN from clampedDifference hides the braking card.
        double recovered = TripStats.clampedDifference(trip.startRegen, trip.endRegen);
        if (!Double.isNaN(recovered)) {
            double kWh = trip.effectiveEnergyUsed();
            double dist = trip.distanceKm;
            // If the trip's own ratio is unusable, the code uses fallbackKwhPerKm, which starts as
            // NaN.
            double kwhPerKm = (!Double.isNaN(kWh)
                    && dist >= 1.0 && kWh > 0)
                    ? kWh / dist
                    : fallbackKwhPerKm;
            // Example: a trip using 15 kWh over 100 km gives 0.15 kWh/km, against which 2.0 kWh
            // recovered is about 13 km.
            double recoveredKm = TripUtils.ratioOrNaN(recovered, kwhPerKm);
            // When recoveredKm is NaN, the label gets no "≈ km" suffix.
            addRow(summaryLayout, createStat(ViewFactory.accentLight,
                    ViewFactory.scaleDigits(Strings.format("%s kWh", AppUtils.formatDouble(recovered, "%.1f")),
                            18f / 26f),
                    Strings.localize("Recovered by braking")
                            + (Double.isNaN(recoveredKm)
                            ? ""
                            : " · ≈ " + Strings.format("%s km", AppUtils.formatDouble(recoveredKm, "%.0f")))));
        }

        double chargeMin = Double.NaN;
        double dischargeKwh = trip.energyUsed();
        double power = chargePowerKw;
        // The fourth test also rescales: once the 0.05 kWh floor passes, the assignment multiplies
        // dischargeKwh by 1.1. Example: 11 kWh becomes 12.1 kWh, and at 50 kW that is 12.1 / 50 *
        // 60 = 14.52 minutes.
        if (!Double.isNaN(dischargeKwh) && !(dischargeKwh < 0.05)
                && !Double.isNaN(dischargeKwh = dischargeKwh * 1.1)
                && !Double.isNaN(power) && !(power <= 0)) {
            chargeMin = Math.max(0, dischargeKwh) / power * 60.0;
        }

        if (!Double.isNaN(chargeMin)) {
            // Rounded to whole seconds with a one-minute floor: 14.52 minutes gives 871 s, and 0.3
            // minutes gives 60 s.
            long seconds = Math.max(60L, Math.round(chargeMin * 60));
            addRow(summaryLayout, createStat(ViewFactory.accentLight,
                    ViewFactory.scaleDigits("≈ " + AppUtils.formatDuration(seconds),
                            18f / 26f),
                    Strings.localize("Charging to put it back") + " · "
                            + Strings.format("%s kW", AppUtils.formatDouble(chargePowerKw, "%.1f"))));
        }

        double parkedKwh = trip.energyAboveCap();
        // Parked time is 0 unless durationCapSeconds is set.
        long parkedSec = Double.isNaN(trip.durationCapSeconds)
                ? 0 : Math.max(0L, trip.durationSeconds() - trip.effectiveDurationSeconds());
        // Shown from 10 minutes parked or 0.5 kWh above the cap; a NaN parkedKwh fails the >=
        // test, so only the time can bring the card in, and its value then reads "--".
        if (parkedSec >= 600L || parkedKwh >= 0.5) {
            addRow(summaryLayout, createStat(ViewFactory.accentLight,
                    ViewFactory.scaleDigits(Double.isNaN(parkedKwh)
                            ? "--" : Strings.format("%s kWh", AppUtils.formatDouble(parkedKwh, "%.1f")),
                            18f / 26f),
                    Strings.localize("While parked") + " · " + AppUtils.formatDuration(parkedSec)));
        }

        // Off unless the show_cost preference is on; it shows the per-100 km figure computed at
        // the top.
        if (AppUtils.getPrefs(activity).getBoolean("show_cost", false)) {
            addRow(summaryLayout, createStat(ViewFactory.accentLight,
                    km100Display, Strings.localize("Cost")));
        }
    }

    /** The Trip tab: distance, times, speeds, battery, odometer and the time at 100 km/h or more. */
    public final void buildTripCards() {
        addRow(summaryLayout, createStat(ViewFactory.accentLight, ViewFactory.scaleDigits(
                Strings.format("%s km", AppUtils.formatDouble(trip.distanceKm, "%.1f")), 18f / 26f),
                Strings.localize("Distance")));
        // While the trip is still recording, 0 is passed as the end, together with the "Recording"
        // text.
        addRow(summaryLayout, createStat(ViewFactory.accentLight, AppUtils.formatDateRange(new DateFormatter("HH:mm"),
                trip.startMillis, trip.finished ? trip.endMillis : 0, Strings.translate("Recording")),
                Strings.localize("Start and end")));
        addRow(summaryLayout, createStat(ViewFactory.accentLight,
                ViewFactory.scaleDigits(AppUtils.formatDuration(trip.effectiveDurationSeconds()), 18f / 26f),
                Strings.localize("Drive time")));
        if (!Double.isNaN(trip.durationCapSeconds)) {
            addRow(summaryLayout, createStat(ViewFactory.accentLight, ViewFactory.scaleDigits(AppUtils.formatDuration(
                    Math.max(0L, trip.durationSeconds() - trip.effectiveDurationSeconds())), 18f / 26f),
                    Strings.localize("While parked")));
        }
        // averageSpeedKmh gives 0 with 5 s or less of moving time, and maxSpeed stays 0 unread.
        addRow(summaryLayout, createStat(ViewFactory.accentLight, ViewFactory.scaleDigits(Strings.format("%s km/h",
                AppUtils.formatDouble(trip.movingSeconds > 5.0 ? trip.averageSpeedKmh() : Double.NaN, "%.0f")), 18f / 26f),
                Strings.localize("Average speed")));
        addRow(summaryLayout, createStat(ViewFactory.accentLight, ViewFactory.scaleDigits(Strings.format("%s km/h",
                AppUtils.formatDouble(trip.maxSpeed > 0.0 ? trip.maxSpeed : Double.NaN, "%.0f")), 18f / 26f),
                Strings.localize("Top speed")));
        addRow(summaryLayout, createStat(ViewFactory.accentLight, fromTo(trip.startSoc, trip.endSoc, "%.1f", "%"),
                Strings.localize("Battery")));
        addRow(summaryLayout, createStat(ViewFactory.accentLight, fromTo(trip.startOdometer, trip.endOdometer, "%.0f", " " + Strings.translate("km")),
                Strings.localize("Odometer")));
        // fastTimeText is one view reused on every rebuild; Android won't add a view that still
        // has a parent, so it is first detached from its old card.
        if (fastTimeText.getParent() != null) ((ViewGroup) fastTimeText.getParent()).removeView(fastTimeText);
        addRow(summaryLayout, buildCard(fastTimeText, Strings.localize("At 100 km/h or more")));
    }

    /** "start → end" with the unit, "--" for a missing side, or "--" alone when both are missing. */
    public final CharSequence fromTo(double start, double end, String pattern, String unit) {
        if (Double.isNaN(start) && Double.isNaN(end)) return "--";
        return ViewFactory.scaleDigits(Strings.localizeMixed(AppUtils.formatDouble(start, pattern) + " → "
                + AppUtils.formatDouble(end, pattern) + unit), 18f / 26f);
    }

    /**
     * The Driving advice tab: a tip for each rule the trip meets, or one line saying there is none.
     * Hard events and the consumption compare as on This Trip (its Behavior card, and its badge
     * against the usual consumption of comparable trips, from 2 % up).
     */
    public final void buildAdvice() {
        if (trip.hardAccelCount > 0) {
            addTip(Strings.translate("Hard acceleration") + Strings.separator() + trip.hardAccelCount,
                    "Speed up gently: a smooth start uses less energy.");
        }
        if (trip.hardBrakeCount > 0) {
            addTip(Strings.translate("Hard braking") + Strings.separator() + trip.hardBrakeCount,
                    "Look further ahead and ease off early: a gentle stop lets braking put energy back.");
        }
        double speed = trip.averageSpeedKmh();
        // 80 km/h is a plain choice: an average as high as this comes from long stretches of fast road.
        if (speed >= 80.0) {
            addTip(Strings.translate("Average speed") + Strings.separator()
                    + Strings.format("%s km/h", AppUtils.formatDouble(speed, "%.0f")),
                    "At high speed the air takes most of the energy: a little slower goes a lot further.");
        }
        // If Costs.isValid fails, usual is NaN, so above is NaN and the usual > 0 test fails,
        // giving no tip. Example: 17.0 against a usual 16.0 gives (17 - 16) / 16 * 100 = 6.25,
        // shown as 6 % above.
        double usual = Costs.isValid(trip) ? ConsumptionStats.recentConsumption(activity.trips, trip, 10) : Double.NaN;
        double above = (trip.consumption() - usual) / usual * 100;
        if (usual > 0 && above >= 2.0) {
            addTip(Strings.format("%s kWh/100km", AppUtils.formatDouble(trip.consumption(), "%.1f")) + Strings.separator()
                    + Strings.format("%s%% above your usual", AppUtils.formatDouble(above, "%.0f")),
                    "Check the tyre pressure and the load, and use the air conditioning sparingly.");
        }
        // Two hours of driving is a plain choice, the usual advice for a break.
        if (trip.effectiveDurationSeconds() >= 7200L) {
            addTip(Strings.translate("Drive time") + Strings.separator() + AppUtils.formatDuration(trip.effectiveDurationSeconds()),
                    "A long drive: take a break every two hours to stay alert.");
        }
        // Each tip goes straight into summaryLayout, and buildSummary clears the layout before
        // calling this, so an empty layout means no rule matched.
        if (summaryLayout.getChildCount() == 0) {
            summaryLayout.addView(styles.createText(Strings.translate("No advice for this trip: it went smoothly."),
                    18, ViewFactory.dividerColor, 0));
        }
    }

    /** A full-width card: the trip's figure, and the tip under it on as many lines as it needs. */
    public final void addTip(String figure, String tip) {
        // The label is child 1 of a buildCard card; turning single-line off again lets a long tip
        // wrap.
        LinearLayout card = createStat(ViewFactory.cautionColor, ViewFactory.scaleDigits(figure, 18f / 26f),
                Strings.localize(tip));
        ((TextView) card.getChildAt(1)).setSingleLine(false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap goes only between cards, never above the first.
        if (summaryLayout.getChildCount() > 0) p.topMargin = AppUtils.dpToPx(activity, 6);
        summaryLayout.addView(card, p);
    }

    /**
     * Returns a rounded column card holding the value view and a smaller grey label. The value is
     * capped to one line and its height is fixed at its full-size measure, so later autosizing can
     * shrink the text without changing the card's height.
     */
    public final LinearLayout buildCard(TextView valueView, String label) {
        LinearLayout card = styles.createColumn();
        card.setBackground(AppUtils.roundedBackground(ViewFactory.toggleBackground, 16, activity));
        card.setPadding(AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 7),
                AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 7));

        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        valueView.setLayoutParams(vlp);
        // Measured before autosize is set up, so vlp.height holds the full-size one-line height.
        valueView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        vlp.height = valueView.getMeasuredHeight();

        float valuePx = valueView.getTextSize();
        // Shrinks in 1 px steps between 18/26 of the current size and the full size. Example: a 52
        // px value may go down to 36 px.
        valueView.setAutoSizeTextTypeUniformWithConfiguration(
                Math.round(valuePx * 18f / 26f), Math.round(valuePx), 1,
                TypedValue.COMPLEX_UNIT_PX);

        // In right-to-left layouts, values mixing Latin text and digits keep left-to-right order
        // and sit at the left, so "12.5 kWh" reads as written; other values use START, which
        // follows the layout direction.
        if (Strings.rtl && AppUtils.isMixedLatinDigits(valueView.getText())) {
            valueView.setTextDirection(View.TEXT_DIRECTION_LTR);
            valueView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else {
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }

        card.addView(valueView);

        // The label is size 18 on one ellipsized line; addTip later turns single-line off for
        // tips.
        TextView labelView = styles.createText(label, 18, ViewFactory.dividerColor, 0);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(labelView);

        return card;
    }
}
