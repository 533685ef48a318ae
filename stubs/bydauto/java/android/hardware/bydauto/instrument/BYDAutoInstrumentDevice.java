// Stand-in for the head unit's BYD instrument (cluster) device (BYD framework, a host). Test and
// probe class path only, never in the app. Its trip meter is not reported, so the reader's error
// path runs.
package android.hardware.bydauto.instrument;

import android.content.Context;

public final class BYDAutoInstrumentDevice {
    private static BYDAutoInstrumentDevice instance;

    public static synchronized BYDAutoInstrumentDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoInstrumentDevice();
        return instance;
    }

    public double getJourneyMileage() {
        throw new IllegalStateException("trip meter not reported");
    }
}
