/*
 * Turns a raw counter that restarts, each run marked by its start timestamp, into a running value
 * that continues across restarts by carrying an offset. State is read lazily on the first update
 * from HelperCarSource.prefs under the key plus "_started", "_offset" and "_last", with doubles
 * stored as raw long bits. It is written on each new start and otherwise at most every 10 seconds.
 * update is synchronized; load and save are called from it.
 */
package unnamed;

import android.content.SharedPreferences;

public final class PersistedCounter {
        public final String key;
        public boolean loaded;
        public long startedTime;
        public double offset;
        public double lastValue = Double.NaN;
        public long lastSaveTime;

        public PersistedCounter(String settingKey) {
            this.key = settingKey;
        }

        /** Returns the running value; when the start time changes, it continues from the last value. */
        public double update(double counterValue, double timeStamp) {
            synchronized (this) {
                if (Double.isNaN(counterValue) || Double.isNaN(timeStamp)) {
                    return Double.NaN;
                }
                if (!loaded) {
                    // load runs once; if prefs is still null at that moment, stored state is not
                    // read later.
                    load();
                }
                long startTime = (long) timeStamp;
                // Example: the last value is 100 and a new start reports 2, so the offset becomes
                // 98 and the result 100; a later raw 5 gives 103. On the very first run lastValue
                // is NaN and the offset stays 0.
                boolean newStart = startTime != startedTime;
                if (newStart) {
                    if (!Double.isNaN(lastValue)) {
                        offset = lastValue - counterValue;
                    }
                    startedTime = startTime;
                }
                lastValue = counterValue + offset;
                long now = System.currentTimeMillis();
                if (newStart || now - lastSaveTime >= 10_000) {
                    save(now);
                }
                return lastValue;
            }
        }

        public void load() {
            loaded = true;
            SharedPreferences p = HelperCarSource.prefs;
            if (p == null || !p.contains(key + "_last")) {
                return;
            }
            startedTime = p.getLong(key + "_started", 0);
            // Raw long bits keep the full double precision, which putFloat would lose.
            offset = Double.longBitsToDouble(p.getLong(key + "_offset", 0));
            lastValue = Double.longBitsToDouble(p.getLong(key + "_last", 0));
            if (Double.isNaN(offset)) {
                // A stored NaN offset would make every later value NaN, so it is reset to 0.
                offset = 0;
            }
        }

        public void save(long now) {
            /*
             * Stores the state so that load() can continue the count after a restart.
             */
            lastSaveTime = now;
            SharedPreferences p = HelperCarSource.prefs;
            if (p == null) {
                return;
            }
            p.edit()
                    .putLong(key + "_started", startedTime)
                    .putLong(key + "_offset", Double.doubleToLongBits(offset))
                    .putLong(key + "_last", Double.doubleToLongBits(lastValue))
                    .apply();
        }
    }
