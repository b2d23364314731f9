package lanritra.itachivssasukelwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, which Robolectric lacks: the system's wallpaper manager tells an engine whether
 * it is a preview and gives it a surface. Here the surface draws on the Bitmap {@link #screen}.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    static boolean preview;
    static Bitmap screen;

    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    };

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }
}
