/*
 * Rebuilds a one-line electricity-cost summary each time a watched field changes, joining the
 * currency, the normalized value and a translated kWh unit.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.torbemex.MainActivity;

public final class ElectricityInputWatcher implements TextWatcher {

    public final EditText currencyInput;
    public final EditText valueInput;
    public final EditText noteInput;
    public final TextView summaryView;

    public ElectricityInputWatcher(EditText currencyInput, EditText valueInput, EditText noteInput, TextView summaryView) {
        this.currencyInput = currencyInput;
        this.valueInput = valueInput;
        this.noteInput = noteInput;
        this.summaryView = summaryView;
    }

    /**
     * The changed Editable is ignored, because every field is read fresh, so one watcher instance
     * can be attached to several inputs.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        String cur = currencyInput.getText().toString().trim();
        // An empty or whitespace-only currency falls back to a fixed default label.
        if (cur.isEmpty()) {
            cur = "\u062a\u0648\u0645\u0627\u0646";
        }
        String raw = MainActivity.normalizeNumber(valueInput.getText().toString());
        MainActivity.normalizeNumber(noteInput.getText().toString());
        String epart = Strings.translate("kWh");
        String cpart = "";
        String vv = raw;
        // An empty value shows formatAmount(0.0) and appends the translated default marker after
        // the unit.
        if (vv.isEmpty()) {
            vv = MainActivity.formatAmount(0.0);
            cpart = Strings.translate(" (default)");
        }
        // For example, value "12" with currency "X" gives "12 X", which Strings.combine joins with
        // the unit before it is wrapped in the "Electricity %s" format.
        String cost = vv + " " + cur;
        summaryView.setText(Strings.format("Electricity %s", Strings.combine(cost, epart) + cpart));
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
