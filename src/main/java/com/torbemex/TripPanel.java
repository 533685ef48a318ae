/*
 * Builds the home page's trip panel once in build() and then repaints it from the recorder's
 * static readings on every refresh(), which ends by calling refreshTrip(). refresh() feeds the big
 * gauge, the dashboard page, the three-gauge page, the status pill, the two badges and the two
 * notice bars from RecorderService.sensorState and currentTrip. It can also queue a reach forecast
 * on AppState.executor and pick a waypoint from AppState.activeSession. refreshTrip() fills the
 * summary from the recording trip or the first saved trip, and starts chart loading on a worker
 * thread. The view fields are dereferenced without null checks, fullGauge excepted, so build()
 * must run before the first refresh(). Nested views draw the consumption bar, the dash counts and
 * the status badges.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ActivityActions;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.ChargeSession;
import unnamed.ChargeTracker;
import unnamed.ConsumptionStats;
import unnamed.Costs;
import unnamed.Festival;
import unnamed.HolidayBadgeDrawable;
import unnamed.HolidayGlyphDrawable;
import unnamed.LocaleFactory;
import unnamed.ReachTask;
import unnamed.RoadPack;
import unnamed.SensorState;
import unnamed.Strings;
import unnamed.TrackState;
import unnamed.TripData;
import unnamed.TripEstimate;
import unnamed.TripStats;
import unnamed.TripUtils;
import unnamed.ViewFactory;

/**
 * Builds and refreshes the trip panel of the home page: the status line,
 * the speed / battery gauge, the live monitor views and the summary of the
 * current or last trip. refresh() redraws it from the recorder's latest
 * readings.
 */
public final class TripPanel {
    /**
     * Used as the Context for every view, for preferences and for dp conversion.
     */
    public final MainActivity activity;
    /**
     * In this file it is only used to reach the saved trip list through actions.activity.trips.
     */
    public final ActivityActions actions;
    /**
     * A single factory, created with a scale of 1f, builds every view on the page.
     */
    public final ViewFactory factory;

    // The active trip, or the latest saved one when nothing is recording.
    public TripStats selectedTrip;

    /**
     * The pill at the top start of the top card; refresh() sets its state level and text before
     * anything else.
     */
    public StatusLine statusLine;
    /**
     * Badge at the top end of the top card, using the location-pin glyph (kind 0).
     */
    public StatusRow gpsRow;
    /**
     * Badge next to the GPS badge, using the car glyph (kind 1).
     */
    public StatusRow connectionRow;
    /**
     * Notice bar for the auto-start warning, shown by refresh() when AppUtils.bootState returns 2.
     */
    public Controller autoStartController;
    /**
     * Notice bar for the vehicle-data link, shown only while the source is GPS only.
     */
    public Controller linkController;

    // Background tint of the panel, tracked so a new drawable is only
    // assigned when the tint actually changes.
    public int lastColor;
    /**
     * A column in portrait and a row in landscape; in portrait build() returns it inside a
     * ScrollView.
     */
    public LinearLayout root;

    public TextView titleText;
    public LinearLayout currentTag;
    public TextView dateText;
    public RingView ringView;
    public TextView distanceText;
    public TextView durationText;
    /**
     * Holds the stats, the lower pager and the cost line. refreshTrip() shows it, or hides it in
     * favour of emptyState when there is no trip to show.
     */
    public LinearLayout summaryBlock;
    public LinearLayout emptyState;
    /**
     * Consumption bar in the energy card; refreshTrip() writes its fractions and colour and
     * repaints it only when one of them changed.
     */
    public BarView barView;
    public LinearLayout batteryContent;
    public LinearLayout energyRow;
    public LinearLayout emptyEnergyRow;
    public TextView consumptionText;
    public LinearLayout deltaBadge;
    public Kit.IconView deltaIcon;
    public TextView deltaValueText;
    public TextView detailText;
    public TextView noteText;
    public TextView footnoteText;
    public TextView hintText;
    /**
     * Second page of the lower pager; refreshTrip() passes it the live cell readings on every
     * call.
     */
    public BatteryCellsView batteryCellsView;
    public LinearLayout noBatteryContent;
    public TextView noBatteryText;
    public TextView batteryPercentText;
    public TextView batteryDeltaText;
    /**
     * The big gauge on the first page of the top card; it shows the battery level or the speed.
     */
    public GaugeView speedGauge;
    public GaugeView smallGauge;
    public DashView dashView;
    /**
     * Only invalidated when non-null; nothing in this class assigns it.
     */
    public FullGaugeView fullGauge;
    /**
     * Last page of the lower pager; redrawn only when AppState.revision changes.
     */
    public ReachRoadView reachRoadView;
    /**
     * Second page of the top card; refresh() passes it the level, range, speed, gear, trip
     * distance, heading and elevation.
     */
    public TriGaugeView triGauge;

    public TextView movingSpeedText;
    public TextView maxSpeedText;
    /**
     * The hard-acceleration count in the behaviour card.
     */
    public RiskCard firstRisk;
    /**
     * The hard-braking count in the behaviour card.
     */
    public RiskCard secondRisk;

    /**
     * Two lines of three equal-width figures each. It becomes INVISIBLE, keeping its space, when
     * the energy, litres, cost and range used are all unknown.
     */
    public LinearLayout costRow;
    public TextView kwhText;
    public TextView litresText;
    public TextView costText;
    public TextView rangeText;
    public TextView chargeText;
    public TextView extraText;
    /**
     * Cached between calls to createBackground and rebuilt only when the festival key changes.
     */
    public HolidayGlyphDrawable holidayGlyph;

    // The trip charts are loaded off the main thread; the trip id and time
    // throttle keep them from being rebuilt on every refresh.
    public int lastReachKey = -1;
    /**
     * Compared with the shown trip's id. A different id starts a new chart load even when the last
     * one is recent.
     */
    public String lastTripId;
    /**
     * The elapsedRealtime when the last load started. For a recording trip a new load needs at
     * least 5000 ms since then.
     */
    public long lastLoadTime;
    /**
     * Set true when a load starts; while it is true, refreshTrip() starts no other load.
     */
    public boolean chartLoading;

    // One chart per time window.
    public final LiveChart[] charts = new LiveChart[6];

    /**
     * Only stores the collaborators; every view is made later by build().
     */
    public TripPanel(MainActivity activity, ActivityActions actions) {
        this.activity = activity;
        this.actions = actions;
        this.factory = new ViewFactory(activity, 1f);
    }

    /**
     * Upper-cases the first character with Locale.US, so the result does not depend on the device
     * locale; for example "fix" gives "Fix". An empty string is returned unchanged, and a null
     * value throws on isEmpty().
     */
    public static String capitalize(String value) {
        if (value.isEmpty()) return value;
        return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
    }

    /**
     * Shrinks {@code text}'s text size, starting from the base size stored
     * in its tag, just enough for it and its padding to fit the parent's
     * inner width, but never below 60% of the base size.
     */
    public static void fitText(TextView text) {
        // Without a parent the available width counts as 0 and the method leaves the size alone.
        // The same happens before the first layout, while the parent's width is still 0.
        View parent = (View) text.getParent();
        int availableWidth = parent == null ? 0
                : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Only views whose tag holds their base size as a Float are resized; createStatBlock and
        // createCards store that tag.
        if (availableWidth <= 0 || !(text.getTag() instanceof Float)) return;
        float baseTextSize = (Float) text.getTag();
        // Measures on a copy of the paint, so trying the base size never changes the size the view
        // is currently drawn with.
        TextPaint paint = new TextPaint(text.getPaint());
        paint.setTextSize(baseTextSize);
        float baseWidth = Layout.getDesiredWidth(text.getText(), paint)
                + text.getPaddingLeft() + text.getPaddingRight();
        // Scales by the width ratio with a 3% margin, floored at 60%. With a 48 px base, a 300 px
        // text and 240 px available, 48 × 240 / 300 × 0.97 ≈ 37.2 px is used; with 100 px
        // available the result would be 15.5, so the 28.8 px floor applies.
        float fittedSize = baseWidth > availableWidth
                ? Math.max(baseTextSize * 0.6f, baseTextSize * availableWidth / baseWidth * 0.97f)
                : baseTextSize;
        // Sizes within half a pixel count as equal, so the size is not set again, and no new
        // layout is asked for, when the layout listener calls this after a layout it has already
        // fitted.
        if (Math.abs(text.getTextSize() - fittedSize) > 0.5f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
    }

    /**
     * A null value hides the view (GONE) instead of showing empty text; any other value is written
     * and makes the view VISIBLE again.
     */
    public static void setTextOrHide(TextView text, String value) {
        // Visibility is only set when it differs from the current one.
        if (value == null) {
            if (text.getVisibility() != View.GONE) text.setVisibility(View.GONE);
            return;
        }
        setTextIfChanged(text, value);
        if (text.getVisibility() != View.VISIBLE) text.setVisibility(View.VISIBLE);
    }

    /**
     * Compares only the characters, so a value that differs from the shown text only in its spans
     * is not applied. A null value throws.
     */
    public static void setTextIfChanged(TextView text, CharSequence value) {
        if (!value.toString().contentEquals(text.getText())) text.setText(value);
    }

    /**
     * Makes the distance block when top is true and the duration block otherwise. It stores the
     * value view in distanceText or durationText for refreshTrip().
     */
    public final LinearLayout createStatBlock(boolean top) {
        LinearLayout block = factory.createColumn();
        // A big starting size; fitText() shrinks it to what fits the parent.
        TextView value = factory.createText("--", 48f, ViewFactory.accentLight, 2);
        value.setSingleLine(true);
        // getTextSize() returns pixels, and fitText() later sets pixels as well, so the tag and
        // the fitted size share one unit.
        value.setTag(value.getTextSize());
        // Refits on every layout of the block, so a width change, such as on rotation, resizes the
        // value again.
        block.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fitText(value));
        TextView caption =
                factory.createText(Strings.translate(top ? "Mileage" : "Duration"), 18f, ViewFactory.dividerColor, 0);
        block.addView(value);
        block.addView(caption);
        if (top) distanceText = value;
        else durationText = value;
        return block;
    }

