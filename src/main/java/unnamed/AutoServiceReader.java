package unnamed;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Car data from the head unit's "autoservice" binder. Each value is one transaction 7 (read):
 * the request holds the interface token and a BYD feature id (from BYDAutoFeatureIds, looked up
 * by FeatureIdLookup), the reply holds no exception and the value as an int.
 */
public class AutoServiceReader implements TripSummary {
    public static final String SERVICE = "autoservice";
    public static final String DESCRIPTOR = "android.hardware.IAutoService";
    public static final int TX_READ = 7;

    /**
     * A binder registered in this process, used when ServiceManager has no "autoservice" (runs
     * off the car: the probe's and the tests' stand-in).
     */
    public static volatile IBinder registered;

    public IBinder binder;
    public volatile String lastError;
    /** How the last SOC was read: its feature id and raw value. */
    public volatile String socDetail = "";

    public AutoServiceReader() {
    }

    /** The service from ServiceManager, found by reflection, else the registered one; null when neither. */
    public IBinder lookup(String name) {
        try {
            Class<?> manager = Class.forName("android.os.ServiceManager");
            IBinder service = (IBinder) manager.getMethod("getService", String.class).invoke(null, name);
            if (service != null) return service;
        } catch (Throwable error) {
            // No ServiceManager: a plain JVM.
        }
        return registered;
    }

    /** Null when the binder was found, else why not. */
    public String bind() {
        Costs.applyHiddenApiExemption();
        binder = lookup(SERVICE);
        return binder == null ? "no autoservice" : null;
    }

    /** One read of the feature named; NaN when it is not on this unit, invalid or failing. */
    public double read(String featureName) {
        IBinder service = binder;
        if (service == null) return Double.NaN;
        int id = FeatureIdLookup.getFeatureId(0, featureName);
        if (id == 0) {
            lastError = featureName + ": no feature id";
            return Double.NaN;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(id);
            service.transact(TX_READ, data, reply, 0);
            reply.readException();
            double value = reply.readInt();
            if (featureName.equals("STATISTIC_ELEC_PERCENTAGE")) socDetail = "(id " + id + ", raw " + (int) value + ")";
            return TripSummary.isValidValue(value) ? value : Double.NaN;
        } catch (Throwable error) {
            lastError = featureName + ": " + error;
            return Double.NaN;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public double getSpeedKmh() {
        return read("SPEED_AUTO_SPEED");
    }

    @Override
    public double getSocPercent() {
        return read("STATISTIC_ELEC_PERCENTAGE");
    }

    @Override
    public double getTotalElecConsumption() {
        return read("STATISTIC_TOTAL_ELEC_CONSUMPTION");
    }

    @Override
    public double getTotalDrivingTime() {
        return read("STATISTIC_DRIVING_TIME");
    }

    @Override
    public double getOdometerKm() {
        return read("STATISTIC_TOTAL_MILEAGE");
    }

    /** The binder reads give no power level. */
    @Override
    public double getPowerLevel() {
        return Double.NaN;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public String name() {
        return "autoservice binder";
    }
}
