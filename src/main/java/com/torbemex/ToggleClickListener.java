/*
 * Each click toggles one key in the shared ExpandableRows.expandedKeys set, then gives the icon
 * and detail text the matching expanded or collapsed look.
 */
package com.torbemex;

import android.view.View;
import android.widget.TextView;

import java.util.HashSet;

public final class ToggleClickListener implements View.OnClickListener {
    public final String key;
    public final Kit.IconView icon;
    public final TextView detail;

    public ToggleClickListener(String key, Kit.IconView icon, TextView detail) {
        this.key = key;
        this.icon = icon;
        this.detail = detail;
    }

    @Override
    public final void onClick(View v) {
        HashSet hashSet = ExpandableRows.expandedKeys;
        // remove returns true when the key was present, so a present key collapses and a missing
        // key is added back as expanded.
        boolean nowExpanded = !hashSet.remove(key);
        if (nowExpanded) {
            hashSet.add(key);
        }
        ExpandableRows.applyExpanded(this.icon, this.detail, nowExpanded);
    }
}