    /**
     * A small single-line caption; long translations end in an ellipsis instead of wrapping.
     */
    public final TextView createCaption(String value) {
        TextView text = factory.createText(value, 18f, ViewFactory.dividerColor, 0);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /**
     * Without a festival, only the tinted radial gradient is returned.
     */
    public final Drawable createBackground(int tint) {
        Festival festival = Strings.festival;
        if (festival == null) return createGradient(tint);
        // Compares festival keys, so switching to another festival builds a new glyph, while
        // repeated refreshes on the same festival reuse the cached one.
        if (holidayGlyph == null || !holidayGlyph.holiday.key.equals(festival.key)) {
            // The glyph is created once per festival and reused by every later background.
            holidayGlyph = new HolidayGlyphDrawable(festival, true, 230);
        }
        // Under the corner picture, the festival's glyphs tiled faintly over the gradient.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new HolidayBadgeDrawable(festival, createGradient(tint), AppUtils.dpToPx(activity, 180f), 28), holidayGlyph});
        // Layer 1, the glyph, is placed at the top end as a 92 dp square.
        layers.setLayerGravity(1, Gravity.END | Gravity.TOP);
        layers.setLayerSize(1, AppUtils.dpToPx(activity, 92f), AppUtils.dpToPx(activity, 92f));
        // Insets are start, top, end and bottom, so the glyph sits 14 dp below the top edge and 16
        // dp in from the end edge.
        layers.setLayerInsetRelative(1, 0, AppUtils.dpToPx(activity, 14f), AppUtils.dpToPx(activity, 16f), 0);
        return layers;
    }

    /** A large single-line value, "--" until filled. */
    public final TextView createBigValue(float textSizePx) {
        TextView text = factory.createText("--", textSizePx, ViewFactory.accentLight, 2);
        text.setSingleLine(true);
        return text;
    }

    /**
     * A new drawable is made on each call; refresh() only asks for one when the tint changed.
     */
    public final GradientDrawable createGradient(int tint) {
        GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // 12% of the tint mixed into the panel colour, fully opaque.
        int base = ViewFactory.panelBackground;
        // Each channel is 12% tint and 88% panel colour. For example, a tint red of 255 and a
        // panel red of 20 give round(30.6 + 17.6) = 48.
        int red = Math.round((tint >> 16 & 0xff) * 0.12f + (base >> 16 & 0xff) * 0.88f);
        int green = Math.round((tint >> 8 & 0xff) * 0.12f + (base >> 8 & 0xff) * 0.88f);
        int blue = Math.round((tint & 0xff) * 0.12f + (base & 0xff) * 0.88f);
        // The alpha byte is forced to 0xff, whatever the alpha of the tint.
        int mixed = blue | (0xff000000 | red << 16 | green << 8);
        // Radial from the mixed colour at the centre out to the plain panel colour at the radius,
        // so the tint fades into the panel.
        background.setColors(new int[]{mixed, ViewFactory.panelBackground});
        // The centre sits halfway across and 40% of the way down.
        background.setGradientCenter(0.5f, 0.4f);
        // The radius is 340 dp in portrait and 230 dp in landscape.
        background.setGradientRadius(AppUtils.dpToPx(activity, AppUtils.isPortrait(activity) ? 340f : 230f));
        background.setCornerRadius(AppUtils.dpToPx(activity, 24f));
        return background;
    }

    /**
     * Appends a column with an icon and a large value, plus a smaller hidden
     * line beneath it, to {@code into} with the given layout weight.
     * Returns the value view and the smaller line's view.
     */
    public final TextView[] createIconValue(LinearLayout into, int icon, int iconTint, float weight) {
        // The shown callers use only the first view; the second line starts GONE and empty.
        TextView[] views = new TextView[2];
        LinearLayout section = factory.createColumn();
        section.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup row = factory.createRow();
        // The icon is 22 dp square and the value gets 8 dp of start padding.
        row.addView(new Kit.IconView(activity, icon, iconTint),
                new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 22f), AppUtils.dpToPx(activity, 22f)));
        TextView value = factory.createText("--", 22f, ViewFactory.accentLight, 1);
        views[0] = value;
        value.setSingleLine(true);
        value.setPaddingRelative(AppUtils.dpToPx(activity, 8f), 0, 0, 0);
        row.addView(value);
        section.addView(row);
        TextView suffix = factory.createText("", 18f, ViewFactory.dividerColor, 0);
        views[1] = suffix;
        suffix.setSingleLine(true);
        // The 30 dp indent equals the 22 dp icon plus the value's 8 dp padding, so the smaller
        // line starts under the value text.
        suffix.setPaddingRelative(AppUtils.dpToPx(activity, 30f), 0, 0, 0);
        suffix.setVisibility(View.GONE);
        section.addView(suffix);
        // A width of 0 with a weight makes the sections share the row's width in proportion to
        // their weights.
        into.addView(section, new LinearLayout.LayoutParams(0, -2, weight));
        return views;
    }

    /** Redraws the status line, gauges, live monitor and trip summary. */
    public final void refresh() {
        // The recorder's state is read from static fields and used without a null check, so it
        // must exist before the first refresh.
        final SensorState live = RecorderService.sensorState;
        TripStats trip = RecorderService.currentTrip;
        // The literal is on the left, so a null sourceName simply counts as not GPS only.
        boolean gpsOnly = "GPS only".equals(live.sourceName);
        double speed = live.speedKmh;
        // Below 3 km/h, or with no speed at all, the car counts as parked; this decides whether
        // the gauge may show the battery level.
        boolean moving = !Double.isNaN(speed) && speed >= 3.0;
        String chargeStatus = ChargeTracker.statusText;
        // Any non-empty charge status text counts as charging.
        boolean charging = chargeStatus != null && !chargeStatus.isEmpty();
        // The status is chosen in this order: service stopped, charging, recording, driving at 15
        // km/h or more without a trip, and otherwise idle. The fast-but-not-recording case uses
        // the same level 3 as a stopped service.
        if (!live.running) {
            statusLine.showState(3, Strings.translate("Service stopped"), "");
        } else if (charging) {
            ChargeSession session = ChargeTracker.activeSession;
            // The gained charge is shown only from 1%. For example, a span of 7.4 is shown as
            // "+7%", while 0.6 or NaN leaves the extra text empty.
            double gained = session == null ? Double.NaN : session.levelSpan();
            statusLine.showState(2, chargeStatus,
                    Double.isNaN(gained) || gained < 1.0 ? ""
                            : Strings.bidiWrap("+" + AppUtils.formatDouble(gained, "%.0f") + "%"));
        } else if (trip != null) {
            statusLine.showState(1, Strings.translate("Recording"), "");
        } else if (!Double.isNaN(speed) && speed >= 15.0) {
            statusLine.showState(3, Strings.translate("Not recording"), "");
        } else {
            statusLine.showState(0, Strings.translate("Not recording"), "");
        }
        // The gauge shows the battery level when parked with vehicle data,
        // otherwise the speed.
        boolean liveBatteryGauge = !Double.isNaN(live.socPercent)
                && !gpsOnly && !moving && (trip == null || charging);
        // Colour follows the number shown: caution below 30%, alert below 15%
        // for the battery; caution above 100, alert above 130 km/h on a
        // 180 km/h scale for the speed.
        int panelTone = ViewFactory.primaryColor;
        int tone;
        int altTone;
        String number;
        double gaugeFraction;
        String unit;
        String caption;
        if (liveBatteryGauge) {
            double soc = live.socPercent;
            if (soc < 15) {
                panelTone = ViewFactory.alertColor;
                tone = panelTone;
                altTone = tone;
            } else if (soc < 30) {
                panelTone = ViewFactory.cautionColor;
                tone = panelTone;
                altTone = tone;
            } else {
                tone = ViewFactory.primaryColor;
                altTone = ViewFactory.ribbonColor;
            }
            // While charging only the panel tint changes. The gauge keeps its band colour, so a
            // charging battery at 10% draws an alert-coloured gauge on a border-tinted panel.
            if (charging) panelTone = ViewFactory.borderColor;
            // The reading in displaySocPercent is shown whole when present. Otherwise the level is shown
            // with one decimal.
            number = Double.isNaN(live.displaySocPercent)
                    ? AppUtils.formatDouble(soc, "%.1f") : AppUtils.formatDouble(live.displaySocPercent, "%.0f");
            // The fraction is not clamped here; a level above 100 gives a fraction above 1.
            gaugeFraction = soc / 100d;
            caption = Strings.translate("Battery");
            unit = "%";
        } else {
            // A missing speed draws as an empty gauge at 0, but its number shows "--" rather than
            // 0.
            double value = Double.isNaN(speed) ? 0d : speed;
            if (value > 130) { panelTone = ViewFactory.alertColor; tone = panelTone; altTone = tone; }
            else if (value > 100) { panelTone = ViewFactory.cautionColor; tone = panelTone; altTone = tone; }
            else { tone = ViewFactory.primaryColor; altTone = ViewFactory.ribbonColor; }
            // Example: 90 km/h fills half of the 180 km/h scale; 200 km/h gives about 1.11, which
            // is not clamped here.
            gaugeFraction = value / 180d;
            number = Double.isNaN(speed) ? "--" : AppUtils.formatDouble(speed, "%.0f");
            caption = Strings.translate("km/h");
            unit = "";
        }
        speedGauge.update(gaugeFraction, tone, altTone, number, unit, caption);
        // In GPS-only mode the power value is passed as NaN, so none is shown even if an old
        // reading is present.
        speedGauge.setValue(gpsOnly ? Double.NaN : live.powerKw);

        // Live energy monitor, fed from the same readings.
        DashView dash = dashView;
        // The preference is read on every refresh, so turning the link on or off shows up on the
        // next tick.
        dash.vehicleConnected = AppUtils.getPrefs(activity).getBoolean("link_enabled", false);
        // elapsedRealtime is monotonic, so the time gaps below are not thrown off by changes to
        // the wall clock.
        long now = SystemClock.elapsedRealtime();
        dash.speed = live.speedKmh;
        // When power appears or disappears, jump straight to the new value
        // instead of blending from the old one.
        double freshPower = live.powerKw;
        if (Double.isNaN(freshPower) != Double.isNaN(dash.targetPower)) {
            // Becoming NaN resets the smoothed value to 0, so a later return of power starts from
            // a clean value.
            dash.smoothedPower = Double.isNaN(freshPower) ? 0f : (float) freshPower;
        }
        // The new target is stored only after the check above, which has to compare against the
        // previous target.
        dash.targetPower = freshPower;
        dash.stateOfCharge = live.socPercent;
        dash.lastReading = live.outsideTemp;
        dash.carRange = live.rangeKm;
        dash.regenPower = live.peakRegenKw;
        dash.tractionPower = live.peakTractionKw;
        double[] pack = live.packReadings;
        // When the pack readings are present, the first four entries are read as gear, park
        // signal, voltage and current.
        dash.gear = pack == null ? Double.NaN : pack[0];
        dash.parkSignal = pack == null ? Double.NaN : pack[1];
        dash.packVoltage = pack == null ? Double.NaN : pack[2];
        dash.packCurrent = pack == null ? Double.NaN : pack[3];
        double[] cells = live.cellReadings;
        // When cell readings are present, at least three entries are needed; the value is the
        // third entry minus the first.
        dash.cellDeltaMv = cells == null ? Double.NaN
                : cells[2] - cells[0];

        // kW divided by km/h, times 100, gives kWh per 100 km. For example, 15 kW at 60 km/h gives
        // 25. Below 8 km/h the figure is NaN, because small speeds would make it explode.
        double instantaneous = !Double.isNaN(dash.targetPower) && !Double.isNaN(dash.speed) && dash.speed >= 8
                ? dash.targetPower / dash.speed * 100d : Double.NaN;
        if (Double.isNaN(instantaneous)) {
            dash.consumptionNow = Double.NaN;
        } else if (Double.isNaN(dash.consumptionNow) || now - dash.lastSampleTime > 5000L) {
            dash.consumptionNow = instantaneous;
        } else {
            // The weight is the elapsed time over 6 s, capped at 1. At a 1 s tick the weight is
            // 1/6, so 20 moving toward 26 becomes 21.
            double smoothing = Math.min(1.0, (now - dash.lastSampleTime) / 6000d);
            dash.consumptionNow += (instantaneous - dash.consumptionNow) * smoothing;
        }
        // Updated even when the figure is NaN, so the gap check above measures from the last
        // refresh.
        dash.lastSampleTime = now;
        // The trip-derived figures are cleared on every refresh, so they fall back to NaN as soon
        // as no trip is recording.
        dash.recoveredFraction = Double.NaN;
        dash.energyUsed = Double.NaN;
        dash.estimatedRange = Double.NaN;
        dash.rangePerPercent = Double.NaN;
        dash.tripConsumption = Double.NaN;
        if (trip != null) {
            dash.tripConsumption = trip.consumption();
            // Uses the live level, or the trip's end level when the live one is NaN. A NaN start
            // level leaves the result NaN.
            double consumed = trip.startSoc - (Double.isNaN(dash.stateOfCharge) ? trip.endSoc : dash.stateOfCharge);
            // Needs at least 1% used over 2 km. Example: 40 km on 8% gives 5 km per percent;
            // anything above 20 is dropped as NaN.
            if (!Double.isNaN(consumed) && consumed >= 1 && trip.distanceKm >= 2) {
                dash.rangePerPercent = trip.distanceKm / consumed;
                if (dash.rangePerPercent > 20) dash.rangePerPercent = Double.NaN;
            }
            // energyUsed receives the clamped difference of the regen counters; it is then
            // compared with the trip's energyUsed().
            dash.energyUsed = TripStats.clampedDifference(trip.startRegen, trip.endRegen);
            double estimatedRaw = trip.energyUsed();
            // Example: 1.5 regen and 6.0 used give 1.5 / 7.5 = 0.2. The denominator must exceed
            // 0.05, so a near-zero sum is never divided by.
            if (!Double.isNaN(dash.energyUsed) && !Double.isNaN(estimatedRaw) && estimatedRaw + dash.energyUsed > 0.05)
                dash.recoveredFraction = dash.energyUsed / (estimatedRaw + dash.energyUsed);
        } else dash.dataSource = null;
        TripEstimate estimate = TripEstimate.estimate(dash.dataSource, dash.stateOfCharge,
                dash.carRange, trip);
        // The median is used when there are several estimates, or when the car reports no valid
        // range and there is at least one estimate. A single estimate alongside a valid car range
        // is not shown.
        if (estimate.estimates.size() > 1 || (!DashView.isValid(dash.carRange)
                && !estimate.estimates.isEmpty())) dash.estimatedRange = estimate.median;

        Location location = live.lastLocation;
        // Distance travelled, integrated from speed over at most 5 s per step.
        if (!Double.isNaN(dash.speed) && dash.speed > 0 && dash.lastFixTime != 0)
            dash.altitudeOffset += dash.speed * Math.min(5000L, now - dash.lastFixTime) / 3600000d;
        // Updated on every refresh, moving or not, so the next step measures only one tick.
        dash.lastFixTime = now;
        if (location != null) {
            // A heading is only taken at 5 km/h or more. A zero bearing from the fix is treated as
            // absent, and the heading is then computed from the last kept location.
            boolean moving2 = !Double.isNaN(dash.speed) && dash.speed >= 5;
            if (moving2 && location.hasBearing() && location.getBearing() != 0f)
                dash.heading = location.getBearing();
            else if (moving2 && dash.location != null && dash.location.distanceTo(location) >= 15)
                dash.heading = (dash.location.bearingTo(location) + 360f) % 360f;
            // The kept location moves only after 15 m, so a computed heading always spans at least
            // that distance.
            if (dash.location == null || dash.location.distanceTo(location) >= 15)
                dash.location = location;
            if (location.hasAltitude()) {
                dash.gpsAltitude = location.getAltitude();
                // Each ring entry holds the time, the GPS altitude and the accumulated distance in
                // km. frameCount is the next slot to write, and mode is the number of filled
                // slots, capped at the array length.
                dash.samples[dash.frameCount] = new double[]{now, dash.gpsAltitude, dash.altitudeOffset};
                dash.frameCount = (dash.frameCount + 1) % dash.samples.length;
                dash.mode = Math.min(dash.samples.length, dash.mode + 1);
            }
        } else dash.gpsAltitude = Double.NaN;
        // Grade over the most recent 150-400 m of travel within the last minute.
        double grade = Double.NaN;
        if (dash.mode >= 2) {
            // The newest entry is the one just before the write slot; adding the length keeps the
            // index non-negative when frameCount is 0.
            double[] current = dash.samples[(dash.frameCount - 1 + dash.samples.length)
                    % dash.samples.length];
            // Walks back from the second-newest entry. Adding twice the length keeps the index
            // positive, since age never exceeds the length.
            for (int age = 2; age <= dash.mode; age++) {
                double[] previous = dash.samples[(dash.frameCount - age + dash.samples.length * 2)
                        % dash.samples.length];
                double horizontal = (current[2] - previous[2]) * 1000d;
                // Stops at entries older than 60 s. Skips back past entries less than 150 m away,
                // and gives up once one is more than 400 m away, which leaves the grade NaN.
                if (current[0] - previous[0] > 60000d) break;
                if (horizontal < 150d) continue;
                if (horizontal > 400d) break;
                // Example: 120 m now, 112 m at the sample 200 m back, gives 8 / 200 × 100 = 4%.
                grade = (current[1] - previous[1]) / horizontal * 100d;
                break;
            }
        }
        dash.gradePercent = grade;
        dash.invalidate();
        if (fullGauge != null) fullGauge.invalidate();

        // The same heading rules as the dashboard, but the three-gauge view keeps its own location
        // and heading, so the two can differ.
        TriGaugeView gauge = triGauge;
        gauge.batteryLevel = live.socPercent;
        gauge.carRange = live.rangeKm;
        gauge.speed = live.speedKmh;
        double[] gaugePack = live.packReadings;
        gauge.gear = gaugePack == null ? Double.NaN : gaugePack[0];
        gauge.tripKm = trip == null ? Double.NaN : trip.distanceKm;
        gauge.trip = trip;
        Location gaugeLocation = live.lastLocation;
        if (gaugeLocation != null) {
            boolean moving3 = !Double.isNaN(gauge.speed) && gauge.speed >= 5;
            if (moving3 && gaugeLocation.hasBearing() && gaugeLocation.getBearing() != 0f)
                gauge.heading = gaugeLocation.getBearing();
            else if (moving3 && gauge.location != null && gauge.location.distanceTo(gaugeLocation) >= 15)
                gauge.heading = (gauge.location.bearingTo(gaugeLocation) + 360f) % 360f;
            if (gauge.location == null || gauge.location.distanceTo(gaugeLocation) >= 15)
                gauge.location = gaugeLocation;
            gauge.elevation = gaugeLocation.hasAltitude() ? gaugeLocation.getAltitude() : Double.NaN;
        } else gauge.elevation = Double.NaN;
        // The samples are cleared only when no trip records; during a trip they keep whatever
        // refreshData and the view hold.
        if (trip == null) gauge.samples = null;
        gauge.refreshData();

        // Start a new reach forecast when none exists, or the position, level
        // or heading state changed enough, or 90 s passed.
        ArrayList<TripStats> trips = actions.activity.trips;
        // Null means the road map is still loading or failed to load; loadFailed decides which
        // message is shown.
        RoadPack roadPack = RoadPack.ensureLoaded(activity);
        if (roadPack == null) {
            AppState.setSource(Strings.translate(RoadPack.loadFailed
                    ? "The road map is not in this version" : "Loading the road map\u2026"));
        } else {
            Location fix = live.lastLocation;
            if (fix == null) {
                // With no fix, the waiting message replaces the source text only when no forecast
                // exists, so an existing forecast stays visible.
                if (AppState.activeSession == null) {
                    AppState.setSource(Strings.translate("Waiting for GPS"));
                }
            } else {
                double level = live.socPercent;
                // The level must be finite and above 0; 0 or NaN gives the unknown-battery message
                // instead.
                if (AppState.isFinite(level) && !(level <= 0.0)) {
                    // At most one forecast is queued at a time: busy is set below, before the task
                    // is queued.
                    if (!AppState.busy) {
                        // getSpeed is in m/s, so 3.6 converts it to km/h. For example, 2.5 m/s is
                        // 9 km/h, which counts as headed because it has a bearing.
                        boolean headed = fix.hasBearing() && fix.hasSpeed() && fix.getSpeed() * 3.6 >= 8.0;
                        long startTime = SystemClock.elapsedRealtime();
                        // A restart is needed when there is no session, no stored position, a
                        // level change of at least 1%, a switch between headed and stationary, or
                        // more than 90 s since the last start.
                        boolean restart = AppState.activeSession == null
                                || !AppState.isFinite(AppState.lastLatitude)
                                || Math.abs(level - AppState.lastLevel) >= 1.0
                                || headed == AppState.stationary
                                || startTime - AppState.lastStartTime > 90000L;
                        if (!restart) {
                            float[] moved = new float[1];
                            Location.distanceBetween(AppState.lastLatitude, AppState.lastLongitude,
                                    fix.getLatitude(), fix.getLongitude(), moved);
                            // Only when none of those apply is the distance measured: moving more
                            // than 400 m from the last start also restarts the forecast.
                            restart = moved[0] > 400.0f;
                        }
                        if (restart) {
                            // The start state is recorded before queuing, so the next refresh
                            // compares against this start.
                            AppState.busy = true;
                            AppState.lastStartTime = startTime;
                            AppState.lastLatitude = fix.getLatitude();
                            double longitude = AppState.lastLongitude = fix.getLongitude();
                            AppState.lastLevel = level;
                            AppState.stationary = !headed;
                            double latitude = AppState.lastLatitude;
                            double bearing = headed ? fix.getBearing() : Double.NaN;
                            // The worker gets its own copy of the list, so later changes to the
                            // list on the main thread don't reach it; the TripStats inside are
                            // shared.
                            ArrayList<TripStats> tripsCopy = new ArrayList<>(trips);
                            double temperature = live.outsideTemp;
                            double tripDistance;
                            double startLat;
                            double startLon;
                            double energyUsed;
                            double averageSpeed;
                            // Only an unfinished recording trip supplies trip figures; otherwise
                            // the task gets NaN for each of them.
                            if (trip != null && !trip.finished) {
                                tripDistance = trip.distanceKm;
                                energyUsed = trip.effectiveEnergyUsed();
                                long seconds = trip.effectiveDurationSeconds();
                                // Example: 30 km in 1800 s gives 60 km/h; a duration of zero gives
                                // NaN instead of a division by zero.
                                averageSpeed = seconds > 0L ? trip.distanceKm / (seconds / 3600.0) : Double.NaN;
                                startLat = trip.startLat;
                                startLon = trip.startLon;
                            } else {
                                tripDistance = Double.NaN;
                                startLat = Double.NaN;
                                startLon = Double.NaN;
                                energyUsed = Double.NaN;
                                averageSpeed = Double.NaN;
                            }
                            if (trip != null && !trip.finished) {
                                // A new trip resets the moving-time totals.
                                if (!String.valueOf(trip.id).equals(AppState.tripId)) {
                                    AppState.tripId = String.valueOf(trip.id);
                                    AppState.lastElapsed = Double.NaN;
                                    AppState.lastDistance = Double.NaN;
                                    AppState.movingDistance = 0.0;
                                    AppState.movingHours = 0.0;
                                    AppState.expectedHours = 0.0;
                                    AppState.referenceSpeed = Double.NaN;
                                }
                                double distanceNow = trip.distanceKm;
                                double elapsedNow = trip.effectiveDurationSeconds();
                                // The totals only grow when a previous distance and a finite
                                // referenceSpeed exist. Right after a trip change both are NaN, so
                                // the first step only records its baseline.
                                if (AppState.isFinite(AppState.lastDistance) && AppState.isFinite(AppState.referenceSpeed)) {
                                    double lastDistance = AppState.lastDistance;
                                    if (distanceNow > lastDistance) {
                                        double lastElapsed = AppState.lastElapsed;
                                        if (elapsedNow > lastElapsed) {
                                            double km = distanceNow - lastDistance;
                                            double hours = (elapsedNow - lastElapsed) / 3600.0;
                                            // Ignore implausible jumps above 250 km/h.
                                            if (km / hours <= 250.0) {
                                                // The expected hours grow by the distance driven at
                                                // referenceSpeed; the moving hours and distance grow
                                                // by what was actually driven.
                                                AppState.expectedHours = km / AppState.referenceSpeed + AppState.expectedHours;
                                                AppState.movingHours += hours;
                                                AppState.movingDistance += km;
                                            }
                                        }
                                    }
                                }
                                // Written even when a step was skipped, so a rejected jump is
                                // dropped rather than folded into the next step.
                                AppState.lastDistance = distanceNow;
                                AppState.lastElapsed = elapsedNow;
                            }
                            // The task receives the snapshot taken above and the current moving
                            // totals; it runs on AppState's executor, off the main thread.
                            AppState.executor.execute(new ReachTask(tripsCopy, temperature, tripDistance, startLat, roadPack,
                                    startLon, latitude, longitude, bearing, energyUsed, averageSpeed,
                                    AppState.movingDistance, AppState.expectedHours, AppState.movingHours, level));
                        }
                    }
                } else {
                    // Shown whenever there is a fix but the level is NaN, infinite or not above 0.
                    AppState.setSource(Strings.translate("The battery level is not known"));
                }
            }
        }

        ReachRoadView road = reachRoadView;
        int revision = AppState.revision;
        // The road view's state is copied from AppState only when the revision changed, so the
        // view is not repainted on every tick.
        if (road.drawnRevision != revision) {
            road.drawnRevision = revision;
            road.reach = AppState.activeSession;
            road.emptyMessage = AppState.source;
            road.invalidate();
        }
        TriGaugeView tri = triGauge;
        // First waypoint whose duration is within the session's limit.
        TripData waypoint = null;
        TrackState session = AppState.activeSession;
        if (session != null) {
            ArrayList<TripData> samples = session.reachable;
            int size = samples.size();
            for (int index = 0; index < size; index++) {
                TripData candidate = samples.get(index);
                // The test is energy at or below the session's reserveEnergy; the first sample in
                // list order that passes is taken, and when none passes the waypoint stays null.
                if (candidate.energy <= session.reserveEnergy) {
                    waypoint = candidate;
                    break;
                }
            }
        }
        // Only repaint the tri gauge when the shown waypoint readout changes.
        TripData previousWaypoint = tri.waypoint;
        // Values are rounded before comparing. Example: 12.4 km after 12.6 km rounds to 12 against
        // 13 and counts as a change, while 12.4 after 12.2 does not.
        boolean waypointReadoutChanged = waypoint != previousWaypoint
                && (waypoint == null || previousWaypoint == null
                || waypoint.index != previousWaypoint.index
                || Math.round(waypoint.distanceKm) != Math.round(previousWaypoint.distanceKm)
                || Math.round(waypoint.arrivalPercent) != Math.round(previousWaypoint.arrivalPercent));
        // Stored even when the readout is unchanged, so the next comparison is made against the
        // newest object.
        tri.waypoint = waypoint;
        if (waypointReadoutChanged) tri.invalidate();
        int reachKey = AppState.revision;
        if (lastReachKey != reachKey) {
            lastReachKey = reachKey;
            // Chart page 4 is redrawn only when AppState.revision moves on.
            charts[4].invalidate();
        }
        // Only reassign the background when the tint actually changed.
        if (panelTone != lastColor) {
            lastColor = panelTone;
            // A new drawable is built only when the tone changed, which keeps a new drawable from
            // being made on every tick.
            root.setBackground(createBackground(panelTone));
        }
        // The GPS row is checked in order: stopped, GPS off, disturbed, fix, and searching last.
        if (!live.running) {
            gpsRow.update("--", ViewFactory.dividerColor, false);
        } else if (!live.gpsOn) {
            gpsRow.update(capitalize(Strings.translate("off")),
                    ViewFactory.dividerColor, false);
        } else if (live.gpsDisturbed) {
            gpsRow.update(
                    Strings.translate("GPS disturbed"), ViewFactory.cautionColor, false);
        } else if (live.hasFix) {
            // With a fix, the neutral colour and the blank flag both hide the label, so only the
            // pin glyph shows.
            gpsRow.update(capitalize(Strings.translate("fix")), ViewFactory.neutralColor, true);
        } else {
            gpsRow.update(capitalize(Strings.translate("searching")), ViewFactory.cautionColor, false);
        }
        // A stopped service, or a source named "none", shows "--" in the divider colour.
        if (!live.running || "none".equals(live.sourceName)) {
            connectionRow.update("--", ViewFactory.dividerColor, false);
        } else {
            // Outside GPS-only mode the neutral colour is passed, which makes StatusRow.update
            // hide the label, so only the car glyph shows; in GPS-only mode the text shows in the
            // caution colour.
            connectionRow.update(gpsOnly ? Strings.translate("GPS only")
                    : (Strings.translate("Car events via helper".equals(live.sourceName) ? "Car events" : "Connected")),
                    gpsOnly ? ViewFactory.cautionColor : ViewFactory.neutralColor, false);
        }
        // The notice shows while AppUtils.bootState returns 2, and is hidden for any other value.
        autoStartController.showNotice(Strings.translate("Auto-start is blocked by Toyota - see Setting"),
                AppUtils.bootState(activity) == 2);
        // The link notice shows only in GPS-only mode. Its text depends on whether the link
        // preference is on; otherwise it is given an empty text and hidden.
        linkController.showNotice(gpsOnly
                ? Strings.translate(AppUtils.getPrefs(activity).getBoolean("link_enabled", false)
                ? "Vehicle data not connected" : "Vehicle data link is off") : "", gpsOnly);
        refreshTrip(trip);
    }

    /**
     * Repaints the trip summary from the recording trip, or from the latest
     * saved trip when nothing is recording.
     */
    public final void refreshTrip(TripStats trip) {
        SensorState live = RecorderService.sensorState;
        ArrayList<TripStats> trips = actions.activity.trips;
        // The recording trip wins. Otherwise the first entry of the saved list is used, and with
        // an empty list the summary gets null.
        selectedTrip = trip != null || trips.isEmpty() ? trip : trips.get(0);
        TripStats shown = selectedTrip;

        // With nothing to show, the title falls back to "Last trip", the date is cleared and only
        // the empty state is visible.
        if (shown == null) {
            // No trip to summarise yet.
            setTextIfChanged(titleText, Strings.translate("Last trip"));
            setTextIfChanged(dateText, "");
            currentTag.setVisibility(View.GONE);
            summaryBlock.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            return;
        }
        summaryBlock.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        boolean current = trip != null;
        // Live range is only passed to the chart task for a recording trip; saved trips get NaN.
        double liveRange = current ? live.rangeKm : Double.NaN;
        if (!chartLoading) {
            long now = SystemClock.elapsedRealtime();
            // A different trip id always reloads. The recording trip also reloads every 5000 ms so
            // its charts follow the drive. A saved trip with the same id never reloads.
            if (!shown.id.equals(lastTripId) || current && now - lastLoadTime >= 5000L) {
                chartLoading = true;
                lastLoadTime = now;
                // Chart data is built off the main thread and handed back
                // through the main-looper handler.
                String expectedName = shown.id;
                Handler loaded = new Handler(Looper.getMainLooper());
                // The work runs on a thread named "trip-charts", with a main-looper handler, the
                // trip, its id, the recording flag and the live range.
                new Thread(new ChartUpdateTask(this, expectedName, current, loaded, shown, liveRange), "trip-charts").start();
            }
        }
        BatteryCellsView cells = batteryCellsView;
        double[] cellReadings = live.cellReadings;
        int[] cellLowCounts = live.cellLowCounts;
        int[] cellLean = live.cellLean;
        double level = live.socPercent;
        boolean linkEnabled = AppUtils.getPrefs(activity).getBoolean("link_enabled", false);
        cells.cells = cellReadings;
        // The counts are copied, so the view keeps this refresh's values. The readings array is
        // passed by reference.
        cells.cellCounts = cellLowCounts.clone();
        cells.cellFlags = cellLean.clone();
        cells.chargePercent = level;
        // The waiting flag simply follows the link preference.
        cells.waiting = linkEnabled;
        cells.invalidate();
        setTextIfChanged(titleText, current
                ? Strings.translate("Current trip") : Strings.translate("Last trip"));
        if (current) {
            setTextIfChanged(dateText, "");
        } else {
            // Persian uses the Persian calendar; Persian and Arabic keep
            // Latin digits.
            Format dayFormat = Strings.persian
                    ? new SimpleDateFormat("d MMM", new ULocale("fa_IR@calendar=persian;numbers=latn"))
                    : new java.text.SimpleDateFormat("d MMM",
                            "ru".equals(Strings.language) ? new Locale.Builder().setLanguage("ru").setRegion("RU").build()
                            : Strings.persian ? LocaleFactory.create("fa", "IR", "nu", "latn")
                            : !Strings.arabic ? Locale.getDefault() : LocaleFactory.create("ar", "OM", "nu", "latn"));
            // Built from the same locale choice as the day format, with a 24-hour "HH:mm" pattern.
            Format timeFormat = Strings.persian
                    ? new SimpleDateFormat("HH:mm", new ULocale("fa_IR@calendar=persian;numbers=latn"))
                    : new java.text.SimpleDateFormat("HH:mm",
                            "ru".equals(Strings.language) ? new Locale.Builder().setLanguage("ru").setRegion("RU").build()
                            : Strings.persian ? LocaleFactory.create("fa", "IR", "nu", "latn")
                            : !Strings.arabic ? Locale.getDefault() : LocaleFactory.create("ar", "OM", "nu", "latn"));
            Date startDate = new Date(shown.startMillis);
            setTextIfChanged(dateText, dayFormat.format(startDate) + " \u00b7 " + timeFormat.format(startDate));
        }
        currentTag.setVisibility(current ? View.VISIBLE : View.GONE);
        {
            TextView v = distanceText;
            CharSequence t = ViewFactory.scaleDigits(Strings.format("%s km",
                    AppUtils.formatDouble(shown.distanceKm, "%.1f")), 0.45833334f);
            // The text is refitted only after it changed, since fitText() measures the text it
            // finds in the view.
            if (!t.toString().contentEquals(v.getText())) { v.setText(t); fitText(v); }
        }
        {
            TextView v = durationText;
            CharSequence t = ViewFactory.scaleDigits(AppUtils.formatDuration(shown.effectiveDurationSeconds()),
                    0.45833334f);
            if (!t.toString().contentEquals(v.getText())) { v.setText(t); fitText(v); }
        }
        // 0-100 score with a proportional ring.
        double score = Costs.tripScore(shown);
        // A NaN score draws an empty ring, while its text comes from formatting NaN and its colour
        // from colorForValue(NaN).
        ringView.setValue(Double.isNaN(score) ? 0 : score,
                AppUtils.formatDouble(score, "%.0f"),
                ViewFactory.colorForValue(score));
        float speedStat = 0.5236842f;
        setTextIfChanged(movingSpeedText,
                ViewFactory.scaleDigits(Strings.format("%s km/h", AppUtils.formatDouble(shown.averageSpeedKmh(), "%.0f")), speedStat));
        setTextIfChanged(maxSpeedText, ViewFactory.scaleDigits(Strings.format("%s km/h", AppUtils.formatDouble(shown.maxSpeed, "%.0f")), speedStat));
        // A recording trip uses the live level when known; otherwise the trip's end level is used.
        double soc = current && !Double.isNaN(live.socPercent) ? live.socPercent : shown.endSoc;
        double fuelPct = shown.consumption();
        // Without a battery level and a consumption figure, show a
        // placeholder instead of the battery block.
        boolean showBattery = !Double.isNaN(soc) || !Double.isNaN(fuelPct);
        if (!showBattery) {
            batteryContent.setVisibility(View.GONE);
            noBatteryContent.setVisibility(View.VISIBLE);
            setTextIfChanged(noBatteryText, Strings.translate(
                    AppUtils.getPrefs(activity).getBoolean("link_enabled", false)
                    ? "No battery data for this trip" : "Battery and energy need the Vehicle data link"));
        } else {
            noBatteryContent.setVisibility(View.GONE);
            batteryContent.setVisibility(View.VISIBLE);
            batteryPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            // The live display reading is shown as a whole percent; the fallback level keeps one
            // decimal.
            boolean liveCharge = current && !Double.isNaN(live.socPercent)
                    && !Double.isNaN(live.displaySocPercent);
            double rawPct = liveCharge ? live.displaySocPercent
                    : soc;
            CharSequence percentText;
            if (Double.isNaN(rawPct)) {
                percentText = "--";
            } else {
                String percent = (liveCharge
                        ? AppUtils.formatDouble(rawPct, "%.0f")
                        : AppUtils.formatDouble(rawPct, "%.1f")).concat("%");
                // The decimals (or just the percent sign) are drawn at half size.
                SpannableString styled = new SpannableString(percent);
                // Example: for "57.3%" the dot is at 2, so ".3%" is drawn at half size; for "57%"
                // there is no dot, so only "%" shrinks. Flag 33 is
                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                int dot = percent.indexOf('.');
                styled.setSpan(new RelativeSizeSpan(0.5f), dot < 0 ? percent.length() - 1 : dot,
                        percent.length(), 33);
                percentText = AppUtils.wrapRtl(styled);
            }
            // Because the comparison is on plain text, a new span on the same characters is not
            // applied.
            setTextIfChanged(batteryPercentText, percentText);
            // Start level minus current level. For example, 80 and 62.5 give 17.5, shown as
            // "−17.5%"; less than 1, or NaN, hides the figure.
            double uplift = !Double.isNaN(soc) && !Double.isNaN(shown.startSoc)
                    ? shown.startSoc - soc : Double.NaN;
            if (Double.isNaN(uplift) || uplift < 1) {
                batteryDeltaText.setVisibility(View.GONE);
            } else {
                batteryDeltaText.setVisibility(View.VISIBLE);
                setTextIfChanged(batteryDeltaText,
                        Strings.bidiWrap("\u2212" + AppUtils.formatDouble(uplift, "%.1f") + "%"));
            }
            // A NaN level fails both comparisons and gets the neutral colour.
            int socColor = soc < 15 ? ViewFactory.alertColor
                    : soc < 30 ? ViewFactory.cautionColor : ViewFactory.neutralColor;
            // The bar shows the current level, with the charge used during
            // the trip stacked on top of it.
            BarView bar = barView;
            int desired = socColor;
            // Adding the used charge back gives the starting level. Example: 62.5 + 17.5 = 80, so
            // the bar fills to 0.625 and the caution overlay reaches 0.80.
            double consumed = Double.isNaN(uplift)
                    ? soc : Math.max(0, uplift) + soc;
            // The level is clamped to 0–100, and a NaN level counts as 0.
            float clearedFraction = (float) Math.max(0, Math.min(100,
                    Double.isNaN(soc) ? 0 : soc)) / 100;
            // The second fraction is never below the first, and falls back to the first when its
            // value is NaN.
            float red = (float) Math.max(clearedFraction * 100, Math.min(100,
                    Double.isNaN(consumed) ? clearedFraction * 100 : consumed)) / 100;
            // The bar is repainted only when a fraction or the colour changed.
            if (clearedFraction != bar.fraction
                    || red != bar.secondaryFraction || desired != bar.color) {
                bar.fraction = clearedFraction;
                bar.secondaryFraction = red;
                bar.color = desired;
                bar.invalidate();
            }
            energyRow.setVisibility(View.VISIBLE);
            emptyEnergyRow.setVisibility(View.GONE);
            setTextIfChanged(consumptionText, Double.isNaN(fuelPct)
                    ? "--" : AppUtils.formatDouble(fuelPct, "%.1f"));
            // Badge comparing this trip's consumption with the median of
            // comparable trips; hidden for differences under 2%.
            deltaBadge.setVisibility(View.GONE);
            // The badge needs a known consumption, a distance that is not below 2 km (a NaN
            // distance passes), and a trip Costs.isValid accepts.
            if (!Double.isNaN(fuelPct) && !(shown.distanceKm < 2.0) && Costs.isValid(shown)) {
                double median = ConsumptionStats.recentConsumption(trips, shown, 10);
                if (!Double.isNaN(median) && median > 0) {
                    // Example: 18 against a median of 20 gives −10%, a green badge reading "10%".
                    // 19.7 gives −1.5% and stays hidden.
                    double ratio = (fuelPct - median) / median * 100;
                    if (!(Math.abs(ratio) < 2.0)) {
                        boolean better = ratio < 0;
                        int accent = better ? ViewFactory.neutralColor : ViewFactory.cautionColor;
                        deltaBadge.setBackground(AppUtils.roundedBackground(
                                better ? ViewFactory.selectedChipColor : ViewFactory.overlayBackground, 14f, activity));
                        Kit.IconView icon = deltaIcon;
                        if (icon.paint.getColor() != accent) {
                            icon.paint.setColor(accent);
                            icon.invalidate();
                        }
                        // Shape 12 is used when better and 13 otherwise; the icon repaints only
                        // when its colour or shape changed.
                        int shape = better ? 12 : 13;
                        if (icon.shape != shape) { icon.shape = shape; icon.invalidate(); }
                        deltaValueText.setTextColor(accent);
                        setTextIfChanged(deltaValueText, Strings.bidiWrap(
                                AppUtils.formatDouble(Math.abs(ratio), "%.0f").concat("%")));
                        deltaBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        firstRisk.setLevel(shown.hardAccelCount);
        secondRisk.setLevel(shown.hardBrakeCount);
        double kwh = shown.energyUsed();
        boolean showCost = AppUtils.getPrefs(activity).getBoolean("show_cost", false);
        // The cost is only computed when the show_cost preference is on; otherwise it is NaN.
        double spend = showCost ? Costs.totalCost(shown, activity) : Double.NaN;
        // Range left: the live vehicle range while recording, else the
        // trip's final range.
        double rangeLeft = current && !Double.isNaN(live.rangeKm) && live.rangeKm > 0
                ? live.rangeKm : shown.endDisplayPercent;
        // The range used is the trip's start display value minus rangeLeft, and NaN when either
        // side is unknown.
        double rangeUsed = !Double.isNaN(shown.startDisplayPercent) && !Double.isNaN(rangeLeft)
                ? shown.startDisplayPercent - rangeLeft : Double.NaN;
        // Fuel used, from the car's fuel counter; NaN when the car reports none.
        double litres = TripStats.clampedDifference(shown.fuelStart, shown.fuelEnd);
        // INVISIBLE rather than GONE, so the rows below keep their place when every figure is
        // missing.
        costRow.setVisibility(Double.isNaN(kwh) && Double.isNaN(litres) && Double.isNaN(spend)
                && Double.isNaN(rangeUsed) ? View.INVISIBLE : View.VISIBLE);
        float statFontScale = 0.8181818f;
        setTextIfChanged(kwhText, Double.isNaN(kwh) ? "--"
                : ViewFactory.scaleDigits(Strings.format("%s kWh from the battery",
                        AppUtils.formatDouble(kwh, "%.1f")), statFontScale));
        setTextIfChanged(litresText, Double.isNaN(litres) ? "--"
                : ViewFactory.scaleDigits(Strings.format("%s L",
                        AppUtils.formatDouble(litres, "%.1f")), statFontScale));
        // In cost mode costText shows the price and rangeText is not touched here; otherwise
        // costText shows the range used and rangeText the range left.
        if (AppUtils.getPrefs(activity).getBoolean("show_cost", false)) {
            setTextIfChanged(costText, Double.isNaN(spend) ? "--"
                    : ViewFactory.scaleDigits(
                    Costs.formatPriceWithCurrency(activity, spend), statFontScale));
        } else {
            setTextIfChanged(costText, ViewFactory.scaleDigits(
                    AppUtils.formatRangeOffset(rangeUsed), statFontScale));
            setTextOrHide(rangeText, Double.isNaN(rangeLeft) ? null
                    : Strings.format("\u2248%s km of range left", AppUtils.formatDouble(rangeLeft, "%.0f")));
        }
        double chargeEfficiency = TripUtils.medianRatio(trips);
        // The median ratio over the saved trips times the level is shown as kWh. Example: 0.6 × 50
        // gives "≈30 kWh charge left"; NaN in either factor hides the line.
        double energy = chargeEfficiency * soc;
        setTextOrHide(chargeText, Double.isNaN(energy) ? null
                : Strings.format("\u2248%s kWh charge left", AppUtils.formatDouble(energy, "%.0f")));
        // The third figure of the second line is always hidden.
        setTextOrHide(extraText, null);
    }

    /**
     * A rounded card with a header row of an icon and a bold title.
     * The title is used as given, without translation.
     */
    public final LinearLayout createSectionHeader(int icon, String title) {
        // A column with a rounded background and 14 dp padding (12 dp at the bottom); callers add
        // their content after the header row.
        LinearLayout frame = factory.createColumn();
        frame.setBackground(AppUtils.roundedBackground(ViewFactory.toggleBackground, 18f, activity));
        frame.setPaddingRelative(AppUtils.dpToPx(activity, 14f), AppUtils.dpToPx(activity, 14f),
                AppUtils.dpToPx(activity, 14f), AppUtils.dpToPx(activity, 12f));
        ViewGroup row = factory.createRow();
        row.addView(new Kit.IconView(activity, icon, ViewFactory.dividerColor),
                new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 20f), AppUtils.dpToPx(activity, 20f)));
        TextView text = factory.createText(title,
                18f, ViewFactory.dividerColor, 1);
        text.setSingleLine(true);
        text.setPaddingRelative(AppUtils.dpToPx(activity, 8f), 0, 0, 0);
        row.addView(text);
        frame.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return frame;
    }

    /**
     * Builds the page's views and returns its root: the top card (a pager of the gauge, the three
     * gauges and the dashboard, with the status pill and the GPS and car badges over it), the two
     * notice bars, the trip's title, distance, duration and score, a second pager with the speed,
     * energy and behaviour cards, the battery cells, the six charts and the road ahead, and the
     * cost line. In landscape the top card fills the start half and the rest the end half; in
     * portrait they are stacked in a scroll view. refresh() fills them; MainActivity calls it every
     * second.
     */
    public final View build() {
        MainActivity a = activity;
        boolean portrait = AppUtils.isPortrait(a);
        root = portrait ? factory.createColumn() : factory.createRow();
        int pad = AppUtils.dpToPx(a, 16f);
        root.setPadding(pad, pad, pad, pad);
        // The starting tone is recorded, so refresh() replaces the background only once the tone
        // moves away from primaryColor.
        lastColor = ViewFactory.primaryColor;
        root.setBackground(createBackground(lastColor));

        // Top card: the pages sit under the badges, so each leaves room at its top.
        int badgeRoom = AppUtils.dpToPx(a, 44f);
        FrameLayout topCard = new FrameLayout(a);
        SwipePager topPager = new SwipePager(a);
        speedGauge = new GaugeView(a, AppUtils.dpToPx(a, 300f));
        smallGauge = new GaugeView(a, AppUtils.dpToPx(a, 300f));
        // Every update of the big gauge is mirrored to the one in the middle of the three gauges.
        speedGauge.mirror = smallGauge;
        FrameLayout gaugePage = new FrameLayout(a);
        FrameLayout.LayoutParams gaugeParams = new FrameLayout.LayoutParams(-1, -1);
        gaugeParams.topMargin = badgeRoom;
        gaugePage.addView(speedGauge, gaugeParams);
        topPager.addPage(gaugePage);
        // The three-gauge page gets the small gauge and twice the badge room for its top offset.
        triGauge = new TriGaugeView(a, smallGauge, badgeRoom * 2f);
        topPager.addPage(triGauge);
        dashView = new DashView(a);
        dashView.topOffset = badgeRoom;
        // A tap on the dashboard opens it full screen; a tap there closes it.
        dashView.setOnClickListener(v -> new GaugeDialogShower(this).run());
        topPager.addPage(dashView);
        topCard.addView(topPager, new FrameLayout.LayoutParams(-1, -1));
        statusLine = new StatusLine(this);
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(-2, AppUtils.dpToPx(a, 32f),
                Gravity.TOP | Gravity.START);
        // The pill is anchored to the top start of the card and the badges to the top end, both
        // over the pager.
        topCard.addView(statusLine.row, pillParams);
        gpsRow = new StatusRow(this, 0);
        connectionRow = new StatusRow(this, 1);
        LinearLayout badges = factory.createRow();
        badges.addView(gpsRow.row, new LinearLayout.LayoutParams(-2, AppUtils.dpToPx(a, 32f)));
        LinearLayout.LayoutParams carParams = new LinearLayout.LayoutParams(-2, AppUtils.dpToPx(a, 32f));
        carParams.setMarginStart(AppUtils.dpToPx(a, 8f));
        badges.addView(connectionRow.row, carParams);
        topCard.addView(badges, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        // The trip side: in portrait under the top card, in landscape beside it.
        LinearLayout side = portrait ? root : factory.createColumn();
        if (portrait) {
            // In portrait the top card is a fixed 320 dp tall; in landscape it and the side column
            // take equal halves of the width.
            root.addView(topCard, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(a, 320f)));
        } else {
            root.addView(topCard, new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(0, -1, 1f);
            sideParams.setMarginStart(pad);
            root.addView(side, sideParams);
        }

        // The two notices sit at the top of the trip side, auto-start first and link second.
        autoStartController = createNotice(side);
        linkController = createNotice(side);

        // Title row: "Current trip" with its tag, or "Last trip" with the date.
        LinearLayout titleRow = factory.createRow();
        titleText = factory.createText(Strings.translate("Last trip"), 22f, ViewFactory.accentLight, 2);
        titleText.setSingleLine(true);
        titleRow.addView(titleText, new LinearLayout.LayoutParams(-2, -2));
        currentTag = factory.createRow();
        currentTag.setBackground(AppUtils.roundedBackground(ViewFactory.chipBackground, 12f, a));
        currentTag.setPadding(AppUtils.dpToPx(a, 10f), AppUtils.dpToPx(a, 3f), AppUtils.dpToPx(a, 10f), AppUtils.dpToPx(a, 3f));
        currentTag.addView(factory.createText(Strings.translate("Recording"), 16f, ViewFactory.neutralColor, 1));
        currentTag.setVisibility(View.GONE);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
        tagParams.setMarginStart(AppUtils.dpToPx(a, 10f));
        titleRow.addView(currentTag, tagParams);
        dateText = factory.createText("", 18f, ViewFactory.dividerColor, 0);
        dateText.setSingleLine(true);
        dateText.setGravity(Gravity.END);
        titleRow.addView(dateText, new LinearLayout.LayoutParams(0, -2, 1f));
        // A 14 dp gap separates the title from the top card in portrait; in landscape the title
        // starts the side column without a gap.
        side.addView(titleRow, factory.topMarginParams(portrait ? 14f : 0f));

        emptyState = factory.createColumn();
        emptyState.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyState.addView(factory.createText(Strings.translate("No trips yet"), 20f, ViewFactory.dividerColor, 0));
        emptyState.setVisibility(View.GONE);
        side.addView(emptyState, factory.topMarginParams(24f));

        summaryBlock = factory.createColumn();
        LinearLayout.LayoutParams summaryParams = portrait ? factory.topMarginParams(10f)
                : new LinearLayout.LayoutParams(-1, 0, 1f);
        // The top margin is set to 10 dp again, because the landscape params above are made
        // without one.
        summaryParams.topMargin = AppUtils.dpToPx(a, 10f);
        side.addView(summaryBlock, summaryParams);
        // Distance, duration and the drive score.
        LinearLayout stats = factory.createRow();
        stats.addView(createStatBlock(true), new LinearLayout.LayoutParams(0, -2, 1f));
        stats.addView(createStatBlock(false), new LinearLayout.LayoutParams(0, -2, 1f));
        ringView = new RingView(a, 6f, 22, 12);
        stats.addView(ringView, new LinearLayout.LayoutParams(AppUtils.dpToPx(a, 76f), AppUtils.dpToPx(a, 76f)));
        summaryBlock.addView(stats, new LinearLayout.LayoutParams(-1, -2));
        // On a festival day the top end corner holds its picture (createBackground): the rows there make room.
        int corner = Strings.festival == null ? 0 : AppUtils.dpToPx(a, 100f);
        // The festival is checked once, at build time. In portrait only the badges move away from
        // the corner; in landscape the title row and the stats do.
        for (View v : portrait ? new View[]{badges} : new View[]{titleRow, stats}) v.setPaddingRelative(0, 0, corner, 0);

        // The cards, then the battery cells, the charts and the road ahead; a tap opens the trip.
        SwipePager lowerPager = new SwipePager(a);
        // A tap anywhere on the lower pager runs the same action (kind 2) as the Details button.
        lowerPager.setOnClickListener(new unnamed.ActionClickListener(this, 2));
        lowerPager.addPage(createCards());
        batteryCellsView = new BatteryCellsView(a);
        lowerPager.addPage(batteryCellsView);
        // The page order is fixed: the cards, the battery cells, the six charts by index, then the
        // road ahead.
        for (int i = 0; i < charts.length; i++) {
            charts[i] = new LiveChart(a, i);
            lowerPager.addPage(charts[i]);
        }
        reachRoadView = new ReachRoadView(a);
        lowerPager.addPage(reachRoadView);
        // In landscape the pager takes the height the other rows leave.
        LinearLayout.LayoutParams lowerParams = portrait
                ? new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(a, 260f)) : new LinearLayout.LayoutParams(-1, 0, 1f);
        lowerParams.topMargin = AppUtils.dpToPx(a, 12f);
        summaryBlock.addView(lowerPager, lowerParams);

        // The line at the bottom: energy, litres and cost or range used, then the range and
        // charge left.
        costRow = factory.createColumn();
        LinearLayout costLine = factory.createRow();
        kwhText = createCostText(costLine);
        litresText = createCostText(costLine);
        costText = createCostText(costLine);
        costRow.addView(costLine, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout leftLine = factory.createRow();
        rangeText = createCostText(leftLine);
        chargeText = createCostText(leftLine);
        extraText = createCostText(leftLine);
        costRow.addView(leftLine, new LinearLayout.LayoutParams(-1, -2));
        summaryBlock.addView(costRow, factory.topMarginParams(12f));
        TextView details = factory.createButton(Strings.translate("Details"), false);
        details.setOnClickListener(new unnamed.ActionClickListener(this, 2));
        summaryBlock.addView(details, factory.topMarginParams(12f));
        // In landscape the root is returned as is; in portrait it is wrapped in a ScrollView at
        // its natural height so the stacked content can scroll.
        if (!portrait) return root;
        ScrollView scroll = new ScrollView(a);
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    /** One figure of the cost line, sharing the line's width with the others. */
    public final TextView createCostText(LinearLayout into) {
        TextView text = factory.createText("--", 18f, ViewFactory.textSecondary, 0);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 gives each figure a third of its line.
        into.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        return text;
    }

    /**
     * A notice bar under the top card, hidden until refresh() shows it. A tap opens Setting
     * (unnamed.ActionClickListener kind 3).
     */
    public final Controller createNotice(LinearLayout into) {
        // The controller receives its bar and text below, after they are built.
        Controller controller = new Controller(this);
        LinearLayout bar = factory.createRow();
        bar.setBackground(AppUtils.roundedBackground(ViewFactory.chipBackground, 14f, activity));
        int pad = AppUtils.dpToPx(activity, 12f);
        bar.setPadding(pad, pad, pad, pad);
        bar.addView(new Kit.IconView(activity, 1, ViewFactory.cautionColor),
                new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 20f), AppUtils.dpToPx(activity, 20f)));
        TextView text = factory.createText("", 18f, ViewFactory.cautionColor, 1);
        text.setPaddingRelative(AppUtils.dpToPx(activity, 10f), 0, 0, 0);
        bar.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        // The tap listener gets the controller and kind 3.
        bar.setOnClickListener(new unnamed.ActionClickListener(controller, 3));
        bar.setVisibility(View.GONE);
        controller.bar = bar;
        controller.text = text;
        into.addView(bar, factory.topMarginParams(10f));
        return controller;
    }

    /** The first page of the lower pager: the speed, energy and behaviour cards side by side. */
    public final LinearLayout createCards() {
        MainActivity a = activity;
        LinearLayout cards = factory.createRow();
        cards.setGravity(Gravity.FILL_VERTICAL);
        int gap = AppUtils.dpToPx(a, 10f);

        LinearLayout speedCard = createSectionHeader(7, Strings.translate("Speed"));
        LinearLayout moving = factory.createRow();
        // Only the value view is kept; the hidden second line of the section is never used by this
        // card.
        movingSpeedText = createIconValue(moving, 3, ViewFactory.dividerColor, 1f)[0];
        speedCard.addView(moving, factory.topMarginParams(14f));
        speedCard.addView(createCaption(Strings.translate("Moving")));
        LinearLayout top = factory.createRow();
        maxSpeedText = createIconValue(top, 11, ViewFactory.dividerColor, 1f)[0];
        speedCard.addView(top, factory.topMarginParams(12f));
        speedCard.addView(createCaption(Strings.translate("Top speed")));
        cards.addView(speedCard, new LinearLayout.LayoutParams(0, -1, 1f));

        LinearLayout energyCard = createSectionHeader(5, Strings.translate("Energy"));
        batteryContent = factory.createColumn();
        LinearLayout percentRow = factory.createRow();
        // Aligning the row to the bottom puts the smaller delta figure on the same bottom line as
        // the large percentage.
        percentRow.setGravity(Gravity.BOTTOM);
        batteryPercentText = createBigValue(48f);
        percentRow.addView(batteryPercentText, new LinearLayout.LayoutParams(-2, -2));
        batteryDeltaText = factory.createText("", 20f, ViewFactory.cautionColor, 1);
        batteryDeltaText.setSingleLine(true);
        batteryDeltaText.setPaddingRelative(AppUtils.dpToPx(a, 8f), 0, 0, AppUtils.dpToPx(a, 6f));
        batteryDeltaText.setVisibility(View.GONE);
        percentRow.addView(batteryDeltaText, new LinearLayout.LayoutParams(-2, -2));
        batteryContent.addView(percentRow, factory.topMarginParams(6f));
        barView = new BarView(a);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(a, 10f));
        barParams.topMargin = AppUtils.dpToPx(a, 8f);
        batteryContent.addView(barView, barParams);
        energyRow = factory.createRow();
        consumptionText = factory.createText("--", 22f, ViewFactory.accentLight, 1);
        consumptionText.setSingleLine(true);
        energyRow.addView(consumptionText, new LinearLayout.LayoutParams(-2, -2));
        // Compares the consumption with the median of comparable trips: green down, amber up.
        deltaBadge = factory.createRow();
        deltaBadge.setPadding(AppUtils.dpToPx(a, 6f), AppUtils.dpToPx(a, 2f), AppUtils.dpToPx(a, 8f), AppUtils.dpToPx(a, 2f));
        deltaIcon = new Kit.IconView(a, 12, ViewFactory.neutralColor);
        deltaBadge.addView(deltaIcon, new LinearLayout.LayoutParams(AppUtils.dpToPx(a, 16f), AppUtils.dpToPx(a, 16f)));
        deltaValueText = factory.createText("", 16f, ViewFactory.neutralColor, 1);
        deltaValueText.setSingleLine(true);
        deltaBadge.addView(deltaValueText, new LinearLayout.LayoutParams(-2, -2));
        deltaBadge.setVisibility(View.GONE);
        energyRow.addView(deltaBadge, new LinearLayout.LayoutParams(-2, -2));
        batteryContent.addView(energyRow, factory.topMarginParams(10f));
        // The unit goes under the figure, shrunk to the card's width as the stat blocks are.
        TextView unit = factory.createText(Strings.translate("kWh/100km"), 16f, ViewFactory.dividerColor, 0);
        unit.setSingleLine(true);
        // The tag stores the base size for fitText(), which the listener below runs on every
        // layout of the energy content.
        unit.setTag(unit.getTextSize());
        batteryContent.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fitText(unit));
        batteryContent.addView(unit);
        emptyEnergyRow = factory.createRow();
        emptyEnergyRow.addView(createCaption("--"));
        // Built hidden; refreshTrip() keeps it hidden whenever battery content is shown.
        emptyEnergyRow.setVisibility(View.GONE);
        batteryContent.addView(emptyEnergyRow, factory.topMarginParams(10f));
        energyCard.addView(batteryContent, new LinearLayout.LayoutParams(-1, -2));
        noBatteryContent = factory.createColumn();
        noBatteryText = factory.createText("", 18f, ViewFactory.dividerColor, 0);
        noBatteryContent.addView(noBatteryText, new LinearLayout.LayoutParams(-1, -2));
        noBatteryContent.setVisibility(View.GONE);
        energyCard.addView(noBatteryContent, factory.topMarginParams(14f));
        LinearLayout.LayoutParams energyParams = new LinearLayout.LayoutParams(0, -1, 1f);
        energyParams.setMarginStart(gap);
        cards.addView(energyCard, energyParams);

        LinearLayout behaviourCard = createSectionHeader(1, Strings.translate("Behavior"));
        // The two counts one above the other, each word sized to its half of the card.
        LinearLayout risks = factory.createColumn();
        firstRisk = new RiskCard(this, Strings.translate("Hard acceleration"));
        // Both counts get weight 1 with zero height, so they split the card's height evenly.
        risks.addView(firstRisk.row, new LinearLayout.LayoutParams(-1, 0, 1f));
        secondRisk = new RiskCard(this, Strings.translate("Hard braking"));
        LinearLayout.LayoutParams riskParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        riskParams.topMargin = gap;
        risks.addView(secondRisk.row, riskParams);
        LinearLayout.LayoutParams risksParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        risksParams.topMargin = AppUtils.dpToPx(a, 10f);
        behaviourCard.addView(risks, risksParams);
        LinearLayout.LayoutParams behaviourParams = new LinearLayout.LayoutParams(0, -1, 1f);
        behaviourParams.setMarginStart(gap);
        cards.addView(behaviourCard, behaviourParams);
        return cards;
    }

