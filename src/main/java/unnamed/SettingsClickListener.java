/*
 * Handles taps on the main screen's settings controls. Each instance is built with an action
 * number, and onClick switches on it to run one command against the owning MainScreenPanel. Toggle
 * commands flip a boolean preference and then refresh the panel or the status. Longer work such as
 * diagnostics, export, backup and the data link runs on a new Thread, often with a
 * ResultCallbackImpl that routes the reply back through the panel. Other commands build an
 * AlertDialog whose own listeners do the saving, and any action number outside 0 to 20 falls to
 * the default branch, which starts or stops the recorder service.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbemex.MainActivity;
import com.torbemex.MainScreenPanel;
import com.torbemex.RecorderService;

import java.io.File;

public final class SettingsClickListener implements View.OnClickListener {
   /**
    * Chooses the branch in onClick. It is fixed at construction, so one instance always runs the
    * same command.
    */
   public final int action;
   public final MainScreenPanel owner;

   public SettingsClickListener(MainScreenPanel owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (this.action) {
         case 0: {
            MainScreenPanel panel = this.owner;
            ActivityActions actions = panel.units;
            Context ctx = panel.activity;
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("triprecng", 0);
            // record_route defaults to true and the tap writes its negation, so on a fresh install
            // the first tap turns it off; refresh then redraws with the new value.
            boolean current = prefs.getBoolean("record_route", true);
            ctx.getApplicationContext().getSharedPreferences("triprecng", 0).edit().putBoolean("record_route", !current).apply();
            actions.refresh();
            return;
         }
         case 1: {
            MainActivity activity = this.owner.units.activity;
            // MainTask mode 4 runs on its own thread, so the tap returns at once.
            Thread thread = new Thread(new MainTask(activity, 4));
            thread.start();
            return;
         }
         case 2: {
            MainActivity activity = this.owner.units.activity;
            activity.requestLocationPermission(true);
            return;
         }
         case 3: {
            MainActivity activity = this.owner.units.activity;
            MainActivity.openAutostartSettings(activity);
            return;
         }
         case 4: {
            MainScreenPanel panel = this.owner;
            // Only the first six entries of stepValues are read, so that array must hold at least
            // six values or the loop throws.
            int[] vals = AppUtils.stepValues;
            String[] texts = new String[6];
            // Stays -1 when the saved minutes match none of the six values, and
            // setSingleChoiceItems then shows no item checked.
            int idx = -1;
            Context ctx = panel.activity;
            int savedMinutes = AppUtils.getParkHoldMinutes(ctx);
            int i = 0;

            while (i < 6) {
               // Only the value 2 gets the translated default marker. For example, 2 becomes the
               // formatted "%d min" text followed by " (default)", while any other value gets the
               // formatted text alone.
               texts[i] = Strings.formatText("%d min", Integer.valueOf(vals[i])) + (vals[i] == 2 ? Strings.translate(" (default)") : "");
               if (vals[i] == savedMinutes) {
                  idx = i;
               }

               ++i;
            }

            AlertDialog.Builder builder = (new AlertDialog.Builder(ctx)).setTitle(Strings.translate("Trip ends after in P"));
            // The listener receives the same vals array the labels were built from, so list
            // positions line up with it.
            ParkHoldDialogListener listener = new ParkHoldDialogListener(panel, vals);
            AppUtils.showDialog(builder.setSingleChoiceItems(texts, idx, listener).setNegativeButton(Strings.translate("Cancel"), null));
            return;
         }
         case 5: {
            ActivityActions actions = this.owner.units;
            MainActivity ctx = actions.activity;
            SharedPreferences prefs = AppUtils.getPrefs(ctx);
            // If the link is on, the tap turns it off. If it is off, the tap turns it on, but only
            // after consent has been given.
            if (prefs.getBoolean("link_enabled", false)) {
               TripUtils.disableLink(ctx);
               actions.setStatus(Strings.translate("Vehicle data link turned off"));
            } else {
               SharedPreferences appPrefs = ctx.getApplicationContext().getSharedPreferences("triprecng", 0);
               // Without stored consent, the consent screen is shown and the method returns before
               // refreshStatus, so link_enabled stays false.
               if (!appPrefs.getBoolean("link_consent", false)) {
                  ctx.showLinkConsent(false);
                  return;
               }

               AppUtils.getPrefs(ctx).edit().putBoolean("link_enabled", true).apply();
               // The retry count and next attempt time are reset together while holding the
               // TripUtils class lock, so a thread that also synchronizes on TripUtils.class sees
               // both reset, not just one.
               synchronized (TripUtils.class) {
                  TripUtils.retryCount = 0;
                  TripUtils.nextAttemptTime = 0L;
               }

               // Helper state and status text are set before ensureHelper is called, so that call
               // already sees them.
               TripUtils.helperState = 2;
               TripUtils.statusMessage = Strings.translate("starting");
               DiagLog.log("vehicle data link enabled");
               TripUtils.ensureHelper(ctx, true);
               actions.setStatus(Strings.translate("Connecting to the car's data service..."));
            }

            // Both the on and off paths reach this call; the consent path does not.
            ctx.refreshStatus();
            return;
         }
         case 6: {
            ActivityActions actions = this.owner.units;
            MainActivity activity = actions.activity;
            // Reconnect does not check link_enabled first; it calls ensureHelper directly.
            TripUtils.ensureHelper(activity, true);
            actions.setStatus(Strings.translate("Reconnecting..."));
            activity.refreshStatus();
            return;
         }
         case 7: {
            ActivityActions actions = this.owner.units;
            MainActivity activity = actions.activity;
            // The link is turned off before the two key files are deleted. File.delete returns
            // false for a missing file and that result is not checked, so a second run does
            // nothing extra.
            TripUtils.disableLink(activity);
            (new File(activity.getFilesDir(), "adbkey.pk8")).delete();
            (new File(activity.getFilesDir(), "adbkey.x509")).delete();
            DiagLog.log("adb key removed");
            actions.setStatus(Strings.translate("Key removed and link turned off"));
            activity.refreshStatus();
            return;
         }
         case 8: {
            MainActivity activity = this.owner.activity;
            // The new value is computed before the link check but written only once the link is
            // confirmed on. With the link off, the preference stays unchanged and the message goes
            // out through callback kind 0.
            boolean newValue = !AppUtils.getPrefs(activity).getBoolean("diag_enabled", false);
            ResultCallbackImpl callback = new ResultCallbackImpl(this, 0);
            if (!AppUtils.getPrefs(activity).getBoolean("link_enabled", false)) {
               callback.onResult(Strings.translate("Turn on the Vehicle data link first"));
               return;
            }

            SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("triprecng", 0);
            // The preference is written before the worker thread starts, so the in-memory
            // preference already holds the new value when the thread runs.
            appPrefs.edit().putBoolean("diag_enabled", newValue).apply();
            Thread thread = new Thread(new DiagToggleTask(activity, newValue, callback), "diag-toggle");
            thread.start();
            return;
         }
         case 9: {
            MainScreenPanel panel = this.owner;
            MainActivity activity = panel.activity;
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(AppUtils.dpToPx(activity, 24.0F), AppUtils.dpToPx(activity, 8.0F), AppUtils.dpToPx(activity, 24.0F), 0);
            // The three numeric fields pass true and the free-text note passes false. The listener
            // gets all four fields and is attached to the Save button.
            EditText batteryField = panel.addTextField(container, Strings.translate("Battery on the car's screen, %"), true);
            EditText odometerField = panel.addTextField(container, Strings.translate("Odometer, km"), true);
            EditText speedField = panel.addTextField(container, Strings.translate("Speed, km/h"), true);
            EditText noteField = panel.addTextField(container, Strings.translate("Anything else (gear, charger, what you did)"), false);
            DiagnosticNoteListener listener = new DiagnosticNoteListener(panel, batteryField, odometerField, speedField, noteField);
            AppUtils.showDialog((new AlertDialog.Builder(activity)).setTitle(Strings.translate("Add a note")).setView(container).setPositiveButton(Strings.translate("Save"), listener).setNegativeButton(Strings.translate("Cancel"), null));
            return;
         }
         case 10: {
            MainScreenPanel panel = this.owner;
            // The status is set before the thread starts, so "Exporting..." shows while the export
            // runs; callback kind 1 later posts the result to the main looper.
            panel.units.setStatus(Strings.translate("Exporting..."));
            MainActivity activity = panel.activity;
            ResultCallbackImpl callback = new ResultCallbackImpl(this, 1);
            Thread thread = new Thread(new UiTask(activity, callback, 1), "diag-export");
            thread.start();
            return;
         }
         case 11: {
            MainActivity activity = this.owner.activity;
            ResultCallbackImpl callback = new ResultCallbackImpl(this, 2);
            // UiTask mode 2 reports through callback kind 2, which sends its message to the panel
            // through postUpdate.
            Thread thread = new Thread(new UiTask(activity, callback, 2), "diag-clear");
            thread.start();
            return;
         }
         case 12: {
            MainScreenPanel panel = this.owner;
            ActivityActions actions = panel.units;
            Context ctx = panel.activity;
            // auto_backup defaults to true. When the old value is false, the tap turns backup on
            // and at once starts a BackupReportTask with false; turning it off starts nothing.
            boolean currentValue = AppUtils.getPrefs(ctx).getBoolean("auto_backup", true);
            MainActivity activity = actions.activity;
            SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("triprecng", 0);
            appPrefs.edit().putBoolean("auto_backup", !currentValue).apply();
            if (!currentValue) {
               Thread thread = new Thread(new BackupReportTask(activity, false));
               thread.start();
            }

            String msg;
            // The message is chosen from the old value: an old value of false means backup is now
            // on.
            if (!currentValue) {
               msg = "Automatic backup turned on";
            } else {
               msg = "Automatic backup turned off";
            }

            actions.setStatus(Strings.translate(msg));
            activity.refreshStatus();
            return;
         }
         case 13: {
            MainActivity activity = this.owner.units.activity;
            // Runs the same task with true, on demand, whatever the auto_backup setting is.
            Thread thread = new Thread(new BackupReportTask(activity, true));
            thread.start();
            return;
         }
         case 14: {
            MainActivity activity = this.owner.units.activity;
            MainActivity.showRestorePrompt(activity);
            return;
         }
         case 15: {
            MainActivity activity = this.owner.units.activity;
            Thread thread = new Thread(new MainTask(activity, 3));
            thread.start();
            return;
         }
         case 16: {
            MainActivity activity = this.owner.units.activity;
            // codes and labels line up by index. The first four labels come from languageLabel,
            // while the last entry, auto, gets a translated label; OptionPickListener mode 0
            // receives the codes.
            String[] codes = new String[]{"fa", "en", "ar", "ru", "auto"};
            String[] labels = new String[]{MainActivity.languageLabel("fa"), MainActivity.languageLabel("en"), MainActivity.languageLabel("ar"), MainActivity.languageLabel("ru"), Strings.translate("Automatic (follows the head unit)")};
            AppUtils.showDialog((new AlertDialog.Builder(activity)).setTitle(Strings.translate("Language")).setItems(labels, new OptionPickListener(activity, codes, 0)).setNegativeButton(Strings.translate("Cancel"), null));
            return;
         }
         case 17: {
            MainActivity activity = this.owner.units.activity;
            // Same layout as the language picker, with the theme keys and OptionPickListener mode
            // 1.
            String[] themes = new String[]{"dark", "light", "system"};
            String[] themeLabels = new String[]{Strings.translate("Dark"), Strings.translate("Light"), Strings.translate("Follows the head unit")};
            AppUtils.showDialog((new AlertDialog.Builder(activity)).setTitle(Strings.translate("Theme")).setItems(themeLabels, new OptionPickListener(activity, themes, 1)).setNegativeButton(Strings.translate("Cancel"), null));
            return;
         }
         case 18: {
            MainActivity ctx = this.owner.units.activity;
            LinearLayout dialogLayout = new LinearLayout(ctx);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setPadding(AppUtils.dpToPx(ctx, 24.0F), AppUtils.dpToPx(ctx, 8.0F), AppUtils.dpToPx(ctx, 24.0F), 0);
            // A NaN price means none is saved, so its field is left empty and only the default
            // hint shows.
            double elecPrice = AppUtils.getDoublePref(ctx, "price_elec");
            double fuelPrice = AppUtils.getDoublePref(ctx, "price_fuel");
            TextView costHint = AppUtils.createTextView(ctx, "", 16.0F, AppUtils.colorWhite40);
            costHint.setPadding(0, AppUtils.dpToPx(ctx, 4.0F), 0, 0);
            dialogLayout.addView(costHint);
            EditText currencyField = ctx.addLabeledField(dialogLayout, Strings.translate("Currency"), "تومان", AppUtils.getPriceCurrency(ctx), false);
            EditText elecField = ctx.addLabeledField(dialogLayout, Strings.translate("Electricity price per kWh"), Strings.formatText("default %s", MainActivity.formatAmount(0.0D)), Double.isNaN(elecPrice) ? "" : MainActivity.formatAmount(elecPrice), true);
            EditText fuelField = ctx.addLabeledField(dialogLayout, Strings.translate("Fuel price per litre"), Strings.formatText("default %s", MainActivity.formatAmount(0.0D)), Double.isNaN(fuelPrice) ? "" : MainActivity.formatAmount(fuelPrice), true);
            // The fuel price field and its label are created but kept hidden
            View fuelLabel = dialogLayout.getChildAt(dialogLayout.indexOfChild(fuelField) - 1);
            fuelLabel.setVisibility(8);
            fuelField.setVisibility(8);
            // One watcher is attached to all three fields, including the hidden fuel field, so an
            // edit in any of them triggers it.
            ElectricityInputWatcher watcher = new ElectricityInputWatcher(currencyField, elecField, fuelField, costHint);
            currencyField.addTextChangedListener(watcher);
            elecField.addTextChangedListener(watcher);
            fuelField.addTextChangedListener(watcher);
            // Runs the watcher once with null before the dialog is shown, so its update happens
            // before any edit.
            watcher.afterTextChanged(null);
            AppUtils.showDialog((new AlertDialog.Builder(ctx)).setTitle(Strings.translate("Energy prices")).setMessage(Strings.translate("Used to work out what each trip and each charge cost. Leave a price empty to use the default. The cost counts the energy taken from the battery, so charging losses are not included.")).setView(dialogLayout).setPositiveButton(Strings.translate("Save"), new PriceSaveListener(ctx, elecField, fuelField, currencyField)).setNegativeButton(Strings.translate("Cancel"), null));
            return;
         }
         case 19: {
            MainScreenPanel panel = this.owner;
            Context ctx = panel.activity;
            // show_cost defaults to false; the tap writes its negation and redraws the panel.
            boolean currentShowCost = AppUtils.getPrefs(ctx).getBoolean("show_cost", false);
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("triprecng", 0);
            prefs.edit().putBoolean("show_cost", !currentShowCost).apply();
            panel.units.refresh();
            return;
         }
         case 20: {
            MainActivity activity = this.owner.units.activity;
            TripExport.buildRisksDialog(activity, false, null);
            return;
         }
         default: {
            ActivityActions actions = this.owner.units;
            // Any action number not handled above lands here. The recorder is stopped if the
            // sensor state says it is running, and started otherwise.
            if (RecorderService.sensorState.running) {
               actions.activity.stopService(new Intent(actions.activity, RecorderService.class));
            } else {
               MainActivity activity = actions.activity;
               activity.startRecorder();
            }

            // WorkerTask 4 is posted on the activity handler 800 ms after the start or stop
            // request.
            actions.activity.handler.postDelayed(new WorkerTask(actions, 4), 800L);
            return;
         }
      }
   }
}
