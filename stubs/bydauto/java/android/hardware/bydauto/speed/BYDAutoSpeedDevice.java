// Stand-in for the head unit's BYD speed device (BYD framework, a host). Test and probe class
// path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoSpeedDevice {
    private static BYDAutoSpeedDevice instance;

    public static synchronized BYDAutoSpeedDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoSpeedDevice();
        return instance;
    }

    public double getCurrentSpeed() {
        return StandInCar.speedKmh;
    }
}
