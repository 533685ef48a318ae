package unnamed;

import android.content.Context;

import java.util.HashMap;

/**
 * Car data through the BYD framework on the head unit (android.hardware.bydauto.*), reached by
 * reflection: each device class gives its instance through static getInstance(Context), and each
 * reading is one getter on a device. A reading the device does not give, or one with a "no value"
 * code, is NaN; a getter that throws leaves its message in lastError. Which getter carries which
 * value is this unit's framework; Bz3Probe prints them for comparison with the cluster.
 */
public final class BydFrameworkReader implements TripSummary {
    public static final String PACKAGE = "android.hardware.bydauto.";
    public static final String STATISTIC = "statistic.BYDAutoStatisticDevice";
    public static final String SPEED = "speed.BYDAutoSpeedDevice";
    public static final String BODYWORK = "bodywork.BYDAutoBodyworkDevice";
    public static final String INSTRUMENT = "instrument.BYDAutoInstrumentDevice";
    public static final String CHARGING = "charging.BYDAutoChargingDevice";
    public static final String[] DEVICES = {STATISTIC, SPEED, BODYWORK, INSTRUMENT, CHARGING};

    public final Context context;
    /** Device instances by their name in DEVICES, for the devices this unit has. */
    public final HashMap<String, Object> devices = new HashMap<>();
    public volatile String lastError;

    public BydFrameworkReader(Context context) {
        this.context = context;
    }

    /** Finds the devices. Null when the statistic device is there, else why not. */
    public String bind() {
        Costs.applyHiddenApiExemption();
        String failure = null;
        for (String name : DEVICES) {
            try {
                Class<?> cls = Class.forName(PACKAGE + name);
                Object device = cls.getMethod("getInstance", Context.class).invoke(null, context);
                if (device != null) devices.put(name, device);
            } catch (Throwable error) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                if (name.equals(STATISTIC)) failure = "no BYD framework: " + cause;
            }
        }
        return failure;
    }

    /** One getter on one device as a number; NaN when missing, invalid or failing. */
    public double read(String device, String getter) {
        Object instance = devices.get(device);
        if (instance == null) return Double.NaN;
        try {
            Object value = instance.getClass().getMethod(getter).invoke(instance);
            double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            return TripSummary.isValidValue(number) ? number : Double.NaN;
        } catch (Throwable error) {
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            lastError = getter + ": " + cause;
            return Double.NaN;
        }
    }

    @Override
    public double getSpeedKmh() {
        return read(SPEED, "getCurrentSpeed");
    }

    /** 0 off, 1 ACC, 2 on, 3 OK (ready to drive). */
    @Override
    public double getPowerLevel() {
        return read(BODYWORK, "getPowerLevel");
    }

    @Override
    public double getSocPercent() {
        return read(STATISTIC, "getElecPercentageValue");
    }

    /** The car's lifetime electric energy counter, kWh. */
    @Override
    public double getTotalElecConsumption() {
        return read(STATISTIC, "getTotalElecConValue");
    }

    @Override
    public double getTotalDrivingTime() {
        return read(STATISTIC, "getDrivingTimeValue");
    }

    @Override
    public double getOdometerKm() {
        return read(STATISTIC, "getTotalMileageValue");
    }

    /** The cluster's trip meter. */
    @Override
    public double getJourneyKm() {
        return read(INSTRUMENT, "getJourneyMileage");
    }

    @Override
    public double getElecRangeKm() {
        return read(STATISTIC, "getElecDrivingRangeValue");
    }

    /** NaN on an electric car. */
    public double getTotalFuelLitres() {
        return read(STATISTIC, "getTotalFuelConValue");
    }

    /** {battery management state, gun state, charger work state, kW, kWh}, or null without a charging device. */
    @Override
    public double[] getChargingInfo() {
        if (!devices.containsKey(CHARGING)) return null;
        return new double[] {
                read(CHARGING, "getBatteryManagementDeviceState"),
                read(CHARGING, "getChargingGunState"),
                read(CHARGING, "getChargerWorkState"),
                read(CHARGING, "getChargingPower"),
                read(CHARGING, "getChargingCapacity")};
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public String name() {
        return "BYD framework API";
    }
}
