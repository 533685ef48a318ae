// Stand-in for the head unit's BYD bodywork device (BYD framework, a host). Test and probe class
// path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoBodyworkDevice {
    private static BYDAutoBodyworkDevice instance;

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoBodyworkDevice();
        return instance;
    }

    /** 0 off, 1 ACC, 2 on, 3 OK. */
    public int getPowerLevel() {
        return StandInCar.powerLevel;
    }

    public String getAutoVIN() {
        return StandInCar.vin;
    }
}
