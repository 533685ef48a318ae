/*
 * Serves two uses through one class. The first constructor builds a settings-style row inside a
 * column card, with a label, an optional status line and an optional control, and keeps the row
 * and the status TextView. The second constructor stores a MainActivity, an item list and an
 * ActivityActions in the same untyped fields, for building summary tiles. The static unitMode,
 * showRange and showCost are shared by all instances, and formatValue reads unitMode to pick a
 * unit format. formatValue, rowParams and createTile cast host to MainActivity, and setValueText
 * casts valueView to TextView, so which methods fit depends on the constructor used.
 */
package com.torbemex;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ActivityActions;
import unnamed.AppUtils;
import unnamed.Costs;
import unnamed.Strings;
import unnamed.ViewFactory;

public final class SummaryRow {
    public final ViewFactory factory;
    /**
     * Typed as KeyEvent.Callback, which both View and Activity implement, so it can hold the card
     * column from the first constructor or the MainActivity from the second.
     */
    public final KeyEvent.Callback host;
    /**
     * Holds a LinearLayout row in the first constructor and an ArrayList in the second.
     */
    public final Object row;
    /**
     * Holds the status TextView in the first constructor and the ActivityActions in the second.
     */
    public final Object valueView;
    public static int unitMode;
    public static boolean showRange;
    public static boolean showCost;

    public SummaryRow(ViewFactory styles, String label, String value, View control) {
        this.factory = styles;
        LinearLayout card = styles.createColumn();
        this.host = card;
        LinearLayout row = styles.createRow();
        this.row = row;
        row.setPadding(styles.scaledPx(16.0f), styles.scaledPx(10.0f), styles.scaledPx(16.0f), styles.scaledPx(10.0f));
        ViewGroup labelCol = styles.createColumn();
        TextView labelView = styles.createLabel(label, 16.0f, ViewFactory.accentLight, 2);
        labelCol.addView(labelView);
        TextView statusView = styles.createLabel(value, 12.5f, ViewFactory.dividerColor, 1);
        statusView.setPadding(0, styles.scaledPx(3.0f), 0, 0);
        // The status line is hidden (8, GONE) when the value is empty.
        statusView.setVisibility(!value.isEmpty() ? 0 : 8);
        this.valueView = statusView;
        labelCol.addView(statusView);
        row.addView(labelCol, new LinearLayout.LayoutParams(0, -2, 1.0f));
        if (control != null) {
            // A SwitchView gets a fixed 52 by 30 scaled box. Any other control wraps its width and
            // is 40 scaled pixels high.
            LinearLayout.LayoutParams controlParams = control instanceof Kit.SwitchView
                    ? new LinearLayout.LayoutParams(styles.scaledPx(52.0f), styles.scaledPx(30.0f))
                    : new LinearLayout.LayoutParams(-2, styles.scaledPx(40.0f));
            controlParams.setMarginStart(styles.scaledPx(14.0f));
            row.addView(control, controlParams);
        }
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    public SummaryRow(MainActivity main, ArrayList items, ActivityActions host) {
        this.host = main;
        this.row = items;
        this.valueView = host;
        this.factory = new ViewFactory(main, 1.0f);
    }

    public CharSequence formatValue(double value) {
        MainActivity activity = (MainActivity) this.host;
        // Mode 6 shares the kWh/100km format with mode 1
        return switch (unitMode) {
            // Modes 0, 4, 5 and 8 go through scaleDigits with 0.5625. For example, mode 0 with
            // 12.34 gives "12.3 km".
            case 0 -> ViewFactory.scaleDigits(Strings.format("%s km", AppUtils.formatDouble(value, "%.1f")), 0.5625f);
            case 1, 6 -> ViewFactory.labelWithUnit(AppUtils.formatDouble(value, "%.1f"), Strings.text("kWh/100km"));
            // Modes 2 and 3, and any mode not listed, show a whole number, so 87.6 becomes "88".
            case 2, 3 -> AppUtils.formatDouble(value, "%.0f");
            case 4 -> ViewFactory.scaleDigits(Costs.formatPrice(activity, value) + " " + AppUtils.getPriceCurrency(activity), 0.5625f);
            case 5, 8 -> ViewFactory.scaleDigits(Strings.format("%s L", AppUtils.formatDouble(value, "%.1f")), 0.5625f);
            case 7 -> ViewFactory.labelWithUnit(AppUtils.formatDouble(value, "%.1f"), Strings.text("L/100km"));
            default -> AppUtils.formatDouble(value, "%.0f");
        };
    }

    public void setValueText(String text) {
        TextView valueLabel = (TextView) this.valueView;
        // The text is set only when it differs from the current text. Visibility is re-synced on
        // every call, hidden when the text is empty.
        if (!text.contentEquals(valueLabel.getText())) {
            valueLabel.setText(text);
        }
        valueLabel.setVisibility(text.isEmpty() ? 8 : 0);
    }

    public LinearLayout.LayoutParams rowParams(boolean portrait, boolean withGap) {
        MainActivity activity = (MainActivity) this.host;
        // Portrait shares width between siblings (width 0, weight 1) and landscape shares height.
        // withGap adds a 10dp start margin in portrait or a 12dp top margin in landscape.
        LinearLayout.LayoutParams params = portrait
                ? new LinearLayout.LayoutParams(0, -2, 1.0f)
                : new LinearLayout.LayoutParams(-1, 0, 1.0f);
        if (withGap) {
            if (portrait) {
                params.setMarginStart(AppUtils.dpToPx(activity, 10.0f));
            } else {
                params.topMargin = AppUtils.dpToPx(activity, 12.0f);
            }
        }
        return params;
    }

    public LinearLayout createTile(int icon, CharSequence fullText, String title) {
        ViewFactory factory = this.factory;
        LinearLayout card = factory.createCard();
        MainActivity activity = (MainActivity) this.host;
        card.setPaddingRelative(
                AppUtils.dpToPx(activity, 16.0f),
                AppUtils.dpToPx(activity, 12.0f),
                AppUtils.dpToPx(activity, 16.0f),
                AppUtils.dpToPx(activity, 12.0f));
        // Gravity 16 centres the card's content vertically. In portrait the header and the detail
        // also use 17, which centres them both ways.
        card.setGravity(16);
        boolean isPortrait = AppUtils.isPortrait(activity);
        LinearLayout header = factory.createRow();
        if (isPortrait) {
            header.setGravity(17);
        }
        header.addView(new Kit.IconView(activity, icon, ViewFactory.primaryColor),
                new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 20.0f), AppUtils.dpToPx(activity, 20.0f)));
        TextView titleView = factory.createText(title, 18.0f, ViewFactory.dividerColor, 1);
        titleView.setPaddingRelative(AppUtils.dpToPx(activity, 8.0f), 0, 0, 0);
        header.addView(titleView);
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));
        TextView detail = factory.createText("", 32.0f, ViewFactory.accentLight, 2);
        detail.setText(fullText);
        detail.setSingleLine(true);
        detail.setPadding(0, AppUtils.dpToPx(activity, 6.0f), 0, 0);
        if (isPortrait) {
            detail.setGravity(17);
            // In portrait the value auto-sizes from 14 to 32 sp in 1 sp steps inside a 46dp-high
            // box, so long text still fits on one line.
            detail.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, 2);
            card.addView(detail, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 46.0f)));
        } else {
            card.addView(detail);
        }
        return card;
    }
}
