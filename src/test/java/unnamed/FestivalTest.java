package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbemex.Launcher;
import com.torbemex.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The festival days: the date lookup in the Persian calendar, the greeting in the title bar and
 * its dialog, and the festive dress of This Trip that follows the day. The app's packages are
 * instrumented so that their wall clock follows the test's clock (SystemClock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", instrumentedPackages = {"com.torbemex", "unnamed"})
public class FestivalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        TripDatabase.instance = null;
        AppUtils.getPrefs(app).edit().putInt("terms_accepted", 1).commit();
        Strings.festival = null;
    }

    private static long noon(int year, int month, int day) {
        return LocalDateTime.of(year, month, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String keyOn(int year, int month, int day) {
        Festival f = Festival.forDate(noon(year, month, day));
        return f == null ? null : f.key;
    }

    /**
     * Each festival on its day (Nowruz for its first four days), none on ordinary days, and
     * Chaharshanbe-Suri on the Tuesday before the year's last Wednesday, which moves with the year.
     */
    @Test
    public void festivalOfTheDay() {
        assertEquals("nowruz", keyOn(2025, 3, 21));
        assertEquals("nowruz", keyOn(2025, 3, 24));
        assertNull(keyOn(2025, 3, 25));
        assertEquals("sizdah-bedar", keyOn(2025, 4, 2));
        assertEquals("ferdowsi", keyOn(2025, 5, 15));
        assertEquals("mehregan", keyOn(2025, 10, 2));
        assertEquals("hafez", keyOn(2025, 10, 12));
        assertEquals("yalda", keyOn(2025, 12, 21));
        assertNull(keyOn(2025, 12, 22));
        assertEquals("sadeh", keyOn(2026, 1, 30));
        assertNull(keyOn(2025, 6, 1));
        // 1404 began on a Friday: the eve of its last Wednesday was Tuesday 18 March, not the week before.
        assertEquals("chaharshanbe-suri", keyOn(2025, 3, 18));
        assertNull(keyOn(2025, 3, 11));
        // 1403 began on a Wednesday (20 March 2024): the last Wednesday of 1402 was 13 March.
        assertEquals("chaharshanbe-suri", keyOn(2024, 3, 12));
        assertNull(keyOn(2024, 3, 19));
        assertEquals(Strings.translate("Yalda Night"), new Festival("yalda").displayName());
    }

    private static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * On a festival day the title bar greets the user; a tap shows the dialog with the
     * picture, the greeting and the about text. On an ordinary day there is no greeting.
     */
    @Test
    public void greetingOpensTheHolidayDialog() throws Exception {
        SystemClock.setCurrentTimeMillis(noon(2025, 12, 21));
        Strings.init(app);
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        assertEquals(View.VISIBLE, a.greetingText.getVisibility());
        assertEquals(TripUtils.holidayGreeting(Strings.festival), a.greetingText.getText().toString());
        a.greetingText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        List<String> texts = Launcher.texts(root);
        assertTrue(texts.toString(), texts.contains(TripUtils.holidayGreeting(new Festival("yalda"))));
        assertTrue(texts.toString(), texts.contains(Strings.translate(
                "The longest night of the year, at the end of Azar: pomegranates, watermelon, poems and family.")));
        boolean picture = false;
        for (View v : all(root, new ArrayList<>())) {
            picture |= v instanceof ImageView && ((ImageView) v).getDrawable() instanceof HolidayGlyphDrawable
                    && v.getWidth() > 0;
        }
        assertTrue("the festival's picture", picture);
        Launcher.png(root, "HolidayDialog.png");

        SystemClock.setCurrentTimeMillis(noon(2026, 6, 1));
        Strings.init(app);
        MainActivity plain = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        assertEquals(View.GONE, plain.greetingText.getVisibility());
    }

    /**
     * This Trip wears the festival's picture and pattern on the day; the next day the ticker
     * finds no festival and the screen is rebuilt with the plain colours and no greeting.
     */
    @Test
    public void dressFollowsTheDay() throws Exception {
        SystemClock.setCurrentTimeMillis(noon(2025, 12, 21));
        Strings.init(app);
        List<Activity> created = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        MainActivity a = (MainActivity) Launcher.launch(new Intent().putExtra("view_only", true));
        a.tabViews[0].performClick();
        Drawable dress = a.tripPanel.root.getBackground();
        assertTrue(dress instanceof LayerDrawable);
        LayerDrawable layers = (LayerDrawable) dress;
        assertTrue(layers.getDrawable(0) instanceof HolidayBadgeDrawable);
        assertTrue(layers.getDrawable(1) instanceof HolidayGlyphDrawable);
        Launcher.png(a.getWindow().getDecorView(), "FestivalTripPanel.png");

        SystemClock.setCurrentTimeMillis(noon(2025, 12, 22));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Strings.festival);
        MainActivity next = (MainActivity) created.get(created.size() - 1);
        assertNotSame(a, next);
        assertEquals(View.GONE, next.greetingText.getVisibility());
        next.tabViews[0].performClick();
        assertTrue(next.tripPanel.root.getBackground() instanceof GradientDrawable);
    }
}
