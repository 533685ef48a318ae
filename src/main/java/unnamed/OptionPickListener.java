/*
 * Handles a choice from an options dialog, where kind 0 picks a language code and any other kind
 * picks a theme code. The language is saved under "lang" in the "triprecng" preferences, then the
 * locale is applied and the activity is recreated.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.torbemex.MainActivity;

public final class OptionPickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final String[] values;
    public final MainActivity activity;

    public OptionPickListener(MainActivity activity, String[] values, int kind) {
        this.kind = kind;
        this.values = values;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        String code;
        switch (this.kind) {
            case 0:
                code = values[index];
                activity.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).edit().putString("lang", code).apply();
                Strings.applyLocale(activity);
                activity.recreate();
                return;
            default:
                code = values[index];
                AppUtils.getPrefs(activity).edit().putString("theme", code).apply();
                // The theme is saved under "theme". The activity is recreated only when
                // Strings.needsRecreate reports a mismatch with the theme it started with;
                // otherwise the UI is refreshed in place.
                if (Strings.needsRecreate(activity, activity.startLightTheme)) {
                    activity.recreate();
                } else {
                    activity.refreshUi();
                }
                return;
        }
    }
}