static final class BarView extends View {
  /**
   * Paints a rounded track, a level fill and an optional translucent caution segment from the
   * level to secondaryFraction.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();
  public float fraction;
  public float secondaryFraction;
  public int color = ViewFactory.primaryColor;

  public BarView(Context context) {
    super(context);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float width = (float) getWidth();
    float height = (float) getHeight();
    // In right-to-left layouts the canvas is mirrored about its centre, so the bar fills from the
    // end edge.
    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      canvas.scale(-1f, 1f, width / 2f, height / 2f);
    }
    float corner = height / 2f;
    path.reset();
    path.addRoundRect(new RectF(0f, 0f, width, height), corner, corner, Path.Direction.CW);
    canvas.save();
    // Clipping to the rounded path rounds the ends of every rectangle drawn below; save and
    // restore keep the clip to this drawing.
    canvas.clipPath(path);
    paint.setColor(ViewFactory.whiteWithAlpha(26));
    canvas.drawRect(0f, 0f, width, height, paint);
    paint.setColor(color);
    // Example: a 200 px bar with fraction 0.625 fills 0–125 px in the level colour.
    canvas.drawRect(0f, 0f, width * fraction, height, paint);
    if (secondaryFraction > fraction) {
      // The caution colour's RGB is kept and its alpha replaced with 0x8c (140 of 255). With
      // secondaryFraction 0.8 this covers 125–160 px of the 200 px bar.
      paint.setColor((ViewFactory.cautionColor & 0xFFFFFF) | (0x8c << 24));
      canvas.drawRect(width * fraction, 0f, width * secondaryFraction, height, paint);
    }
    canvas.restore();
  }
}

// Draws up to 5 dashes, followed by a "+N" label for any remainder.
static final class DashesView extends View {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF rect = new RectF();
  /**
   * Number of dashes to draw; set by the owner, which must invalidate the view.
   */
  public int count;

