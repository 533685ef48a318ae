// Stand-in for the head unit's BYD gearbox device (BYD framework, a host). Test and probe class
// path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoGearboxDevice {
    private static BYDAutoGearboxDevice instance;

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoGearboxDevice();
        return instance;
    }

    /** 1 P while standing, 4 D while moving. */
    public int getGearboxAutoModeType() {
        return StandInCar.speedKmh > 0 ? 4 : 1;
    }
}
