package com.torbemex;

import android.view.View;
import android.widget.TextView;

import java.util.HashSet;

import unnamed.Strings;

public abstract class ExpandableRows {
    /**
     * Static, so expanded state outlives rebuilt views and is shared by every row. Keys must be
     * unique across rows.
     */
    public static final HashSet expandedKeys = new HashSet();

    public static void applyExpanded(Kit.IconView icon, TextView detail, boolean nowExpanded) {
        // A collapsed detail takes no space.
        detail.setVisibility(nowExpanded ? View.VISIBLE : View.GONE);
        // The chevron rotation is mirrored for right-to-left layouts
        icon.setRotation((nowExpanded ? -90 : 90) * (Strings.isRtl ? -1 : 1));
    }
}
