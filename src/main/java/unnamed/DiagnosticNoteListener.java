package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torbemex.MainScreenPanel;

/**
 * The Save button of Setting > Add a note: joins what the tester typed (the battery level and
 * odometer the car's screen shows, the speed, and free text) into one line and has the helper add
 * it to the diagnostics notes on thread "diag-note". The result is posted to the panel.
 */
public final class DiagnosticNoteListener implements DialogInterface.OnClickListener {
    public final MainScreenPanel owner;
    public final EditText battery, odometer, speed, note;

    public DiagnosticNoteListener(MainScreenPanel owner, EditText battery, EditText odometer, EditText speed, EditText note) {
        this.owner = owner;
        this.battery = battery;
        this.odometer = odometer;
        this.speed = speed;
        this.note = note;
    }

    /** Example: "battery 61 % | odometer 12345 km | speed 40 | in D at the lights". Empty fields are left out. */
    public static String compose(String battery, String odometer, String speed, String note) {
        StringBuilder text = new StringBuilder();
        append(text, "battery ", battery, " %");
        append(text, "odometer ", odometer, " km");
        append(text, "speed ", speed, " km/h");
        append(text, "", note, "");
        return text.toString();
    }

    private static void append(StringBuilder text, String label, String value, String unit) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) return;
        if (text.length() > 0) text.append(" | ");
        text.append(label).append(v).append(unit);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = compose(battery.getText().toString(), odometer.getText().toString(),
                speed.getText().toString(), note.getText().toString());
        if (text.isEmpty()) return;
        Thread thread = new Thread(new BackgroundTask4(text, owner.activity.getApplicationContext(),
                new ResultCallbackImpl(this, 3)), "diag-note");
        thread.start();
    }
}
