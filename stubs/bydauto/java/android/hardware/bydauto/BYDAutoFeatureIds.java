// Stand-in for the head unit's android.hardware.bydauto.BYDAutoFeatureIds (BYD framework, a
// host). Test and probe class path only, never in the app. Only the names the code looks up; the
// statistic ids sit in a nested class, as FeatureIdLookup's nested scan expects.
package android.hardware.bydauto;

public final class BYDAutoFeatureIds {
    public static final int SPEED_AUTO_SPEED = 0x2d300018;

    public static final class Statistic {
        public static final int STATISTIC_ELEC_PERCENTAGE = 0x49502011;
        public static final int STATISTIC_TOTAL_ELEC_CONSUMPTION = 0x49502012;
        public static final int STATISTIC_DRIVING_TIME = 0x49502013;
        public static final int STATISTIC_TOTAL_MILEAGE = 0x49502010;
    }
}
