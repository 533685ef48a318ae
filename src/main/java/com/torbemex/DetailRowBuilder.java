/*
 * Holds helpers for building detail rows on the main activity, plus two trip-derived rates
 * computed once at construction from the host activity's trips. energyRate is the median ratio,
 * which ChargingDetailsListener reads on each click; distanceRate is the rate fraction. The
 * methods create single-line value texts, column layout params that differ between portrait and
 * landscape, a start indent, and rows with an icon and a title.
 */
package com.torbemex;

import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ActivityActions;
import unnamed.AppUtils;
import unnamed.TripUtils;
import unnamed.ViewFactory;

public final class DetailRowBuilder {
    public final MainActivity activity;
    public final ActivityActions host;
    public final ViewFactory styles;
    public final double energyRate;
    public final double distanceRate;

    public DetailRowBuilder(MainActivity mainActivity, ActivityActions host) {
        this.activity = mainActivity;
        this.host = host;
        this.styles = new ViewFactory(mainActivity, 1.0f);
        MainActivity hostActivity = host.activity;
        this.energyRate = TripUtils.medianRatio(hostActivity.trips);
        this.distanceRate = TripUtils.rateFraction(hostActivity.trips);
    }

    public final TextView createValueView(int weightUnits, String content) {
        TextView t = this.styles.createText(content, 18.0f, ViewFactory.dividerColor, 0);
        t.setSingleLine(true);
        if (weightUnits > 0) {
            // A value of exactly 48 gets a fixed 48dp width in any orientation. Other positive
            // values go through columnParams, and zero or negative values leave the layout params
            // unset.
            t.setLayoutParams(weightUnits == 48 ? new LinearLayout.LayoutParams(AppUtils.dpToPx(this.activity, weightUnits), -2) : columnParams(weightUnits));
        }
        return t;
    }

    public final LinearLayout.LayoutParams columnParams(int weightedUnits) {
        // In portrait the value becomes a weight, with 190 and 150 scaled by 1.2 (190 becomes 228,
        // 150 becomes 180). Landscape skips that scaling and uses the raw value as a dp width.
        float weight = (weightedUnits == 190 || weightedUnits == 150) ? ((float) weightedUnits) * 1.2f : (float) weightedUnits;
        if (AppUtils.isPortrait(this.activity)) {
            return new LinearLayout.LayoutParams(0, -2, weight);
        }
        return new LinearLayout.LayoutParams(AppUtils.dpToPx(this.activity, weightedUnits), -2);
    }

    public final LinearLayout.LayoutParams indentedParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(AppUtils.dpToPx(this.activity, 22.0f));
        return params;
    }

    public final LinearLayout createIconRow(int shape, int color, String text) {
        ViewFactory styles = this.styles;
        LinearLayout row = styles.createRow();
        row.addView(new Kit.IconView(this.activity, shape, color), new LinearLayout.LayoutParams(AppUtils.dpToPx(this.activity, 24.0f), AppUtils.dpToPx(this.activity, 24.0f)));
        TextView title = styles.createText(text, 20.0f, ViewFactory.textSecondary, 1);
        title.setSingleLine(true);
        title.setPaddingRelative(AppUtils.dpToPx(this.activity, 8.0f), 0, 0, 0);
        row.addView(title);
        return row;
    }
}
