package com.torbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher start: with no licence the activation screen opens and draws. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensActivationScreenWithoutVin() throws Exception {
        Activity activity = Launcher.launch(null);
        assertTrue(activity instanceof ActivationActivity);
        ActivationActivity screen = (ActivationActivity) activity;
        // The VIN read over ADB finds no daemon here and hands back no VIN.
        for (int i = 0; i < 100 && screen.vinReading; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("----", screen.codeDisplay.getText().toString());
        assertTrue(screen.vinLabel.getText().toString().startsWith("VIN خودرو خوانده نشد"));
        assertTrue(Launcher.texts(screen.getWindow().getDecorView()).contains("فعال‌سازی «فراراه»"));
    }
}
