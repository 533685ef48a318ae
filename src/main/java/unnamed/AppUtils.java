/*
 * Static helpers that the UI and the recorder service share: typeface and color constants, reads
 * and writes of the "triprecng" preferences file and the separate "uistate" file, and formatting
 * of durations, dates and distances. Wrappers such as showDialog and createTextView check
 * Strings.rtl and Strings.persian, so the text direction and the choice of font follow the
 * language flags. bootState pairs with recordUpdateTime. recordUpdateTime stores the boot count at
 * which the install time last changed, and bootState compares the current boot count against that
 * stored value.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbemex.MainActivity;
import com.torbemex.RecorderService;

/** Shared constants, preference accessors, and small UI utilities. */
public abstract class AppUtils {
    /** Wraps text so Latin/digits stay left-to-right within an RTL layout (Persian). */
    public static CharSequence wrapRtl(CharSequence text) {
        // U+2066 (left-to-right isolate) and U+2069 (pop directional isolate) keep a run such as
        // "A12" in its own order inside right-to-left text. Text without mixed Latin letters and
        // digits, and null, comes back unchanged.
        if (Strings.rtl && text != null && isMixedLatinDigits(text))
            return new SpannableStringBuilder("\u2066").append(text).append("\u2069");
        return text;
    }

    /** Formats a duration in seconds as "Xh Ym" or "Ym" depending on length. */
    public static String formatDuration(long totalSeconds) {
        // Integer division truncates, so any leftover seconds are dropped. For example, 3720 gives
        // "1h 2m" and 1500 gives "25 min".
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        return hours > 0 ? Strings.format("%1$dh %2$dm", hours, minutes) : Strings.format("%d min", minutes);
    }

    public static volatile double defaultSpeedScale = 0.958;
    public static Typeface fontRegular, fontMedium, fontBold, fontPlain, fontBoldAlt;
    public static int colorBackground = 0xFF0A0B0D;
    public static int colorSurface = 0xFF16181C;
    public static int colorWhite = 0xFFFFFFFF;
    public static int colorWhite80 = 0xCCFFFFFF;
    public static int colorWhite60 = 0x99FFFFFF;
    public static int colorWhite40 = 0x66FFFFFF;
    public static int colorWhite20 = 0x33FFFFFF;
    public static int colorGreen = 0xFF3FD18B;
    public static int colorAmber = 0xFFF0B33A;
    public static int colorRed = 0xFFEB5757;
    public static int colorBlue = 0xFF4AA3FF;

    /** Whether the device is in portrait orientation. */
    public static boolean isPortrait(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }

    /**
     * Animated "pulse" dot: a small rounded square that blinks (alpha animation)
     * to indicate a live/in-progress state.
     */
    public static View createPulseView(MainActivity activity, int color, String contentDescription) {
        View pulse = new View(activity);
        pulse.setBackground(roundedBackground(color, 4, activity));
        pulse.setContentDescription(contentDescription);
        Animation blink = new AlphaAnimation(1, 0.3f);
        blink.setDuration(750);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        pulse.startAnimation(blink);
        return pulse;
    }

    /** The user-chosen price currency, Toman by default. */
    public static String getPriceCurrency(Context context) {
        return getPrefs(context).getString("price_currency", "\u062a\u0648\u0645\u0627\u0646");
    }

