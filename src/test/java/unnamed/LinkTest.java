package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torbemex.ActivationActivity;
import com.torbemex.Launcher;
import com.torbemex.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The vehicle data link from the Setting screen: the app's ADB client against a
 * stand-in adbd, the helper as its own java process started by the launch line, the app side of
 * the link, diagnostics and the VIN.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FakeAdbd adbd;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        adbd = new FakeAdbd(tmp.getRoot());
        System.setProperty("bz3.tmpdir", tmp.getRoot().getPath());
        try (ServerSocket free = new ServerSocket(0)) {
            HelperClient.port = free.getLocalPort();
        }
        prefs().edit().putInt("adb_port", adbd.port()).commit();
        synchronized (TripUtils.class) {
            TripUtils.retryCount = 0;
            TripUtils.nextAttemptTime = 0;
            TripUtils.launchPending = false;
            TripUtils.helperState = 1;
        }
        activity = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
    }

    @After
    public void tearDown() throws Exception {
        try {
            new HelperClient(TripUtils.helperToken(activity)).send("exit", 2000);
        } catch (Exception notRunning) {
        }
        adbd.close();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("triprecng", 0);
    }

    private void click(int action) {
        new SettingsClickListener(activity.settings, action).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static void awaitLaunch() throws InterruptedException {
        await(() -> !TripUtils.launchPending, "the launch attempt ends");
    }

    private void awaitStatus(String text) throws InterruptedException {
        await(() -> Strings.translate(text).equals(activity.statusMessage), "status " + text + ", is " + activity.statusMessage);
    }

    private String startLink() throws InterruptedException {
        prefs().edit().putBoolean("link_consent", true).commit();
        click(5);
        awaitLaunch();
        assertEquals(TripUtils.statusMessage, 4, TripUtils.helperState);
        return TripUtils.helperToken(activity);
    }

    @Test
    public void linkOnReconnectOffAndKeyRemoval() throws Exception {
        click(5); // first time: the consent dialog, then "Turn on"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitLaunch();
        assertEquals(TripUtils.statusMessage, 4, TripUtils.helperState);
        String token = TripUtils.helperToken(activity);
        assertEquals(Strings.translate("helper started"), TripUtils.statusMessage);
        File pk8 = new File(activity.getFilesDir(), "adbkey.pk8");
        File x509 = new File(activity.getFilesDir(), "adbkey.x509");
        assertTrue(pk8.isFile() && x509.isFile());
        assertEquals("one approval of the new key", 1, adbd.keysOffered.size());
        assertTrue(adbd.commands.get(0).contains(" com.torbemex.Helper " + HelperClient.port + " " + token + " "));
        assertNull(new HelperClient(token).ping());

        click(6); // Reconnect: the running helper is reused, no new shell line
        awaitLaunch();
        assertEquals(Strings.translate("helper already running"), TripUtils.statusMessage);
        assertEquals(1, adbd.commands.size());

        click(7); // Remove key: the link goes off, the helper exits, the key files go
        assertEquals(1, TripUtils.helperState);
        assertFalse(prefs().getBoolean("link_enabled", true));
        assertFalse(pk8.exists() || x509.exists());
        await(() -> new HelperClient(token).ping() != null, "the helper exits");

        startLink(); // a new key is made and offered for approval again
        assertTrue(pk8.isFile());
        assertEquals(2, adbd.keysOffered.size());
    }

    @Test
    public void helperFeedsCarDataAndHandsOnTheVin() throws Exception {
        String token = startLink();
        assertEquals("a wrong token is refused", "helper did not answer", new HelperClient("0123456789abcdef01234567").ping());
        assertEquals("ok 20", new HelperClient(token).send("ping", 2000));

        // The stand-in logcat drives at 60 km/h with 400 V and 25 A out of the pack at 50.0 % SoC.
        ShellSession session = new ShellSession(token);
        assertNull(session.open());
        HelperCarSource car = new HelperCarSource(session, new GpsSpeedSource(new LocationTracker(activity)));
        await(() -> car.getSocPercent() == 50.0 && car.getOdometerKm() == 12345.6, "car data arrives");
        assertEquals(60.0, car.getSpeedKmh(), 1e-9);
        assertEquals(10.0, car.getPowerKw(), 1e-9);
        assertEquals(2.0, car.getPowerLevel(), 0); // gear D
        double[] pack = car.getPackReadings();
        assertEquals(400.0, pack[2], 0);
        assertEquals(25.0, pack[3], 0);
        session.close();

        // With the helper running, the monitor opens its session and hands the helper's VIN to the
        // licence: a stored activation that cannot be checked for this VIN is dropped.
        SharedPreferences licence = LicenseManager.getPrefs(activity);
        licence.edit().putString("lic_code", "AAAA-BBBB-CCCC").commit();
        HelperMonitor monitor = new HelperMonitor(activity, new ShellSession(token));
        monitor.check();
        assertTrue(monitor.session.connected);
        assertTrue(licence.getBoolean("lic_wrong_car", false));
        monitor.session.close();
    }

    @Test
    public void diagnosticsFromSetting() throws Exception {
        startLink();
        click(8); // diagnostics on
        awaitStatus("Diagnostics are on");
        assertTrue(new File(tmp.getRoot(), "fararah/diag-enabled").exists());

        click(9); // Add a note: fill the dialog and press Save
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        String[] typed = {"61", "12345", "40", "in D at the lights"};
        for (int i = 0; i < 4; i++) fields.get(i).setText(typed[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus("Note saved");
        String notes = new String(Files.readAllBytes(new File(tmp.getRoot(), "fararah/diag/notes.txt").toPath()), "UTF-8");
        assertTrue(notes, notes.contains("battery 61 % | odometer 12345 km | speed 40 km/h | in D at the lights"));

        click(10); // export: a zip in export/, reported with its name and size
        await(() -> ShadowDialog.getLatestDialog() != dialog, "the export result");
        File[] zips = new File(tmp.getRoot(), "fararah/export").listFiles();
        assertEquals(1, zips.length);
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals(Strings.format("Exported %1$s (%2$s KB), but no USB flash drive was found. It is in Documents/BZ3TripRecorder/diag on the car.",
                zips[0].getName(), String.valueOf(zips[0].length() / 1024)), shown);

        click(11); // delete collected data
        awaitStatus("Collected data deleted");
        assertFalse(new File(tmp.getRoot(), "fararah/diag/notes.txt").exists());

        click(1); // the self-test report names the car source in use
        await(() -> ShadowDialog.getLatestDialog().isShowing() && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("source: "), "the self-test");

        click(5); // link off; diagnostics then need the link first
        click(8);
        awaitStatus("Turn on the Vehicle data link first");
    }

    private static void collect(View view, ArrayList<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void adbOutcomesStatusTextAndBackOff() throws Exception {
        // Port closed: not ready, state 5, first retry in 3 s, shown with its countdown.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        prefs().edit().putInt("adb_port", closed).putBoolean("link_consent", true).commit();
        click(5);
        awaitLaunch();
        assertEquals(5, TripUtils.helperState);
        assertEquals(Strings.translate("the car's network debugging (ADB) is not ready yet"), TripUtils.statusMessage);
        long wait = TripUtils.nextAttemptTime - System.currentTimeMillis();
        assertTrue("3 s back-off, is " + wait, wait > 1000 && wait <= 3000);
        TripUtils.nextAttemptTime = System.currentTimeMillis() + 4500;
        assertEquals(Strings.translate("Not connected - ") + TripUtils.statusMessage + Strings.format(" (retrying in %d s)", 4L),
                TripUtils.linkStatusText(activity));
        TripUtils.ensureHelper(activity, false); // still backing off: no new attempt
        assertFalse(TripUtils.launchPending);
        // Once the wait is over, the recorder's monitor starts the next attempt: 5 s after it.
        HelperMonitor monitor = new HelperMonitor(activity, new ShellSession(TripUtils.helperToken(activity)));
        com.torbemex.RecorderService.shared.monitor = monitor;
        TripUtils.nextAttemptTime = System.currentTimeMillis() - 1;
        monitor.check(); // the attempt may end (and reset startTime) before the next line
        awaitLaunch();
        com.torbemex.RecorderService.shared.monitor = null;
        assertEquals(0, monitor.startTime);
        assertEquals(2, TripUtils.retryCount);
        wait = TripUtils.nextAttemptTime - System.currentTimeMillis();
        assertTrue("5 s back-off, is " + wait, wait > 3000 && wait <= 5000);
        int[] steps = new int[8];
        for (int i = 0; i < 8; i++) {
            TripUtils.scheduleRetry();
            steps[i] = (int) Math.round((TripUtils.nextAttemptTime - System.currentTimeMillis()) / 1000.0);
        }
        assertEquals("[8, 13, 20, 30, 45, 60, 60, 60]", java.util.Arrays.toString(steps));

        // The car drops the connection while it asks to allow the key: waiting for approval.
        prefs().edit().putInt("adb_port", adbd.port()).commit();
        adbd.approval = FakeAdbd.Approval.DROP;
        TripUtils.ensureHelper(activity, true);
        awaitLaunch();
        assertEquals(3, TripUtils.helperState);
        assertEquals(Strings.translate("approval pending"), TripUtils.statusMessage);
        assertTrue(TripUtils.linkStatusText(activity).startsWith(
                Strings.translate("Waiting for the car to accept the request (tap Allow on the car screen if it asks)")));

        // The key was offered and the time ran out: not accepted (state 3 again in launchHelper).
        adbd.approval = FakeAdbd.Approval.HANG;
        ShellResult pending = new AdbShell(activity).run(1500, "getprop sys.vin");
        assertEquals(HelperStateCodes.NOT_ACCEPTED, pending.status);
        assertEquals(3, HelperStateCodes.ordinal(pending.status));

        // Allowed: the shell runs and its output comes back.
        adbd.approval = FakeAdbd.Approval.ALLOW;
        ShellResult ok = new AdbShell(activity).run(10000, "getprop sys.vin");
        assertEquals(HelperStateCodes.OK, ok.status);
        assertEquals(FakeAdbd.VIN + "\n", ok.output);
        assertEquals(0, HelperStateCodes.ordinal(ok.status));
        // The allowed key is kept: the next connect signs the car's token and is not asked again.
        assertEquals(HelperStateCodes.OK, new AdbShell(activity).run(10000, "getprop sys.vin").status);
        assertEquals(3, adbd.keysOffered.size());
    }

    @Test
    public void activationScreenReadsVinOverAdb() throws Exception {
        ActivationActivity screen = (ActivationActivity) Launcher.launch(null);
        await(() -> !screen.vinReading, "the VIN read ends");
        assertEquals(LicenseManager.makeRequestCode(FakeAdbd.VIN), screen.codeDisplay.getText().toString());
        assertTrue(adbd.commands.contains("getprop sys.vin"));
    }
}
