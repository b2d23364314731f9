/*
 * Runs the whole wallpaper through Host and ShadowEngine: the service and its engine start as the
 * system starts them, and the engine's own frame loop runs on the main looper in 33 ms steps.
 * Every check reads pixels of the bitmap the surface draws on. Preferences are written before or
 * during a run through prefs(), and fields the screen cannot show are read by reflection.
 */
package lanritra.itachivssasukelwp;

import static org.junit.Assert.*;
import static lanritra.itachivssasukelwp.Host.pixel;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The wallpaper as the host starts it, through its own frame loop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowEngine.class)
public class WallpaperTest {
    // the fills of the placeholder frames in src/main/assets/xml
    static final int COVER1 = 0xffc62828, LOADING_BAR = 0xff37474f, COVER2 = 0xff1565c0,
            COVER4 = 0xff2e7d32, COVER5 = 0xfff9a825, COVER6 = 0xff6a1b9a, PREVIEW = 0xffef6c00,
            PANEL_1A = 0xff90a4ae, PANEL_1 = 0xffe53935, PANEL_2 = 0xff8e24aa,
            PANEL_7 = 0xfff4511e;
    static final List<Integer> OTHER_COVERS = Arrays.asList(COVER2, COVER4, COVER5, COVER6);

    static SharedPreferences prefs() {
        // The same file the app opens by name, in private mode, so values written here reach the
        // engine and the settings screen.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(SBLiveWallpaper.SHARED_PREFS_NAME, 0);
    }

    @Test
    public void serviceAsksForANotificationAndItsEngineReadsThePreferences() {
        // Written before the engine is created, and mTouchActive follows it.
        prefs().edit().putBoolean("animation_setting", true).commit();
        Host host = new Host();
        assertFalse(ShadowLog.getLogsForTag("AdController").isEmpty());
        assertTrue(((SBLiveWallpaper.LwpEngine) host.service.onCreateEngine()).mTouchActive);
    }

    @Test
    public void loadingScreenSplitsTheBarsAtTheShareOfFilesParsed() {
        List<Runnable> loader = new ArrayList<>();
        // The loader's task is kept in this list instead of running, so the first screen is caught
        // mid-load.
        ShadowPausedAsyncTask.overrideExecutor(loader::add);
        Host host = new Host().start(false);
        // 8 of 112 files parsed (cover1 and loading bar): 7 %, split at x = 1080 * 8 / 112 = 77
        Bitmap top = Bitmap.createBitmap(ShadowEngine.screen, 0, 0, Host.W, Host.H / 3);
        assertTrue(top.sameAs(Host.text(top, Color.BLACK, new String[] {"LOADING... 7%"}, 20, 460, 0)));
        // The bar splits at x 77: pixel 76 still has the cover fill, 77 the bar's.
        assertEquals(COVER1, pixel(76, 960));
        assertEquals(LOADING_BAR, pixel(77, 960));
        assertEquals(Color.BLACK, pixel(540, 1300));

        // Running the kept task on the test thread completes the load, and drawFrame then shows
        // the cover across the full width.
        loader.get(0).run();
        host.engine.drawFrame();
        assertEquals(COVER1, pixel(1000, 960));
    }

    @Test
    public void comicLoadsEveryFrameAndThenShowsTheCoverPage() {
        Host host = new Host().start(false).loaded().frames(1);
        // All 112 files parsed give 15 animations and 5 cover pages; (20, 455), where the loading
        // text was, is black again.
        assertEquals(112, (int) ReflectionHelpers.getField(host.engine, "mLoadProgress"));
        ComicLWP comic = ReflectionHelpers.getField(host.engine, "mComic");
        assertEquals(15, comic.getAnimations().size());
        assertEquals(5, ((List<?>) ReflectionHelpers.getField(comic, "coverPages")).size());
        assertEquals(Color.BLACK, pixel(20, 455));
        assertEquals(COVER1, pixel(540, 960));
    }

