package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * The app's one SQLite store: trips with their points and events, and charge sessions with their
 * samples. One instance per process; its methods lock the instance, as the callers that query it
 * directly do. Trips and charges come back newest first. A NaN is stored as NULL and read back as
 * NaN.
 */
public final class TripDatabase extends SQLiteOpenHelper {
    public static TripDatabase instance;

    /**
     * The trip columns in the order readTrip reads them (the same list the recorder selects).
     */
    public static final String TRIP_COLUMNS = "id,start_ms,end_ms,last_update_ms,ended,mode,distance_km,odo_start,odo_end,moving_s,idle_s,max_speed,soc_start,soc_end,elec_start,elec_end,hard_accel,hard_brake,start_lat,start_lon,end_lat,end_lon,fuel_start,fuel_end,ev_start,ev_end,hev_start,hev_end,speed_km,journey_acc,journey_last,drive_kwh,drive_s,range_start,range_end,regen_start,regen_end,temp_start,temp_avg,temp_w,temp_end";
    public static final String CHARGE_COLUMNS = "id,start_ms,end_ms,last_update_ms,ended,soc_start,soc_end,kwh,max_power,gun,lat,lon,partial,window_only";
    /** Point row: time ms, lat, lon, altitude, speed (fallback), speed (preferred), heading, SoC %, net kWh, regenerated kWh. */
    public static final String POINT_COLUMNS = "t,lat,lon,alt,speed_gps,speed_car,bearing,soc,energy_kwh,regen_kwh";
    /** Event row: time ms, kind (0 hard acceleration, 1 hard braking), lat, lon, value. */
    public static final String EVENT_COLUMNS = "t,kind,lat,lon,value";
    /** Charge sample row: time ms, SoC %, power kW. */
    public static final String CHARGE_POINT_COLUMNS = "t,soc,power_kw";

    public TripDatabase(Context context) {
        super(context, "trips.db", null, 1);
    }

