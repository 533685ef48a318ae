/*
 * Handles clicks for two kinds of target with one listener class, choosing its behavior by the
 * integer action fixed at construction. Action 0 treats the target as the main activity and
 * rebuilds its content area as a scrollable guide. The guide is made of section headings and
 * collapsible question-and-answer cards, with an extra question inserted when a festival is set.
 * Any other action treats the target as a route view: when its track has at least two points, a
 * copy of them goes to a background task on a new thread, and otherwise a short toast is shown.
 * The listener holds no state beyond its two final fields, so one instance can serve repeated
 * clicks, as long as each action is paired with a target of the matching type.
 */
package com.torbemex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BackgroundTask4;
import unnamed.Festival;
import unnamed.Strings;
import unnamed.ViewFactory;

/**
 * Click handler shared by several views: action 0 opens the guide page of the main activity,
 * any other action starts the background task for a route view's track.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 builds the guide page, and every other value, 1 included,
     * goes to the route-view branch. Nothing checks the value, so any int is accepted and only 0
     * is treated differently.
     */
    public final int action;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement that interface, so one
     * field can hold either a MainActivity or a RouteView. onClick casts it according to action,
     * so a target of the wrong type for its action fails with ClassCastException when the click
     * arrives, not when the listener is built.
     */
    public final KeyEvent.Callback target;

    /**
     * Stores the pairing without validation; callers must pass a MainActivity with action 0 and a
     * RouteView with any other action, since onClick relies on that match for its casts.
     */
    public ActionClickListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    /**
     * Android delivers clicks on the UI thread, so the guide branch creates and attaches its views
     * directly here. The route branch only copies the points and starts a thread, so the click
     * returns without waiting for the task. The clicked view argument is never read; everything
     * comes from target.
     */
    @Override
    public final void onClick(View view) {
        // case 1 and default share one body, so action 1 and any unknown action behave the same
        // way.
        switch(action) {
            case 0:
                // Valid only when the listener was built with a MainActivity; the fields and
                // methods used below belong to that activity.
                MainActivity mainActivity = (MainActivity)target;
                // subPage and pageState are assigned before enterPage(true) is called, so they
                // already hold the guide values during that call. The content area is emptied only
                // after it, so the area ends up holding only the scroller added at the end of this
                // branch.
                mainActivity.subPage = "guide";
                mainActivity.pageState = null;
                mainActivity.enterPage(true);
                mainActivity.content.removeAllViews();
                // The title is passed through Strings.translate like every visible string on this
                // page, so it follows the current language.
                mainActivity.titleText.setText(Strings.translate("Guide"));
                // Kept as a local alias; the scroller is attached to it only after the whole
                // column has been filled.
                ViewGroup contentArea = mainActivity.content;
                ViewFactory factory = new ViewFactory(mainActivity);
                // The ScrollView holds a single child, the column below, and hides its scroll bar;
                // scrolling still works by dragging.
                ScrollView scroller = new ScrollView(mainActivity);
                scroller.setVerticalScrollBarEnabled(false);
                LinearLayout column = factory.createColumn();
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the column fills the scroller's
                // width and grows to the height of its content, which is what lets the scroller
                // move it.
                scroller.addView(column, new ViewGroup.LayoutParams(-1, -2));
                // One-element rows are section headings, two-element rows are question and answer.
                List<String[]> entries = new ArrayList<>(Arrays.asList(new String[][]{
                        {Strings.translate("Getting started")},
                        {Strings.translate("What does \u0641\u0631\u0627\u0631\u0627\u0647 do?"), Strings.translate("It records every drive by itself: distance, time, speed, battery, the energy used and the route on the map. It records charging sessions too. From these it shows each trip, totals and charts, and how you drive. Everything stays on this head unit.")},
                        {Strings.translate("How is a trip recorded?"), Strings.translate("By itself. With the Vehicle data link on, a trip runs while the car is out of P: it starts when you shift into D or R. A short stop in P, at a toll booth or a junction, stays in the same trip; after two minutes in P (you can change this in Setting > Trip ends after in P) the trip is over, and it ends at the moment you shifted into P. Without the link, a trip starts when the car moves (5 km/h for a few seconds) and is over after three minutes standing still; it ends at the moment the car stopped. A trip that started without the link follows the gear once the link connects, so a long wait in traffic does not cut it in two.")},
                        {Strings.translate("What if the head unit sleeps or restarts during a trip?"), Strings.translate("The head unit sleeps only with the car off. So if the app was paused for more than three minutes while the car stood still, the trip ends at the moment before the pause: a drive the next morning is a new trip, and a charge overnight is not counted in it. If the head unit or the app restarts, the trip carries on when it comes back within three minutes, or within ten minutes when the car was moving (a restart while driving). If the car does not come on again, the trip ends when it was last recorded before the restart. If the head unit's clock is set during a trip (by GPS or the network), the trip's times move with it, so its length stays right.")},
                        {Strings.translate("What is the Vehicle data link?"), Strings.translate("An optional setting (off by default). When on, the app starts a small helper through the car's network debugging so it can read the car's own data: battery level, energy counter, odometer, ignition and gear, the battery's voltage and current (its power) and the cell voltages. Without it trips are recorded from GPS only.")},
                        {Strings.translate("Why does recording stop after a restart?"), Strings.translate("Toyota blocks apps from starting by themselves. Open Setting > Toyota auto-start apps and turn \u0641\u0631\u0627\u0631\u0627\u0647 OFF in 'Disable background Apps'. Toyota switches it back on every time the app is installed or updated, so do this again after an update.")},
                        {Strings.translate("Why does the app ask for an activation code?"), Strings.translate("Each copy is activated for one car. The app reads the car's VIN and shows a request code made from it (the VIN itself is not in it); send it to support and type the 12-character activation code you get back. The code is kept on the head unit and in Documents/BZ3TripRecorder, so a reinstall on the same car activates itself. If the VIN cannot be read for a while, a code already checked on this head unit stays good for up to 30 days; on another car the code does nothing.")},
                        {Strings.translate("Does it need internet?"), Strings.translate("No. Everything is stored on this head unit and nothing is uploaded. The app does not go online at all.")},
                        {Strings.translate("The pages")},
                        {Strings.translate("What does This Trip show?"), Strings.translate("The trip in progress, or the last trip while the car is parked. The top card is the gauge; swipe it for the three gauges and the dashboard. Under it are the distance, the time and the drive score, and the cards for speed, energy and behavior; swipe those for the battery cells and the trip's charts. The line at the bottom shows how much battery the trip has used and about how far the charge left will take you. Details opens the whole trip.")},
                        {Strings.translate("What is in My Trips?"), Strings.translate("Every recorded trip, newest first and grouped by day. A trip that ran past midnight shows +1 next to its end time. Tap a trip to open its details, where Delete at the top removes it (not while it is still being recorded). Export CSV saves all trips in one spreadsheet file.")},
                        {Strings.translate("What is in a trip's details?"), Strings.translate("The route on a map and three tabs. Consumption: the energy used, kWh/100km, the energy used while parked and, after a climb, what the trip would have used on a flat road. Trip: distance, times, speeds, battery and the car's counters. Driving advice: tips picked from how the trip went (only when there are any). The route is coloured by speed (green slow, red fast) and dots mark hard braking and hard acceleration. Under the map, pick Speed, Battery, Elevation, Use by speed, or Use and regen (for each stretch of road, what the battery gave below the line and what braking put back above it), and touch the chart to see that moment or stretch on the map. Export GPX at the top saves the route for map apps, and Delete removes the trip.")},
                        {Strings.translate("What is in Attainment?"), Strings.translate("Totals over all your trips (distance, drive time, number of trips, and cost when costs are on), your driving level and how far the next one is, the petrol a petrol car would have needed for the same distance and the CO2 you avoided (also as the trees that take it up in a year), and your records: longest trip, longest drive, top speed, most efficient trip and best drive score.")},
                        {Strings.translate("What is in Statistics?"), Strings.translate("A chart by day (the last 14 days) or by month (the last 12 months). Pick what it shows: mileage, consumption, drive score, number of trips, petrol saved, or cost when costs are on. The average, highest, lowest and total are shown with it.")},
                        {Strings.translate("What is in Charging?"), Strings.translate("Every charging session, grouped by day: when it was, the battery before and after, the range it added (or its cost when costs are on) and whether it was AC or DC. The top line adds up the sessions, the energy added and about how much range that is. Tap a session for its details and its place on the map.")},
                        {Strings.translate("What is in Setting?"), Strings.translate("General: language, theme, costs and energy prices, and the risks and responsibility text. Trip recording: the recording service, the GPS route, the data source, the location permission and Toyota's auto-start list. Vehicle data link: switching it on, reconnecting and its key. Backup and export: automatic backup, back up now, restore and export. Diagnostics for testers.")},
                        {Strings.translate("The live screens")},
                        {Strings.translate("What do the small badges over the gauge mean?"), Strings.translate("The pill in one corner is the recording state: Recording, Not recording, charging, or Service stopped. In the other corner a pin stands for the GPS and a car for the Vehicle data link. Green means it works; they say it in words only when something is wrong, such as searching for the GPS or GPS only.")},
                        {Strings.translate("What is the thin orange or green arc inside the gauge?"), Strings.translate("The battery's power right now. It starts at the top: orange to the right while energy goes out of the battery (driving, the air conditioning), green to the left while it comes back (braking, going downhill, charging). The longer, the more kW; the figure under its start is the kW. It needs the Vehicle data link.")},
                        {Strings.translate("What is on the three gauges page?"), Strings.translate("In the middle is the speed gauge, with the direction you are heading over it and, at its foot, the gear (P R N D) and the distance driven since the trip started. On the left is the height of this trip: the foot of the arc is the lowest point of the trip and the top the highest. The flag is where the trip started, the diamond the median height so far and the white knob where you are now; the stretch from the start to now is orange when you are higher than at the start (the climb took energy) and green when lower (some of it comes back). On the right is how far the battery goes: the arc fills like a fuel gauge to the estimate shown, the lighter band spans the different estimates, each a dot, and the two ends are named beside the arc.")},
                        {Strings.translate("How do I read the height arc?"), Strings.translate("The arc on the left of the three gauges is the trip's road seen from the side. Its foot is the lowest point of the trip so far and its top the highest; the two heights are written at its ends (\u25b2 the highest, \u25bc the lowest), and the arc grows as you go higher or lower than before. The small flag marks the height you started at. The white knob is where you are now; its height is the big figure beside the arc. The diamond is the median height: half of the trip so far was higher and half lower, so it shows where most of the trip was. The line under the big figure says how much higher (+) or lower (\u2212) you are than at the start. The stretch between the flag and the knob is coloured like the power arc: orange when you are higher than at the start (the climb took energy, and going back to the start will give part of it back), green when you are lower (part of that energy came back, and going back up will take it again). The arc spans at least 20 m, so a flat trip does not swing it, and the same difference is taken out of the trip's consumption for the level road estimate of the range. The heights come from the GPS and can be off by several metres: read the arc for climbs and descents, not for a few metres.")},
                        {Strings.translate("How do I read the range arc?"), Strings.translate("The arc on the right of the three gauges is how far the battery goes. The whole arc is a full battery at the rate of the estimate shown, so it fills like a fuel gauge: the coloured part is the battery left, and the white knob at its end is the figure written beside it. The colour is the battery's: green, amber when it is low, red when it is very low. The wider, lighter band spans the estimates, from the one that goes the least far to the one that goes the farthest, and each small dot on it is one estimate. The two ends are named beside the arc: \u25b2 the farthest estimate and what it is, \u25bc the shortest and what it is. A short band means the estimates agree; a long one means the range depends a lot on how and where you drive on. Under the figure, the small battery and the percentage are the battery's level.")},
                        {Strings.translate("How is the range on the three gauges estimated?"), Strings.translate("From up to five estimates: the car's own; the trip's average consumption; the last 10 km (the median of each kilometre, so one hill or one hard pull does not swing it); the speed band you drove in most; and the trip without the energy that went into, or came back from, the height between the start and now (a level road). Each rate is applied to the energy left in the battery, and the figure shown is their median. The month and the time of day matter only through heating and air conditioning, whose use is already in the measured consumption, so no guessed factor is added for them. Until the trip has used 2 percent of the battery a pack of about 48 kWh is assumed.")},
                        {Strings.translate("What is on the dashboard page?"), Strings.translate("At the top: the gear and the parking brake, the speed, and a compass with the direction, the height and the slope of the road from the GPS. In the middle: the battery's power as a bar from the middle (orange out, green back, the small marks are the trip's highest of each), with what driving costs right now in kWh/100km next to the trip's average (green when lower). At the bottom: the battery to a tenth of a percent and the km one percent lasts in this trip, the range (the same figure as on the three gauges page, the car's own estimate under it), the battery's voltage, current and cell spread, and the energy braking has put back.")},
                        {Strings.translate("What does the battery cells card show?"), Strings.translate("The battery's 104 cells as squares. The car reports only its lowest and its highest cell, about once a minute; every other cell lies between them. All cells start in the normal blue. The cell reported lowest turns darker and the one reported highest lighter, the more so the further apart they are; cells reported before keep a slightly softer shade, so the current two stand out. The card also says how balanced the battery is and, after a few reports, which cell was lowest most often: a cell that keeps coming out lowest is the first sign of a battery drifting apart. Near full or empty a larger spread is normal.")},
                        {Strings.translate("What are the charts after the cards?"), Strings.translate("Six charts of the trip so far, filling in as you drive: speed, battery and elevation together; the battery's power over time; consumption in each speed band; consumption over the last kilometre against the trip average; the battery along the distance, with a fan to where it reaches 10 percent by the range estimates (the dashed line is the figure the range gauge shows, the dots each estimate, the blue one the car's); and the trip as three strips of speed, slope and power. Swipe the cards to reach them; a tap opens the trip.")},
                        {Strings.translate("Where do the power, gear and cell readings come from?"), Strings.translate("From the car's own messages, read by the Vehicle data link: the battery's voltage times its current is its power, the gear and the parking brake are the car's own signals, and the lowest and highest cell come in the battery's message about once a minute. The direction and the height come from the GPS; the height is rough, so the slope is worked out over at least 150 m of road.")},
                        {Strings.translate("Driving behavior")},
                        {Strings.translate("How is the drive score calculated?"), Strings.translate("Simplified: 100 points, minus 5 for every hard acceleration or hard braking. It differs from the stock app, which uses settings downloaded from Toyota.")},
                        {Strings.translate("What do Cautious, Hasty and Risky mean?"), Strings.translate("The Behavior card on This Trip counts the trip's hard accelerations and hard brakings. Each count gets a word: Cautious for none, Hasty for one or two, Risky for three or more. The dashes under the word are the count: one for each time up to five, then +n for the rest.")},
                        {Strings.translate("What counts as hard acceleration or hard braking?"), Strings.translate("Speeding up by more than about 2.8 m/s\u00b2 (0 to 100 km/h in under about 10 seconds), or slowing down by more than about 3.3 m/s\u00b2 from above 10 km/h. The stock app uses its own thresholds downloaded from Toyota, so its counts can differ.")},
                        {Strings.translate("What are Driving advice, CO2 avoided and the driving level?"), Strings.translate("Driving advice on a trip uses the stock app's advice texts, chosen by simple rules (hard braking or acceleration, high average speed, high consumption, a long drive). CO2 avoided compares your trips with a typical petrol car (8 L per 100 km) less an assumed 0.4 kg CO2 per kWh of grid electricity: it is an estimate. The driving level uses the stock app's level names but steps by the distance recorded here.")},
                        {Strings.translate("Numbers and calculations")},
                        {Strings.translate("What is measured?"), Strings.translate("With the Vehicle data link: the car's speed (about once a second), the gear and the parking brake, the battery level to a tenth of a percent, the battery's voltage and current (from which its power and the energy used and put back are added up), the remaining range, the odometer and the lowest and highest cell. From the GPS: the position, the height and the direction. A sample is stored every 3 seconds while moving and every 10 seconds standing still. Distance comes from the car's odometer (from the speed when that is not available).")},
                        {Strings.translate("Why is a parked car not counted in kWh/100km and the drive time?"), Strings.translate("A trip lasts while the ignition is on, so a car left parked with the air conditioning on, or with the cable in, stays in the same trip for hours. Standing still for 5 minutes or more counts as parked: the energy used then (shown as While parked in the trip details) and the time are left out of kWh/100km, the drive time and the longest drive. The totals, the battery used and the cost still include everything the trip used. Shorter stops, like traffic lights, are part of the drive. Trips recorded before this was added are worked out again from their saved samples; a trip with no saved samples keeps its whole figures.")},
                        {Strings.translate("What is the consumption on a flat road?"), Strings.translate("Climbing a hill takes energy: lifting the car 100 m uses about 0.6 kWh, and coming down gives only part of it back. So the same drive shows a higher consumption uphill than downhill. The trip details show the net climb (the height at the end minus the height at the start, from the GPS) and, when it is 10 m or more, what the trip would have used on a road with no net climb. That figure makes trips comparable. It is an estimate: GPS heights are rough, and ups and downs that cancel out are not taken off.")},
                        {Strings.translate("How are charging sessions recorded?"), Strings.translate("With the Vehicle data link on, the app reads the battery's current: a charge is a current flowing into the battery while the car is in P. A session starts when the car begins charging and ends a minute after it stops; a charge that carries on where the last one stopped (same level, nothing driven between) is joined to it. It stores the battery level along the way. When the car does not report the energy added, or on a Partial session reports less than the battery level shows, the kWh added is an estimate: the battery percentage gained times the kWh per percent measured on your own trips (0.48 kWh, the bZ3's pack, until they have measured it). The head unit sleeps when the car is off and the app cannot record while it sleeps: a session it only saw part of is marked Partial (a small amber mark in the list), and the final battery level is read as soon as the unit wakes. If the whole charge happened while it slept, the app compares the battery level with the last one it saw and records the rise as a Partial session. The estimate adds a tenth, since a percent takes that much more to put in than it gives on the road, and counts a percent above 96 percent as a quarter: there the level runs to full on little energy.")},
                        {Strings.translate("How is the range added worked out?"), Strings.translate("The energy a charge added is divided by your usual consumption: the kWh/100km typical of your recent trips (15 kWh/100km until there are enough trips). Of the energy added, the part that drives the car is used: a tenth less, since a percent takes that much more to put in than it gives back on the road. It is an estimate: the real range depends on speed, weather and the road.")},
                        {Strings.translate("How is the cost calculated?"), Strings.translate("Costs are off by default: turn on Setting > Show costs and enter the price of a kWh in Setting > Energy prices. A trip costs the energy it took from the battery times that price; a charging session costs the energy it added times that price. Charging losses are not included.")},
                        {Strings.translate("Your data")},
                        {Strings.translate("Where are my files?"), Strings.translate("Export CSV and GPX from My Trips or Setting. Files go to Documents/BZ3TripRecorder.")},
                        {Strings.translate("Are my trips backed up?"), Strings.translate("Yes, by default. Each finished trip is also saved as a small file in Documents/BZ3TripRecorder/backup, so the trips survive an uninstall or a cleared app. Setting > Restore from backup adds any missing trips back.")}
                }));
                // Read once into a local, so the null check and the displayName() call below use
                // the same value even if the static field changes in between.
                Festival festival = Strings.festival;
                if (festival != null) {
                    // The list was wrapped in a new ArrayList because Arrays.asList returns a
                    // fixed-size list whose add would throw UnsupportedOperationException. Index 0
                    // holds the "Getting started" heading, so inserting at 1 puts the festival
                    // question directly under it as the first card. Every later entry shifts down
                    // by one, so the original first question becomes the second card.
                    entries.add(1, new String[]{
                            Strings.translate("Why are the colors different today?"),
                            Strings.format("Today is %s, and the app is dressed for it. Tap the greeting at the top to read about it. When the occasion is over the colors go back by themselves; light or dark stays as you chose in Setting > Theme.", festival.displayName())
                    });
                }
                // Entries are laid out in list order, so the order of the array above, plus the
                // optional insertion, is the order on screen.
                for (String[] entry : entries) {
                    // Only the length is tested: one element gives a heading, and any other length
                    // is read as a card, using entry[0] as the question and entry[1] as the
                    // answer.
                    if (entry.length == 1) {
                        TextView heading = factory.createText(entry[0], 18.0f, ViewFactory.primaryColor, 2);
                        // Headings get 4 scaled pixels of start and end padding and none above or
                        // below; relative padding swaps start and end in right-to-left layouts.
                        heading.setPaddingRelative(factory.scaledPx(4.0f), 0, factory.scaledPx(4.0f), 0);
                        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
                        // getChildCount() is 0 only before anything has been added, so the very
                        // first heading gets a top margin of 2 while every later heading gets 22
                        // to separate sections. For example, "Getting started" gets 2, and "The
                        // pages", which follows cards, gets 22.
                        headingParams.topMargin = factory.scaledPx(column.getChildCount() == 0 ? 2.0f : 22.0f);
                        headingParams.bottomMargin = factory.scaledPx(8.0f);
                        column.addView(heading, headingParams);
                    } else {
                        // Each card gets a fixed 8 scaled pixels above it, so consecutive cards
                        // sit evenly spaced; the larger gap comes only from headings.
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
                        itemParams.topMargin = factory.scaledPx(8.0f);
                        String question = entry[0];
                        String answer = entry[1];
                        // Each card is a vertical column: a tappable row with the question and an
                        // icon on top, and the answer text below it, both inside one rounded
                        // panel.
                        LinearLayout item = factory.createColumn();
                        // The corner radius is 18 multiplied by factory.scale, the same scaling
                        // the other sizes get through scaledPx, so the rounding keeps its
                        // proportion across screen densities.
                        item.setBackground(AppUtils.roundedBackground(ViewFactory.panelBackground, factory.scale * 18.0f, factory.context));
                        LinearLayout row = factory.createRow();
                        // The row has 16 scaled pixels of padding at the start and 12 on the other
                        // three sides.
                        row.setPaddingRelative(factory.scaledPx(16.0f), factory.scaledPx(12.0f), factory.scaledPx(12.0f), factory.scaledPx(12.0f));
                        // The minimum height of 52 scaled pixels keeps a one-line question at a
                        // steady tap height, while longer questions let the row grow.
                        row.setMinimumHeight(factory.scaledPx(52.0f));
                        TextView questionText = factory.createText(question, 20.0f, ViewFactory.accentLight, 1);
                        // Width 0 with weight 1 gives the question all the width left after the
                        // fixed-size icon, so long questions wrap instead of pushing the icon off
                        // the row.
                        row.addView(questionText, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        Kit.IconView arrow = new Kit.IconView(factory.context, 10, ViewFactory.dividerColor);
                        // The icon is fixed at 20 by 20 scaled pixels with a 10-pixel gap from the
                        // question. It is centered vertically, so it stays in the middle of the
                        // row when the question wraps onto several lines.
                        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(factory.scaledPx(20.0f), factory.scaledPx(20.0f));
                        arrowParams.setMarginStart(factory.scaledPx(10.0f));
                        arrowParams.gravity = Gravity.CENTER_VERTICAL;
                        row.addView(arrow, arrowParams);
                        item.addView(row, new LinearLayout.LayoutParams(-1, -2));
                        // Answers use a smaller size than questions (18 against 20) and the
                        // secondary text color, which sets them apart from the question line.
                        TextView answerText = factory.createText(answer, 18.0f, ViewFactory.textSecondary, 0);
                        // Adds 3 scaled pixels between lines, while the multiplier of 1.0 leaves
                        // the font's own line height unchanged.
                        answerText.setLineSpacing(factory.scaledPx(3.0f), 1.0f);
                        // No top padding, because the answer sits directly under the row's
                        // 12-pixel bottom padding; the 14 at the bottom closes the card.
                        answerText.setPaddingRelative(factory.scaledPx(16.0f), 0, factory.scaledPx(16.0f), factory.scaledPx(14.0f));
                        item.addView(answerText, new LinearLayout.LayoutParams(-1, -2));
                        // The first state comes from ExpandableRows.expandedKeys, keyed by the
                        // question text as shown, already translated. A question still in that set
                        // is drawn expanded when the guide is rebuilt, and two cards with
                        // identical question text would share one state.
                        ExpandableRows.applyExpanded(arrow, answerText, ExpandableRows.expandedKeys.contains(question));
                        // Only the row carries the listener, so taps on the answer text itself do
                        // not reach it; the listener gets the same question key and the two views
                        // that applyExpanded was given.
                        row.setOnClickListener(new ToggleClickListener(question, arrow, answerText));
                        // The card goes into the column with the 8-pixel top margin prepared at
                        // the start of this branch.
                        column.addView(item, itemParams);
                    }
                }
                // An empty view 16 scaled pixels tall ends the column, so the last card does not
                // touch the bottom edge when scrolled fully down.
                column.addView(new View(mainActivity), new LinearLayout.LayoutParams(-1, factory.scaledPx(16.0f)));
                // The scroller is attached once, after the column holds every heading and card, so
                // the content area receives the finished page in one call.
                contentArea.addView(scroller);
                break;
            case 1:
            default:
                // Valid only when the listener was built with a RouteView, which is the case for
                // action 1 and any other value except 0.
                RouteView mapView = (RouteView)target;
                Context context = mapView.getContext();
                // points is read from the view at click time, so the current track at the moment
                // of the tap is used, not the track at construction.
                List points = mapView.points;
                // At least two points are required. A null list, an empty list or a single point,
                // for example a track with one fix, only shows the short toast, and no thread is
                // started.
                if (points == null || points.size() < 2) {
                    Toast.makeText(context, Strings.translate("This trip has no GPS track"), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // A new ArrayList copies the point references into a separate list, so the
                    // background thread works on its own list even if the view's list is later
                    // changed on the UI thread.
                    ArrayList exportPoints = new ArrayList(points);
                    // A Handler bound to the main looper lets the background task post work back
                    // to the UI thread, where toasts and views must be touched.
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The task receives the view's context, the copied points, the handler and the
                    // constant 2, passed as is.
                    Thread exportThread = new Thread(new BackgroundTask4(context, exportPoints, handler, 2));
                    // start rather than run, so the task runs on the new thread and onClick
                    // returns at once; each qualifying click starts another thread with its own
                    // copy of the points.
                    exportThread.start();
                    break;
                }
        }
    }
}
