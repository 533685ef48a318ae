package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.bydauto.BYDAutoFeatureIds;
import android.hardware.bydauto.StandInCar;

import com.torbemex.Bz3Probe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The car framework readers and the probe: against the BYD framework and autoservice
 * stand-ins (stubs/bydauto, test class path only), and on a class path without them, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    /**
     * One VIN feeds the masked line, the full line and the request code, so each expectation comes
     * from the same value.
     */
    private static final String VIN = "LGXCE4CB5N0123456";

    @After
    public void reset() {
        // These statics persist across tests in the JVM; without this, a later test would find an
        // autoservice still registered or a nonzero speed.
        AutoServiceReader.registered = null;
        StandInCar.speedKmh = 0;
    }

    /**
     * Swaps System.out for a buffer around the probe call, restores the real stream in finally
     * even if the probe throws, then echoes the capture so it still appears in the test log.
     */
    private static String probe(boolean full) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buffer, true));
        try {
            Bz3Probe.probe(RuntimeEnvironment.getApplication(), full);
        } finally {
            System.setOut(out);
        }
        System.out.print(buffer);
        return buffer.toString();
    }

    @Test
    public void probePrintsWhatTheCarReports() {
        // The probe reads these through the system property shadow.
        ShadowSystemProperties.override("sys.vin", VIN);
        ShadowSystemProperties.override("sys.car.protocol", "7");
        AutoServiceReader.registered = new AutoServiceStandIn();
        StandInCar.speedKmh = 42;
        String out = probe(false);
        assertTrue(out, out.startsWith("protocol = 7\nandroid = "));
        // Without full, the VIN keeps its first three and last four characters and the rest become
        // asterisks; the request code is computed from the unmasked VIN.
        assertTrue(out, out.contains("sys.vin = LGX**********3456\nrequest code = " + LicenseManager.makeRequestCode(VIN) + "\n"));
        // The probe prints the readings as doubles, so the speed of 42 set above appears as 42.0
        // and powerLevel is cast before it is concatenated.
        assertTrue(out, out.contains("framework bind = ok\nspeedKmh = 42.0\npowerLevel (0 off,1 ACC,2 on,3 OK) = " + (double) StandInCar.powerLevel
                + "\nsocPercent = " + StandInCar.socPercent + "\n"));
        assertTrue(out, out.contains("odometerKm (compare with the cluster) = " + StandInCar.odometerKm + "\n"));
        // The trip meter getter throws: its line reads NaN, the error is kept, the probe goes on.
        assertTrue(out, out.contains("journeyKm (cluster trip meter) = NaN\n"));
        assertTrue(out, out.contains("totalFuelLitres (EV: expect nan) = NaN\n"));
        assertTrue(out, out.contains("charging bms/gun/work/kW/kWh = 0.0 / 0.0 / 0.0 / 0.0 / 0.0\n"));
        assertTrue(out, out.contains("last framework error = getJourneyMileage: java.lang.IllegalStateException: trip meter not reported\n"));
        assertTrue(out, out.contains("getAutoVIN = LGX***001\n"));
        // Feature ids: one on the outer class, the rest found by the nested-class scan.
        assertTrue(out, out.contains("id SPEED_AUTO_SPEED = " + BYDAutoFeatureIds.SPEED_AUTO_SPEED + "\n"));
        assertTrue(out, out.contains("id STATISTIC_TOTAL_MILEAGE = " + BYDAutoFeatureIds.Statistic.STATISTIC_TOTAL_MILEAGE + "\n"));
        assertTrue(out, out.endsWith("autoservice binder (tx 7, read) = speed 42.0, soc " + (double) Math.round(StandInCar.socPercent)
                + " (id " + BYDAutoFeatureIds.Statistic.STATISTIC_ELEC_PERCENTAGE + ", raw " + Math.round(StandInCar.socPercent) + ")\n"));
        // With full set to true, the VIN is printed unmasked.
        assertTrue(probe(true).contains("sys.vin = " + VIN + "\n"));
        // An id name that is not found gives back the default that was passed in.
        assertEquals(-5, FeatureIdLookup.getFeatureId(-5, "NOT_ON_THIS_UNIT"));
    }

    @Test
    public void readersWithoutTheCarCannotBind() throws Exception {
        // With no service registered, bind returns a message instead of throwing.
        assertEquals("no autoservice", new AutoServiceReader().bind());
        // The app's classes and android.*, without the stand-ins: a plain phone's class path.
        String classes = ClassLoader.getSystemResource("unnamed/BydFrameworkReader.class").toString().replace("unnamed/BydFrameworkReader.class", "");
        String android = ClassLoader.getSystemResource("android/content/Context.class").toString();
        // The resource URL has the form jar:<jar url>!/android/content/Context.class; cutting off
        // "jar:" and everything from "!/" leaves the jar's own URL.
        android = android.substring("jar:".length(), android.indexOf("!/"));
        try (URLClassLoader phone = new URLClassLoader(new URL[] {new URL(classes), new URL(android)}, ClassLoader.getPlatformClassLoader())) {
            Class<?> reader = phone.loadClass("unnamed.BydFrameworkReader");
            // Reflection is required because a class loaded here is a different class from the
            // test's own BydFrameworkReader, and the constructor lookup must use this loader's
            // Context.
            Object framework = reader.getConstructor(phone.loadClass("android.content.Context")).newInstance((Object) null);
            String bind = (String) reader.getMethod("bind").invoke(framework);
            assertEquals("no BYD framework: java.lang.ClassNotFoundException: android.hardware.bydauto.statistic.BYDAutoStatisticDevice", bind);
            // assertEquals compares boxed Doubles, and Double.equals treats NaN as equal to NaN,
            // so this check can pass.
            assertEquals(Double.NaN, reader.getMethod("getSocPercent").invoke(framework));
            assertNull(phone.loadClass("unnamed.FeatureIdLookup").getMethod("findFeatureId", String.class).invoke(null, "SPEED_AUTO_SPEED"));
        }
    }
}
