/*
 * Runs the wallpaper as a scripted session rather than as checks: start, wait for the load, show
 * the cover, touch, play to the end, switch to preview, then open the settings screen. After each
 * stage save writes the current screen as a PNG and say prints a line, so the order of calls is
 * the order of the run.
 */
package lanritra.itachivssasukelwp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): runs the wallpaper in Robolectric as the Android system would, and
 * saves each screen under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowEngine.class)
public class StartWallpaper {

    @Test
    public void run() throws IOException {
        Host host = new Host();
        say("service created, engine given a " + Host.W + " x " + Host.H + " surface and made visible");
        host.start(false);
        save(ShadowEngine.screen, "1-loading");
        // loaded keeps running frames until the engine reports it is loaded, for at most two
        // minutes.
        host.loaded();
        say("comic loaded: " + host.engine.getClass().getSimpleName() + " parsed "
                + org.robolectric.util.ReflectionHelpers.getField(host.engine, "mLoadProgress") + " SVG files");
        host.frames(2);
        save(ShadowEngine.screen, "2-cover");
        say("touch at the centre");
        host.touch(Host.W / 2, Host.H / 2);
        host.frames(30);
        save(ShadowEngine.screen, "3-playing");
        int frames = 30;
        // Thirty frames have already run, so counting starts there; the top-left pixel turns
        // opaque black once the comic has ended, and 1000 frames caps the wait.
        while (Host.pixel(5, 5) != 0xff000000 && frames < 1000) {
            host.frames(1);
            frames++;
        }
        say("the comic played to its end after " + frames + " frames (" + frames * 33 + " ms)");
        save(ShadowEngine.screen, "4-cover-again");
        say("the same engine shown as a preview");
        // isPreview now returns true, and the surface change that follows is the same call start
        // makes, so the engine sets itself up again with that flag.
        ShadowEngine.preview = true;
        host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, Host.W, Host.H);
        host.frames(2);
        save(ShadowEngine.screen, "5-preview");
        say("settings screen opened");
        Activity settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
        View view = settings.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        save(shot, "6-settings");
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        new java.io.File("target/screens").mkdirs();
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved target/screens/" + name + ".png");
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