  public DashesView(Context context) {
    super(context);
    paint.setTypeface(AppUtils.getBoldTypeface());
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    float dashWidth = density * 16f;
    float gap = density * 5f;
    float height = density * 6f;
    float centerY = getHeight() / 2f;
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    float x = 0f;
    // Each dash is 16 dp wide with 5 dp gaps and 6 dp high, with round ends. In RTL they are
    // placed from the right edge.
    for (int i = 0; i < Math.min(count, 5); i++) {
      float left = rtl ? (getWidth() - x - dashWidth) : x;
      rect.set(left, centerY - height / 2f, left + dashWidth, centerY + height / 2f);
      canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
      x += dashWidth + gap;
    }
    if (count > 5) {
      // Example: a count of 7 draws five dashes and then "+2", starting 5 × 21 dp = 105 dp from
      // the start edge.
      String text = "+" + (count - 5);
      paint.setTextSize(12f * density);
      float width = paint.measureText(text);
      Paint.FontMetrics fm = paint.getFontMetrics();
      float textX = rtl ? (getWidth() - x - width) : x;
      // Subtracting half of ascent plus descent centres the text vertically on the dash line.
      canvas.drawText(text, textX, centerY - (fm.ascent + fm.descent) / 2f, paint);
    }
  }
}

/** Fila de estado: un glifo y un texto, ambos del mismo color. */
public static final class StatusRow {