    /** The single instance, on the application context. */
    public static synchronized TripDatabase getInstance(Context context) {
        if (instance == null)
            instance = new TripDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS trips (id TEXT PRIMARY KEY, start_ms INTEGER, end_ms INTEGER, last_update_ms INTEGER, ended INTEGER NOT NULL DEFAULT 0, mode TEXT, distance_km REAL, odo_start REAL, odo_end REAL, moving_s REAL, idle_s REAL, max_speed REAL, soc_start REAL, soc_end REAL, elec_start REAL, elec_end REAL, hard_accel INTEGER, hard_brake INTEGER, start_lat REAL, start_lon REAL, end_lat REAL, end_lon REAL, fuel_start REAL, fuel_end REAL, ev_start REAL, ev_end REAL, hev_start REAL, hev_end REAL, speed_km REAL, journey_acc REAL, journey_last REAL, drive_kwh REAL, drive_s REAL, range_start REAL, range_end REAL, regen_start REAL, regen_end REAL, temp_start REAL, temp_avg REAL, temp_w REAL, temp_end REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS trips_open ON trips(ended, start_ms)");
        db.execSQL("CREATE TABLE IF NOT EXISTS charges (id TEXT PRIMARY KEY, start_ms INTEGER, end_ms INTEGER, last_update_ms INTEGER, ended INTEGER NOT NULL DEFAULT 0, soc_start REAL, soc_end REAL, kwh REAL, max_power REAL, gun INTEGER, lat REAL, lon REAL, partial INTEGER, window_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS trip_points (trip_id TEXT, t INTEGER, lat REAL, lon REAL, alt REAL, speed_gps REAL, speed_car REAL, bearing REAL, soc REAL, energy_kwh REAL, regen_kwh REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS trip_points_trip ON trip_points(trip_id, t)");
        db.execSQL("CREATE TABLE IF NOT EXISTS trip_events (trip_id TEXT, t INTEGER, kind INTEGER, lat REAL, lon REAL, value REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS trip_events_trip ON trip_events(trip_id, t)");
        db.execSQL("CREATE TABLE IF NOT EXISTS charge_points (charge_id TEXT, t INTEGER, soc REAL, power_kw REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS charge_points_charge ON charge_points(charge_id, t)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; the statements above keep whatever is already there.
        onCreate(db);
    }

    // ---- reading rows ----------------------------------------------------------------------

    /** A NULL column gives NaN. */
    public static double getDouble(Cursor c, int index) {
        return c.isNull(index) ? Double.NaN : c.getDouble(index);
    }

    /** A NULL column gives 0. */
    public static double getDoubleOrZero(Cursor c, int index) {
        return c.isNull(index) ? 0.0 : c.getDouble(index);
    }

    /**
     * Reads a trip from a cursor over the TRIP_COLUMNS projection, by position. Distance, moving
     * and idle time, top speed and the temperature weight read NULL as 0, like a new TripStats.
     */
    public static TripStats readTrip(Cursor c) {
        TripStats trip = new TripStats();
        trip.id = c.getString(0);
        trip.startMillis = c.getLong(1);
        trip.endMillis = c.getLong(2);
        trip.lastMillis = c.getLong(3);
        trip.finished = c.getInt(4) != 0;
        trip.note = c.isNull(5) ? "" : c.getString(5);
        trip.distanceKm = getDoubleOrZero(c, 6);
        trip.startOdometer = getDouble(c, 7);
        trip.endOdometer = getDouble(c, 8);
        trip.movingSeconds = getDoubleOrZero(c, 9);
        trip.idleSeconds = getDoubleOrZero(c, 10);
        trip.maxSpeed = getDoubleOrZero(c, 11);
        trip.startSoc = getDouble(c, 12);
        trip.endSoc = getDouble(c, 13);
        trip.startEnergy = getDouble(c, 14);
        trip.endEnergy = getDouble(c, 15);
        trip.hardAccelCount = c.getInt(16);
        trip.hardBrakeCount = c.getInt(17);
        trip.startLat = getDouble(c, 18);
        trip.startLon = getDouble(c, 19);
        trip.endLat = getDouble(c, 20);
        trip.endLon = getDouble(c, 21);
        trip.fuelStart = getDouble(c, 22);
        trip.fuelEnd = getDouble(c, 23);
        trip.evStart = getDouble(c, 24);
        trip.evEnd = getDouble(c, 25);
        trip.hevStart = getDouble(c, 26);
        trip.hevEnd = getDouble(c, 27);
        trip.speedKm = getDouble(c, 28);
        trip.journeyAcc = getDouble(c, 29);
        trip.journeyLast = getDouble(c, 30);
        trip.energyCap = getDouble(c, 31);
        trip.durationCapSeconds = getDouble(c, 32);
        trip.startDisplayPercent = getDouble(c, 33);
        trip.endDisplayPercent = getDouble(c, 34);
        trip.startRegen = getDouble(c, 35);
        trip.endRegen = getDouble(c, 36);
        trip.firstTemperature = getDouble(c, 37);
        trip.averageTemperature = getDouble(c, 38);
        trip.temperatureWeight = getDoubleOrZero(c, 39);
        trip.lastTemperature = getDouble(c, 40);
        return trip;
    }

    /**
     * Reads a charge session from a cursor over the charge columns, by position. window_only is
     * read only when the projection has it (the recorder's does not), else it is false.
     */
    public static ChargeSession readCharge(Cursor c) {
        ChargeSession charge = new ChargeSession();
        charge.id = c.getString(0);
        charge.startTime = c.getLong(1);
        charge.endTime = c.getLong(2);
        charge.lastUpdateTime = c.getLong(3);
        charge.ended = c.getInt(4) != 0;
        charge.startSoc = getDouble(c, 5);
        charge.endSoc = getDouble(c, 6);
        charge.energyKwh = getDouble(c, 7);
        charge.maxPowerKw = getDouble(c, 8);
        charge.chargerType = c.getInt(9);
        charge.lat = getDouble(c, 10);
        charge.lon = getDouble(c, 11);
        charge.partial = c.getInt(12) != 0;
        charge.windowOnly = c.getColumnCount() > 13 && c.getInt(13) != 0;
        return charge;
    }

    /** Reads the rows of a cursor as double arrays, one per row, NULL as NaN. */
    public static ArrayList<double[]> readRows(Cursor c) {
        ArrayList<double[]> rows = new ArrayList<>();
        try {
            int n = c.getColumnCount();
            while (c.moveToNext()) {
                double[] row = new double[n];
                for (int i = 0; i < n; i++)
                    row[i] = getDouble(c, i);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    // ---- writing rows ----------------------------------------------------------------------

    public static void putDouble(ContentValues values, String key, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            values.putNull(key);
        else
            values.put(key, value);
    }

    public static ContentValues tripValues(TripStats trip) {
        ContentValues v = new ContentValues();
        v.put("id", trip.id);
        v.put("start_ms", trip.startMillis);
        v.put("end_ms", trip.endMillis);
        v.put("last_update_ms", trip.lastMillis);
        v.put("ended", trip.finished ? 1 : 0);
        v.put("mode", trip.note);
        putDouble(v, "distance_km", trip.distanceKm);
        putDouble(v, "odo_start", trip.startOdometer);
        putDouble(v, "odo_end", trip.endOdometer);
        putDouble(v, "moving_s", trip.movingSeconds);
        putDouble(v, "idle_s", trip.idleSeconds);
        putDouble(v, "max_speed", trip.maxSpeed);
        putDouble(v, "soc_start", trip.startSoc);
        putDouble(v, "soc_end", trip.endSoc);
        putDouble(v, "elec_start", trip.startEnergy);
        putDouble(v, "elec_end", trip.endEnergy);
        v.put("hard_accel", trip.hardAccelCount);
        v.put("hard_brake", trip.hardBrakeCount);
        putDouble(v, "start_lat", trip.startLat);
        putDouble(v, "start_lon", trip.startLon);
        putDouble(v, "end_lat", trip.endLat);
        putDouble(v, "end_lon", trip.endLon);
        putDouble(v, "fuel_start", trip.fuelStart);
        putDouble(v, "fuel_end", trip.fuelEnd);
        putDouble(v, "ev_start", trip.evStart);
        putDouble(v, "ev_end", trip.evEnd);
        putDouble(v, "hev_start", trip.hevStart);
        putDouble(v, "hev_end", trip.hevEnd);
        putDouble(v, "speed_km", trip.speedKm);
        putDouble(v, "journey_acc", trip.journeyAcc);
        putDouble(v, "journey_last", trip.journeyLast);
        putDouble(v, "drive_kwh", trip.energyCap);
        putDouble(v, "drive_s", trip.durationCapSeconds);
        putDouble(v, "range_start", trip.startDisplayPercent);
        putDouble(v, "range_end", trip.endDisplayPercent);
        putDouble(v, "regen_start", trip.startRegen);
        putDouble(v, "regen_end", trip.endRegen);
        putDouble(v, "temp_start", trip.firstTemperature);
        putDouble(v, "temp_avg", trip.averageTemperature);
        putDouble(v, "temp_w", trip.temperatureWeight);
        putDouble(v, "temp_end", trip.lastTemperature);
        return v;
    }

    public static ContentValues chargeValues(ChargeSession charge) {
        ContentValues v = new ContentValues();
        v.put("id", charge.id);
        v.put("start_ms", charge.startTime);
        v.put("end_ms", charge.endTime);
        v.put("last_update_ms", charge.lastUpdateTime);
        v.put("ended", charge.ended ? 1 : 0);
        putDouble(v, "soc_start", charge.startSoc);
        putDouble(v, "soc_end", charge.endSoc);
        putDouble(v, "kwh", charge.energyKwh);
        putDouble(v, "max_power", charge.maxPowerKw);
        v.put("gun", charge.chargerType);
        putDouble(v, "lat", charge.lat);
        putDouble(v, "lon", charge.lon);
        v.put("partial", charge.partial ? 1 : 0);
        v.put("window_only", charge.windowOnly ? 1 : 0);
        return v;
    }

    /** Binds one row after the owner id: missing or NaN values become NULL. */
    public static void bindRow(SQLiteStatement st, String ownerId, double[] row, int width) {
        st.clearBindings();
        st.bindString(1, ownerId);
        for (int i = 0; i < width; i++) {
            double value = i < row.length ? row[i] : Double.NaN;
            if (Double.isNaN(value) || Double.isInfinite(value))
                st.bindNull(i + 2);
            else if (i == 0)
                st.bindLong(i + 2, (long) value); // the time column
            else
                st.bindDouble(i + 2, value);
        }
    }

    /** Inserts rows in one transaction into table(ownerColumn, columns...). */
    public synchronized void insertRows(String table, String ownerColumn, String columns, int width, String ownerId, ArrayList<double[]> rows) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder marks = new StringBuilder("?");
        for (int i = 0; i < width; i++) marks.append(",?");
        SQLiteStatement st = db.compileStatement("INSERT INTO " + table + " (" + ownerColumn + "," + columns + ") VALUES (" + marks + ")");
        db.beginTransaction();
        try {
            for (double[] row : rows) {
                bindRow(st, ownerId, row, width);
                st.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            st.close();
        }
    }

    // ---- trips -----------------------------------------------------------------------------

    /** All trips, newest start first. */
    public synchronized ArrayList<TripStats> loadTrips() {
        ArrayList<TripStats> trips = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT " + TRIP_COLUMNS + " FROM trips ORDER BY start_ms DESC", null);
        try {
            while (c.moveToNext())
                trips.add(readTrip(c));
        } finally {
            c.close();
        }
        return trips;
    }

    /** Inserts the trip, replacing a row with the same id. */
    public synchronized void saveTrip(TripStats trip) {
        getWritableDatabase().insertWithOnConflict("trips", null, tripValues(trip), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes every column of the trip's existing row. */
    public synchronized void updateTrip(TripStats trip) {
        getWritableDatabase().update("trips", tripValues(trip), "id=?", new String[]{trip.id});
    }

    /** Deletes the trip with its points and events. */
    public synchronized void deleteTrip(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("trip_points", "trip_id=?", new String[]{id});
            db.delete("trip_events", "trip_id=?", new String[]{id});
            db.delete("trips", "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The trip's points in time order, as double[10] rows (a mutable list). */
    public synchronized ArrayList<double[]> tripPoints(String id) {
        return readRows(getReadableDatabase().rawQuery("SELECT " + POINT_COLUMNS + " FROM trip_points WHERE trip_id=? ORDER BY t, rowid", new String[]{id}));
    }

    public synchronized void saveTripPoints(String id, ArrayList points) {
        insertRows("trip_points", "trip_id", POINT_COLUMNS, 10, id, points);
    }

    /** The trip's hard acceleration and braking events in time order, as double[5] rows. */
    public synchronized ArrayList<double[]> tripEvents(String id) {
        return readRows(getReadableDatabase().rawQuery("SELECT " + EVENT_COLUMNS + " FROM trip_events WHERE trip_id=? ORDER BY t, rowid", new String[]{id}));
    }

    public synchronized void saveTripEvents(String id, ArrayList events) {
        insertRows("trip_events", "trip_id", EVENT_COLUMNS, 5, id, events);
    }

    // ---- charge sessions -------------------------------------------------------------------

    /** All charge sessions, newest start first. */
    public synchronized ArrayList<ChargeSession> loadCharges() {
        ArrayList<ChargeSession> charges = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT " + CHARGE_COLUMNS + " FROM charges ORDER BY start_ms DESC", null);
        try {
            while (c.moveToNext())
                charges.add(readCharge(c));
        } finally {
            c.close();
        }
        return charges;
    }

    /** Inserts the session, or replaces the row with the same id (an open session is saved again as it grows). */
    public synchronized void saveCharge(ChargeSession charge) {
        getWritableDatabase().insertWithOnConflict("charges", null, chargeValues(charge), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the session with its samples. */
    public synchronized void deleteCharge(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("charge_points", "charge_id=?", new String[]{id});
            db.delete("charges", "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The session's samples in time order, as [time ms, SoC %, power kW] rows. */
    public synchronized ArrayList<double[]> chargePoints(String id) {
        return readRows(getReadableDatabase().rawQuery("SELECT " + CHARGE_POINT_COLUMNS + " FROM charge_points WHERE charge_id=? ORDER BY t, rowid", new String[]{id}));
    }

    public synchronized void saveChargePoints(String id, ArrayList points) {
        insertRows("charge_points", "charge_id", CHARGE_POINT_COLUMNS, 3, id, points);
    }
}
