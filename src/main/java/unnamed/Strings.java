package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The language and theme state, the translation lookup and the text helpers that go with it.
 * Every text shown to the user is looked up by its English wording; a missing table or entry
 * gives the English text back unchanged. A few app-wide helpers (the helper query, the track
 * file for map apps) live here too because the screens reach them through this class.
 */
public final class Strings {
    /** The resolved language: "fa", "en", "ar" or "ru". */
    public static volatile String language = "fa";
    public static volatile boolean rtl = true, persian = true, arabic = false;
    /** The same flags under the names some screens use; kept in step by setLanguage. */
    public static volatile boolean isRtl = true, isPersian = true, isArabic = false;
    public static volatile boolean lightTheme;
    /** Today's occasion (Nowruz, Yalda, ...) or null. */
    public static volatile Festival festival;
    /** The last "d1" diagnostics status from the helper (10 numbers), or null. */
    public static volatile long[] helperStatus;

    public static Context appContext;
    /** English key to translation, for tableLanguage. */
    private static volatile HashMap<String, String> table = new HashMap<>();
    private static String tableLanguage = "";

    private Strings() {
    }

    /** Keeps the application context, loads the table for the stored language and today's festival. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        setLanguage(resolveLanguage(appContext));
        try {
            festival = Festival.today(appContext);
        } catch (Throwable t) {
            festival = null;
        }
    }

    /**
     * Reads "lang" (fa, en, ar, ru or auto; Persian by default) and "theme" (dark, light or
     * system; dark by default) from the triprecng preferences, and sets the palette to match.
     */
    public static void loadSettings(Context context) {
        if (appContext == null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        setLanguage(resolveLanguage(context));
        lightTheme = resolveLight(context);
        ViewFactory.applyPalette(lightTheme);
    }

    /** The stored language with "auto" resolved against the head unit's locale. */
    public static String resolveLanguage(Context context) {
        String lang = AppUtils.getPrefs(context).getString("lang", "fa");
        if (!"auto".equals(lang))
            return "fa".equals(lang) || "ar".equals(lang) || "ru".equals(lang) ? lang : "en";
        String system = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return "fa".equals(system) || "ar".equals(system) || "ru".equals(system) ? system : "en";
    }

    private static boolean resolveLight(Context context) {
        String theme = AppUtils.getPrefs(context).getString("theme", "dark");
        if ("light".equals(theme))
            return true;
        if (!"system".equals(theme))
            return false;
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_NO;
    }

    /** Sets the language flags and loads its table when it changed. */
    public static synchronized void setLanguage(String lang) {
        language = lang;
        persian = isPersian = "fa".equals(lang);
        arabic = isArabic = "ar".equals(lang);
        rtl = isRtl = persian || arabic;
        if (!lang.equals(tableLanguage)) {
            table = loadTable(appContext, lang);
            tableLanguage = lang;
        }
    }

    /**
     * Reads asset i18n/&lt;lang&gt;.tsv: one "english TAB translation" a line, with \n, \t and \\
     * escaped. A missing asset gives an empty table.
     */
    public static HashMap<String, String> loadTable(Context context, String lang) {
        HashMap<String, String> map = new HashMap<>();
        if (context == null || "en".equals(lang))
            return map;
        try (InputStream in = context.getAssets().open("i18n/" + lang + ".tsv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab <= 0)
                    continue;
                map.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
            }
        } catch (Throwable ignored) {
        }
        return map;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Lays the activity's window out right-to-left or left-to-right and gives it the page colour. */
    public static void applyScreenSettings(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        activity.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(AppUtils.colorBackground));
    }

    /** Re-reads the language after the picker stored it; the caller recreates the activity. */
    public static void applyLocale(Context context) {
        setLanguage(resolveLanguage(context));
    }

    /**
     * Re-reads the theme after the picker stored it. True when the resolved light/dark differs
     * from lightAtCreate, the value the activity was built with.
     */
    public static boolean needsRecreate(Context context, boolean lightAtCreate) {
        loadSettings(context);
        return lightTheme != lightAtCreate;
    }

    /** True when the resolved language (which under "auto" follows the head unit) is not startLanguage. */
    public static boolean localeChanged(Context context, String startLanguage) {
        return !resolveLanguage(context).equals(startLanguage);
    }

    /** The text for an English key in the current language, or the key itself. */
    public static String translate(String key) {
        if (key == null)
            return null;
        String value = table.get(key);
        return value != null ? value : key;
    }

    public static String localize(String key) {
        return translate(key);
    }

    public static String text(String key) {
        return translate(key);
    }

    public static String tr(String key) {
        return translate(key);
    }

    /** The translated pattern filled in with Latin digits (the Persian fonts draw them as Persian). */
    public static String format(String pattern, Object... args) {
        return String.format(Locale.US, translate(pattern), args);
    }

    public static String formatText(String pattern, Object... args) {
        return format(pattern, args);
    }

    public static String translateFormat(String pattern, Object... args) {
        return format(pattern, args);
    }

    /** Under RTL, wraps the text in a left-to-right isolate so signs, units and paths keep their order. */
    public static String isolate(String s) {
        if (!rtl || s == null || s.isEmpty())
            return s;
        return "\u2066" + s + "\u2069";
    }

    public static String bidi(String s) {
        return isolate(s);
    }

    public static String bidiWrap(String s) {
        return isolate(s);
    }

    public static String wrapLtr(String s) {
        return isolate(s);
    }

    public static String wrapNumber(String s) {
        return isolate(s);
    }

    public static String localizeNumber(String s) {
        return isolate(s);
    }

    public static String localizeDigits(String s) {
        return isolate(s);
    }

    public static String localizeMixed(String s) {
        return isolate(s);
    }

    public static String displayText(String s) {
        return isolate(s);
    }

    public static String displayPath(String s) {
        return isolate(s);
    }

    public static String quote(String s) {
        return isolate(s);
    }

    /** A "per" join: "12 Toman" and "kWh" give "12 Toman/kWh". */
    public static String combine(String amount, String unit) {
        return amount + "/" + unit;
    }

    /** The separator between items on one line. */
    public static String separator() {
        return " \u00b7 ";
    }

    public static String lineBreak() {
        return "\n";
    }

    /** ARGB mix: t = 0 gives a, t = 1 gives b. */
    public static int blendColors(int a, int b, float t) {
        float u = Math.max(0f, Math.min(1f, t));
        int alpha = Math.round(((a >>> 24) & 0xFF) * (1 - u) + ((b >>> 24) & 0xFF) * u);
        int red = Math.round(((a >> 16) & 0xFF) * (1 - u) + ((b >> 16) & 0xFF) * u);
        int green = Math.round(((a >> 8) & 0xFF) * (1 - u) + ((b >> 8) & 0xFF) * u);
        int blue = Math.round((a & 0xFF) * (1 - u) + (b & 0xFF) * u);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Sends one command line to the helper (token-guarded, on the loopback port) and returns its
     * one-line reply, or null when it does not answer within timeoutMs. Blocking: background
     * threads only.
     */
    public static String queryHelper(Context context, String command, int timeoutMs) {
        return HelperClient.request(context.getApplicationContext(), command, timeoutMs);
    }

    public static String runHelperCommand(Context context, String command, int timeoutMs) {
        return queryHelper(context, command, timeoutMs);
    }

    /**
     * Takes a "d1" status reply into helperStatus. Other replies leave it unchanged; a missing
     * reply or an error is logged.
     */
    public static void applyHelperReply(String reply) {
        if (reply == null || reply.startsWith("d1 err"))
            DiagLog.log("helper reply: " + reply);
        if (reply == null || !reply.startsWith("d1 ")) return;
        String[] fields = reply.substring(3).trim().split(" ");
        long[] values = new long[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) values[i] = Long.parseLong(fields[i]);
        } catch (NumberFormatException notStatus) {
            // "d1 err ..." and "d1 ok" carry no status.
            return;
        }
        helperStatus = values;
    }

    public static void logReply(String reply) {
        applyHelperReply(reply);
    }

    /** The apps that can show a GPX track at trackUri, each with an intent that grants it read access. */
    public static ArrayList<AppEntry> findTrackApps(Context context, Uri trackUri, ArrayList samples) {
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(trackUri, "application/gpx+xml");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ArrayList<AppEntry> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            if (info.activityInfo == null)
                continue;
            AppEntry entry = new AppEntry();
            entry.icon = info.loadIcon(pm);
            entry.title = String.valueOf(info.loadLabel(pm));
            entry.subtitle = info.activityInfo.packageName;
            Intent intent = new Intent(view);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            entry.intent = intent;
            apps.add(entry);
        }
        return apps;
    }

    /** The folder that the com.bz3.torbemex.tracks provider serves. */
    public static File tracksDir(Context context) {
        File dir = new File(context.getCacheDir(), "tracks");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the points ([0] time ms, [1] latitude, [2] longitude, [3] elevation) as a GPX file
     * in tracksDir and returns its name, the last path segment of its content URI.
     */
    public static String buildTrackFile(Context context, ArrayList<double[]> samples) throws java.io.IOException {
        long start = samples.isEmpty() ? System.currentTimeMillis() : (long) samples.get(0)[0];
        String name = TripExport.gpxFileName(start);
        File out = new File(tracksDir(context), name);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(out, false), StandardCharsets.UTF_8)) {
            writer.write(TripExport.buildGpx(start, samples));
        }
        return name;
    }
}