    /**
     * Starts at 0, so the first update with any other colour writes the colour to both the label
     * and the glyph.
     */
    public int lastColor = 0;
    public final TripPanel page;
    public final LinearLayout row;
    public final TextView label;
    public final Glyph glyph;

    public StatusRow(TripPanel page, int glyphType) {
        this.page = page;
        ViewFactory c = page.factory;
        row = c.createRow();
        label = c.createText("", 18f, ViewFactory.textSecondary, 1);
        row.setGravity(Gravity.CENTER_VERTICAL);
        MainActivity activity = page.activity;
        row.setPadding(AppUtils.dpToPx(activity, 9f), 0, AppUtils.dpToPx(activity, 9f), 0);
        row.setBackground(AppUtils.roundedBackground(ViewFactory.whiteWithAlpha(15), 16f, activity));
        glyph = new Glyph(this, glyphType);
        row.addView(glyph, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 18f), AppUtils.dpToPx(activity, 18f)));
        label.setSingleLine(true);
        label.setPaddingRelative(AppUtils.dpToPx(activity, 6f), 0, AppUtils.dpToPx(activity, 2f), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
    }

    /** El texto se oculta si se pide o si el color es el neutro; el glifo siempre toma el color. */
    public final void update(String text, int color, boolean blank) {
        boolean hidden = blank || color == ViewFactory.neutralColor;
        // The text and its visibility are written on every call; only the colour is skipped when
        // it is unchanged.
        TripPanel.setTextIfChanged(label, text);
        label.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (color == lastColor) return;
        lastColor = color;
        label.setTextColor(color);
        glyph.color = color;
        glyph.invalidate();
    }

