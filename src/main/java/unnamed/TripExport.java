/*
 * Turns recorded trips and charges into files and back. A CSV summary and GPX tracks go to the
 * trips folder. Each finished trip or ended charge becomes one JSON backup file whose name ends in
 * "-" plus the first eight characters of its id plus ".json", and lookup, catch-up, removal and
 * status all find backups by that suffix. Backups are written to a temporary file, synced and
 * renamed into place, and only then is an older file for the same id deleted. The class also holds
 * the risks dialog, formatting helpers, a time clamp, and a background reach check that scores
 * finished trips against a road pack and fuel model and keeps its results in app-private JSON and
 * preferences.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Environment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TripExport {

  /**
   * Returns the folder new backups go to. The public "backup" subfolder is used only when it
   * exists or can be created and is writable. Otherwise it uses "backup" under the app's external
   * files folder, or under internal storage when getExternalFilesDir returns null because shared
   * storage is unavailable.
   */
  public static File backupDir(Context context)
  {
    // Prefer the public Documents folder; fall back to the app's own directory if it can't be written.
    File dir = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "BZ3TripRecorder"), "backup");
    // isDirectory is tested first, so mkdirs runs only when the folder is absent. canWrite still
    // rejects a folder that exists but that this app cannot write to.
    if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) return dir;

    File fallbackBase = context.getExternalFilesDir(null);
    File fallbackDir = new File(fallbackBase == null ? context.getFilesDir() : fallbackBase, "backup");
    // The mkdirs result is ignored. If it fails, the later write throws, and backupTrip or
    // backupCharge catches that and returns false.
    fallbackDir.mkdirs();
    return fallbackDir;
  }

  /**
   * Lists every folder that may hold backups. Index 0 is always the current backupDir, followed by
   * the legacy download folders that exist on disk.
   */
  public static ArrayList backupDirs(Context context)
  {
    ArrayList dirs = new ArrayList();
    dirs.add(backupDir(context));

    ArrayList legacyDirs = downloadBackupDirs();
    for (Object obj : legacyDirs) {
      File dir = (File) obj;
      // File.equals compares paths, so a legacy folder that is the current folder is not listed
      // twice.
      if (dir.isDirectory() && !dir.equals(dirs.get(0))) dirs.add(dir);
    }
    return dirs;
  }

  /**
   * Overwrites trips.csv in tripsDir with one row per trip from loadTrips, under a fixed header.
   * NaN values become empty cells through formatNumber. The cost and currency columns are computed
   * at export time by Costs and AppUtils from the trip and the context.
   */
  public static File exportTripsCsv(Context context) throws IOException
  {
    ArrayList trips = TripDatabase.getInstance(context).loadTrips();

    File outFile = new File(tripsDir(context), "trips.csv");
    FileWriter writer = new FileWriter(outFile, false);
    try {
      // The header order must match the order of values in each row below, so a new column has to
      // be added at the same position in both places.
      writer.write("start,end,duration_s,distance_km,odometer_delta_km,moving_s,idle_s,avg_speed_kmh,max_speed_kmh,soc_start,soc_end,soc_used,energy_used,energy_per_100km,hard_accel,hard_brake,start_lat,start_lon,end_lat,end_lon,mode,ended,id,electricity_cost,total_cost,currency,speed_integral_km,car_trip_counter_km,drive_s,parked_s,drive_energy,parked_energy\n");

      for (Object obj : trips) {
        TripStats trip = (TripStats) obj;
        // An end of 0 means the trip has no end yet and gives an empty cell. The drive_s and
        // parked_s cells stay empty when durationCapSeconds is NaN. Otherwise parked_s is duration
        // minus effective duration, floored at 0: 3600 s with 3000 s effective gives 600. The
        // (Object) casts let one conditional yield either a String or a long.
        writer.write(formatDateTime(trip.startMillis) + "," +
                (trip.endMillis > 0L ? formatDateTime(trip.endMillis) : "") + "," +
                trip.durationSeconds() + "," +
                formatNumber(trip.distanceKm, "%.3f") + "," +
                formatNumber(trip.odometerDistance(), "%.1f") + "," +
                formatNumber(trip.movingSeconds, "%.0f") + "," +
                formatNumber(trip.idleSeconds, "%.0f") + "," +
                formatNumber(trip.averageSpeedKmh(), "%.1f") + "," +
                formatNumber(trip.maxSpeed, "%.1f") + "," +
                formatNumber(trip.startSoc, "%.1f") + "," +
                formatNumber(trip.endSoc, "%.1f") + "," +
                formatNumber(trip.socUsed(), "%.1f") + "," +
                formatNumber(trip.energyUsed(), "%.2f") + "," +
                formatNumber(trip.consumption(), "%.1f") + "," +
                trip.hardAccelCount + "," +
                trip.hardBrakeCount + "," +
                formatNumber(trip.startLat, "%.6f") + "," +
                formatNumber(trip.startLon, "%.6f") + "," +
                formatNumber(trip.endLat, "%.6f") + "," +
                formatNumber(trip.endLon, "%.6f") + "," +
                trip.note + "," +
                (trip.finished ? 1 : 0) + "," +
                trip.id + "," +
                formatNumber(Costs.tripCost(trip, context), "%.4f") + "," +
                formatNumber(Costs.totalCost(trip, context), "%.4f") + "," +
                AppUtils.getPriceCurrency(context) + "," +
                formatNumber(trip.speedKm, "%.3f") + "," +
                formatNumber(trip.journeyAcc, "%.1f") + "," +
                (Double.isNaN(trip.durationCapSeconds) ? "" : (Object) trip.effectiveDurationSeconds()) + "," +
                (Double.isNaN(trip.durationCapSeconds) ? "" : (Object) Math.max(0L, trip.durationSeconds() - trip.effectiveDurationSeconds())) + "," +
                formatNumber(Double.isNaN(trip.energyCap) ? Double.NaN : trip.effectiveEnergyUsed(), "%.2f") + "," +
                formatNumber(trip.energyAboveCap(), "%.2f") + "\n");
      }
    } finally {
      // Closing in finally releases the file even when a Costs or formatting call throws partway
      // through the rows.
      writer.close();
    }

    return outFile;
  }

  public static File exportTripGpx(TripStats trip, Context context) throws IOException
  {
    // Only this GPX path drops GPS jumps; backupTrip stores the raw points unchanged.
    ArrayList points = TripDatabase.getInstance(context).tripPoints(trip.id);
    ArrayList cleaned = TripUtils.removeGpsJumps(points);

    // The name comes from the start time alone, so exporting the same trip again overwrites its
    // earlier GPX.
    File outFile = new File(tripsDir(context), gpxFileName(trip.startMillis));
    FileWriter writer = new FileWriter(outFile, false);
    try {
      writer.write(buildGpx(trip.startMillis, cleaned));
    } finally {
      writer.close();
    }

    return outFile;
  }

  /**
   * Returns true both when a file was written and when none is needed, so callers can treat true
   * as "nothing left to do". It returns false when free space is low or on any failure, and every
   * failure is logged. The JSON holds format 1, the trip object, and points and events as arrays
   * of numbers with NaN stored as null.
   */
  public static boolean backupTrip(TripStats trip, Context context)
  {
    // Only finished, real drives are backed up; demo trips need no file.
    if (!trip.finished || "demo".equals(trip.note)) return true;

    try {
      TripDatabase db = TripDatabase.getInstance(context);
      JSONObject root = new JSONObject();
      root.put("format", 1);
      root.put("trip", tripToJson(trip));

      JSONArray pointArray = new JSONArray();
      // Points and events share the double[] row shape, so both go through pointsToJson and come
      // back through jsonToDoubles.
      for (Object pt : db.tripPoints(trip.id)) {
        pointArray.put(pointsToJson((double[]) pt));
      }
      root.put("points", pointArray);

      JSONArray eventArray = new JSONArray();
      for (Object pt : db.tripEvents(trip.id)) {
        eventArray.put(pointsToJson((double[]) pt));
      }
      root.put("events", eventArray);

      File dir = backupDir(context);
      // The threshold is 500 MiB (524,288,000 bytes). A skipped trip still has no file, so the
      // next backupMissingTrips pass tries it again.
      if (dir.getUsableSpace() < 500L * 1024 * 1024) {
        DiagLog.log("backup skipped: storage almost full");
        return false;
      }

      // The old file is looked up by id suffix before writing. The new name carries the start
      // time, and the suffix match finds the earlier file even if that time has since changed.
      File oldFile = findBackupFile(dir, trip.id);
      File finalFile = new File(dir, tripFileName(trip));
      // Writing to "<name>.tmp" first means an interrupted write never leaves a partial ".json".
      // The temporary name ends in ".tmp", so findBackupFile and buildBackupStatus ignore it.
      File tmpFile = new File(dir, finalFile.getName() + ".tmp");

      FileOutputStream fos = new FileOutputStream(tmpFile);
      try {
        fos.write(root.toString().getBytes("UTF-8"));
        // sync forces the bytes to storage before the rename makes the file visible under its
        // final name.
        fos.getFD().sync();
      } finally {
        fos.close();
      }

      // A failed rename becomes an IOException and so goes to the common catch. The old backup is
      // left untouched in that case.
      if (!tmpFile.renameTo(finalFile)) throw new IOException("rename failed");
      // The old file is deleted only after the new one is in place. When both names are equal, the
      // rename has already replaced it, and deleting it would remove the new backup.
      if (oldFile != null && !oldFile.equals(finalFile)) oldFile.delete();
      return true;
    } catch (Throwable ex) {
      DiagLog.logError("backup: write failed for " + trip.id, ex);
      return false;
    }
  }

  /**
   * Uses the same temporary-file, sync and rename scheme as backupTrip, with a "charge-" file name
   * and a "charge" object. It has no free-space check. The keys written here are the ones
   * importCharge reads back.
   */
  public static boolean backupCharge(Context context, ChargeSession charge)
  {
    // Only ended, real recordings are backed up; demo data needs no file of its own.
    if (!charge.ended || charge.id.startsWith("demo-")) return true;

    try {
      JSONObject root = new JSONObject();
      root.put("format", 1);

      JSONObject chargeJson = new JSONObject();
      chargeJson.put("id", charge.id);
      chargeJson.put("start_ms", charge.startTime);
      chargeJson.put("end_ms", charge.endTime);
      chargeJson.put("last_update_ms", charge.lastUpdateTime);
      chargeJson.put("ended", charge.ended);
      // jsonNumber stores NaN or infinite values as JSON null, because org.json rejects non-finite
      // numbers. importCharge reads null back as NaN through optDoubleOrNaN.
      chargeJson.put("soc_start", TripExport.jsonNumber(charge.startSoc));
      chargeJson.put("soc_end", TripExport.jsonNumber(charge.endSoc));
      chargeJson.put("kwh", TripExport.jsonNumber(charge.energyKwh));
      chargeJson.put("max_power", TripExport.jsonNumber(charge.maxPowerKw));
      chargeJson.put("gun", charge.chargerType);
      chargeJson.put("lat", TripExport.jsonNumber(charge.lat));
      chargeJson.put("lon", TripExport.jsonNumber(charge.lon));
      chargeJson.put("partial", charge.partial);
      chargeJson.put("window_only", charge.windowOnly);
      root.put("charge", chargeJson);

      JSONArray pointArray = new JSONArray();
      for (Object pt : TripDatabase.getInstance(context).chargePoints(charge.id)) {
        pointArray.put(TripExport.pointsToJson((double[]) pt));
      }
      root.put("points", pointArray);

      File dir = backupDir(context);
      File oldFile = findBackupFile(dir, charge.id);
      File finalFile = new File(dir, chargeFileName(charge));
      File tmpFile = new File(dir, finalFile.getName() + ".tmp");

      FileOutputStream fos = new FileOutputStream(tmpFile);
      try {
        fos.write(root.toString().getBytes("UTF-8"));
        fos.getFD().sync();
      } finally {
        fos.close();
      }

      if (!tmpFile.renameTo(finalFile)) throw new IOException("rename failed");
      if (oldFile != null && !oldFile.equals(finalFile)) oldFile.delete();
      return true;
    } catch (Throwable ex) {
      DiagLog.logError("backup: charge write failed for " + charge.id, ex);
      return false;
    }
  }

  /**
   * Writes a backup for every finished, non-demo trip and ended, non-demo charge that has no file
   * in the current backup folder, and returns how many were written. Files in legacy folders do
   * not count, so such items are rewritten into the current folder.
   */
  public static int backupMissingTrips(Context context)
  {
    int written = 0;
    try {
      File dir = backupDir(context);
      for (Object obj : TripDatabase.getInstance(context).loadTrips()) {
        TripStats trip = (TripStats) obj;
        // The demo and unfinished filter is repeated here because backupTrip returns true for
        // those items, which would otherwise be counted as written.
        if (!trip.finished || "demo".equals(trip.note)) continue;
        if (findBackupFile(dir, trip.id) == null) {
          if (backupTrip(trip, context)) written++;
        }
      }
      for (Object obj : TripDatabase.getInstance(context).loadCharges()) {
        ChargeSession charge = (ChargeSession) obj;
        if (!charge.ended || charge.id.startsWith("demo-")) continue;
        if (findBackupFile(dir, charge.id) == null && backupCharge(context, charge)) written++;
      }
    } catch (Throwable ex) {
      DiagLog.logError("backup: catch-up failed", ex);
    }
    if (written > 0) {
      DiagLog.log("backup: wrote " + written + " trip file(s) to " + backupDir(context).getPath());
    }
    return written;
  }

  /**
   * Deletes the first file matching the id's suffix in the current folder and in each existing
   * legacy folder. A delete that fails is only logged.
   */
  public static void removeBackups(Context context, String id)
  {
    try {
      for (Object obj : backupDirs(context)) {
        File file = findBackupFile((File) obj, id);
        if (file != null && !file.delete()) DiagLog.log("backup: could not delete " + file.getName());
      }
    } catch (Throwable ex) {
      DiagLog.logError("backup: remove failed", ex);
    }
  }

  /**
   * Returns false without writing when a charge with this id already exists, and true after saving
   * the charge and its points. It throws JSONException when "charge" is absent, the id is empty,
   * or a point entry is not an array.
   */
  public static boolean importCharge(TripDatabase db, JSONObject root) throws JSONException
  {
    JSONObject chargeJson = root.getJSONObject("charge");
    ChargeSession charge = new ChargeSession();
    charge.id = chargeJson.optString("id", "");
    if (charge.id.isEmpty()) throw new JSONException("no charge id");
    boolean exists;
    // The existence query holds the db object's monitor, the same lock as any other code that
    // synchronizes on the database instance.
    synchronized (db) {
      Cursor cursor = db.getReadableDatabase().rawQuery("SELECT 1 FROM charges WHERE id=? LIMIT 1", new String[]{charge.id});
      try {
        exists = cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }
    if (exists) return false;

    charge.startTime = chargeJson.optLong("start_ms");
    charge.endTime = chargeJson.optLong("end_ms");
    // When absent, the last-update time defaults to the end time and "ended" defaults to true,
    // matching backupCharge, which writes ended charges only.
    charge.lastUpdateTime = chargeJson.optLong("last_update_ms", charge.endTime);
    charge.ended = chargeJson.optBoolean("ended", true);
    charge.startSoc = optDoubleOrNaN(chargeJson, "soc_start");
    charge.endSoc = optDoubleOrNaN(chargeJson, "soc_end");
    charge.energyKwh = optDoubleOrNaN(chargeJson, "kwh");
    charge.maxPowerKw = optDoubleOrNaN(chargeJson, "max_power");
    // optInt gives 0 when "gun" is absent or not a number.
    charge.chargerType = chargeJson.optInt("gun");
    charge.lat = optDoubleOrNaN(chargeJson, "lat");
    charge.lon = optDoubleOrNaN(chargeJson, "lon");
    charge.partial = chargeJson.optBoolean("partial", false);
    charge.windowOnly = chargeJson.optBoolean("window_only", false);

    ArrayList points = new ArrayList();
    JSONArray pointArray = root.optJSONArray("points");
    if (pointArray != null) {
      for (int i = 0; i < pointArray.length(); i++) {
        // getJSONArray throws on a non-array entry. Because saving comes afterwards, a bad entry
        // leaves nothing half-imported.
        points.add(jsonToDoubles(pointArray.getJSONArray(i)));
      }
    }

    // The charge row is saved before its points.
    db.saveCharge(charge);
    db.saveChargePoints(charge.id, points);
    return true;
  }

  /**
   * Builds a GPX 1.1 document with one track segment. The track name is the start time in local
   * time, while each point time is written in UTC. The initial capacity assumes about 90
   * characters per point plus 300 for the envelope.
   */
  public static String buildGpx(long startTime, ArrayList points)
  {
    StringBuilder out = new StringBuilder(points.size() * 90 + 300);
    out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"TorbeMex\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<trk><name>").append(formatDateTime(startTime)).append("</name><trkseg>\n");

    for (Object obj : points) {
      double[] pt = (double[]) obj;
      // Point layout: [0] time in ms, [1] latitude, [2] longitude, [3] elevation. A row without a
      // fix is left out, and a missing elevation leaves out <ele>: GPX has no NaN.
      if (Double.isNaN(pt[1]) || Double.isNaN(pt[2])) continue;
      // The formatter is set to UTC so that the literal 'Z' suffix is correct. For example, pt[0]
      // = 0 is written as 1970-01-01T00:00:00Z.
      DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      out.append("<trkpt lat=\"")
              .append(String.format(Locale.US, "%.6f", pt[1]))
              .append("\" lon=\"")
              .append(String.format(Locale.US, "%.6f", pt[2]))
              .append(pt.length > 3 && !Double.isNaN(pt[3]) ? "\"><ele>" + String.format(Locale.US, "%.1f", pt[3]) + "</ele><time>" : "\"><time>")
              .append(utcFormat.format(new Date((long) pt[0])))
              .append("</time></trkpt>\n");
    }
    out.append("</trkseg></trk>\n</gpx>\n");
    return out.toString();
  }

  /**
   * Reverses pointsToJson. Null and non-numeric entries become NaN and the length is kept, so [1,
   * null, "x"] gives [1.0, NaN, NaN]. A numeric string such as "2" is coerced to 2.0.
   */
  public static double[] jsonToDoubles(JSONArray arr)
  {
    double[] values = new double[arr.length()];
    for (int i = 0; i < values.length; i++) {
      values[i] = arr.isNull(i) ? Double.NaN : arr.optDouble(i, Double.NaN);
    }
    return values;
  }

  /**
   * Destination of the CSV and GPX exports. In the public case it is also the parent of
   * backupDir's folder. Unlike backupDir, its fallback is the app folder itself and nothing is
   * created there.
   */
  public static File tripsDir(Context context)
  {
    // Prefer the public Documents folder; fall back to the app's own directory if it can't be written.
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "BZ3TripRecorder");
    if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) return dir;

    File fallback = context.getExternalFilesDir(null);
    return fallback != null ? fallback : context.getFilesDir();
  }

  /**
   * Returns the first file in dir whose name ends with "-" plus the first eight characters of the
   * id plus ".json", or null when there is none or dir cannot be listed. That suffix is how
   * tripFileName and chargeFileName end. An id "a1b2c3d4e5" gives the suffix "-a1b2c3d4.json",
   * which matches "trip-<yyyyMMdd-HHmmss>-a1b2c3d4.json".
   */
  public static File findBackupFile(File dir, String id)
  {
    File[] files = dir.listFiles();
    if (files == null) return null;

    // Ids of eight characters or fewer are used whole.
    String tail = "-" + (id.length() > 8 ? id.substring(0, 8) : id) + ".json";
    for (File file : files) {
      if (file.getName().endsWith(tail)) return file;
    }
    return null;
  }

  /**
   * Writes one JSON entry per value, with NaN or infinite values as null, so jsonToDoubles returns
   * an array of the same length.
   */
  public static JSONArray pointsToJson(double[] pt)
  {
    JSONArray array = new JSONArray();
    for (double value : pt) array.put(jsonNumber(value));
    return array;
  }

  /**
   * The keys here must stay in step with tripFromJson; a new field needs a put here and a read
   * there.
   */
  public static JSONObject tripToJson(TripStats trip) throws JSONException
  {
    JSONObject obj = new JSONObject();
    obj.put("id", trip.id);
    obj.put("start_ms", trip.startMillis);
    obj.put("end_ms", trip.endMillis);
    obj.put("last_update_ms", trip.lastMillis);
    obj.put("ended", trip.finished);
    obj.put("mode", trip.note);
    obj.put("distance_km", jsonNumber(trip.distanceKm));
    obj.put("odo_start", jsonNumber(trip.startOdometer));
    obj.put("odo_end", jsonNumber(trip.endOdometer));
    obj.put("moving_s", jsonNumber(trip.movingSeconds));
    obj.put("idle_s", jsonNumber(trip.idleSeconds));
    obj.put("max_speed", jsonNumber(trip.maxSpeed));
    obj.put("soc_start", jsonNumber(trip.startSoc));
    obj.put("soc_end", jsonNumber(trip.endSoc));
    obj.put("elec_start", jsonNumber(trip.startEnergy));
    obj.put("elec_end", jsonNumber(trip.endEnergy));
    obj.put("hard_accel", trip.hardAccelCount);
    obj.put("hard_brake", trip.hardBrakeCount);
    obj.put("start_lat", jsonNumber(trip.startLat));
    obj.put("start_lon", jsonNumber(trip.startLon));
    obj.put("end_lat", jsonNumber(trip.endLat));
    obj.put("end_lon", jsonNumber(trip.endLon));
    obj.put("fuel_start", jsonNumber(trip.fuelStart));
    obj.put("fuel_end", jsonNumber(trip.fuelEnd));
    obj.put("ev_start", jsonNumber(trip.evStart));
    obj.put("ev_end", jsonNumber(trip.evEnd));
    obj.put("hev_start", jsonNumber(trip.hevStart));
    obj.put("hev_end", jsonNumber(trip.hevEnd));
    obj.put("temp_start", jsonNumber(trip.firstTemperature));
    obj.put("temp_avg", jsonNumber(trip.averageTemperature));
    obj.put("temp_w", jsonNumber(trip.temperatureWeight));
    obj.put("temp_end", jsonNumber(trip.lastTemperature));
    // Columns that nothing can work out again from the points after a restore.
    obj.put("speed_km", jsonNumber(trip.speedKm));
    obj.put("journey_acc", jsonNumber(trip.journeyAcc));
    obj.put("journey_last", jsonNumber(trip.journeyLast));
    obj.put("range_start", jsonNumber(trip.startDisplayPercent));
    obj.put("range_end", jsonNumber(trip.endDisplayPercent));
    obj.put("regen_start", jsonNumber(trip.startRegen));
    obj.put("regen_end", jsonNumber(trip.endRegen));
    return obj;
  }

  /**
   * Never throws, because it reads only through opt* calls. Counters and distance-like fields
   * default to 0 and measured values default to NaN. distance_km, moving_s, idle_s, max_speed and
   * temp_w use optDouble with 0.0, so a stored null reads back as 0.0 rather than NaN.
   */
  public static TripStats tripFromJson(JSONObject obj)
  {
    TripStats trip = new TripStats();
    trip.id = obj.optString("id", "");
    trip.startMillis = obj.optLong("start_ms");
    trip.endMillis = obj.optLong("end_ms");
    trip.lastMillis = obj.optLong("last_update_ms", trip.endMillis);
    trip.finished = obj.optBoolean("ended", true);
    trip.note = obj.optString("mode", "");
    trip.distanceKm = obj.optDouble("distance_km", 0.0);
    trip.startOdometer = optDoubleOrNaN(obj, "odo_start");
    trip.endOdometer = optDoubleOrNaN(obj, "odo_end");
    trip.movingSeconds = obj.optDouble("moving_s", 0.0);
    trip.idleSeconds = obj.optDouble("idle_s", 0.0);
    trip.maxSpeed = obj.optDouble("max_speed", 0.0);
    trip.startSoc = optDoubleOrNaN(obj, "soc_start");
    trip.endSoc = optDoubleOrNaN(obj, "soc_end");
    trip.startEnergy = optDoubleOrNaN(obj, "elec_start");
    trip.endEnergy = optDoubleOrNaN(obj, "elec_end");
    trip.hardAccelCount = obj.optInt("hard_accel");
    trip.hardBrakeCount = obj.optInt("hard_brake");
    trip.startLat = optDoubleOrNaN(obj, "start_lat");
    trip.startLon = optDoubleOrNaN(obj, "start_lon");
    trip.endLat = optDoubleOrNaN(obj, "end_lat");
    trip.endLon = optDoubleOrNaN(obj, "end_lon");
    trip.firstTemperature = optDoubleOrNaN(obj, "temp_start");
    trip.averageTemperature = optDoubleOrNaN(obj, "temp_avg");
    trip.temperatureWeight = obj.optDouble("temp_w", 0.0);
    trip.lastTemperature = optDoubleOrNaN(obj, "temp_end");
    trip.fuelStart = optDoubleOrNaN(obj, "fuel_start");
    trip.fuelEnd = optDoubleOrNaN(obj, "fuel_end");
    trip.evStart = optDoubleOrNaN(obj, "ev_start");
    trip.evEnd = optDoubleOrNaN(obj, "ev_end");
    trip.hevStart = optDoubleOrNaN(obj, "hev_start");
    trip.hevEnd = optDoubleOrNaN(obj, "hev_end");
    trip.speedKm = optDoubleOrNaN(obj, "speed_km");
    trip.journeyAcc = optDoubleOrNaN(obj, "journey_acc");
    trip.journeyLast = optDoubleOrNaN(obj, "journey_last");
    trip.startDisplayPercent = optDoubleOrNaN(obj, "range_start");
    trip.endDisplayPercent = optDoubleOrNaN(obj, "range_end");
    trip.startRegen = optDoubleOrNaN(obj, "regen_start");
    trip.endRegen = optDoubleOrNaN(obj, "regen_end");
    return trip;
  }

  /**
   * Returns JSONObject.NULL for NaN or ±Infinity and the boxed value otherwise, so the result can
   * always be passed to JSONObject.put or JSONArray.put.
   */
  public static Object jsonNumber(double value)
  {
    return Double.isNaN(value) || Double.isInfinite(value) ? JSONObject.NULL : value;
  }

  /**
   * isNull is true for an absent key and for an explicit null. Any other non-numeric value falls
   * back to NaN through optDouble.
   */
  public static double optDoubleOrNaN(JSONObject obj, String key)
  {
    return obj.isNull(key) ? Double.NaN : obj.optDouble(key, Double.NaN);
  }

  /**
   * Produces "trip-<start in local time, yyyyMMdd-HHmmss>-<first eight characters of id>.json".
   * findBackupFile depends on this ending, so any change must keep both in step.
   */
  public static String tripFileName(TripStats trip)
  {
    String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(trip.startMillis));
    String id = trip.id;
    return "trip-" + date + "-" + (id.length() > 8 ? id.substring(0, 8) : id) + ".json";
  }

  /**
   * Same shape as tripFileName with a "charge-" prefix, so findBackupFile finds both kinds by the
   * id suffix.
   */
  public static String chargeFileName(ChargeSession charge)
  {
    String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(charge.startTime));
    String label = charge.id;
    return "charge-" + date + "-" + (label.length() > 8 ? label.substring(0, 8) : label) + ".json";
  }

  /**
   * Contains no id, so two trips starting in the same local second share a GPX name.
   */
  public static String gpxFileName(long startTime)
  {
    return "trip-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(startTime)) + ".gpx";
  }

  /**
   * Returns two fixed legacy folder paths under Downloads without checking them. backupDirs keeps
   * only those that exist.
   */
  public static ArrayList<File> downloadBackupDirs()
  {
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    ArrayList<File> dirs = new ArrayList<>();
    dirs.add(new File(new File(downloads, "TorbeMexNG"), "backup"));
    dirs.add(new File(new File(downloads, "TorbeMex"), "backup"));
    return dirs;
  }

  /**
   * Copies in 16 KiB chunks and overwrites the target. read returns -1 at end of stream, which
   * ends the loop. The output is synced and closed before the input, and each stream is closed
   * even when a read or write throws.
   */
  public static void copyFile(File source, File target) throws IOException
  {
    FileInputStream fis = new FileInputStream(source);
    try {
      FileOutputStream fos = new FileOutputStream(target);
      try {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = fis.read(buffer)) > 0) {
          fos.write(buffer, 0, read);
        }
        fos.getFD().sync();
      } finally {
        fos.close();
      }
    } finally {
      fis.close();
    }
  }

  /**
   * Counts distinct ".json" names across all backup folders, so a file present in two folders
   * counts once. lastModified is the newest time among all of them, duplicates included.
   * inSharedFolder is decided only from the current folder's path.
   */
  public static PendingFile buildBackupStatus(Context context)
  {
    PendingFile status = new PendingFile();
    File local = backupDir(context);
    status.backupDir = local;
    status.inSharedFolder = local.getPath().contains("/Documents/") || local.getPath().contains("/Download");

    HashSet copies = new HashSet();
    for (Object obj : backupDirs(context)) {
      File[] files = ((File) obj).listFiles();
      if (files == null) continue;

      for (File file : files) {
        if (file.getName().endsWith(".json")) {
          if (copies.add(file.getName())) status.fileCount++;
          status.lastModified = Math.max(status.lastModified, file.lastModified());
        }
      }
    }
    return status;
  }

  /**
   * Shown in array order and numbered from 1 in buildRisksDialog. Each entry goes through
   * Strings.translate before display, so editing a text changes the string handed to the
   * translator.
   */
  public static final String[] riskTexts = {
          "This is an unofficial app. It is not made, approved or supported by Toyota or any of its dealers in your country.",
          "To read the car's data it uses ways the car's maker did not intend for such use: it may make the head unit slower or unstable, may stop working or cause problems after a software update of the car, and may affect the warranty.",
          "Speed, consumption, battery, range, charging and cost figures are read or estimated and can be wrong. Never base a decision about driving, safety or charging on them alone: the car's own displays come first.",
          "Do not look at or use the app while driving. Keep your eyes on the road and obey the traffic rules; set it up only while parked.",
          "The app records your trips and, when allowed, their route (location). They are kept on the head unit and in exported files: anyone with access to the car or to those files can see them. Protecting and sharing them is up to you.",
          "The recording service runs in the background and uses a little power. Data may be lost through a reset, an update or a fault: keep backups of what matters to you.",
          "The app is given as it is, without any guarantee. Its makers accept no liability for any damage, loss, fine or harm to the car, the head unit, data, people or property that comes from using it or from relying on what it shows."
  };

  /**
   * Returns "?" when the package lookup throws or versionName is null.
   */
  public static String getAppVersion(Activity activity)
  {
    try {
      String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      if (versionName != null) return versionName;
    } catch (Throwable ex) {
      // Fall through to the placeholder below.
    }
    return "?";
  }

  /**
   * On first run the dialog cannot be cancelled and offers accept, which hands afterAccept to
   * DialogActionListener, or Exit through ParkHoldDialogListener. Otherwise it has a single Close
   * button whose null listener just dismisses it. The returned dialog is the one
   * AppUtils.showDialog produces.
   */
  public static AlertDialog buildRisksDialog(final Activity activity, boolean firstRun, final MainTask afterAccept)
  {
    ViewFactory view = new ViewFactory(activity);
    LinearLayout col = view.createColumn();
    int pad = AppUtils.dpToPx(activity, 24);
    col.setPadding(pad, AppUtils.dpToPx(activity, 16), pad, AppUtils.dpToPx(activity, 8));

    TextView intro = view.createText(Strings.translate("Please read this before you use the app."), 20f, ViewFactory.accentLight, 1);
    col.addView(intro);

    for (int i = 0; i < riskTexts.length; i++) {
      TextView line = view.createText((i + 1) + ". " + Strings.translate(riskTexts[i]), 20f, ViewFactory.textSecondary, 0);
      line.setLineSpacing(AppUtils.dpToPx(activity, 4), 1f);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and height fitted to the text.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.topMargin = AppUtils.dpToPx(activity, 12);
      col.addView(line, lp);
    }

    TextView closing = view.createText(Strings.translate("By continuing you confirm that you have read and understood these risks, that you use the app entirely at your own risk, and that all responsibility for its use and its results is yours alone."), 20f, ViewFactory.primaryColor, 2);
    closing.setLineSpacing(AppUtils.dpToPx(activity, 4), 1f);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.topMargin = AppUtils.dpToPx(activity, 18);
    col.addView(closing, cp);

    TextView version = view.createText(Strings.format("Version %s", getAppVersion(activity)), 18f, ViewFactory.dividerColor, 0);
    version.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
    vp.topMargin = AppUtils.dpToPx(activity, 14);
    col.addView(version, vp);

    // ScrollView accepts one child, so the whole column is wrapped and long translations can
    // scroll.
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(col);

    AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(Strings.translate("Risks and responsibility")).setView(scroll);
    // setCancelable(false) stops the back key or an outside tap from closing the dialog without a
    // choice.
    if (firstRun) {
      dialog.setCancelable(false)
              .setPositiveButton(Strings.translate("I have read it and accept"), new DialogActionListener(activity, afterAccept, 0))
              .setNegativeButton(Strings.translate("Exit"), new ParkHoldDialogListener(activity));
    } else {
      dialog.setPositiveButton(Strings.translate("Close"), null);
    }
    return AppUtils.showDialog(dialog);
  }

  /**
   * Uses the device's local time zone and Locale.US digits. A new SimpleDateFormat is created per
   * call because that class is not thread-safe.
   */
  public static String formatDateTime(long ms)
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
  }

  /**
   * Returns an empty string for NaN. Locale.US keeps '.' as the decimal separator, so commas in
   * CSV rows stay column separators.
   */
  public static String formatNumber(double value, String pattern)
  {
    return Double.isNaN(value) ? "" : String.format(Locale.US, pattern, value);
  }

  // Shifts now back by the elapsed time since startElapsed; if anchor is a valid earlier time, the result is bounded by it and by the time since resumeElapsed. Never below floor.
  public static long clampTime(long now, long nowElapsed, long startElapsed, long resumeElapsed, long anchor, long floor)
  {
    // The start time comes from elapsed time. With now = 1,000,000, nowElapsed = 50,000 and
    // startElapsed = 20,000, the candidate is 970,000.
    long candidate = now - (nowElapsed - startElapsed);
    long upper;
    // The anchor counts only when it is above floor and not after now. In that case the candidate
    // becomes the resume time, never earlier than the anchor, and the upper bound is never below
    // the anchor, so the result is never before the anchor.
    if (anchor > floor && anchor <= now) {
      long resumed = Math.max(anchor, now - (nowElapsed - resumeElapsed));
      upper = Math.max(candidate, anchor);
      candidate = resumed;
    } else {
      upper = candidate;
    }
    // Continuing the example with anchor 980,000, resumeElapsed 45,000 and floor 0: resumed =
    // max(980,000, 995,000) = 995,000 and upper = 980,000, so the result is 980,000. Without a
    // valid anchor, the result would be max(0, 970,000).
    return Math.max(floor, Math.min(candidate, upper));
  }

  // ---- Reach-check logging -----------------------------------------------------------------

  public static final double[] speedBreakpoints = {10, 20, 35, 60};
  /**
   * Five labels for four breakpoints: one band below each breakpoint and one above the last. The
   * index must line up with the counts array in BinnedChartData.
   */
  public static final String[] speedBandLabels = {"0-10", "10-20", "20-35", "35-60", "60+"};
  /**
   * Read and written only under the TripExport.class lock in runReachCheck, so at most one check
   * runs at a time.
   */
  public static boolean reachCheckRunning;

  /**
   * Lists each non-empty band as "<label> km <mean> (worst <display value>)", separated by commas,
   * with the mean being sums divided by counts. counts[1] = 2 with sums[1] = 3.0 gives "10-20 km
   * +1.5 (worst …)". If every count is zero, the result is empty.
   */
  public static String describeSpeedBands(BinnedChartData data)
  {
    int[] counts = (int[]) data.counts;
    StringBuilder text = new StringBuilder();
    for (int band = 0; band < counts.length; band++) {
      if (counts[band] == 0) continue;
      if (text.length() > 0) text.append(", ");
      text.append(speedBandLabels[band]).append(" km ")
              .append(String.format(Locale.US, "%+.1f", counts[band] == 0 ? Double.NaN : data.sums[band] / counts[band]))
              .append(" (worst ").append(String.format(Locale.US, "%+.1f", ((double[]) data.display)[band])).append(")");
    }
    return text.toString();
  }

  /**
   * Blocks for up to about a minute while waiting for the road pack, so it must be called off the
   * main thread. Each run scores at most 50 new finished trips of 15 km or more. It appends their
   * results, keeps the newest 300 results and 600 attempted ids, and stores everything under the
   * "triprecng" preferences and reach-check.json.
   */
  public static void runReachCheck(Context context)
  {
    synchronized (TripExport.class) {
      if (reachCheckRunning) return; // only one check runs at a time
      reachCheckRunning = true;
    }
    try {
      RoadPack pack = null;
      // The loop ends when the pack loads, when RoadPack reports loadFailed, or after 60
      // one-second tries. The early return still clears the running flag through finally.
      for (int wait = 0; wait < 60 && pack == null && !RoadPack.loadFailed; wait++) {
        // Wait up to a minute for the road pack to become available.
        pack = RoadPack.ensureLoaded(context);
        if (pack == null) Thread.sleep(1000);
      }
      if (pack == null) return;
      TripDatabase db = TripDatabase.getInstance(context);
      ArrayList trips = db.loadTrips();
      JSONArray results = loadReachCheck(context);
      // "reach_checked" holds every id tried before, including trips whose estimate was null, so
      // those are not retried.
      JSONArray done = new JSONArray(context.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).getString("reach_checked", "[]"));
      int current = context.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).getInt("reach_check_model", 0);
      if (current != 4) {
        // A different model version starts the results over.
        results = new JSONArray();
        done = new JSONArray();
        context.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).edit().putInt("reach_check_model", 4).apply();
        saveReachCheck(context, results);
        DiagLog.log("reach check: model 4, scoring every trip again");
      }

      int checked = 0;
      tripLoop:
      for (Object obj : trips) {
        // checked counts attempts, including null estimates, so the per-run cap bounds the work
        // even when most trips cannot be scored.
        if (checked >= 50) break;
        TripStats trip = (TripStats) obj;
        if (!trip.finished || trip.distanceKm < 15) continue; // too short to check
        for (int i = 0; i < results.length(); i++) {
          if (trip.id.equals(results.optJSONObject(i).optString("id"))) continue tripLoop;
        }
        boolean attempted = false;
        for (int i = 0; i < done.length(); i++) {
          if (trip.id.equals(done.optString(i))) attempted = true;
        }
        if (attempted) continue; // each trip is attempted only once

        // The id is marked as tried before scoring. If scoring throws, the catch skips saving this
        // list, so that trip is tried again on a later run.
        done.put(trip.id);
        ArrayList points = db.tripPoints(trip.id);
        SettingsRows estimate = computeReachEstimate(pack, trip, points, trips);
        checked++;
        if (estimate == null) continue;

        JSONObject entry = new JSONObject();
        // The three charts are stored under fixed keys: context as "usual", model as "driven" and
        // helper as "learned".
        entry.put("id", trip.id).put("model", 4).put("start", trip.startMillis).put("km", trip.distanceKm)
                .put("usual", ((BinnedChartData) estimate.context).toJson()).put("driven", ((BinnedChartData) estimate.model).toJson())
                .put("learned", ((BinnedChartData) estimate.helper).toJson());
        results.put(entry);
        String report = String.format(Locale.US, "reach check (model %d) %.0f km: usual speeds %s; with this trip %s; driven speeds %s",
                4, trip.distanceKm, describeSpeedBands((BinnedChartData) estimate.context), describeSpeedBands((BinnedChartData) estimate.helper), describeSpeedBands((BinnedChartData) estimate.model));
        DiagLog.log(report);
        // Also send the report as a diagnostic note when diagnostics are enabled.
        if (context.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).getBoolean("diag_enabled", false)) {
          NoOpMessageSink sink = new NoOpMessageSink();
          // Each report gets its own "diag-note" thread running BackgroundTask4 with a
          // NoOpMessageSink.
          new Thread(new BackgroundTask4(report, context, sink), "diag-note").start();
        }
      }
      while (results.length() > 300) results.remove(0);
      while (done.length() > 600) done.remove(0);
      String json = done.toString();
      context.getApplicationContext().getSharedPreferences("triprecng", Context.MODE_PRIVATE).edit().putString("reach_checked", json).apply();

      // Results are written only when something was attempted. A model reset has already stored an
      // empty array above.
      if (checked > 0) saveReachCheck(context, results);
    } catch (Throwable ex) {
      DiagLog.logError("reach check failed", ex);
    } finally {
      synchronized (TripExport.class) {
        reachCheckRunning = false;
      }
    }
  }

  /**
   * Static synchronized methods share the TripExport.class monitor with the guard in
   * runReachCheck. Any read or parse error returns an empty array, so a damaged file makes the
   * results start over. A short read parses only the bytes that were received.
   */
  public static synchronized JSONArray loadReachCheck(Context context)
  {
    File file = new File(context.getFilesDir(), "reach-check.json");
    if (!file.exists()) return new JSONArray();
    try (FileInputStream in = new FileInputStream(file)) {
      int len = (int) file.length();
      byte[] buffer = new byte[len];
      int off = 0;
      while (off < len) {
        int read = in.read(buffer, off, len - off);
        if (read <= 0) break;
        off += read;
      }
      return new JSONArray(new String(buffer, 0, off, "UTF-8"));
    } catch (Throwable ex) {
      return new JSONArray();
    }
  }

  /**
   * Writes to a temporary file, then renames it. If the rename fails, the old file is deleted and
   * the rename tried once more. A failed write is logged and leaves the previous file as it was.
   */
  public static synchronized void saveReachCheck(Context context, JSONArray results)
  {
    File file = new File(context.getFilesDir(), "reach-check.json");
    File tmp = new File(context.getFilesDir(), "reach-check.json.tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(results.toString().getBytes("UTF-8"));
    } catch (Throwable ex) {
      DiagLog.logError("reach check: save failed", ex);
      return;
    }
    if (!tmp.renameTo(file)) {
      file.delete();
      tmp.renameTo(file);
    }
  }

  /**
   * Returns null when the trip is under 15 km, has fewer than 50 points, has fewer than 80% of its
   * points on roads with a known height, or has no energy reading at or before its last point.
   * Otherwise it fills three charts with model-minus-measured energy between pairs of 5 km marks,
   * divided by the base model's climbRatio.
   */
  public static SettingsRows computeReachEstimate(RoadPack pack, TripStats trip, ArrayList points, ArrayList allTrips)
  {
    int segmentCount = pack.segmentCount;
    if (trip.distanceKm < 15 || points.size() < 50) return null;

    ArrayList priors = new ArrayList();
    for (Object obj : allTrips) {
      TripStats other = (TripStats) obj;
      // Only other finished trips that started earlier are used, matched by both reference and id,
      // so the model never learns from the trip it is scoring.
      if (other != trip && !other.id.equals(trip.id) && other.finished && other.startMillis < trip.startMillis) priors.add(other);
    }
    FuelModel model = FuelModel.fromTrips(priors, trip.firstTemperature);

    float[] values = new float[segmentCount * 2];
    Arrays.fill(values, Float.NaN);
    float[] length = new float[segmentCount * 2];

    int n = points.size();
    double[] km = new double[n];
    double[] energyMeter = new double[n];
    double[] height = new double[n];
    double[] usualSpeed = new double[n];
    double[] drivenSpeed = new double[n];
    double[] movingSeconds = new double[n];
    // Location.distanceBetween writes its result into a float array, so one slot is reused for
    // every step.
    float[] stepDistance = new float[1];
    // The energy reading is carried forward from point to point. Points before the first reading
    // stay NaN and are never chosen as marks.
    double energyCarry = Double.NaN;
    int matched = 0;
    double total = 0;
    for (int last = 0; last < n; last++) {
      double[] pt = (double[]) points.get(last);
      double speed = TripUtils.speedOf(pt);

      if (last > 0) {
        double[] prev = (double[]) points.get(last - 1);
        // Timestamps are in milliseconds, so gap is in seconds.
        double gap = (pt[0] - prev[0]) / 1000.0;
        // A step faster than 70 m/s is replaced by the distance the recorded speeds give.
        Location.distanceBetween(prev[1], prev[2], pt[1], pt[2], stepDistance);
        // A 120 m step in 1 s exceeds 70 m/s and is replaced by the mean speed times the gap: (54
        // + 50) × 1 / 2 / 3.6 ≈ 14.4 m. max(gap, 0.1) avoids dividing by zero, and a non-positive
        // gap yields a step of 0.
        if (gap <= 0 || stepDistance[0] / Math.max(gap, 0.1) > 70) {
          stepDistance[0] = (float) ((speed + TripUtils.speedOf(prev)) * Math.max(0, gap) / 2.0 / 3.6);
        }
        total += stepDistance[0] / 1000.0;
        // Only gaps under five minutes with the car moving count as moving time.
        movingSeconds[last] = movingSeconds[last - 1] + (gap > 0 && 1000.0 * gap < 300000 && (speed > 3 || TripUtils.speedOf(prev) > 3) ? gap : 0);
      }
      km[last] = total;
      // Index 8 holds the energy reading; shorter rows keep the carried value.
      if (pt.length > 8 && !Double.isNaN(pt[8])) energyCarry = pt[8];
      energyMeter[last] = energyCarry;
      drivenSpeed[last] = speed;

      // pt[6] is handed to nearestSegment only at a speed of 8 or more; slower points pass NaN.
      // The last argument is 40.0.
      RoadMatch match = pack.nearestSegment(pt[1], pt[2], speed >= 8.0 ? pt[6] : Double.NaN, 40.0);
      height[last] = match == null ? Double.NaN : pack.heightAt(match.wayIndex, match.distance);
      // Unmatched points use their own speed, floored at 30. Matched points use the cruise factor
      // for their road class, with the class capped at index 5.
      usualSpeed[last] = match == null ? Math.max(30.0, speed) : FuelModel.cruiseFactors[Math.min(5, pack.roadClass(match.wayIndex))];
      // A point counts as matched only when its height is known, not merely when a segment was
      // found. With 200 points, at least 160 must have heights.
      if (!Double.isNaN(height[last])) matched++;
    }
    if (matched < n * 0.8 || Double.isNaN(energyMeter[n - 1])) return null; // too few points on known roads

    SettingsRows result = new SettingsRows();
    ArrayList marks = new ArrayList();
    // The first mark is the first point at 5 km or more with an energy reading. Each later mark is
    // the next multiple of 5 above the mark just taken: from 5.2 km the next is 10. A jump from
    // 9.8 to 16.1 km sets a mark at 16.1 and the next at 20.
    double mark = 5;
    for (int last = 0; last < n; last++) {
      if (km[last] < mark || Double.isNaN(energyMeter[last])) continue;
      marks.add(Integer.valueOf(last));
      mark = (Math.floor(km[last] / 5) + 1) * 5;
    }

    // Pass 1: cumulative consumption at the roads' usual speeds and at the driven speeds,
    // and the cumulative hours the moving parts would take at the usual speeds.
    double[] usualEnergy = new double[n];
    double[] drivenEnergy = new double[n];
    double[] usualHours = new double[n];
    for (int last = 1; last < n; last++) {
      // Steps never count negative distance, and the rise is 0 when either height is unknown.
      // Speeds below 5 are raised to 5. Usual hours grow only on steps that also added moving
      // time.
      double meters = Math.max(0, km[last] - km[last - 1]) * 1000.0;
      double rise = !Double.isNaN(height[last]) && !Double.isNaN(height[last - 1]) ? height[last] - height[last - 1] : 0;
      usualEnergy[last] = usualEnergy[last - 1] + (meters > 0 ? model.consumptionPerKm(meters, rise, Math.max(5.0, usualSpeed[last])) : 0);
      drivenEnergy[last] = drivenEnergy[last - 1] + (meters > 0 ? model.consumptionPerKm(meters, rise, Math.max(5.0, drivenSpeed[last])) : 0);
      usualHours[last] = usualHours[last - 1] + (movingSeconds[last] > movingSeconds[last - 1] ? meters / 1000.0 / Math.max(5.0, usualSpeed[last]) : 0);
    }

    double startEnergy = Double.NaN;
    double startHeight = Double.NaN;
    // The first non-NaN energy and the first non-NaN height are found independently and may come
    // from different points.
    for (int last = 0; last < n && (Double.isNaN(startEnergy) || Double.isNaN(startHeight)); last++) {
      if (Double.isNaN(startEnergy)) startEnergy = energyMeter[last];
      if (Double.isNaN(startHeight)) startHeight = height[last];
    }

    // Pass 2: from each mark, replay the model adapted to the trip so far over the following
    // marks and compare it with the usual-speed and driven-speed figures.
    for (int stop = 0; stop < marks.size(); stop++) {
      int upto = (Integer) marks.get(stop);
      double distanceKm = km[upto];
      double energyUsed = energyMeter[upto] - startEnergy;
      double heightChange = height[upto] - startHeight;
      double seconds = movingSeconds[upto];
      // The model is rescaled to this trip up to the mark. The average moving speed is distance
      // over moving hours, so 10 km in 900 s gives 40. It is NaN when there has been no moving
      // time.
      FuelModel stretch = model.withScale(distanceKm, energyUsed, heightChange, seconds > 0 ? distanceKm / (seconds / 3600.0) : Double.NaN);
      double energyPerPercent = model.climbRatio;
      // The base rate compares usual-speed hours with the hours actually moved up to the mark. The
      // replay then multiplies each usual speed by that rate.
      stretch = stretch.withBaseRate(km[upto], usualHours[upto], movingSeconds[upto] / 3600.0);
      double kwh = 0;
      int next = stop + 1;
      // The replay stops once the last mark is reached. Every later mark yields one sample per
      // chart, so the final mark produces none of its own: marks at 5, 10 and 15 km give the pairs
      // 5→10, 5→15 and 10→15.
      for (int last = upto + 1; last < n && next < marks.size(); last++) {
        double meters = Math.max(0, km[last] - km[last - 1]) * 1000.0;
        double rise = !Double.isNaN(height[last]) && !Double.isNaN(height[last - 1]) ? height[last] - height[last - 1] : 0;
        if (meters > 0) kwh += stretch.consumptionPerKm(meters, rise, Math.max(5.0, usualSpeed[last] * stretch.baseRate));
        if (last == ((Integer) marks.get(next)).intValue()) {
          // Each sample is the predicted energy minus the measured energy over the span, binned by
          // the span in km. A positive value means the model expected more than was measured.
          double measured = energyMeter[last] - energyMeter[upto];
          double span = km[last] - km[upto];
          ((BinnedChartData) result.context).addSample(span, ((usualEnergy[last] - usualEnergy[upto]) - measured) / energyPerPercent);
          ((BinnedChartData) result.model).addSample(span, ((drivenEnergy[last] - drivenEnergy[upto]) - measured) / energyPerPercent);
          ((BinnedChartData) result.helper).addSample(span, (kwh - measured) / energyPerPercent);
          next++;
        }
      }
    }
    return result;
  }

}
