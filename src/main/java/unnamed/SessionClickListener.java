/*
 * Handles clicks on a charging session: action 0 opens its coordinates in Google Maps, and any
 * other action asks for confirmation before deleting it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.torbemex.MainActivity;

import java.util.Locale;

public final class SessionClickListener implements View.OnClickListener {
    public final int action;
    public final ChargeSession session;
    public final MainActivity activity;

    public SessionClickListener(MainActivity activity, ChargeSession session, int action) {
        this.action = action;
        this.session = session;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                MainActivity context = this.activity;
                double lat = this.session.lat;
                double lon = this.session.lon;
                Locale locale = Locale.US;
                // Locale.US keeps the decimal separator a dot so the query parses, with six
                // decimals, e.g. 35.7 becomes 35.700000.
                Uri uri = Uri.parse(String.format(locale, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", lat, lon));
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                try {
                    // The Maps app is tried first. If starting it throws, the package is cleared
                    // so any handler of the URL, such as a browser, can open it. A toast is the
                    // last resort.
                    intent.setPackage("com.google.android.apps.maps");
                    context.startActivity(intent);
                } catch (Throwable e) {
                    DiagLog.log("open place in google maps failed, trying the browser");
                    try {
                        intent.setPackage(null);
                        context.startActivity(intent);
                    } catch (Throwable e1) {
                        Toast.makeText(context, Strings.tr("Could not open Google Maps"), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                // Nothing is deleted here: the positive button passes the session to a
                // DialogActionListener with code 1, while Cancel has no listener and just closes
                // the dialog.
                AppUtils.showDialog(new AlertDialog.Builder(this.activity).setMessage(Strings.tr("Delete this charging session permanently?")).setPositiveButton(Strings.tr("Delete"), new DialogActionListener(this, this.session, 1)).setNegativeButton(Strings.tr("Cancel"), null));
            }
        }
    }
}
