package com.torbemex;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.ViewFactory;

/**
 * Tarjeta de riesgo: una palabra que se autoajusta a su celda, unas barras debajo y un título.
 */
public final class RiskCard {

    public final LinearLayout row;
    public final TextView label;
    /** Barras: tantas como el nivel, en el color del nivel. */
    public final TripPanel.DashesView dashes;
    /** Nivel pintado: se redibuja solo cuando cambia. */
    public int level = -1;

    public RiskCard(TripPanel page, String title) {
        row = page.factory.createColumn();

        label = page.createBigValue(32f);
        MainActivity activity = page.activity;
        dashes = new TripPanel.DashesView(activity);
        label.setSingleLine(false);
        label.setMaxLines(1);
        // Autoajuste entre 18/32 del tamaño del texto y el tamaño completo.
        float nMax = label.getTextSize();
        // The unit 0 is TypedValue.COMPLEX_UNIT_PX with a 1 px step. For example, a text size of
        // 96 px autosizes between 54 and 96 px.
        label.setAutoSizeTextTypeUniformWithConfiguration(Math.round(18f * nMax / 32f),
                Math.round(nMax), 1, 0);
        label.setGravity(Gravity.BOTTOM | Gravity.START);
        // Height 0 with weight 1 lets the word take all the height left above the 12-unit dashes
        // and the caption.
        row.addView(label, new LinearLayout.LayoutParams(-1, 0, 1f));
        row.addView(dashes, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 12f)));
        row.addView(page.createCaption(title));
    }

    /** Pinta el nivel: 0 prudente, 1 y 2 apresurado, 3 o más arriesgado. */
    public final void setLevel(int aLevel) {
        // level starts at -1, so the first call always paints. A negative level gets the caution
        // colour, the word "Hasty" and a negative dash count.
        if (aLevel == level) return;
        level = aLevel;
        int color = aLevel == 0 ? ViewFactory.neutralColor
                : aLevel < 3 ? ViewFactory.cautionColor : ViewFactory.alertColor;
        String word = Strings.translate(level == 0 ? "Cautious" : level < 3 ? "Hasty" : "Risky");
        label.setText(word);
        // At the alert level the word uses highlightColor, while the dashes keep alertColor.
        label.setTextColor(color == ViewFactory.alertColor ? ViewFactory.highlightColor : color);
        dashes.count = level;
        dashes.paint.setColor(color);
        dashes.invalidate();
    }
}