    @Test
    public void idleCoverPageLoopsInTheMiddleThirdOnBlack() {
        Host host = new Host().start(false).loaded();
        List<Integer> leftEdges = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            host.frames(1);
            // y 639 and y 1280 lie just outside the middle third of 1920.
            assertEquals(Color.BLACK, pixel(540, Host.H / 3 - 1));
            assertEquals(Color.BLACK, pixel(540, Host.H * 2 / 3));
            int x = 0;
            while (pixel(x, 960) != COVER1) {
                x++;
            }
            leftEdges.add(x);
        }
        // Three or more edges show movement, and the first edge recurring later shows a loop.
        assertTrue(leftEdges.stream().distinct().count() >= 3);
        assertTrue(leftEdges.subList(1, 8).contains(leftEdges.get(0)));
    }

    @Test
    public void savedFixedCoverPageShowsOnceLoadedAndStays() {
        // After 20 more frames, 660 ms, the same page shows, so a fixed page ignores the 100 ms
        // period.
        prefs().edit().putString("cover_page_mode", "3").putString("cover_page_cycling_period", "100").commit();
        Host host = new Host().start(false).loaded().frames(1);
        assertEquals(COVER4, pixel(540, 960));
        host.frames(20);
        assertEquals(COVER4, pixel(540, 960));
    }

    @Test
    public void aSurfaceChangeLoadsTheComicAgainAtTheNewSizeWithTheSavedCoverPage() {
        prefs().edit().putString("cover_page_mode", "3").commit();
        Host host = new Host().start(false).loaded();
        // A 1920 × 1080 surface reloads the comic; the cover centre moves to (960, 540), and y 350
        // lies above the middle third, which starts at 360.
        ShadowEngine.screen = Bitmap.createBitmap(Host.H, Host.W, Bitmap.Config.ARGB_8888);
        host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, Host.H, Host.W);
        host.loaded().frames(1);
        assertEquals(COVER4, pixel(960, 540));
        assertEquals(Color.BLACK, pixel(960, 350));
    }

    @Test
    public void cyclingShowsAnotherCoverPageEachSavedPeriodAndFollowsAChange() {
        // Ten frames, 330 ms, pass one 300 ms period, so another cover must show, and ten more
        // must change it again.
        prefs().edit().putString("cover_page_mode", "0").putString("cover_page_cycling_period", "300").commit();
        Host host = new Host().start(false).loaded().frames(1);
        assertEquals(COVER1, pixel(540, 960));
        host.frames(10);
        int second = pixel(540, 960);
        assertTrue(OTHER_COVERS.contains(second));
        host.frames(10);
        assertNotEquals(second, pixel(540, 960));

        prefs().edit().putString("cover_page_mode", "5").commit();
        host.frames(20);
        assertEquals(COVER6, pixel(540, 960));
    }

    @Test
    public void touchAtTheCentrePlaysThePanelsThenTheCoverPageReturns() {
        Host host = new Host().start(false).loaded().frames(1);
        // A touch 75 px off the centre on both axes still counts; 76 px in the next test does not.
        host.touch(Host.W / 2 + 75, Host.H / 2 - 75);
        host.frames(1);
        assertEquals(PANEL_1A, pixel(270, 314));
        assertEquals(Color.BLACK, pixel(270, 960));
        host.frames(9);
        assertEquals(PANEL_1, pixel(270, 314));
        assertEquals(PANEL_2, pixel(270, 960));
        host.frames(35);
        assertEquals(PANEL_7, pixel(540, 960));
        host.frames(45);
        // The top-left pixel is gray while the comic plays and black once it has ended and the
        // cover is back.
        assertEquals(Color.GRAY, pixel(5, 5));
        host.frames(10);
        assertEquals(Color.BLACK, pixel(5, 5));
        assertEquals(COVER1, pixel(540, 960));
    }

    @Test
    public void touchOutsideTheSquareOrWithTouchDisabledDoesNothing() {
        Host host = new Host().start(false).loaded().frames(1);
        host.touch(Host.W / 2 + 76, Host.H / 2);
        host.frames(3);
        assertEquals(Color.BLACK, pixel(5, 5));

        // With animation_setting true, even a touch at the exact centre starts nothing.
        prefs().edit().putBoolean("animation_setting", true).commit();
        host.touch(Host.W / 2, Host.H / 2);
        host.frames(3);
        assertEquals(Color.BLACK, pixel(5, 5));
        assertEquals(COVER1, pixel(540, 960));
    }

    @Test
    public void previewShowsItsFrameFullScreenWithoutLoading() {
        Host host = new Host().start(true).frames(3);
        assertEquals(PREVIEW, pixel(540, 960));
        assertEquals(Color.BLACK, pixel(5, 5));
        assertEquals(Color.BLACK, pixel(20, 455));
        // A preview parses one file, shows it full screen and draws no loading text.
        assertEquals(1, (int) ReflectionHelpers.getField(host.engine, "mLoadProgress"));
    }
}
