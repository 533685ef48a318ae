/*
 * Runs one of two click actions, picked by kind. Kind 0 builds a centered column for a festival
 * and shows it in a dialog. The column holds a 150 dp glyph, a greeting title, a translated
 * description and, under Persian, a poem for some keys. Any other kind opens the given trip
 * through the activity held by the owning controller's actions.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbemex.Controller;
import com.torbemex.MainActivity;

/**
 * Which action runs is chosen by kind. Kind 0 expects a MainActivity owner and Festival data,
 * and shows the holiday dialog. Any other kind expects a Controller owner and Trip data, and opens
 * that trip. A mismatched owner or data throws ClassCastException.
 */
public final class DialogClickListener implements android.view.View.OnClickListener {
    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: {
MainActivity a = (MainActivity) owner;
Festival hd = (Festival) data;
// The factory is built on the activity, and every view below is created with that same activity as
// its context.
ViewFactory f = new ViewFactory(a);
LinearLayout box = f.createColumn();
box.setGravity(Gravity.CENTER_HORIZONTAL);
box.setPadding(AppUtils.dpToPx(a, 24), AppUtils.dpToPx(a, 20), AppUtils.dpToPx(a, 24), AppUtils.dpToPx(a, 4));
ImageView icon = new ImageView(a);
icon.setImageDrawable(new HolidayGlyphDrawable(hd, true, 0xFF));
box.addView(icon, new LinearLayout.LayoutParams(AppUtils.dpToPx(a, 150), AppUtils.dpToPx(a, 150)));
TextView title = f.createText(TripUtils.holidayGreeting(hd), 26f,
    ViewFactory.primaryColor, 2);
title.setGravity(Gravity.CENTER);
LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
tp.topMargin = AppUtils.dpToPx(a, 14);
box.addView(title, tp);
String about;
// A key outside the listed cases falls to the default text. The English sentence is passed through
// Strings.translate for display.
switch (hd.key) {
    case "nowruz": about = "The new year and the first days of spring. A good year to you, and safe journeys."; break;
    case "sizdah-bedar": about = "Nature Day: a day out in the open, when the sabzeh is tied and given to the water. The roads are busy: drive with patience."; break;
    case "chaharshanbe-suri": about = "On the eve of the year's last Wednesday the old year is seen off with fire and joy. Watch out for firecrackers and fires by the road."; break;
    case "yalda": about = "The longest night of the year, at the end of Azar: pomegranates, watermelon, poems and family."; break;
    case "hafez": about = "The day of Hafez of Shiraz, the poet of the ghazal."; break;
    case "mehregan": about = "The feast of Mehr: of friendship, kindness and the autumn harvest."; break;
    case "ferdowsi": about = "The day of Ferdowsi, the poet of the Shahnameh, and of the Persian language."; break;
    default: about = "An ancient fire festival in the heart of winter."; break;
}
TextView aboutLabel = f.createText(Strings.translate(about), 20f,
    ViewFactory.textSecondary, 0);
aboutLabel.setGravity(Gravity.CENTER);
aboutLabel.setLineSpacing(AppUtils.dpToPx(a, 4), 1f);
LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
lp.topMargin = AppUtils.dpToPx(a, 10);
box.addView(aboutLabel, lp);
String poem = null;
// A poem exists only when Strings.persian is set and the key is one of the four listed. In every
// other case poem stays null and no poem view is added.
if (Strings.persian) {
    switch (hd.key) {
        case "nowruz": poem = "\u0632 \u06a9\u0648\u06cc \u06cc\u0627\u0631 \u0645\u06cc\u200c\u0622\u06cc\u062f \u0646\u0633\u06cc\u0645 \u0628\u0627\u062f \u0646\u0648\u0631\u0648\u0632\u06cc\n\u0627\u0632 \u0627\u06cc\u0646 \u0628\u0627\u062f \u0627\u0631 \u0645\u062f\u062f \u062e\u0648\u0627\u0647\u06cc \u0686\u0631\u0627\u063a \u062f\u0644 \u0628\u0631\u0627\u0641\u0631\u0648\u0632\u06cc\n\u2014 \u062d\u0627\u0641\u0638"; break;
        case "yalda": poem = "\u0635\u0628\u062d \u0627\u0645\u06cc\u062f \u06a9\u0647 \u0628\u064f\u062f \u0645\u0639\u062a\u06a9\u0641 \u067e\u0631\u062f\u0647\u0654 \u063a\u06cc\u0628\n\u06af\u0648 \u0628\u0631\u0648\u0646 \u0622\u06cc \u06a9\u0647 \u06a9\u0627\u0631 \u0634\u0628 \u062a\u0627\u0631 \u0622\u062e\u0631 \u0634\u062f\n\u2014 \u062d\u0627\u0641\u0638"; break;
        case "hafez": poem = "\u062f\u0631 \u0628\u06cc\u0627\u0628\u0627\u0646 \u06af\u0631 \u0628\u0647 \u0634\u0648\u0642 \u06a9\u0639\u0628\u0647 \u062e\u0648\u0627\u0647\u06cc \u0632\u062f \u0642\u062f\u0645\n\u0633\u0631\u0632\u0646\u0634\u200c\u0647\u0627 \u06af\u0631 \u06a9\u0646\u062f \u062e\u0627\u0631 \u0645\u063a\u06cc\u0644\u0627\u0646 \u063a\u0645 \u0645\u062e\u0648\u0631\n\u2014 \u062d\u0627\u0641\u0638"; break;
        case "ferdowsi": poem = "\u062a\u0648\u0627\u0646\u0627 \u0628\u0648\u062f \u0647\u0631 \u06a9\u0647 \u062f\u0627\u0646\u0627 \u0628\u0648\u062f\n\u0632 \u062f\u0627\u0646\u0634 \u062f\u0644 \u067e\u06cc\u0631 \u0628\u0631\u0646\u0627 \u0628\u0648\u062f\n\u2014 \u0641\u0631\u062f\u0648\u0633\u06cc"; break;
    }
}
if (poem != null) {
    TextView poemView = f.createText(poem, 20f, ViewFactory.primaryColor, 1);
    poemView.setGravity(Gravity.CENTER);
    poemView.setLineSpacing(AppUtils.dpToPx(a, 6), 1f);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    pp.topMargin = AppUtils.dpToPx(a, 16);
    box.addView(poemView, pp);
}
// With a null listener, the OK button simply dismisses the dialog.
AppUtils.showDialog(new AlertDialog.Builder(a).setView(box)
    .setPositiveButton(Strings.translate("OK"), null));
return;
            }
            default: {
// The default path needs a Controller whose actions field holds an ActivityActions, or the casts
// throw.
Controller c = (Controller) owner;
ActivityActions actions = (ActivityActions) c.actions;
TripStats t = (TripStats) data;
MainActivity.openTrip(actions.activity, t);
            }
        }
    }
    public final int kind;
    public final Object data;
    public final Object owner;
    public DialogClickListener(Object owner, Object data, int kind) {
        this.kind = kind;
        this.data = data;
        this.owner = owner;
    }
}
