/*
 * Sets up the app process at startup: it initializes Strings, loads five bundled typefaces from
 * assets into static AppUtils fields once, loads the settings, and runs the app check
 * LicenseManager.isOriginalApp once without using its result.
 */
package com.torbemex;

import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import unnamed.AppUtils;
import unnamed.DiagLog;
import unnamed.LicenseManager;
import unnamed.Strings;

public class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        Strings.init(this);
        // Load the bundled fonts once for the whole app.
        synchronized (AppUtils.class) {
            // A non-null fontRegular marks the fonts as loaded; the lock on AppUtils.class keeps
            // two callers from loading them at the same time.
            if (AppUtils.fontRegular == null) {
                try {
                    AssetManager am = getApplicationContext().getAssets();
                    AppUtils.fontRegular = Typeface.createFromAsset(am, "VazirmatnFD-Regular.ttf");
                    AppUtils.fontMedium  = Typeface.createFromAsset(am, "VazirmatnFD-Medium.ttf");
                    AppUtils.fontBold    = Typeface.createFromAsset(am, "VazirmatnFD-Bold.ttf");
                    AppUtils.fontPlain   = Typeface.createFromAsset(am, "Vazirmatn-Medium.ttf");
                    AppUtils.fontBoldAlt = Typeface.createFromAsset(am, "Vazirmatn-Bold.ttf");
                } catch (Throwable t) {
                    DiagLog.logError("fonts: Vazirmatn not loaded", t);
                }
            }
        }
        Strings.loadSettings(this);
        // Run the integrity check once at startup.
        LicenseManager.isOriginalApp(this);
    }
}
