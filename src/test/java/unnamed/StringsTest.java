package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torbemex.Launcher;
import com.torbemex.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Language choice, the translation tables and format strings. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[a-zA-Z%]");

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Back to the default language, so later tests in this JVM do not inherit one. */
    @After
    public void restoreDefaultLanguage() {
        AppUtils.getPrefs(app()).edit().clear().commit();
        Strings.loadSettings(app());
    }

    /** Setting > Language > العربية: the stored code, the Arabic text, RTL, and a missing key falls back. */
    @Test
    public void languagePickedInSettingTranslatesAndTurnsRtl() {
        MainActivity main = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        main.showTab(5);
        // Nothing stored yet: Persian, and the Language row says so.
        assertEquals("fa", Strings.language);
        assertTrue(Launcher.texts(main.getWindow().getDecorView()).contains(MainActivity.languageLabel("fa")));
        new SettingsClickListener(main.settings, 16).onClick(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(2); // fa, en, ar, ru, auto
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ar", AppUtils.getPrefs(app()).getString("lang", null));
        assertEquals("ar", Strings.language);
        assertTrue(Strings.rtl && Strings.isRtl && Strings.arabic && !Strings.persian);
        String setting = Strings.translate("Setting");
        assertEquals("\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a", setting); // الإعدادات
        assertEquals("No such text 42", Strings.localize("No such text 42"));

        // The screen built after the recreate is in Arabic, laid out right to left.
        Activity again = Launcher.launch(new Intent().putExtra("view_only", true));
        View decor = again.getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.getLayoutDirection());
        assertTrue(Launcher.texts(decor).contains(setting));
    }

    /** "auto" follows the head unit's language, and a change of it is noticed. */
    @Test
    @Config(qualifiers = "ru")
    public void autoFollowsSystemLanguage() {
        AppUtils.getPrefs(app()).edit().putString("lang", "auto").commit();
        Strings.loadSettings(app());
        assertEquals("ru", Strings.language);
        assertFalse(Strings.rtl);
        assertTrue(Strings.text("Setting").matches("[\\p{IsCyrillic} ]+"));

        RuntimeEnvironment.setQualifiers("fa");
        assertTrue(Strings.localeChanged(app(), "ru"));
        Strings.loadSettings(app());
        assertEquals("fa", Strings.language);
        assertTrue(Strings.rtl && Strings.persian);

        RuntimeEnvironment.setQualifiers("de");
        Strings.loadSettings(app());
        assertEquals("en", Strings.language);
        assertEquals("Setting", Strings.translate("Setting"));
    }

    /**
     * A positional pattern keeps its arguments and Latin digits in each language; RTL isolates
     * numbers; dates use the language's calendar with Latin digits.
     */
    @Test
    public void formatKeepsPlaceholdersAndDigits() {
        Locale before = Locale.getDefault();
        long nowruz = 1742558400000L; // 2025-03-21 12:00 UTC, 1 Farvardin 1404
        String[] langs = {"fa", "ar", "ru"};
        String[] dates = {"1404/01/01", "21 \u0645\u0627\u0631\u0633 2025", "21 \u043c\u0430\u0440\u0442\u0430 2025"};
        try {
            for (int i = 0; i < 3; i++) {
                String lang = langs[i];
                Locale.setDefault(new Locale(lang));
                AppUtils.getPrefs(app()).edit().putString("lang", lang).commit();
                Strings.loadSettings(app());
                String s = Strings.format("%1$d trips, %2$s km", 1234, "56.7");
                assertFalse(lang, s.contains("trips") || s.contains("%"));
                assertTrue(lang + ": " + s, s.contains("1234") && s.contains("56.7"));
                assertEquals(s, Strings.formatText("%1$d trips, %2$s km", 1234, "56.7"));
                assertEquals(s, Strings.translateFormat("%1$d trips, %2$s km", 1234, "56.7"));
                assertEquals(Strings.rtl ? "\u2066-12.5%\u2069" : "-12.5%", Strings.isolate("-12.5%"));
                assertEquals(dates[i], new DateFormatter(i == 0 ? "yyyy/MM/dd" : "d MMMM yyyy").format2(nowruz));
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Every entry of every table has exactly the placeholders of its English key. */
    @Test
    public void tablePlaceholdersMatchKeys() {
        for (String lang : new String[] {"fa", "ar", "ru"}) {
            Map<String, String> table = Strings.loadTable(app(), lang);
            assertTrue(lang + " table too small", table.size() > 300);
            for (Map.Entry<String, String> e : table.entrySet()) {
                String key = e.getKey(), value = e.getValue();
                assertFalse(lang + " empty: " + key, value.trim().isEmpty());
                assertEquals(lang + ": " + value, specs(key), specs(value));
                assertEquals(lang + " stray %: " + value, count(key), count(value));
            }
        }
    }

    /** The placeholders: numbered ones in any order, the others in their order. */
    private static List<String> specs(String s) {
        List<String> numbered = new ArrayList<>(), plain = new ArrayList<>();
        Matcher m = SPEC.matcher(s);
        while (m.find()) (m.group(1) != null ? numbered : plain).add(m.group());
        Collections.sort(numbered);
        plain.addAll(numbered);
        return plain;
    }

    private static long count(String s) {
        return s.chars().filter(c -> c == '%').count();
    }
}
