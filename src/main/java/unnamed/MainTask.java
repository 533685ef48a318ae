/*
 * A single Runnable whose taskId picks one job: refreshing a tab, the startup checks for the
 * terms, permissions and auto-start reminder, restoring backups, exporting CSV, building
 * diagnostics text, a delayed start, a once-a-second tick, and loading trips and charges. Most
 * jobs finish by handing their result or a follow-up task to activity.handler. Case 1 chains to id
 * 5 through the risks dialog. Case 2 chains to WorkerTask id 6. Case 7 reposts itself every 1000
 * ms.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only state is taskId and activity, so one instance can be posted again and again, which the
 * tick in case 7 relies on.
 */
public final class MainTask implements Runnable {
   public final int taskId;
   public final MainActivity activity;

   public MainTask(MainActivity activity, int taskId) {
      this.taskId = taskId;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (taskId) {
         case 0:
            // Refreshes only when no sub page is open and tab 5 is current.
            if(activity.subPage == null && activity.currentTab == 5) {
               activity.refreshScreen();
               return;
            }

            return;
         case 1: {
            if(!activity.isFinishing() && !activity.isDestroyed()) {
               Dialog termsDialog = activity.termsDialog;
               if(termsDialog != null && termsDialog.isShowing()) {
                  return;
               }

               // A stored value below 1 means the terms are not accepted. The risks dialog gets a
               // MainTask with id 5 as its continuation, and the return skips the permission and
               // reminder checks this time. When the activity is finishing, the terms check is
               // skipped entirely.
               if(activity.getApplicationContext().getSharedPreferences("triprecng", 0).getInt("terms_accepted", 0) < 1) {
                  activity.termsDialog = TripExport.buildRisksDialog(activity, true, new MainTask(activity, 5));
                  return;
               }
            }

            // The auto-start reminder is considered only when askForPermissions returns false.
            if(!MainActivity.askForPermissions(this.activity)) {
               if(!activity.isFinishing() && !activity.isDestroyed()) {
                  Dialog autostartDialog = activity.autostartDialog;
                  if(autostartDialog == null || !autostartDialog.isShowing()) {
                     Intent intent = activity.getIntent();
                     if(intent == null || !intent.getBooleanExtra("skip_alert", false)) {
                        AppUtils.recordUpdateTime(activity);
                        int autostartState = AppUtils.bootState(activity);
                        // Requires a nonzero boot state and at least 180000 ms (3 minutes) since
                        // the device booted.
                        if(autostartState != 0 && SystemClock.elapsedRealtime() >= 180000L) {
                           double speed = RecorderService.sensorState.speedKmh;
                           // Writing !(speed >= 5.0) also lets NaN through, so an unknown speed
                           // counts as slow. Reminders are also kept at least 600000 ms (10
                           // minutes) apart.
                           if((Double.isNaN(speed) || !(speed >= 5.0D)) && System.currentTimeMillis() - MainActivity.lastAutostartAlert >= 600000L) {
                              boolean muted = true;
                              if(activity.getApplicationContext().getSharedPreferences("triprecng", 0).getBoolean("autostart_alert_muted", false)) {
                                 // A muted reminder still comes back every 15 openings.
                                 int opens = activity.getApplicationContext().getSharedPreferences("triprecng", 0).getInt("autostart_muted_opens", 0) + 1;
                                 // Example: a stored count of 14 becomes 15 on this opening, so it
                                 // is due, the count is reset to 0 and the dialog is shown. A
                                 // stored 13 becomes 14 and the method returns without showing
                                 // anything or updating lastAutostartAlert.
                                 boolean due = opens >= 15;

                                 activity.getApplicationContext().getSharedPreferences("triprecng", 0).edit().putInt("autostart_muted_opens", due?0:opens).apply();
                                 if(!due) {
                                    return;
                                 }
                              } else {
                                 muted = false;
                              }

                              String howTo = Strings.translate("Open Setting > Toyota auto-start apps, find \u0641\u0631\u0627\u0631\u0627\u0647 in 'Disable background Apps' and turn it OFF (OFF means the app is allowed to start). Then restart the head unit once.");
                              // State 2 picks the "did not start by itself" text, and any other
                              // nonzero state picks the "not confirmed yet" text.
                              String reason = Strings.translate(autostartState == 2?"Toyota did not start \u0641\u0631\u0627\u0631\u0627\u0647 by itself after the last restart, so trips are not recorded until you open the app.\n\n":"Auto-start is not confirmed yet. Toyota switches it back to blocked every time Trip Recorder is installed or updated, and until it is allowed the app does not record after a restart.\n\n");
                              String mutedNote = muted?Strings.format("You chose not to see this reminder again. It comes back every %d openings of the app while auto-start is still blocked.\n\n", new Object[]{Integer.valueOf(15)}):"";
                              String neutralLabel;
                              // The neutral button offers the opposite of the current setting, and
                              // the current muted flag is passed to AutostartAlertListener.
                              if(muted) {
                                 neutralLabel = "Show every time";
                              } else {
                                 neutralLabel = "Don\'t show again";
                              }

                              // A failure to show the dialog is only logged, so the startup path
                              // continues.
                              try {
                                 activity.autostartDialog = AppUtils.showDialog((new AlertDialog.Builder(activity)).setTitle(Strings.translate("Turn off \'Disable background Apps\'")).setMessage(mutedNote + reason + howTo).setPositiveButton(Strings.translate("Open Toyota settings"), new DialogClickHandler(activity, 2)).setNeutralButton(Strings.translate(neutralLabel), new AutostartAlertListener(activity, muted)).setNegativeButton(Strings.translate("Later"), null));
                              } catch(Throwable e) {
                                 DiagLog.logError("could not show the auto-start reminder", e);
                              }
                              // Set even when showing failed, so the 10-minute gap applies either
                              // way.
                              MainActivity.lastAutostartAlert = System.currentTimeMillis();
                           }
                        }
                     }
                  }
               }
            }

            return;
         }
         case 2: {
            // Every entry of every backup directory is gathered. A null from listFiles is skipped,
            // as happens when a path is missing or is not a directory.
            ArrayList found = new ArrayList();
            ArrayList dirs = TripExport.backupDirs(activity);

            for(Object dir : dirs) {
               File[] listed = ((File)dir).listFiles();
               if(listed != null) {
                  found.addAll(Arrays.asList(listed));
               }
            }

            File[] files = (File[])found.toArray(new File[0]);
            TripDatabase db = TripDatabase.getInstance(activity);
            int restoredTrips = 0;
            int restoredCharges = 0;
            int alreadyThere = 0;
            int failed = 0;

            for(File file : files) {
               // Only names ending in .json are read, and every other file is ignored without
               // being counted.
               if(!file.getName().endsWith(".json")) {
                  continue;
               }

               try {
                  InputStream stream = new FileInputStream(file);
                  byte[] bytes;

                  // The stream is closed on the error path before rethrowing, and again below
                  // after a successful read.
                  try {
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                     byte[] chunk = new byte[16384];

                     while(true) {
                        int read = stream.read(chunk);
                        // read returns -1 at the end of the stream, and a return of 0 also stops
                        // the loop.
                        if(read <= 0) {
                           break;
                        }

                        buffer.write(chunk, 0, read);
                     }

                     bytes = buffer.toByteArray();
                  } catch(Throwable e) {
                     stream.close();
                     throw e;
                  }

                  stream.close();
                  JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                  // Files with a "charge" key go to importCharge, and a false result is counted as
                  // already present.
                  if(json.has("charge")) {
                     if(TripExport.importCharge(db, json)) {
                        ++restoredCharges;
                     } else {
                        ++alreadyThere;
                     }

                     continue;
                  }

                  TripStats trip = TripExport.tripFromJson(json.getJSONObject("trip"));
                  // A missing or empty id throws, and the catch below counts the file as failed.
                  if(trip.id == null || trip.id.isEmpty()) {
                     throw new IOException("no trip id");
                  }

                  String tripId = trip.id;
                  boolean exists;
                  // Locking db keeps this existence query from interleaving with other code that
                  // synchronizes on the same instance.
                  synchronized(db) {
                     Cursor cursor = db.getReadableDatabase().rawQuery("SELECT 1 FROM trips WHERE id=? LIMIT 1", new String[]{tripId});

                     try {
                        exists = cursor.moveToFirst();
                     } finally {
                        cursor.close();
                     }
                  }

                  // Trips whose id already exists are skipped, so a second restore of the same
                  // files only adds to alreadyThere.
                  if(exists) {
                     ++alreadyThere;
                     continue;
                  }

                  ArrayList points = new ArrayList();
                  JSONArray pointArray = json.optJSONArray("points");
                  if(pointArray != null) {
                     // Each inner array becomes one entry. An absent "points" or "events" array
                     // leaves its list empty.
                     for(int i = 0; i < pointArray.length(); ++i) {
                        points.add(TripExport.jsonToDoubles(pointArray.getJSONArray(i)));
                     }
                  }

                  ArrayList events = new ArrayList();
                  JSONArray eventArray = json.optJSONArray("events");
                  if(eventArray != null) {
                     for(int i = 0; i < eventArray.length(); ++i) {
                        events.add(TripExport.jsonToDoubles(eventArray.getJSONArray(i)));
                     }
                  }

                  db.saveTrip(trip);
                  db.saveTripPoints(trip.id, points);
                  db.saveTripEvents(trip.id, events);
                  ++restoredTrips;
               } catch(Throwable e) {
                  ++failed;
                  DiagLog.logError("backup: could not restore " + file.getName(), e);
               }
            }

            DiagLog.log("backup: restore -> " + restoredTrips + " trips + " + restoredCharges + " charges restored, " + alreadyThere + " already there, " + failed + " failed");
            // Charge state is refreshed after the import, so restored sessions are taken into
            // account.
            ChargeTracker.refresh(activity, TripDatabase.getInstance(activity));
            // Example: 3 trips, 1 charge, 2 already there and 0 failed gives "3 trip(s) and 1
            // charging session(s) restored", then a line break and "2 already in the app". Zero
            // counts add no line.
            StringBuilder summary = (new StringBuilder()).append(Strings.format("%1$d trip(s) and %2$d charging session(s) restored", new Object[]{Integer.valueOf(restoredTrips), Integer.valueOf(restoredCharges)}));
            String alreadyText;
            if(alreadyThere > 0) {
               alreadyText = Strings.lineBreak().concat(Strings.format("%d already in the app", new Object[]{Integer.valueOf(alreadyThere)}));
            } else {
               alreadyText = "";
            }

            summary = summary.append(alreadyText);
            String failedText;
            if(failed > 0) {
               failedText = Strings.lineBreak().concat(Strings.format("%d could not be read", new Object[]{Integer.valueOf(failed)}));
            } else {
               failedText = "";
            }

            String message = summary.append(failedText).toString();
            activity.showMessage(message);
            // The follow-up WorkerTask with id 6 is posted to the UI handler after the message.
            activity.handler.post(new WorkerTask(this, 6));
            return;
         }
         case 3:
            try {
               // The path of the written CSV file is shown quoted in the message.
               String message = Strings.format("Saved %s", new Object[]{Strings.quote(TripExport.exportTripsCsv(activity).getPath())});
               activity.showMessage(message);
               return;
            } catch (Throwable e) {
               Object[] args = new Object[1];
               DiagLog.logError("csv export failed", e);
               args[0] = e.getMessage();
               // getMessage may be null, and whatever it returns is passed on as the argument.
               String message = Strings.format("Export failed: %s", args);
               activity.showMessage(message);
               return;
            }
         case 4: {
            // With no live sample, a new Sample is built and its sources tried, so the
            // diagnostics text is always produced.
            Sample sample = RecorderService.liveData.sample;
            if(sample == null) {
               sample = new Sample(activity, null);
               sample.start();
            }

            String description = sample.describe();
            TripSummary values = sample.getSummary();
            StringBuilder text = new StringBuilder(description);
            text.append("\n\n");
            // With no summary, the text holds only the description and the permission line.
            if(values != null) {
               text.append("speed ");
               text.append(AppUtils.formatDouble(values.getSpeedKmh(), "%.1f"));
               text.append(" km/h\n");
               text.append("power level ");
               text.append(AppUtils.formatDouble(values.getPowerLevel(), "%.0f"));
               text.append("\n");
               text.append("battery ");
               text.append(AppUtils.formatDouble(values.getSocPercent(), "%.1f"));
               text.append(" %\n");
               text.append("energy counter ");
               text.append(AppUtils.formatDouble(values.getTotalElecConsumption(), "%.2f"));
               text.append("\n");
               text.append("driving time counter ");
               text.append(AppUtils.formatDouble(values.getTotalDrivingTime(), "%.1f"));
               text.append("\n");
               text.append("odometer ");
               text.append(AppUtils.formatDouble(values.getOdometerKm(), "%.1f"));
               text.append(" km\n");
               // The array must have at least 4 entries. Entries 0 and 2 print as mV values, and
               // entries 1 and 3 print after "#".
               double[] cells = values.getCellReadings();
               if(cells != null) {
                  text.append("cells ");
                  text.append(AppUtils.formatDouble(cells[0], "%.0f"));
                  text.append(" mV (#");
                  text.append(AppUtils.formatDouble(cells[1], "%.0f"));
                  text.append(") to ");
                  text.append(AppUtils.formatDouble(cells[2], "%.0f"));
                  text.append(" mV (#");
                  text.append(AppUtils.formatDouble(cells[3], "%.0f"));
                  text.append(")\n");
               }

               text.append("last error: ");
               text.append(values.getLastError());
               text.append('\n');
            }

            text.append("\nGPS permission: ");
            String permissionState;
            // checkSelfPermission returns 0 (PERMISSION_GRANTED) when fine location is allowed.
            if(this.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
               permissionState = "granted";
            } else {
               permissionState = "NOT granted";
            }

            text.append(permissionState);
            // The finished text goes to the UI thread inside UiTask with id 6.
            this.activity.handler.post(new UiTask(this, text, 6));
            return;
         }
         case 5:
            // Runs startupRunnable 600 ms later on the activity's handler.
            activity.handler.postDelayed(activity.startupRunnable, 600L);
            return;
         case 6:
            // Permissions are requested only once the terms have been accepted.
            if(activity.getApplicationContext().getSharedPreferences("triprecng", 0).getInt("terms_accepted", 0) >= 1) {
               MainActivity.askForPermissions(activity);
               return;
            }

            return;
         case 7: {
            long now = System.currentTimeMillis();
            // Recreate the activity when the language changed, checked at most once a minute.
            if(activity.subPage == null && now - activity.lastLocaleCheck > 60000L) {
               activity.lastLocaleCheck = now;
               if(Strings.localeChanged(activity, activity.startLanguage)) {
                  activity.recreate();
                  return;
               }
               // A new day may start or end a festival: the screen is rebuilt in its colours.
               Festival today = Festival.today(activity), shown = Strings.festival;
               // The screen is rebuilt when exactly one of the two is null, or when both exist
               // with different keys. Two nulls, or equal keys, change nothing.
               if (today == null ? shown != null : shown == null || !today.key.equals(shown.key)) {
                  Strings.festival = today;
                  activity.recreate();
                  return;
               }
            }

            // Status is refreshed only when more than 8000 ms have passed since lastUpdate.
            if(now - activity.lastUpdate > 8000L) {
               MainActivity.refreshStatus(activity);
            }

            Runnable tickListener = activity.tickListener;
            if(tickListener != null) {
               tickListener.run();
            }

            // Reposting here keeps the tick going. The recreate paths above return first, so they
            // end this chain.
            activity.handler.postDelayed(this, 1000L);
            return;
         }
         default: {
            // A finished trip with NaN drive time triggers splitDrives. The list is reloaded only
            // if at least one drive was split.
            ArrayList trips = TripDatabase.getInstance(activity).loadTrips();
            boolean needsSplit = false;

            for(Object trip : trips) {
               TripStats stats = (TripStats)trip;
               if(stats.finished && Double.isNaN(stats.durationCapSeconds)) {
                  needsSplit = true;
               }
            }

            if(needsSplit && TripSplitter.splitDrives(activity) > 0) {
               trips = TripDatabase.getInstance(activity).loadTrips();
            }

            ArrayList charges = TripDatabase.getInstance(activity).loadCharges();
            // Starts at 0, so with no trips and no charges the newest timestamp stays 0.
            long latest = 0L;

            for(Object trip : trips) {
               latest = Math.max(latest, ((TripStats)trip).lastMillis);
            }

            for(Object charge : charges) {
               latest = Math.max(latest, ((ChargeSession)charge).lastUpdateTime);
            }

            // Example: 12 trips, 3 charges and a newest timestamp of 5000 give "12/3/5000".
            // Adding, removing or updating an entry changes this string.
            String signature = trips.size() + "/" + charges.size() + "/" + latest;
            // The signature and both lists are handed to the UI thread in TripUpdateTask.
            activity.handler.post(new TripUpdateTask(this, signature, trips, charges));
            return;
         }
      }
   }
}