// Status row icon: a location pin for kind 0, otherwise a car.
static final class Glyph extends View {
  /**
   * 0 draws a location pin; any other value draws a car.
   */
  public final int kind;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();
  public final RectF rect = new RectF();
  public int color = ViewFactory.dividerColor;

  public Glyph(StatusRow statusRow, int kind) {
    super(statusRow.page.activity);
    this.kind = kind;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float width = (float) getWidth();
    float height = (float) getHeight();
    // Shapes are drawn on an 18-unit grid scaled to the smaller side of the view.
    float unit = Math.min(width, height) / 18f;
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    path.reset();
    if (kind == 0) {
      float cx = width / 2f;
      float cy = 7f * unit;
      float radius = 5.5f * unit;
      // The pin is a circle of radius 5.5 at height 7, plus a triangle from points on the lower
      // sides of the circle down to the tip at 17.
      path.addCircle(cx, cy, radius, Path.Direction.CW);
      float offset = radius * 0.82f;
      float bottomY = cy + radius * 0.57f;
      path.moveTo(cx - offset, bottomY);
      path.lineTo(cx, 17f * unit);
      path.lineTo(cx + offset, bottomY);
      path.close();
      canvas.drawPath(path, paint);
      paint.setColor(ViewFactory.panelBackground);
      // A small circle in the panel colour punches the hole in the head of the pin.
      canvas.drawCircle(cx, cy, unit * 2.2f, paint);
      return;
    }
    float top = 8f * unit;
    float wheelY = 13.5f * unit;
    // The car body is a rounded rectangle from 1 to 17 across, and from 8 down to the wheel line
    // at 13.5.
    rect.set(1f * unit, top, 17f * unit, wheelY);
    canvas.drawRoundRect(rect, 2f * unit, 2f * unit, paint);
    float cabinTop = 4f * unit;
    float cabinY = 8.5f * unit;
    // The cabin is a trapezoid from the body line at 8.5 up to a roof at 4.
    path.moveTo(4f * unit, cabinY);
    path.lineTo(6.5f * unit, cabinTop);
    path.lineTo(12.5f * unit, cabinTop);
    path.lineTo(15f * unit, cabinY);
    path.close();
    canvas.drawPath(path, paint);
    paint.setColor(ViewFactory.panelBackground);
    // Each wheel is a panel-coloured disc of radius 2.8 with a coloured disc of 1.9 inside, which
    // leaves a ring cut into the body.
    canvas.drawCircle(5f * unit, wheelY, 2.8f * unit, paint);
    canvas.drawCircle(13f * unit, wheelY, 2.8f * unit, paint);
    paint.setColor(color);
    canvas.drawCircle(5f * unit, wheelY, 1.9f * unit, paint);
    canvas.drawCircle(13f * unit, wheelY, 1.9f * unit, paint);
  }
}
}
}
