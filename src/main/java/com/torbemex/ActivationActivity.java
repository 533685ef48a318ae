/*
 * Builds an activation screen in code that shows a request code derived from the car's VIN and
 * checks a typed activation code against it. onCreate lays out the views and reads the VIN from a
 * system property. If that read gives null, it starts a background read on a thread named
 * "license-vin". updateVinDisplay redraws the VIN line, the request code and the read button from
 * the shared volatile vin and vinReading fields. tryActivate checks the code while holding a lock
 * on LicenseManager.class, counts wrong codes in the "bz3lic" preferences and locks entry after
 * repeated failures. On success it stores the code and restarts MainActivity as a fresh task.
 */
package com.torbemex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.ActivationClickListener;
import unnamed.AppUtils;
import unnamed.ActivationEditorActionListener;
import unnamed.ActivationTextWatcher;
import unnamed.BackgroundTask3;
import unnamed.DiagLog;
import unnamed.LicenseManager;
import unnamed.Strings;
import unnamed.ViewFactory;

/**
 * Shows the request code for this car and accepts the activation code that is sent back.
 */
public class ActivationActivity extends Activity {

    public static final int ZERO = 0;

    /**
     * After this many invalid codes in a row, the counter goes back to zero and lic_lock_until is
     * set LOCKOUT_MS ahead, so the fifth wrong code starts the lock.
     */
    private static final int MAX_WRONG_TRIES = 5;
    /**
     * Lock length in milliseconds (60 s); it also caps the remaining time shown in the lock
     * message.
     */
    private static final long LOCKOUT_MS = 60000;

    public ViewFactory ui;
    public TextView vinLabel;
    public TextView codeDisplay;
    public TextView codeHint;
    public TextView statusText;
    public EditText codeInput;
    public TextView readVinButton;

