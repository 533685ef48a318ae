package unnamed;

import android.content.Context;

import java.util.Locale;

/**
 * Trip and charge costs, from the prices in Setting > Energy prices (price_elec per kWh,
 * price_currency; this EV build burns no fuel, so price_fuel does not enter). An unset price
 * counts as 0. The kWh price is read once and kept until reloadPrices drops it.
 */
public abstract class Costs {
    public static volatile boolean pricesLoaded;
    public static volatile double elecPrice;

    /** Drops the kept prices, so the next cost reads the saved ones. */
    public static void reloadPrices() {
        pricesLoaded = false;
    }

    public static void loadPrices(Context context) {
        if (pricesLoaded) return;
        double elec = AppUtils.getDoublePref(context, "price_elec");
        elecPrice = Double.isNaN(elec) ? 0.0 : elec;
        pricesLoaded = true;
    }

    /** The price of a kWh, 0 when unset. */
    public static double electricityPrice(Context context) {
        loadPrices(context);
        return elecPrice;
    }

    /** The energy the trip took from the battery while driving, times the kWh price. NaN without energy. */
    public static double tripCost(TripStats trip, Context context) {
        double kwh = trip.effectiveEnergyUsed();
        return Double.isNaN(kwh) ? Double.NaN : kwh * electricityPrice(context);
    }

    /** Electricity plus fuel. This car burns no fuel, so it is the electricity cost. */
    public static double totalCost(TripStats trip, Context context) {
        return tripCost(trip, context);
    }

    /**
     * The energy the session added (estimated from the SoC gained at kwhPerPercent when the car
     * did not report it), times the kWh price.
     */
    public static double sessionCost(double kwhPerPercent, ChargeSession session, Context context) {
        double kwh = session.estimateOrDefault(kwhPerPercent);
        return Double.isNaN(kwh) ? Double.NaN : kwh * electricityPrice(context);
    }

    /** The amount alone: whole units with grouping from 100 up, else two decimals. "--" for NaN. */
    public static String formatPrice(Context context, double value) {
        if (Double.isNaN(value)) return "--";
        return String.format(Locale.US, Math.abs(value) >= 100 ? "%,.0f" : "%.2f", value);
    }

    public static String formatPriceWithCurrency(Context context, double value) {
        return formatPrice(context, value) + " " + AppUtils.getPriceCurrency(context);
    }

    /** 100 points, minus 5 for every hard acceleration or hard braking, never below 0. */
    public static double tripScore(TripStats trip) {
        return Math.max(0, 100 - 5 * (trip.hardAccelCount + trip.hardBrakeCount));
    }

    /** A trip whose consumption can be compared: at least 2 km and a known kWh/100km. */
    public static boolean isValid(TripStats trip) {
        double c = trip.consumption();
        return trip.distanceKm >= 2.0 && !Double.isNaN(c) && !Double.isInfinite(c);
    }

    public static volatile boolean hiddenApiExempt;

    /**
     * Lifts ART's hidden-API checks for this process, so the car's framework classes can be
     * reached by reflection: VMRuntime.setHiddenApiExemptions({"L"}), itself reached through
     * reflection on Class's own methods. Done once; off Android (or when refused) nothing
     * happens.
     */
    public static synchronized void applyHiddenApiExemption() {
        if (hiddenApiExempt) return;
        hiddenApiExempt = true;
        try {
            java.lang.reflect.Method forName = Class.class.getDeclaredMethod("forName", String.class);
            java.lang.reflect.Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            java.lang.reflect.Method getRuntime = (java.lang.reflect.Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
            java.lang.reflect.Method setExemptions = (java.lang.reflect.Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions", new Class[]{String[].class});
            setExemptions.invoke(getRuntime.invoke(null), new Object[]{new String[]{"L"}});
        } catch (Throwable notAndroid) {
            // A plain JVM has no VMRuntime; the framework readers then report that they cannot bind.
        }
    }
}
