// Stand-in for the head unit's BYD charging device (BYD framework, a host). Test and probe class
// path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.StandInCar;
import android.os.SystemClock;

public final class BYDAutoChargingDevice {
    private static BYDAutoChargingDevice instance;
    private static double chargedKwh;
    private static long lastRead;

    public static synchronized BYDAutoChargingDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoChargingDevice();
        return instance;
    }

    public int getBatteryManagementDeviceState() {
        return StandInCar.chargingKw > 0 ? 1 : 0;
    }

    public int getChargingGunState() {
        return StandInCar.chargingKw > 0 ? 1 : 0;
    }

    public int getChargerWorkState() {
        return StandInCar.chargingKw > 0 ? 2 : 0;
    }

    public double getChargingPower() {
        return StandInCar.chargingKw;
    }

    /** kWh since the gun went in: the current power for the time since the last reading. */
    public synchronized double getChargingCapacity() {
        long now = SystemClock.elapsedRealtime();
        if (StandInCar.chargingKw <= 0) chargedKwh = 0;
        else if (lastRead > 0) chargedKwh += StandInCar.chargingKw * (now - lastRead) / 3_600_000.0;
        lastRead = StandInCar.chargingKw > 0 ? now : 0;
        return chargedKwh;
    }
}
