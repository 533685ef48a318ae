/*
 * Keeps the activation screen's hint in step with the code field, showing the normalized code in
 * formatted form with a count out of 12 after every edit.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.torbemex.ActivationActivity;

public final class ActivationTextWatcher implements TextWatcher {
    public final ActivationActivity activity;

    public ActivationTextWatcher(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        ActivationActivity activationActivity = this.activity;
        // Reads the field itself rather than the passed Editable, and counts only after
        // normalizing.
        String code = LicenseManager.normalizeCode(activationActivity.codeInput.getText().toString());
        // An empty normalized code shows a single space instead of a count.
        activationActivity.codeHint.setText(code.isEmpty() ? " " : LicenseManager.formatCode(code) + "   (" + code.length() + "/12)");
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
