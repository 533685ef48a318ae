/*
 * Handles the result of a VIN read on the activation screen. It ends the reading state, stores and
 * shows the VIN, and shows a caution message when no VIN arrived. When a VIN is known and the code
 * field is empty, it reads the saved activation file and checks that code against the request code
 * built from the VIN. On a match it fills the field and starts activation.
 */
package unnamed;

import com.torbemex.ActivationActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ActivationTask implements Runnable {
    public final ActivationActivity activity;
    public final String vin;

    public ActivationTask(ActivationActivity activationActivity, String string2) {
        this.activity = activationActivity;
        this.vin = string2;
    }

    @Override
    public final void run() {
        String string;
        ActivationActivity activationActivity = this.activity;
        String string2 = this.vin;
        activationActivity.vinReading = false;
        // A null result leaves the earlier VIN in place, and the display is refreshed either way.
        if (string2 != null) {
            activationActivity.vin = string2;
        }
        activationActivity.updateVinDisplay();
        if (string2 == null) {
            activationActivity.showMessage(ViewFactory.cautionColor, "\u062e\u0648\u0627\u0646\u062f\u0646 VIN \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.");
            return;
        }
        // Fill in a previously saved activation code if it matches this VIN
        if (activationActivity.vin != null && activationActivity.codeInput.getText().length() <= 0) {
            File file = LicenseManager.activationFile();
            String code = null;
            // Only a regular file of at most 4096 bytes is read, so the cast to int below cannot
            // overflow; anything else leaves code null.
            if (file.isFile() && file.length() <= 4096L) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    byte[] bytes = new byte[(int) file.length()];
                    int n = fileInputStream.read(bytes);
                    code = new String(bytes, 0, Math.max(0, n), "UTF-8");
                } catch (IOException | SecurityException throwable) {
                    code = null;
                }
            }
            if (code != null) {
                string = LicenseManager.makeRequestCode(activationActivity.vin);
                // A negative check result rejects the saved code. The code goes into the field
                // trimmed, but the check uses it untrimmed.
                if (LicenseManager.checkActivationCode(code, string) >= 0L) {
                    activationActivity.codeInput.setText(code.trim());
                    activationActivity.tryActivate();
                }
            }
        }
    }
}
