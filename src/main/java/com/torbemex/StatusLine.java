/*
 * A rounded status pill with a round dot or an icon, a title and a detail text. The constructor
 * builds the row once. showState updates both texts on every call but restyles colors, background,
 * dot and icon only when the state number changes. States 1, 2 and 3 have their own colors, and
 * any other value uses the default grey styling.
 */
package com.torbemex;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Cápsula de estado: un punto (parpadea en el estado 1) o un icono (estado 2), un título y un
 * detalle. Cambia de color con el estado.
 */
public final class StatusLine {

    public final TripPanel page;
    public final LinearLayout row;
    public final View dot;
    public final Kit.IconView icon;
    public final TextView title;
    public final TextView detail;
    /**
     * Starts at -1 so the first showState with any other state always applies a style.
     */
    public int state = -1;

    public StatusLine(TripPanel page) {
        this.page = page;
        ViewFactory c = page.factory;
        this.row = c.createRow();
        MainActivity activity = page.activity;
        this.dot = new View(activity);
        this.icon = new Kit.IconView(activity, 4, ViewFactory.linkColor);
        // Created at 22 and set again to 18 sp below.
        this.title = c.createText("", 22f, ViewFactory.textSecondary, 1);
        this.detail = c.createText("", 22f, ViewFactory.textSecondary, 1);
        row.setPaddingRelative(AppUtils.dpToPx(activity, 12f), 0, AppUtils.dpToPx(activity, 14f), 0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        row.addView(dot, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 8f), AppUtils.dpToPx(activity, 8f)));
        row.addView(icon, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 18f), AppUtils.dpToPx(activity, 18f)));
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPaddingRelative(AppUtils.dpToPx(activity, 8f), 0, 0, 0);
        row.addView(title, new LinearLayout.LayoutParams(-2, -2));
        detail.setSingleLine(true);
        detail.setPaddingRelative(AppUtils.dpToPx(activity, 8f), 0, 0, 0);
        row.addView(detail, new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * detailText must not be null, because isEmpty is called on it; an empty detail hides that
     * view and removes its space.
     */
    public final void showState(int newState, String titleText, String detailText) {
        TripPanel.setTextIfChanged(title, titleText);
        TripPanel.setTextIfChanged(detail, detailText);
        detail.setVisibility(detailText.isEmpty() ? View.GONE : View.VISIBLE);
        // Texts are already updated, so a repeated state costs only the two text checks.
        if (newState == state) return;
        state = newState;
        int bg, fg;
        switch (newState) {
            // The background keeps the neutral color's RGB with alpha 0x29, which is 41 of 255 or
            // about 16% opacity.
            case 1: fg = ViewFactory.neutralColor; bg = (ViewFactory.neutralColor & 0x00FFFFFF) | 0x29000000; break;
            case 2: fg = ViewFactory.linkColor; bg = ViewFactory.shadowColor; break;
            case 3: fg = ViewFactory.highlightColor; bg = ViewFactory.scrimColor; break;
            default: fg = ViewFactory.textSecondary; bg = ViewFactory.chipBackground;
        }
        row.setBackground(AppUtils.roundedBackground(bg, 16f, page.activity));
        title.setTextColor(fg); detail.setTextColor(fg);
        // El icono solo en el estado 2; el punto en todos los demás.
        icon.setVisibility(newState == 2 ? View.VISIBLE : View.GONE);
        dot.setVisibility(newState == 2 ? View.GONE : View.VISIBLE);
        // In state 0 the dot is dark rather than the grey text color.
        int dc = newState == 0 ? ViewFactory.darkTextColor : fg;
        GradientDrawable dd = new GradientDrawable(); dd.setShape(GradientDrawable.OVAL); dd.setColor(dc);
        dot.setBackground(dd);
        // Stops any blink left from an earlier state 1 before the new state's look applies.
        dot.clearAnimation();
        if (newState == 1) {
            // The dot fades from full opacity to 0.3 over 750 ms and reverses endlessly, a 1.5 s
            // cycle.
            AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
            blink.setDuration(750); blink.setRepeatMode(Animation.REVERSE); blink.setRepeatCount(Animation.INFINITE);
            dot.startAnimation(blink);
        }
    }
}
