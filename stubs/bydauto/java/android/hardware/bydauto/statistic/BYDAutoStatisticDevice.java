// Stand-in for the head unit's BYD statistic device (BYD framework, a host). Test and probe
// class path only, never in the app. Values come from StandInCar.
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.StandInCar;

public final class BYDAutoStatisticDevice {
    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoStatisticDevice();
        return instance;
    }

    public double getElecPercentageValue() {
        return StandInCar.socPercent;
    }

    public double getTotalElecConValue() {
        return StandInCar.energyKwh;
    }

    public double getDrivingTimeValue() {
        return StandInCar.drivingHours;
    }

    public double getTotalMileageValue() {
        return StandInCar.odometerKm;
    }

    /** 4.1 km per percent left. */
    public double getElecDrivingRangeValue() {
        return Math.round(StandInCar.socPercent * 4.1);
    }

    /** An electric car has no fuel: the framework's "no value" code. */
    public double getTotalFuelConValue() {
        return -1;
    }
}
