/*
 * Saves the price dialog when its button is clicked. The electricity and fuel fields pass through
 * MainActivity.normalizeNumber and the currency is trimmed. All three are written to the
 * "triprecng" preferences, then the activity is told, prices are reloaded and the screen is
 * refreshed.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torbemex.MainActivity;

public final class PriceSaveListener implements DialogInterface.OnClickListener {
    public final EditText elecPriceField;
    public final EditText fuelPriceField;
    public final EditText currencyField;
    public final MainActivity activity;

    public PriceSaveListener(MainActivity activity, EditText elecPriceField, EditText fuelPriceField, EditText currencyField) {
        this.elecPriceField = elecPriceField;
        this.fuelPriceField = fuelPriceField;
        this.currencyField = currencyField;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String ep = MainActivity.normalizeNumber(elecPriceField.getText().toString());
        String fp = MainActivity.normalizeNumber(fuelPriceField.getText().toString());
        String cur = currencyField.getText().toString().trim();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reloadPrices below already sees the new values. An empty currency is replaced with a
        // fixed default string.
        activity.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).edit()
                .putString("price_elec", ep)
                .putString("price_fuel", fp)
                .putString("price_currency", cur.isEmpty() ? "\u062a\u0648\u0645\u0627\u0646" : cur)
                .apply();
        activity.showMessage(Strings.translate("Prices saved"));
        MainActivity.reloadPrices(activity);
        activity.refresh();
    }
}
