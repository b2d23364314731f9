/*
 * Checks the settings activity, the boot receiver, the name-based resource look-ups shared by the
 * service and the settings activity, randomInt and the DEBUG overlay. Ad requests are checked
 * through the log entries they leave under the AdController and AppBrain tags.
 */
package lanritra.itachivssasukelwp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.Set;

/** The settings screen, the boot notification, look-ups by name and DEBUG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsScreenStoresTheChoicesAndBackAsksForAnInterstitial() {
        LiveWallpaperSettings settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
        PreferenceCategory category = (PreferenceCategory) settings.findPreference("main_preference_category");
        // Exactly three preferences in a fixed order, the mode list first.
        assertEquals(3, category.getPreferenceCount());
        assertEquals("cover_page_cycling_period", category.getPreference(1).getKey());
        assertEquals("animation_setting", category.getPreference(2).getKey());
        ListPreference mode = (ListPreference) category.getPreference(0);
        assertEquals("cover_page_mode", mode.getKey());
        // The list writes through to the shared preferences the wallpaper reads.
        mode.setValue("3");
        assertEquals("3", WallpaperTest.prefs().getString("cover_page_mode", null));

        // Back asks for an interstitial, seen as an AppBrain log entry, and still finishes the
        // activity.
        settings.onBackPressed();
        assertFalse(ShadowLog.getLogsForTag("AppBrain").isEmpty());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bootBroadcastAsksForANotification() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, which must be idled before the log is
        // read.
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("AdController").isEmpty());
    }

    @Test
    public void lookUpsByNameGiveTheAppsValuesOrTheDefaults() {
        SBLiveWallpaper service = Robolectric.setupService(SBLiveWallpaper.class);
        LiveWallpaperSettings settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
        String[] modes = {"0", "1", "2", "3", "4", "5"};
        assertEquals("Comic Live Wallpaper", service.getStringResource("application_name"));
        assertEquals("Comic Live Wallpaper", settings.getStringResource("application_name"));
        assertArrayEquals(modes, service.getStringArrayResource("cover_page_mode_values"));
        assertArrayEquals(modes, settings.getStringArrayResource("cover_page_mode_values"));
        assertEquals(5, service.getStringArrayResourceCount("cover_page_cycling_period_names"));
        assertEquals(5, settings.getStringArrayResourceCount("cover_page_cycling_period_names"));

        // A missing name gives an empty string, false, 0 or an empty array instead of an error; a
        // string resource read as a boolean also gives false.
        assertEquals("", service.getStringResource("missing"));
        assertEquals("", settings.getStringResource("missing"));
        assertFalse(service.getBooleanResource("application_name"));
        assertFalse(settings.getBooleanResource("missing"));
        assertEquals(0, service.getIntegerResource("missing"));
        assertEquals(0, settings.getIntegerResource("missing"));
        assertEquals(0, service.getColorResource("missing"));
        assertEquals(0, service.getStringArrayResourceCount("missing"));
        assertEquals(0, settings.getStringArrayResourceCount("missing"));
        assertEquals(0, service.getIntegerArrayResource("missing").length);
        assertEquals(0, service.getBitmaps("missing").length);
        assertEquals(0, service.getBitmapsArray("missing", "missing").length);

        Set<Integer> ints = new HashSet<>(), floats = new HashSet<>();
        // 200 draws make it very likely that every possible value appears; randomInt(2, 3)
        // includes both bounds, and the float form over 2.9–4.9 gives only 2, 3 and 4.
        for (int i = 0; i < 200; i++) {
            ints.add(SBLiveWallpaper.randomInt(2, 3));
            floats.add(SBLiveWallpaper.randomInt(2.9f, 4.9f));
        }
        assertEquals(Set.of(2, 3), ints);
        assertEquals(Set.of(2, 3, 4), floats);
    }

    @Test
    public void debugDrawsOneWhiteLinePerEntryUntilCleared() {
        Bitmap screen = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        // Each entry is drawn as "name: value" in white at x 20, the first baseline at y 200 and
        // each next one 20 px lower.
        DEBUG.add("fps", 30);
        DEBUG.add("state", ComicLWP.ANIM_STATE.IDLE);
        DEBUG.draw(new Canvas(screen));
        assertTrue(screen.sameAs(Host.text(screen, 0, new String[] {"fps: 30", "state: IDLE"}, 20, 200, 20)));

        // Erasing first removes the earlier lines; after clear nothing is drawn, so the bitmap
        // must equal a blank one.
        screen.eraseColor(0);
        DEBUG.clear();
        DEBUG.draw(new Canvas(screen));
        assertTrue(screen.sameAs(Host.text(screen, 0, new String[0], 0, 0, 0)));
    }
}
