// Stand-in for the head unit's BYD charging device (BYD framework, a host). Test and probe class
// path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoChargingDevice {
    private static BYDAutoChargingDevice instance;
    private static double chargedKwh;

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

    /** kWh since the gun went in, at the current power for the time asked so far (one reading a minute). */
    public synchronized double getChargingCapacity() {
        if (StandInCar.chargingKw <= 0) chargedKwh = 0;
        else chargedKwh += StandInCar.chargingKw / 60.0;
        return chargedKwh;
    }
}