    /**
     * Writes only when the package's lastUpdateTime differs from the stored value. It then stores
     * the new time together with the current boot count, or -1 when the count can't be read. Any
     * failure is swallowed, so nothing is recorded.
     */
    public static void recordUpdateTime(Context context) {
        try {
            long lastUpdate = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("triprecng", 0);
            if (prefs.getLong("last_update", -1) != lastUpdate) {
                SharedPreferences.Editor editor = prefs.edit().putLong("last_update", lastUpdate);
                int bootCount = -1;
                try {
                    bootCount = android.provider.Settings.Global.getInt(
                            context.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
                } catch (Throwable ignored) {
                }
                // bootState later compares this "update_boot" value against the live boot count to
                // detect an update made during the current boot.
                editor.putInt("update_boot", bootCount).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 1 when the boot count is unavailable or the app was updated during this boot,
     * 0 when this boot was already seen, 2 otherwise.
     */
    public static int bootState(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("triprecng", 0);
        int bootCount = -1;
        try {
            bootCount = android.provider.Settings.Global.getInt(
                    context.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
        } catch (Throwable ignored) {
        }
        // The default of -2 keeps an unset preference from ever equalling a valid count, or the -1
        // that marks an unreadable count.
        int seenBoot = prefs.getInt("boot_seen_v2", -2);
        int updatedAtBoot = prefs.getInt("update_boot", -2);
        // For example, with a boot count of 7, update_boot 5 and boot_seen_v2 7, this check passes
        // and the method returns 0. If boot_seen_v2 were 6, it would return 2.
        if (!(bootCount >= 0 && updatedAtBoot != bootCount))
            return 1;
        return seenBoot == bootCount ? 0 : 2;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("triprecng", 0);
    }

    /** The speed scale from settings, or 0.958 when unset or outside 0.85..1.1. */
    public static double getSpeedScale(RecorderService service) {
        // An unset value reads as "", which fails to parse and falls through to the default. A
        // stored "NaN" parses but fails both range checks, so it also falls through.
        String raw = service.getApplicationContext().getSharedPreferences("triprecng", 0)
                .getString("speed_scale", "");
        try {
            double value = Double.parseDouble(raw);
            if (value >= 0.85 && value <= 1.1)
                return value;
        } catch (NumberFormatException ignored) {
        }
        return 0.958;
    }

    /** Bold face: the loaded bold font under Persian, else the system bold. */
    public static Typeface getBoldTypeface() {
        return Strings.persian && fontBold != null ? fontBold : Typeface.DEFAULT_BOLD;
    }

    /** The loaded plain or bold face, or the system default when it is not loaded. */
    public static Typeface getTypeface(boolean bold) {
        Typeface face = bold ? fontBoldAlt : fontPlain;
        if (face != null)
            return face;
        return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** Regular face: the loaded regular font under Persian, else the system default. */
    public static Typeface getRegularTypeface() {
        return Strings.persian && fontRegular != null ? fontRegular : Typeface.DEFAULT;
    }

    /** Medium face: the loaded medium font under Persian, else sans-serif-medium. */
    public static Typeface getMediumTypeface() {
        return Strings.persian && fontMedium != null ? fontMedium : Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static boolean isEmulator() {
        // Any one of the two qemu properties set to "1", or a ranchu or goldfish hardware name, is
        // enough.
        return "1".equals(getSystemProperty("ro.kernel.qemu"))
                || "1".equals(getSystemProperty("ro.boot.qemu"))
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("goldfish");
    }

    public static String getSystemProperty(String key) {
        try {
            // Reaches the hidden SystemProperties.get through reflection, using "" as the
            // fallback. Any reflection failure or null result yields "".
            String value = (String) Class.forName("android.os.SystemProperties").getMethod(
                    "get", String.class, String.class).invoke(null, key, "");
            if (value != null)
                return value.trim();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /** Park hold time in minutes from settings, 2 when outside 1..60. */
    public static int getParkHoldMinutes(Context context) {
        int minutes = getPrefs(context).getInt("park_hold_min", 2);
        // A stored value of 0 or 90 gives 2, while 1 and 60 are kept.
        return minutes >= 1 && minutes <= 60 ? minutes : 2;
    }

    /** A positive number stored as a string preference, or NaN. */
    public static double getDoublePref(Context context, String key) {
        String raw = getPrefs(context).getString(key, "");
        try {
            double value = Double.parseDouble(raw);
            // Zero, negative, empty and unparsable values all come back as NaN, so callers test
            // with Double.isNaN instead of comparing to 0.
            return value > 0 ? value : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Writes the UI state, which lives apart from the user preferences. */
    public static void saveUiState(android.content.Context context, String key, int value) {
        context.getApplicationContext().getSharedPreferences("uistate", 0)
                .edit().putInt(key, value).apply();
    }

    /**
     * A missing key gives 0. Any failure, such as the key holding a value of another type, also
     * gives 0 instead of throwing.
     */
    public static int getUiState(android.content.Context context, String key) {
        try {
            return context.getApplicationContext().getSharedPreferences("uistate", 0).getInt(key, 0);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static boolean isLinkEnabled(Context context) {
        return getPrefs(context).getBoolean("link_enabled", false);
    }

    /** Whether the process runs as user 0. */
    public static boolean isOwnerUser() {
        // Android gives each user a block of 100000 uids, so the quotient is the user id.
        return android.os.Process.myUid() / 100000 == 0;
    }

    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The dialog must be shown first, because its views, including the alert title, only exist
        // after show(). If setting the direction fails, the dialog stays shown with its default
        // direction and is still returned.
        dialog.show();
        try { // follow the app's text direction
            dialog.getWindow().getDecorView().setLayoutDirection(Strings.rtl
                    ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
            // the title view and its parent take the same direction
            View title = dialog.findViewById(dialog.getContext().getResources()
                    .getIdentifier("alertTitle", "id", "android"));
            if (title != null) {
                title.setLayoutDirection(Strings.rtl
                        ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
                if (title.getParent() instanceof View)
                    ((View) title.getParent()).setLayoutDirection(Strings.rtl
                            ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
            }
        } catch (Throwable ignored) {
        }
        return dialog;
    }

    /** Whether the text mixes Latin letters and digits without any Arabic-script character. */
    public static boolean isMixedLatinDigits(CharSequence text) {
        boolean latin = false, digit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any character in U+0600..U+06FF returns false at once, before later Latin letters or
            // digits are seen. Persian digits fall in this block too.
            if (c >= '\u0600' && c <= '\u06FF')
                return false; // Arabic-script character
            // Character.isDigit also counts digits from other scripts. For example, "A12" gives
            // true, while "12" and "AB" give false.
            if (Character.isDigit(c))
                digit = true;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                latin = true;
        }
        return latin && digit;
    }

    public static double reachValue(TripStats trip, double correctionFactor) {
        // A journeyAcc value of at least 1 wins outright. NaN, and values below 1, fall through to
        // distanceKm.
        if (!Double.isNaN(trip.journeyAcc) && trip.journeyAcc >= 1)
            return trip.journeyAcc;
        // The correction factor applies only when speedKm is known. For example, with distanceKm
        // 100, speedKm 50 and a factor of 0.9, the result is 90. With speedKm NaN, the result
        // stays 100.
        return Double.isNaN(trip.speedKm) ? trip.distanceKm : trip.distanceKm * correctionFactor;
    }

    public static long startOfDay(long time) {
        // Uses the default time zone, so the midnight returned is local midnight.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Start and end of a range, with a "+N" marker when the end falls N days later. */
    public static CharSequence formatDateRange(DateFormatter df, long startTime, long endTime, String resumeLabel) {
        // An end time of zero or less marks an open range, so the resume label replaces the end
        // date.
        if (endTime <= 0)
            return df.format2(startTime) + " – " + resumeLabel;
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(
                df.format2(startTime) + " – " + df.format2(endTime));
        // Rounding absorbs the 23- or 25-hour days at daylight-saving changes. For example, a
        // start at 23:00 on day 1 and an end at 01:00 on day 3 give 2, shown as "+2".
        long days = Math.round((startOfDay(endTime) - startOfDay(startTime)) / 86_400_000.0);
        if (days > 0) {
            text.append(" ");
            int start = text.length();
            text.append(Strings.localize("+" + days));
            text.setSpan(new android.text.style.RelativeSizeSpan(0.72f), start, text.length(), 0);
            text.setSpan(new android.text.style.ForegroundColorSpan(ViewFactory.primaryColor), start, text.length(), 0);
        }
        return text;
    }

    public static void applyWeights(LinearLayout layout, float... weights) {
        // Only portrait is handled. In landscape the layout keeps its current orientation and
        // parameters.
        if (isPortrait(layout.getContext())) {
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                // Each child must already hold LinearLayout.LayoutParams, or the cast throws.
                LinearLayout.LayoutParams old = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Children past the end of weights get weight 0, so they wrap their content
                // instead of sharing space.
                float weight = i < weights.length ? weights[i] : 0;
                LinearLayout.LayoutParams params = weight > 0
                        ? new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 0, weight)
                        : new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                // The larger of the old top margin and start margin becomes the top margin, so
                // spacing set for a row carries over to the column.
                params.topMargin = old != null ? Math.max(old.topMargin, old.getMarginStart()) : 0;
                child.setLayoutParams(params);
            }
        }
    }

    public static GradientDrawable roundedBackground(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static int dpToPx(Context context, float dp) {
        // The result is rounded. For example, 4 dp at density 2.75 gives 11 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Context context, String text, float size, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        tv.setTypeface(getRegularTypeface());
        if (Strings.rtl)
            tv.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        return tv;
    }

    public static String formatDouble(double value, String pattern) {
        if (Double.isNaN(value))
            return "--";
        // Locale.US keeps the decimal point as '.' whatever the device locale.
        return String.format(java.util.Locale.US, pattern, value);
    }

    public static String formatRangeOffset(double missingKm) {
        if (Double.isNaN(missingKm))
            return "--";
        // Anything above -0.5 counts as "off the range", and negatives in that band clamp to 0.
        // For example, -0.3 gives "0 km off the range", and -2 gives "2 km added to the range".
        return missingKm > -0.5
                ? Strings.format("%s km off the range", formatDouble(Math.max(0, missingKm), "%.0f"))
                : Strings.format("%s km added to the range", formatDouble(-missingKm, "%.0f"));
    }

    public static final int[] stepValues = {1, 2, 3, 5, 10, 15};
}
