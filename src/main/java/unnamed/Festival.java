package unnamed;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

/**
 * An Iranian festival day (Holiday, HolidayDate): its key, its translated name and the lookup of
 * today's festival in the Persian (solar hijri) calendar. Keys: nowruz, sizdah-bedar,
 * chaharshanbe-suri, ferdowsi, mehregan, hafez, yalda, sadeh. Ordinary days have no festival.
 */
public final class Festival {
    /** Persian calendar months, 0-based as in android.icu: Farvardin is 0, Esfand is 11. */
    public static final int FARVARDIN = 0, ORDIBEHESHT = 1, MEHR = 6, AZAR = 8, BAHMAN = 10, ESFAND = 11;

    public final String key;

    public Festival(String key) {
        this.key = key;
    }

    /** The festival's name in the app's language. */
    public final String displayName() {
        String name;
        switch (key) {
            case "nowruz": name = "Nowruz"; break;
            case "sizdah-bedar": name = "Sizdah Bedar"; break;
            case "chaharshanbe-suri": name = "Chaharshanbe Suri"; break;
            case "ferdowsi": name = "Ferdowsi Day"; break;
            case "mehregan": name = "Mehregan"; break;
            case "hafez": name = "Hafez Day"; break;
            case "yalda": name = "Yalda Night"; break;
            default: name = "Sadeh"; break;
        }
        return Strings.translate(name);
    }

    /** Today's festival on the device clock, or null on an ordinary day. */
    public static Festival today(Context context) {
        return forDate(System.currentTimeMillis());
    }

    /**
     * The festival on the day holding {@code millis} (device time zone), or null. Nowruz covers
     * the new year holidays, 1 to 4 Farvardin; Chaharshanbe Suri is the eve of the year's last
     * Wednesday, so the Tuesday before it.
     */
    public static Festival forDate(long millis) {
        Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String key = null;
        if (month == FARVARDIN && day <= 4) key = "nowruz";
        else if (month == FARVARDIN && day == 13) key = "sizdah-bedar";
        else if (month == ORDIBEHESHT && day == 25) key = "ferdowsi";
        else if (month == MEHR && day == 10) key = "mehregan";
        else if (month == MEHR && day == 20) key = "hafez";
        else if (month == AZAR && day == 30) key = "yalda";
        else if (month == BAHMAN && day == 10) key = "sadeh";
        else if (month == ESFAND && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            // The last Wednesday of the year falls within the final 7 days of Esfand, so its eve
            // is this Tuesday when the next day is a Wednesday still in Esfand and no later
            // Wednesday follows before the new year.
            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (day + 1 <= lastDay && day + 1 + 7 > lastDay) key = "chaharshanbe-suri";
        }
        return key == null ? null : new Festival(key);
    }
}
