/*
 * Checks the comic engine's rules on single frames, animations and a bare ComicLWP, without the
 * wallpaper service. parse feeds SVG text through a SAX reader into an SVGDataHandler, and anim
 * wraps one parsed frame in an SVGAnimation whose sequence repeats that frame. draw renders an
 * animation or a whole comic into a fresh bitmap, and red measures where fully red pixels landed.
 * Each test drives time with update calls in milliseconds and compares state, bounds or pixels
 * with worked values.
 */
package lanritra.itachivssasukelwp;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import lanritra.itachivssasukelwp.SVGAnimation.DIRECTION;
import lanritra.itachivssasukelwp.SVGAnimation.EFFECT;
import lanritra.itachivssasukelwp.SVGAnimation.SCALE_MODE;
import lanritra.itachivssasukelwp.SVGAnimation.SPAWN_EFFECT;
import lanritra.itachivssasukelwp.SVGAnimation.STATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

/** The rules of ComicLWP, SVGAnimation and SVGDataHandler, and the SVG parsing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicRulesTest {

    /** Parses SVG text the way the engine's parseSVGFile does. */
    static SVGFrame parse(String svg) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        SVGDataHandler handler = new SVGDataHandler();
        // The handler must be attached before parse, and getFrame is read only after parse
        // returns, since the frame is built up from the SAX callbacks.
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(svg)));
        return handler.getFrame();
    }

    /** An animation of a red shape d in a width x height viewport, frames repeated n times. */
    static SVGAnimation anim(RectF bounds, int width, int height, String d, int n) throws Exception {
        SVGAnimation anim = new SVGAnimation(bounds, width, height);
        anim.addFrame(parse("<svg width='" + width + "px' height='" + height + "px'>"
                + "<path fill='#FF0000' d='" + d + "'/></svg>"));
        // Every entry is index 0 of the single frame, so n entries give n steps of it; the tests
        // expect 33 ms per entry, so n = 30 lasts 990 ms.
        anim.setSequence(new ArrayList<>(Collections.nCopies(n, 0)));
        return anim;
    }

    static Bitmap draw(int width, int height, Object drawable) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Anything that is not an SVGAnimation is cast to ComicLWP, so any other type throws
        // ClassCastException.
        if (drawable instanceof SVGAnimation) {
            ((SVGAnimation) drawable).draw(canvas);
        } else {
            ((ComicLWP) drawable).draw(canvas);
        }
        return bitmap;
    }

    /** The box of the pixels drawn fully red. */
    static Rect red(Bitmap bitmap) {
        // The box starts inverted, which Rect.union treats as empty, so the first red pixel
        // replaces it; with no red pixel the inverted box is returned. Only exact Color.RED
        // counts, so anti-aliased edge pixels stay out.
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == Color.RED) {
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return box;
    }

    @Test
    public void svgDataHandlerReadsPxSizesFillsAndOpacityWithDefaults() throws Exception {
        SVGFrame frame = parse("<svg xmlns='http://www.w3.org/2000/svg' width='40px' height='30px'>"
                + "<path d='M0,0h10v10h-10z'/>"
                + "<path fill='#FF0000' opacity='0.5' d='M20,0 h10 v10 h-10 z'/></svg>");
        // Sizes in px are read as whole pixels, and a path with no fill attribute paints black.
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));
        assertEquals(Color.BLACK, bitmap.getPixel(5, 5));
        // Opacity 0.5 on a red fill leaves alpha 127 with no green mixed in.
        assertEquals(127, Color.alpha(bitmap.getPixel(25, 5)));
        assertEquals(0, Color.green(bitmap.getPixel(25, 5)));

        // A unitless width and a fractional height are accepted too; 30.5 becomes 30.
        frame = parse("<svg width='40' height='30.5'><path fill='none' d='M0,0h40v30h-40z'/>"
                + "<path fill='#f00' d='M 0 0 L 10 0 L 10 10 L 0 10 Z'/>"
                + "<path fill='rgb(0, 0, 255)' d='M20,0h10v10h-10z'/></svg>");
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
        bitmap.eraseColor(Color.TRANSPARENT);
        frame.draw(new Canvas(bitmap));
        // Three-digit hex and rgb() notation are read; the unfilled path leaves (35, 20)
        // transparent.
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(25, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(35, 20));
        // An svg element without a width gives width 0.
        assertEquals(0, parse("<svg><path d='M0,0h1v1z'/></svg>").getWidth());
    }

    @Test
    public void startTimesAreRoundedAppendedOrOverlappedAndSetTheComicDuration() throws Exception {
        ComicLWP comic = new ComicLWP(200, 100);
        RectF bounds = new RectF(0, 0, 200, 100);
        SVGAnimation first = anim(bounds, 50, 50, "M0,0h50v50h-50z", 30);
        assertEquals(990, first.getDuration());
        comic.addAnimation(first);
        // The first animation in an empty comic starts at 0, and the comic lasts as long as it
        // does.
        assertEquals(0, first.getStartTime());
        assertEquals(990, comic.getComicDuration());

        SVGAnimation atTime = new SVGAnimation(bounds, 50, 50, 100);
        // Start times are rounded to a multiple of 33 ms: 100 / 33 ≈ 3.03, so 3 × 33 = 99.
        assertEquals(99, atTime.getStartTime());
        comic.addAnimation(atTime);
        assertEquals(99, atTime.getStartTime());
        // No frame was added to this animation, so ending at 99 it leaves the comic at 990.
        assertEquals(990, comic.getComicDuration());

        SVGAnimation overlapping = anim(bounds, 50, 50, "M0,0h50v50h-50z", 30);
        // A negative start counts back from the comic's end: 990 − 500 = 490, rounded to 15 × 33 =
        // 495, and the comic now ends at 495 + 990 = 1485.
        overlapping.setStartTime(-500);
        comic.addAnimation(overlapping);
        assertEquals(495, overlapping.getStartTime());
        assertEquals(1485, comic.getComicDuration());

        SVGAnimation tooFarBack = new SVGAnimation(bounds, 50, 50, -5000);
        comic.addAnimation(tooFarBack);
        // Counting 5000 ms back from 1485 would go below zero, so the start is held at 0.
        assertEquals(0, tooFarBack.getStartTime());

        SVGAnimation appended = anim(bounds, 50, 50, "M0,0h50v50h-50z", 3);
        // The default sequence replaces the three repeated entries; the test expects one 33 ms
        // entry for the one frame.
        appended.setDefaultSequence();
        assertEquals(33, appended.getDuration());
        comic.addAnimation(appended);
        // With no start time set, the animation is appended at the end, 1485, which moves the end
        // to 1518.
        assertEquals(1485, appended.getStartTime());
        assertEquals(1518, comic.getComicDuration());
    }

    @Test
    public void scaleModesPlaceTheViewportInTheBounds() throws Exception {
        // A 50 × 10 band at y 20–30 of a 50 × 50 viewport in 200 × 100 bounds, by mode ordinal: 0
        // keeps scale 1, centred at (75, 25); 1 scales by the smaller ratio 2; 2 scales by the
        // larger ratio 4, so 200 × 200 shifted up 50 puts the band at y 30–70; 3 scales x by 4 and
        // y by 2.
        Rect[] expected = {new Rect(75, 45, 125, 55), new Rect(50, 40, 150, 60),
                new Rect(0, 30, 200, 70), new Rect(0, 40, 200, 60)};
        for (SCALE_MODE mode : SCALE_MODE.values()) {
            SVGAnimation anim = anim(new RectF(0, 0, 200, 100), 50, 50, "M0,20h50v10h-50z", 1);
            // Never updated, the animation stays idle and would draw nothing unless hiding while
            // idle is off.
            anim.hideWhileIdle = false;
            anim.setScaleMode(mode);
            assertEquals(mode.name(), expected[mode.ordinal()], red(draw(200, 100, anim)));
        }
    }

    @Test
    public void crawlMovesTheBoundsAndPanMovesTheContentTheOtherWay() throws Exception {
        // 50 % speed of a 200 px wide viewport: 1/6 px a ms, 33 px after 198 ms
        SVGAnimation crawl = anim(new RectF(100, 0, 300, 100), 200, 100, "M0,0h100v100h-100z", 10);
        crawl.setStartTime(0);
        crawl.setEffect(EFFECT.CRAWL, DIRECTION.RIGHT, 50);
        crawl.update(198);
        // Crawl moves the bounds themselves, 100 + 33 = 133, and the shape goes with them.
        assertEquals(133, crawl.getBoundingRectangle().left, 0.01);
        assertEquals(new Rect(133, 0, 233, 100), red(draw(400, 100, crawl)));

        SVGAnimation pan = anim(new RectF(100, 0, 300, 100), 200, 100, "M0,0h100v100h-100z", 10);
        pan.setStartTime(0);
        pan.setEffect(EFFECT.PAN, DIRECTION.RIGHT, 50);
        pan.update(198);
        // Pan keeps the bounds at 100 and shifts the content 33 px left, so the shape spans 67–167
        // and is clipped to start at 100.
        assertEquals(100, pan.getBoundingRectangle().left, 0.01);
        assertEquals(new Rect(100, 0, 167, 100), red(draw(400, 100, pan)));

        crawl.reset();
        // reset returns the crawled bounds to those given at construction.
        assertEquals(new RectF(100, 0, 300, 100), crawl.getBoundingRectangle());
    }

    @Test
    public void swipeRevealsTheBoundsInProportionToTheSpawnTime() throws Exception {
        SVGAnimation right = anim(new RectF(0, 0, 300, 90), 300, 90, "M0,0h300v90h-300z", 10);
        right.setStartTime(0);
        // The reveal works out as a 99 ms spawn: after 33 ms, 300 × 33 / 99 = 100 px show, after
        // 66 ms 200 px.
        right.setSpawnEffect(SPAWN_EFFECT.SWIPE, DIRECTION.RIGHT, 100);
        right.update(33);
        assertEquals(STATE.SPAWNING, right.getState());
        assertEquals(new RectF(0, 0, 100, 90), right.getBoundingRectangle());
        right.update(33);
        assertEquals(new RectF(0, 0, 200, 90), right.getBoundingRectangle());
        // At 132 ms the spawn is over, the state is NORMAL and the full bounds show.
        right.update(66);
        assertEquals(STATE.NORMAL, right.getState());
        assertEquals(new RectF(0, 0, 300, 90), right.getBoundingRectangle());

        SVGAnimation up = anim(new RectF(0, 0, 300, 90), 300, 90, "M0,0h300v90h-300z", 10);
        up.setStartTime(0);
        up.setSpawnEffect(SPAWN_EFFECT.SWIPE, DIRECTION.UP, 99);
        up.update(33);
        // Swiping up reveals from the bottom: 90 × 33 / 99 = 30 px, so the top is 60.
        assertEquals(new RectF(0, 60, 300, 90), up.getBoundingRectangle());
    }

    @Test
    public void animationsHideBeforeStartAndAfterEndUnlessToldAndLoopsRestart() throws Exception {
        SVGAnimation anim = anim(new RectF(0, 0, 50, 50), 50, 50, "M0,0h50v50h-50z", 2);
        anim.setStartTime(33);
        // With a start of 33, one 33 ms step still leaves the animation IDLE, and it draws nothing
        // while idle.
        anim.update(33);
        assertEquals(STATE.IDLE, anim.getState());
        assertEquals(0, draw(50, 50, anim).getPixel(25, 25));
        anim.update(33);
        assertEquals(Color.RED, draw(50, 50, anim).getPixel(25, 25));
        anim.update(66);
        // By 132 ms the 33 ms start plus two 33 ms entries, ending at 99, is over: FINISHED and
        // hidden by default.
        assertEquals(STATE.FINISHED, anim.getState());
        assertEquals(0, draw(50, 50, anim).getPixel(25, 25));
        anim.hideWhenFinished = false;
        // With hideWhenFinished off, the last frame shows again without another update.
        assertEquals(Color.RED, draw(50, 50, anim).getPixel(25, 25));

        anim.reset();
        anim.isLooping = true;
        // A looping animation past its end goes back to IDLE rather than FINISHED, then spawns
        // again.
        anim.update(132);
        assertEquals(STATE.IDLE, anim.getState());
        anim.update(66);
        assertEquals(STATE.SPAWNING, anim.getState());

        anim.reset();
        anim.update(40);
        // A single 40 ms step, unlike the 33 ms one above, already passes the 33 ms start.
        assertEquals(Color.RED, draw(50, 50, anim).getPixel(25, 25));
    }

    @Test
    public void comicPlaysOnceToItsEndThenShowsTheCoverPage() throws Exception {
        ComicLWP comic = new ComicLWP(50, 50);
        // With no animations and no cover page, play still yields a black screen.
        comic.play();
        assertEquals(Color.BLACK, draw(50, 50, comic).getPixel(25, 25));
        SVGAnimation cover = anim(new RectF(0, 0, 50, 50), 50, 50, "M0,0h50v50h-50z", 1);
        comic.addCoverPage(cover);
        SVGAnimation panel = anim(new RectF(0, 0, 50, 50), 50, 50, "M0,0h10v10h-10z", 2);
        comic.addAnimation(panel);

        comic.play();
        comic.update(33);
        // While playing, the screen the panel leaves uncovered is gray; the 10 × 10 panel does not
        // reach (25, 25).
        assertEquals(Color.GRAY, draw(50, 50, comic).getPixel(25, 25));
        comic.update(33);
        // This second play does not restart the run: the 66 ms panel is FINISHED at 99 ms.
        comic.play();
        comic.update(33);
        assertEquals(STATE.FINISHED, panel.getState());
        // The finishing step shows black; only the next one brings back the red cover and resets
        // the panel to IDLE.
        assertEquals(Color.BLACK, draw(50, 50, comic).getPixel(25, 25));
        comic.update(33);
        assertEquals(Color.RED, draw(50, 50, comic).getPixel(25, 25));
        assertEquals(STATE.IDLE, panel.getState());
    }

    @Test
    public void coverPageModeFixesAPageIgnoresUnknownModesAndCyclesToAnother() throws Exception {
        ComicLWP comic = new ComicLWP(50, 50);
        int[] colors = {Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int color : colors) {
            // The 1 × 1 shape leaves the centre pixel showing each page's background colour.
            SVGAnimation page = anim(new RectF(0, 0, 50, 50), 50, 50, "M0,0h1v1h-1z", 1);
            page.setBgColor(color);
            comic.addCoverPage(page);
        }
        comic.setCoverPageCyclingPeriod(100);
        // Mode 2 picks the second page added, green, and keeps it through 1000 ms, ten cycling
        // periods.
        comic.setCoverPageMode(2);
        comic.update(1000);
        assertEquals(Color.GREEN, draw(50, 50, comic).getPixel(25, 25));
        // Mode 4 matches none of three pages, so it is ignored and green stays.
        comic.setCoverPageMode(4);
        comic.update(1000);
        assertEquals(Color.GREEN, draw(50, 50, comic).getPixel(25, 25));

        // Mode 0 cycles: each 100 ms period shows a page other than the one before.
        comic.setCoverPageMode(0);
        for (int i = 0; i < 10; i++) {
            int before = draw(50, 50, comic).getPixel(25, 25);
            comic.update(100);
            assertNotEquals(before, draw(50, 50, comic).getPixel(25, 25));
        }
    }
}
