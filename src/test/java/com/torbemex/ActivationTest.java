package com.torbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import unnamed.LicenseManager;
import unnamed.Strings;

/**
 * The activation screen as the launcher opens it: request code, VIN read, code entry with the
 * 5-try lock, and the wrong-car / trial-over states. The licence stays keyless: state behind the
 * integrity check is set by the test's own calls on LicenseManager fields and prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private static final String VIN = "LGXCE4CB5N0123456";

    @Before
    @After
    public void resetLicence() {
        LicenseManager.originalApp = null;
        LicenseManager.cachedStatus = null;
        LicenseManager.expiryTime = 0;
    }

    private static ActivationActivity open() {
        return (ActivationActivity) Launcher.launch(null);
    }

    private static void waitForVinRead(ActivationActivity screen) throws InterruptedException {
        for (int i = 0; i < 300 && screen.vinReading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the VIN read must end", screen.vinReading);
    }

    private static String activate(ActivationActivity screen, String code) {
        screen.codeInput.setText(code);
        Launcher.text(screen.getWindow().getDecorView(), "فعال‌سازی").performClick();
        return screen.statusText.getText().toString();
    }

    @Test
    public void vinPropertyShowsMaskedVinAndRequestCode() {
        ShadowSystemProperties.override("sys.vin", VIN);
        ActivationActivity screen = open();
        assertEquals("VIN: LGX··········3456", screen.vinLabel.getText().toString());
        String code = screen.codeDisplay.getText().toString();
        assertEquals(LicenseManager.makeRequestCode(VIN), code);
        assertTrue(code, code.matches("[0-9A-Z]{4}(-[0-9A-Z]{4}){3}"));
        assertEquals(View.GONE, screen.readVinButton.getVisibility());
        assertFalse("no ADB read when the property holds the VIN", screen.vinReading);
    }

    @Test
    public void readVinButtonEndsInCouldNotBeReadWithoutAdbd() throws Exception {
        ActivationActivity screen = open();
        waitForVinRead(screen);
        screen.readVinButton.performClick();
        assertTrue(screen.vinReading);
        assertEquals(View.GONE, screen.readVinButton.getVisibility());
        assertEquals("در حال خواندن VIN خودرو…", screen.vinLabel.getText().toString());
        waitForVinRead(screen);
        assertNull(screen.vin);
        assertEquals(View.VISIBLE, screen.readVinButton.getVisibility());
        assertEquals("خواندن VIN ممکن نشد.", screen.statusText.getText().toString());
        assertEquals("----", screen.codeDisplay.getText().toString());
        // With no VIN an activation attempt says so before anything else.
        assertEquals(Strings.translate("The car's VIN could not be read"),
                activate(screen, "ABCD-EFGH-JKMN"));
    }

    @Test
    public void codeEntryMessagesAndFiveTryLock() throws InterruptedException {
        ShadowSystemProperties.override("sys.vin", VIN);
        ActivationActivity screen = open();
        SharedPreferences prefs = screen.getSharedPreferences("bz3lic", 0);
        // The keyless stand-in is never the original app.
        assertEquals(Strings.translate("This copy of the app has been changed. Install the original app."),
                activate(screen, "ABCD-EFGH-JKMN"));
        assertEquals(0, prefs.getInt("lic_wrong_tries", 0));

        LicenseManager.originalApp = true;
        // Typing shows the normalized code (O->0, I/L->1) and its length.
        screen.codeInput.setText("abcd-efgh-ijkl");
        assertEquals("ABCD-EFGH-1JK1   (12/12)", screen.codeHint.getText().toString());
        screen.codeInput.setText("");
        assertEquals(" ", screen.codeHint.getText().toString());

        assertEquals(Strings.translate("Enter the activation code"), activate(screen, "--"));
        assertEquals(Strings.translate("An activation code has 12 characters"), activate(screen, "ABCD-EFGH"));

        // A hardware Enter: key down is ignored, key up tries the code once.
        screen.codeInput.setText("ABCD-EFGH-JKMN");
        screen.codeInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, prefs.getInt("lic_wrong_tries", 0));
        screen.codeInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        String wrong = Strings.translate("This activation code is not valid for this car");
        assertEquals(wrong, screen.statusText.getText().toString());
        assertEquals(1, prefs.getInt("lic_wrong_tries", 0));

        // The soft keyboard's Done (no key event) tries once as well.
        screen.codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, prefs.getInt("lic_wrong_tries", 0));
        // Tries 3..5 are wrong too; the fifth locks entry for 60 s.
        for (int i = 3; i <= 5; i++) assertEquals(wrong, activate(screen, "ABCD-EFGH-JKM" + i));
        assertEquals(0, prefs.getInt("lic_wrong_tries", 0));
        long lockUntil = prefs.getLong("lic_lock_until", 0);
        long left = lockUntil - System.currentTimeMillis();
        assertTrue(left > 55000 && left <= 60000);
        String lockedPattern = "Too many wrong codes: try again in %d s";
        Thread.sleep(2); // the seconds left are rounded up: 60 000 ms left would read 61 s
        assertEquals(Strings.translateFormat(lockedPattern, 60L), activate(screen, "ABCD-EFGH-JKMP"));
        // The app reads the real wall clock, so the test moves the stored lock end instead.
        prefs.edit().putLong("lic_lock_until", lockUntil - 30000).commit();
        assertEquals(Strings.translateFormat(lockedPattern, 30L), activate(screen, "ABCD-EFGH-JKMP"));
        prefs.edit().putLong("lic_lock_until", System.currentTimeMillis() - 1).commit();
        assertEquals(wrong, activate(screen, "ABCD-EFGH-JKMP"));
        assertEquals(1, prefs.getInt("lic_wrong_tries", 0));
    }

    @Test
    public void wrongCarAndTrialOverStates() {
        // Status 2: a stored code that does not check for this car's VIN.
        ShadowSystemProperties.override("sys.vin", VIN);
        LicenseManager.originalApp = true;
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("bz3lic", 0)
                .edit().putString("lic_code", "ABCDEFGHJKMN").commit();
        ActivationActivity screen = open();
        assertTrue(screen.statusText.getText().toString().startsWith("این برنامه برای خودروی دیگری فعال شده بود."));
        View root = screen.getWindow().getDecorView();
        assertNull(Launcher.text(root, "مشاهدهٔ سفرهای ثبت‌شده"));

        // Status 3 needs a valid trial code, so the test sets the cached status itself.
        LicenseManager.cachedStatus = LicenseManager.EXPIRED;
        screen = open();
        assertTrue(screen.statusText.getText().toString().startsWith("دورهٔ آزمایشی تمام شده"));
        Launcher.text(screen.getWindow().getDecorView(), "مشاهدهٔ سفرهای ثبت‌شده").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("view_only", false));
        assertTrue(screen.isFinishing());
    }
}
