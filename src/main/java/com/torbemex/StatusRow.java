package com.torbemex;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/** Fila de estado: un glifo y un texto, ambos del mismo color. */
public final class StatusRow {

    /**
     * Starts at 0. If the first update passes colour 0, the label and glyph keep their initial
     * colours.
     */
    public int lastColor = 0;
    public final TripPanel page;
    public final LinearLayout row;
    public final TextView label;
    public final ThisTripPage$StatusRow$Glyph glyph;

    public StatusRow(TripPanel page, int glyphType) {
        this.page = page;
        ViewFactory c = page.theme;
        row = c.createRow();
        label = c.createText("", 18f, ViewFactory.textSecondary, 1);
        row.setGravity(Gravity.CENTER_VERTICAL);
        MainActivity activity = page.activity;
        row.setPadding(AppUtils.dpToPx(activity, 9f), 0, AppUtils.dpToPx(activity, 9f), 0);
        // A faint white with alpha 15 behind the glyph and the text.
        row.setBackground(AppUtils.roundedBackground(ViewFactory.whiteWithAlpha(15), 16f, activity));
        glyph = new ThisTripPage$StatusRow$Glyph(this, glyphType);
        row.addView(glyph, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 18f), AppUtils.dpToPx(activity, 18f)));
        label.setSingleLine(true);
        label.setPaddingRelative(AppUtils.dpToPx(activity, 6f), 0, AppUtils.dpToPx(activity, 2f), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
    }

    /** El texto se oculta si se pide o si el color es el neutro; el glifo siempre toma el color. */
    public final void update(String text, int color, boolean blank) {
        boolean hidden = blank || color == ViewFactory.neutralColor;
        TripPanel.setLabel(label, text);
        label.setVisibility(hidden ? View.GONE : View.VISIBLE);
        // The text and its visibility are always set. The colour is applied and the glyph redrawn
        // only when the colour changes.
        if (color == lastColor) return;
        lastColor = color;
        label.setTextColor(color);
        glyph.color = color;
        glyph.invalidate();
    }
}
