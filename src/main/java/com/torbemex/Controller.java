package com.torbemex;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ActivityActions;
import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Two forms. The trip-list form (My Trips) holds the activity, its actions and a style factory,
 * and builds the list's cells. The notice form holds a TripPanel and a notice bar of This Trip
 * that opens Setting when tapped. Callers cast the Object fields to the type of their form.
 */
public final class Controller {
    /** MainActivity. */
    public final Object activity;
    /** ActivityActions. */
    public final Object actions;
    /** ViewFactory. */
    public final Object styles;
    /** TripPanel; null in the trip-list form. */
    public final Object tripPanel;
    /** The notice bar and its text; null in the trip-list form. */
    public LinearLayout bar;
    public TextView text;

    public Controller(MainActivity activity, ActivityActions actions) {
        this.activity = activity;
        this.actions = actions;
        this.styles = new ViewFactory(activity, 1.0f);
        this.tripPanel = null;
    }

    /** The page builder sets bar and text (TripPanel.createNotice). */
    public Controller(TripPanel panel) {
        this.activity = panel.activity;
        this.actions = panel.actions;
        this.styles = panel.factory;
        this.tripPanel = panel;
    }

    /** Same widths as DetailRowBuilder.columnParams: in portrait 190 and 150 weigh 1.2 times more. */
    public LinearLayout.LayoutParams columnParams(int units) {
        MainActivity a = (MainActivity) activity;
        float weight = (units == 190 || units == 150) ? units * 1.2f : (float) units;
        if (AppUtils.isPortrait(a)) {
            return new LinearLayout.LayoutParams(0, -2, weight);
        }
        return new LinearLayout.LayoutParams(AppUtils.dpToPx(a, units), -2);
    }

    /** A single-line value cell that carries its own column params. */
    public TextView cell(CharSequence value, int units) {
        TextView t = ((ViewFactory) styles).createText("", 18.0f, ViewFactory.dividerColor, 0);
        t.setText(value);
        t.setSingleLine(true);
        t.setLayoutParams(columnParams(units));
        return t;
    }

    /** Sets the notice text and shows or hides the bar. */
    public void showNotice(String message, boolean show) {
        if (bar == null) return;
        TripPanel.setTextIfChanged(text, message);
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
