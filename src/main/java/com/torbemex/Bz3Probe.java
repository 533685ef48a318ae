package com.torbemex;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import unnamed.AppUtils;
import unnamed.AutoServiceReader;
import unnamed.BydFrameworkReader;
import unnamed.Costs;
import unnamed.FeatureIdLookup;
import unnamed.LicenseManager;

/**
 * Standalone probe with its own main entry point: it builds a system context
 * and prints, line by line on standard output, what the vehicle framework,
 * the BYD device classes, the feature ids and the autoservice binder report
 * on this unit. Pass {@code full} as the first argument to print the VIN
 * unmasked.
 */
public final class Bz3Probe {

    public static void report(final Object v, final String label) {
        System.out.println(label + " = " + v);
    }

    public static void device(final Context c, final String dev, final String m, final boolean full) {
        try {
            final Class<?> cls = Class.forName("android.hardware.bydauto." + dev);
            // getInstance is static, so it is invoked with a null receiver.
            final Object d = cls.getMethod("getInstance", Context.class).invoke(null, c);
            final String v = String.valueOf(d.getClass().getMethod(m).invoke(d));
            // Values longer than 6 characters keep their first and last 3 characters around "***"
            // unless full is set. For example, "ABCDEFGH" becomes "ABC***FGH".
            report(full || v.length() <= 6 ? v : v.substring(0, 3) + "***" + v.substring(v.length() - 3), m);
        }
        catch (final Throwable t) {
            // Reflection wraps a failure thrown inside the invoked method, so the cause is printed
            // when there is one.
            System.out.println(m + " ! " + (t.getCause() != null ? t.getCause() : t));
        }
    }

    public static void main(final String[] args) {
        final boolean full = args.length > 0 && args[0].equals("full");
        try {
            // Hidden framework classes are reached by reflection below, so the exemption is
            // applied before any of those calls.
            Costs.applyHiddenApiExemption();
            // A main looper is prepared before the system ActivityThread is created by reflection.
            Looper.prepareMainLooper();

            final Class<?> at = Class.forName("android.app.ActivityThread");
            final Object thread = at.getMethod("systemMain").invoke(null);
            final Context c = (Context) at.getMethod("getSystemContext").invoke(thread);
            probe(c, full);
        } catch (final Throwable e) {
            report(String.valueOf(e), "probe failed");
        }
        // Output is flushed before exit so every printed line reaches the terminal.
        System.out.flush();
        // The process is ended explicitly on both success and failure.
        System.exit(0);
    }

    /**
     * The readings, with the context given: the system context on the car, or a context the host
     * gives for a run off the car (main ends its process, which would end a test too).
     */
    public static void probe(final Context c, final boolean full) {
        try {

            report(AppUtils.getSystemProperty("sys.car.protocol"), "protocol");
            report(Build.VERSION.RELEASE + " / sdk " + Build.VERSION.SDK_INT, "android");
            // A VIN is identifying; the unmasked form stays off the terminal
            // unless "full" was asked for.
            final String vin = LicenseManager.extractVin(AppUtils.getSystemProperty("sys.vin"));
            // The masked form shows the first 3 characters, 10 stars, then everything from index
            // 13 on. A 17-character VIN therefore shows its last 4 characters.
            report(vin == null ? "(none)" : full ? vin : vin.substring(0, 3) + "**********" + vin.substring(13), "sys.vin");
            if (vin != null) report(LicenseManager.makeRequestCode(vin), "request code");

            final BydFrameworkReader bz = new BydFrameworkReader(c);
            final String w = bz.bind();
            report(w != null ? w : "ok", "framework bind");
            report(bz.getSpeedKmh(), "speedKmh");
            report(bz.getPowerLevel(), "powerLevel (0 off,1 ACC,2 on,3 OK)");
            report(bz.getSocPercent(), "socPercent");
            report(bz.getTotalElecConsumption(), "totalElecConsumption");
            report(bz.getTotalDrivingTime(), "totalDrivingTime");
            report(bz.getOdometerKm(), "odometerKm (compare with the cluster)");
            report(bz.getJourneyKm(), "journeyKm (cluster trip meter)");
            report(bz.getElecRangeKm(), "elecRangeKm");
            report(bz.getTotalFuelLitres(), "totalFuelLitres (EV: expect nan)");
            final double[] cg = bz.getChargingInfo();
            report(cg != null ? cg[0] + " / " + cg[1] + " / " + cg[2] + " / " + cg[3] + " / " + cg[4] : "(no charging device)",
                    "charging bms/gun/work/kW/kWh");
            report(bz.lastError, "last framework error");

            // A few values read straight from the BYD device classes; the VIN
            // is masked unless "full" was asked for.
            device(c, "bodywork.BYDAutoBodyworkDevice", "getAutoVIN", full);
            // Gearbox mode and mileage are not identifying, so they are always printed in full.
            device(c, "gearbox.BYDAutoGearboxDevice", "getGearboxAutoModeType", true);
            device(c, "statistic.BYDAutoStatisticDevice", "getTotalMileageValue", true);

            // The same kind of values by feature id, where this unit has them.
            final String[] ids = {"SPEED_AUTO_SPEED", "STATISTIC_ELEC_PERCENTAGE",
                    "STATISTIC_TOTAL_ELEC_CONSUMPTION", "STATISTIC_DRIVING_TIME", "STATISTIC_TOTAL_MILEAGE"};
            for (final String name : ids) {
                final String label = "id " + name;
                boolean on;
                synchronized (FeatureIdLookup.class) {
                    on = FeatureIdLookup.findFeatureId(name) != null;
                }
                // The id is fetched only after the lookup under the class lock has confirmed the
                // name exists on this unit.
                report(on ? String.valueOf(FeatureIdLookup.getFeatureId(0, name)) : "(not on this unit)", label);
            }

            final AutoServiceReader service = new AutoServiceReader();
            final String w2 = service.bind();
            report(w2 != null ? w2 : "speed " + service.getSpeedKmh() + ", soc " + service.getSocPercent() + " " + service.socDetail,
                    "autoservice binder (tx 7, read)");

        } catch (final Throwable e) {
            // Any failure prints one line and ends the probe, so later sections are skipped.
            report(String.valueOf(e), "probe failed");
        }
    }
}
