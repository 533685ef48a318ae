// Stand-in for the head unit's "autoservice" binder (a host). Test and probe class path only,
// never in the app. Transaction 7 reads one feature id and answers it from the BYD framework
// stand-in's StandInCar. Register it with AutoServiceReader.registered = new AutoServiceStandIn().
package unnamed;

import android.hardware.bydauto.BYDAutoFeatureIds;
import android.hardware.bydauto.StandInCar;
import android.os.Binder;
import android.os.Parcel;

public final class AutoServiceStandIn extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != AutoServiceReader.TX_READ) return false;
        data.enforceInterface(AutoServiceReader.DESCRIPTOR);
        int id = data.readInt();
        int value;
        if (id == BYDAutoFeatureIds.SPEED_AUTO_SPEED) value = (int) Math.round(StandInCar.speedKmh);
        else if (id == BYDAutoFeatureIds.Statistic.STATISTIC_ELEC_PERCENTAGE) value = (int) Math.round(StandInCar.socPercent);
        else if (id == BYDAutoFeatureIds.Statistic.STATISTIC_TOTAL_MILEAGE) value = (int) Math.round(StandInCar.odometerKm);
        else if (id == BYDAutoFeatureIds.Statistic.STATISTIC_TOTAL_ELEC_CONSUMPTION) value = (int) Math.round(StandInCar.energyKwh);
        else if (id == BYDAutoFeatureIds.Statistic.STATISTIC_DRIVING_TIME) value = (int) Math.round(StandInCar.drivingHours);
        else value = -1;
        reply.writeNoException();
        reply.writeInt(value);
        return true;
    }
}
