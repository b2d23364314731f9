package lanritra.itachivssasukelwp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts the wallpaper as the Android system does and runs the engine's own frame loop. */
class Host {
    static final int W = 1080, H = 1920;
    final SBLiveWallpaper service = Robolectric.setupService(SBLiveWallpaper.class);
    SBLiveWallpaper.LwpEngine engine;

    Host start(boolean preview) {
        ShadowEngine.preview = preview;
        ShadowEngine.screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        engine = (SBLiveWallpaper.LwpEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
        engine.onVisibilityChanged(true);
        return this;
    }

    /** Runs n frames of the engine's loop (one every 33 ms on the main looper). */
    Host frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        return this;
    }

    /** Runs the frame loop while the Loader parses the comic on its own thread. */
    Host loaded() {
        long end = System.currentTimeMillis() + 120_000;
        while (!isLoaded() && System.currentTimeMillis() < end) {
            frames(1);
        }
        return this;
    }

    boolean isLoaded() {
        return ReflectionHelpers.getField(engine, "mIsLoaded");
    }

    void touch(int x, int y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static int pixel(int x, int y) {
        return ShadowEngine.screen.getPixel(x, y);
    }

    /** A copy of the bitmap with only the given white text drawn on the given background. */
    static Bitmap text(Bitmap like, int background, String[] lines, int x, int y, int spacing) {
        Bitmap expected = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        expected.eraseColor(background);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int i = 0; i < lines.length; i++) {
            new Canvas(expected).drawText(lines[i], x, y + i * spacing, white);
        }
        return expected;
    }
}