    /** The car's VIN, or null if it could not be read. */
    public volatile String vin;
    /**
     * Read by updateVinDisplay to choose between the reading message and the failure message with
     * the read button; volatile like vin, so a write from another thread is seen on the UI thread.
     */
    public volatile boolean vinReading;

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Settings must load first because Strings.lightTheme picks the theme, and setTheme must
        // run before super.onCreate to affect the window.
        Strings.loadSettings(this);
        setTheme(Strings.lightTheme ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                : android.R.style.Theme_DeviceDefault_NoActionBar);
        super.onCreate(savedInstanceState);
        DiagLog.initLogFile(this);
        ui = new ViewFactory(this, 1.0f);

        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(AppUtils.colorBackground);
        // Lets the column stretch to the full screen height when its content is shorter than the
        // screen.
        scroller.setFillViewport(true);
        final LinearLayout column = ui.createColumn();
        int paddingPx = AppUtils.dpToPx(this, 16);
        column.setPadding(paddingPx, AppUtils.dpToPx(this, 24), paddingPx, paddingPx);
        scroller.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wrapper = ui.createCard();
        int wrapperPadding = AppUtils.dpToPx(this, 18);
        wrapper.setPadding(wrapperPadding, wrapperPadding, wrapperPadding, wrapperPadding);
        column.addView(wrapper, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleLabel = ui.createLabel("فعال‌سازی «فراراه»",
                26.0f, ViewFactory.accentLight, 2);
        wrapper.addView(titleLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String introText = "۱. کد درخواست زیر را برای پشتیبان بفرستید.\n"
                + "۲. کد فعال‌سازی ۱۲ کاراکتری را که دریافت می‌کنید، با کیبورد وارد کنید.";
        TextView introLabel = ui.createLabel(introText,
                18.0f, ViewFactory.textSecondary, 0);
        wrapper.addView(introLabel, ui.topMarginParams(8.0f));

        TextView requestTitle = ui.createLabel("کد درخواست",
                18.0f, ViewFactory.dividerColor, 1);
        wrapper.addView(requestTitle, ui.topMarginParams(18.0f));

        // The "----" placeholder stays until a VIN is known; updateVinDisplay puts it back
        // whenever vin is null.
        codeDisplay = ui.createLabel("----", 32.0f, ViewFactory.primaryColor, 2);
        codeDisplay.setTypeface(AppUtils.getTypeface(true));
        // Keep the code left-to-right.
        codeDisplay.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeDisplay.setGravity(Gravity.CENTER);
        codeDisplay.setSingleLine(true);
        codeDisplay.setBackground(AppUtils.roundedBackground(ViewFactory.pageBackground, 14, this));
        codeDisplay.setPadding(AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 14),
                AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 14));
        // Shrinks the text from 32sp down to 14sp in 1sp steps, so a long request code fits on one
        // line inside the fixed 72dp height.
        codeDisplay.setAutoSizeTextTypeUniformWithConfiguration(
                14, 32, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 72));
        wrapper.addView(codeDisplay, displayParams);

        vinLabel = ui.createLabel("", 18.0f, ViewFactory.dividerColor, 0);
        vinLabel.setTypeface(AppUtils.getTypeface(false));
        wrapper.addView(vinLabel, ui.topMarginParams(6.0f));

        readVinButton = ui.createButton("خواندن VIN از خودرو", false);
        // The second argument tells apart the buttons that share this listener class: 0 here, 1
        // for the activate button, 2 for the history button.
        readVinButton.setOnClickListener(new ActivationClickListener(this, 0));
        wrapper.addView(readVinButton, ui.topMarginParams(10.0f));

        TextView codeTitle = ui.createLabel("کد فعال‌سازی", 18.0f, ViewFactory.dividerColor, 1);
        wrapper.addView(codeTitle, ui.topMarginParams(22.0f));

        codeInput = new EditText(this);
        codeInput.setTypeface(AppUtils.getTypeface(true));
        codeInput.setTextColor(ViewFactory.accentLight);
        codeInput.setHintTextColor(ViewFactory.darkTextColor);
        codeInput.setHint("XXXX-XXXX-XXXX");
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeInput.setSingleLine(true);
        // AllCaps upper-cases typed letters; the 24-character limit leaves room beyond the 12
        // significant characters for separators, such as the dashes in the 14-character hint.
        codeInput.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(), new InputFilter.LengthFilter(24) });
        // The visible-password variation keeps the text readable while many keyboards then skip
        // autocorrect, which would mangle a code.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setBackground(AppUtils.roundedBackground(ViewFactory.pageBackground, 14, this));
        codeInput.setPadding(AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 14),
                AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 14));
        // Both listeners receive this activity, so the keyboard's Done action and each text change
        // can call back into it.
        codeInput.setOnEditorActionListener(new ActivationEditorActionListener(this));
        codeInput.addTextChangedListener(new ActivationTextWatcher(this));
        wrapper.addView(codeInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        codeHint = ui.createLabel(" ", 18.0f, ViewFactory.dividerColor, 1);
        codeHint.setTypeface(AppUtils.getTypeface(false));
        codeHint.setGravity(Gravity.CENTER);
        codeHint.setTextDirection(View.TEXT_DIRECTION_LTR);
        wrapper.addView(codeHint, ui.topMarginParams(6.0f));

        TextView activateButton = ui.createButton("فعال‌سازی", true);
        activateButton.setOnClickListener(new ActivationClickListener(this, 1));
        wrapper.addView(activateButton, ui.topMarginParams(14.0f));

        statusText = ui.createLabel("", 18.0f, ViewFactory.dividerColor, 1);
        wrapper.addView(statusText, ui.topMarginParams(12.0f));

        // When the trial has expired, offer to view the recorded trips.
        if (LicenseManager.getStatus(this) == 3) {
            TextView historyButton = ui.createButton("مشاهدهٔ سفرهای ثبت‌شده", false);
            historyButton.setOnClickListener(new ActivationClickListener(this, 2));
            wrapper.addView(historyButton, ui.topMarginParams(14.0f));
        }

        setContentView(scroller);
        Strings.applyScreenSettings(this);

        // A "code" extra in the launching intent prefills the field; the text watcher is already
        // attached, so it sees this text too.
        String prefilledCode = getIntent() != null ? getIntent().getStringExtra("code") : null;
        if (prefilledCode != null) codeInput.setText(prefilledCode);

        // The VIN comes from the system property.
        vin = LicenseManager.extractVin(AppUtils.getSystemProperty("sys.vin"));

        // getStatus is queried separately for each message, so the two checks (2 and 3) each show
        // their own caution text.
        if (LicenseManager.getStatus(this) == 2) {
            showMessage(ViewFactory.cautionColor,
                    "این برنامه برای خودروی دیگری فعال شده بود. کد درخواست این خودرو را برای پشتیبان بفرستید.");
        }
        if (LicenseManager.getStatus(this) == 3) {
            showMessage(ViewFactory.cautionColor, "دورهٔ آزمایشی تمام شده و ضبط سفر متوقف است. "
                    + "برای ادامه، کد درخواست را بفرستید و کد فعال‌سازی کامل را وارد کنید.");
        }
        // First render uses whatever extractVin returned; null shows the failure text and the read
        // button.
        updateVinDisplay();

        // Only start a read when the VIN is missing and no read is already running.
        if (vin == null && !vinReading) {
            // Set before redrawing, so the label switches to the reading message and the read
            // button hides while the thread runs.
            vinReading = true;
            updateVinDisplay();
            // The read runs off the UI thread; BackgroundTask3 gets this activity and task number
            // 4.
            new Thread(new BackgroundTask3(this, 4), "license-vin").start();
        }
    }

    /**
     * Refreshes the VIN and request-code display.
     */
    public final void updateVinDisplay() {
        // One read of the volatile field, so another thread can't change vin between the null
        // check and the substring calls.
        String currentVin = vin;
        if (currentVin == null) {
            vinLabel.setText(vinReading
                    ? "در حال خواندن VIN خودرو…"
                    : "VIN خودرو خوانده نشد. «خواندن VIN» را بزنید (اشکال‌زدایی شبکه‌ای خودرو باید روشن باشد).");
            codeDisplay.setText("----");
            readVinButton.setVisibility(vinReading ? View.GONE : View.VISIBLE);
            return;
        }
        // Display the VIN with the middle characters hidden.
        String maskedVin = currentVin.substring(0, 3) + "··········" + currentVin.substring(13);
        vinLabel.setText("VIN: " + maskedVin);
        // The request code comes from the full VIN, not from the masked text.
        codeDisplay.setText(LicenseManager.makeRequestCode(currentVin));
        readVinButton.setVisibility(View.GONE);
    }

    /** Checks the entered code against this car's request code and activates the app. */
    public final void tryActivate() {
        // One read of the volatile VIN, used for both the null check and the request code.
        String vinForCheck = vin;
        String code = codeInput.getText().toString();
        String errorMessage;
        // Holding the class lock keeps this check-and-store from interleaving with other code that
        // locks LicenseManager.class, so the try counter and the saved activation change together.
        synchronized (LicenseManager.class) {
            if (vinForCheck == null) {
                errorMessage = Strings.translate("The car's VIN could not be read");
            } else if (!LicenseManager.isOriginalApp(this)) {
                errorMessage = Strings.translate("This copy of the app has been changed. Install the original app.");
            } else {
                // Only the normalized form is length-checked, verified and saved.
                String normalizedCode = LicenseManager.normalizeCode(code);
                if (normalizedCode.isEmpty()) {
                    errorMessage = Strings.translate("Enter the activation code");
                } else if (normalizedCode.length() != 12) {
                    errorMessage = Strings.translate("An activation code has 12 characters");
                } else {
                    // Mode 0 is MODE_PRIVATE; these preferences hold the wrong-try count, the lock
                    // time and the saved code.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("bz3lic", 0);
                    long now = System.currentTimeMillis();
                    long lockUntil = prefs.getLong("lic_lock_until", 0L);
                    if (now < lockUntil) {
                        // Integer division plus one rounds up, and the cap keeps the figure at 61
                        // s or less even if lic_lock_until lies far ahead; for example, 59 500 ms
                        // left gives 59 + 1 = 60 s.
                        errorMessage = Strings.translateFormat("Too many wrong codes: try again in %d s",
                                Math.min(lockUntil - now, LOCKOUT_MS) / 1000L + 1L);
                    } else {
                        String requestCode = LicenseManager.makeRequestCode(vinForCheck);
                        // Negative: not valid; zero: full activation; positive: end of the trial.
                        long trialEnd = LicenseManager.checkActivationCode(normalizedCode, requestCode);
                        // Any non-negative result clears the counter and the lock at once, even if
                        // a trial check below then rejects the code.
                        if (trialEnd >= 0L) {
                            prefs.edit().putInt("lic_wrong_tries", 0).putLong("lic_lock_until", 0L).apply();
                            // Each rejection below sets errorMessage and breaks out of this block,
                            // skipping the save steps; reaching the end means the code is
                            // accepted.
                            activation:
                            {
                                if (trialEnd > 0L) {
                                    // Rejects a device clock more than one hour (3 600 000 ms)
                                    // before the start time derived from the code; with start T, a
                                    // clock at T minus 2 h fails and T minus 30 min passes.
                                    if (System.currentTimeMillis()
                                            < LicenseManager.startFromCode(trialEnd, normalizedCode) - 3600000L) {
                                        errorMessage = Strings.translate("The car's clock is wrong: set the date");
                                        break activation;
                                    }
                                    // The trusted clock only moves forward, taking the larger of
                                    // the value in memory and the stored one. The time elapsed since
                                    // the elapsedRealtime stamp is counted in.
                                    LicenseManager.clockOffset = Math.max(LicenseManager.clockOffset,
                                            LicenseManager.loadTrustedTime(getApplicationContext())
                                            - (SystemClock.elapsedRealtime() - LicenseManager.elapsedBase));
                                    // trialEnd is compared as an absolute time: the code has
                                    // expired once the time from trustedTimeMillis, given the
                                    // code's start, reaches it.
                                    if (LicenseManager.trustedTimeMillis(this,
                                            LicenseManager.startFromCode(trialEnd, normalizedCode)) >= trialEnd) {
                                        errorMessage = Strings.translate("This trial code has expired");
                                        break activation;
                                    }
                                    // A trial code may not replace a full activation. The stored
                                    // code comes from preferences, or from activation.txt when
                                    // preferences hold none, and it counts as full when the check
                                    // returns zero for this request code.
                                    String storedCode = prefs.getString("lic_code", null);
                                    if (storedCode == null) {
                                        storedCode = LicenseManager.readLegacyActivation();
                                    }
                                    if (storedCode != null && LicenseManager.checkActivationCode(storedCode, requestCode) == 0L) {
                                        errorMessage = Strings.translate("This car is already activated");
                                        break activation;
                                    }
                                }
                                // A full code (trialEnd 0) skips every trial check and comes
                                // straight here. cachedStatus is cleared after saving, so the next
                                // status read reflects the new activation.
                                LicenseManager.saveActivation(this, normalizedCode, requestCode);
                                LicenseManager.writeActivationFile(normalizedCode);
                                LicenseManager.cachedStatus = null;
                                LicenseManager.applyActivation(this, normalizedCode, trialEnd);
                                DiagLog.log(trialEnd > 0L
                                        ? "license: trial activated until " + trialEnd : "license: activated");
                                errorMessage = null;
                            }
                        } else {
                            // The stored count plus this failure; with four stored, this makes 5
                            // and starts the lock.
                            int wrongTries = prefs.getInt("lic_wrong_tries", 0) + 1;
                            if (wrongTries >= MAX_WRONG_TRIES) {
                                prefs.edit().putInt("lic_wrong_tries", 0)
                                        .putLong("lic_lock_until", now + LOCKOUT_MS).apply();
                            } else {
                                prefs.edit().putInt("lic_wrong_tries", wrongTries).apply();
                            }
                            errorMessage = Strings.translate("This activation code is not valid for this car");
                        }
                    }
                }
            }
        }
        // The message is shown after leaving the synchronized block, so the UI update runs without
        // the lock held.
        if (errorMessage != null) {
            showMessage(ViewFactory.cautionColor, errorMessage);
            return;
        }
        showMessage(ViewFactory.neutralColor, "فعال شد.");
        Intent activatedIntent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops this activity and everything under it, so Back
        // can't return to the activation screen.
        activatedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activatedIntent);
        finish();
    }

    public final void showMessage(int textColor, String message) {
        statusText.setText(message);
        statusText.setTextColor(textColor);
    }
}
