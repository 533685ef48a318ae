// Stand-in state of the car behind the BYD framework stand-ins (a host). Test and probe class
// path only, never in the app. Every device reads this one state.
package android.hardware.bydauto;

public final class StandInCar {
    public static double speedKmh = 0;
    public static double socPercent = 61.2;
    public static double odometerKm = 12345.6;
    public static double energyKwh = 2101.5;
    public static double drivingHours = 310.5;
    public static int powerLevel = 3;
    public static double chargingKw = 0;
    public static String vin = "LGXCE4CB0P0000001";
}
