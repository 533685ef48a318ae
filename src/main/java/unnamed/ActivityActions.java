/*
 * Holds a MainActivity and forwards refresh and status calls to it. It also turns data-source
 * names into translated display labels.
 */
package unnamed;

import com.torbemex.MainActivity;

public final class ActivityActions {
    public final MainActivity activity;

    public ActivityActions(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /** Returns the translated display label for a data source name; unknown names are returned as they are. */
    public static String sourceLabel(String string) {
        String string2;
        if ("BYD API via helper".equals(string)) {
            // Two source names get a label that differs from the name itself; the other known
            // names keep their text and only pass through translation.
            string2 = "Toyota API via helper";
        } else if ("GPS only".equals(string)) {
            string2 = "GPS only";
        } else if ("Car events via helper".equals(string)) {
            string2 = "Car events via helper";
        } else if ("BYD framework API".equals(string)) {
            string2 = "Toyota framework API";
        } else if ("autoservice binder".equals(string)) {
            string2 = "autoservice binder";
        } else if ("none".equals(string)) {
            string2 = "none";
        } else {
            return string;
        }
        return Strings.translate(string2);
    }

    public final void refresh() {
        this.activity.refresh();
    }

    public final void setStatus(String string) {
        this.activity.setStatus(string);
    }
}
