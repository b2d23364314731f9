/*
 * Plays one panel as a list of vector frames, shown in the order given by a sequence of frame
 * indexes, clipped to a rectangle and placed by a matrix. Callers feed time through update, which
 * moves the state from IDLE through SPAWNING and NORMAL to FINISHED, or back to IDLE when looping.
 * Each update picks the active frame and shifts the matrix or bounds for the crawl, pan and swipe
 * effects; draw then paints that frame. Frames and a sequence must be set before update, draw or
 * reset, because these index into them.
 */
package lanritra.itachivssasukelwp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;

public class SVGAnimation {

    // SVG FRAME ARRAY and ANIMATION SEQUENCE
    private ArrayList<SVGFrame> frames = new ArrayList<SVGFrame>();
    /**
     * This is the live clip. It is the caller's own RectF object, which crawl and swipe change in
     * place, while originalBounds keeps the starting rectangle for restoring it.
     */
    private RectF bounds = null;
    private Matrix matrix = new Matrix();
    private float scaleFactorX, scaleFactorY;
    private float width, height, scaledWidth, scaledHeight;
    private RectF originalBounds = new RectF();
    private float swipeLength;
    public static enum STATE {
        IDLE, SPAWNING, NORMAL, FINISHED
    }

    private STATE state = STATE.IDLE;
    private boolean isPlaying = false;
    public boolean hideWhileIdle = true;
    public boolean hideWhenFinished = true;
    private long elapsedTime = 0;
    private int startTime = -1;
    private int activeFrameIndex = 0;
    private SVGFrame activeFrame = null;
    private int frameCount = 0;
    private ArrayList<Integer> sequence = new ArrayList<Integer>();
    private long duration; // = frameCount * framePeriod

    public boolean isLooping = false;

    // FPS
    private int fps = 30;
    /**
     * Integer division gives 33 ms, so a sequence of 30 entries lasts 990 ms.
     */
    private int framePeriod = 1000 / fps;

    // EFFECT AND EFFECT SPEED
    private int effectSpeed;
    private int sdx = 0, sdy = 0, dx = 0, dy = 0;
    private float ox = 0, oy = 0;

    public static enum EFFECT {
        STATIC, CRAWL, PAN, SHAKE, CRAWL_SHAKE,
    }

    private EFFECT effect;

    public static enum DIRECTION {
        UP, DOWN, LEFT, RIGHT
    }

    private DIRECTION effectDirection;

    // SCALE MODE (ZOOM/FIT)
    public static enum SCALE_MODE {
        CENTER, FIT, FILL, STRETCH
    }

    private SCALE_MODE scaleMode = SCALE_MODE.CENTER;
    private boolean cropViewport = false;
    private RectF zoomRect;
    private float zoomOffsetX, zoomOffsetY;

    // SPAWN EFFECT AND SPAWN SPEED
    private int spawnDuration;

    public static enum SPAWN_EFFECT {
        NONE, SLIDE_IN, SLIDE_IN_SHORT, SLIDE_IN_SCREEN, SWIPE
    }

    private SPAWN_EFFECT spawnEffect;
    private DIRECTION spawnDirection;

    // BACKGROUND COLOR
    private int bgColor = Color.GRAY;

    public SVGAnimation(RectF bounds, int width, int height) {

        this.bounds = bounds;
        this.originalBounds.set(bounds);
        this.width = width;
        this.height = height;
        // The viewport must exist before setScaleMode divides by its size. With the full frame as
        // the viewport, the zoom offsets work out to 0.
        this.zoomRect = new RectF(0, 0, width, height);
        this.zoomOffsetX = 0;
        this.zoomOffsetY = 0;
        this.setScaleMode(SCALE_MODE.CENTER);
        // The spawn duration becomes 33 * 3 = 99 ms.
        this.setSpawnEffect(SPAWN_EFFECT.NONE, DIRECTION.RIGHT,
                framePeriod * 3);
        this.setEffect(EFFECT.STATIC, DIRECTION.RIGHT, 3);

        if (frames.size() > 0) {
            activeFrame = frames.get(0);
        }
    }

    public SVGAnimation(RectF bounds, int width, int height, int startTime) {

        this(bounds, width, height);
        setStartTime(startTime);
    }

    public void draw(Canvas c) {

        if ((state == STATE.IDLE && hideWhileIdle)
                || (state == STATE.FINISHED && hideWhenFinished))
            return;

        c.save();
        c.clipRect(bounds);
        // The clip is set before the canvas matrix is replaced, so bounds are applied in the
        // canvas's earlier coordinates; drawColor then fills only that clipped area.
        c.setMatrix(matrix);
        c.drawColor(bgColor);
        // activeFrame is null until a frame has been added.
        activeFrame.draw(c);
        c.restore();

    }

    public void update(long elapsedTime) {

        this.elapsedTime += elapsedTime;

        // NOT STARTED YET
        if (this.elapsedTime <= startTime) {
            state = STATE.IDLE;
        } else { // ELAPSED TIME > START TIME

            // For example, startTime 99 and an accumulated 250 ms give dt = 151.
            int dt = (int) (this.elapsedTime - startTime);

            // ANIMATION IS STILL RUNNING
            if (dt <= duration) {

                // SPAWNING
                if (dt <= spawnDuration) {
                    state = STATE.SPAWNING;
                } else { // NOT SPAWNING
                    // A swipe whose last spawning update came before the spawn end left the bounds
                    // cut, so they are whole again from here on.
                    if (state == STATE.SPAWNING && spawnEffect == SPAWN_EFFECT.SWIPE)
                        bounds.set(originalBounds);
                    state = STATE.NORMAL;
                }

                // frame switch, int division is floor; the first frame period shows entry 0 too
                activeFrame = frames.get(sequence.get(Math.max((dt / framePeriod) - 1, 0)));

            } else { // ANIM HAS REACHED ITS END
                onAnimationEnd();
            }

            // For example, dx 1, speed 3 and scaledWidth 480 give 0.03 * 480 / 30 / 20 = 0.024 px
            // per ms.
            ox = (float) dx * effectSpeed / 100 * scaledWidth / fps / 20;
            oy = (float) dy * effectSpeed / 100 * scaledWidth / fps / 20;

            // setting matrix translation values according to effect speeds
            if (effect == EFFECT.CRAWL || effect == EFFECT.PAN) {

                // setTranslate clears the matrix and it is built from originalBounds each time, so
                // ox * dt is an absolute shift rather than one that adds up; preScale makes the
                // scale apply before the translation.
                matrix.setTranslate((originalBounds.width() - scaledWidth) / 2
                        + originalBounds.left + ox * dt + zoomOffsetX,
                        (originalBounds.height() - scaledHeight) / 2
                                + originalBounds.top + oy * dt + zoomOffsetY);
                matrix.preScale(scaleFactorX, scaleFactorY);
            }

            // changing bounds if required by effect
            if (effect == EFFECT.CRAWL) {
                // CRAWL moves the clip together with the content. PAN moves only the content
                // inside a fixed clip.
                bounds.top = originalBounds.top + (oy * dt);
                bounds.bottom = originalBounds.bottom + (oy * dt);
                bounds.left = originalBounds.left + (ox * dt);
                bounds.right = originalBounds.right + (ox * dt);
            }

            // SPAWNING STATE REQUIRES SPECIAL STUFF
            if (state == STATE.SPAWNING) {

                // bounds are updated according to the ratio of
                // time elapsed
                float ratio = dt / (float) spawnDuration;
                if (spawnEffect == SPAWN_EFFECT.SWIPE) {
                    float curDimSize = ratio * swipeLength;
                    if (spawnDirection == DIRECTION.RIGHT) {
                        // The edge opposite the swipe direction stays fixed and the other edge
                        // grows toward the full swipeLength.
                        bounds.right = bounds.left + curDimSize;
                    } else if (spawnDirection == DIRECTION.LEFT) {
                        bounds.left = bounds.right - curDimSize;
                    } else if (spawnDirection == DIRECTION.UP) {
                        bounds.top = bounds.bottom - curDimSize;
                    } else if (spawnDirection == DIRECTION.DOWN) {
                        bounds.bottom = bounds.top + curDimSize;
                    }
                }
            }
        }
    }

    private void onAnimationEnd() {
        // put all animation end handlers here
        if (!isLooping) {
            state = STATE.FINISHED;
        } else { // loop mode

            reset();
            state = STATE.IDLE;
        }
    }

    public void play() {
        // Only getIsPlaying reads this flag; update advances time whether or not it is set.
        isPlaying = true;
    }

    public void pause() {
        isPlaying = false;
    }

    public void stop() {
        isPlaying = false;
        reset();
    }

    public void reset() {

        activeFrameIndex = 0;
        // This throws if no frames were added. The bounds are restored because swipe and crawl
        // change them in place.
        activeFrame = frames.get(activeFrameIndex);
        elapsedTime = 0;
        state = STATE.IDLE;
        ox = 0;
        oy = 0;
        bounds.set(originalBounds);
    }

    /** ******************** FRAME STUFF ***************** */

    public void addFrame(SVGFrame frame) {
        if (frames.size() == 0) {
            // The first frame added becomes active, so draw has something to paint before the
            // first update.
            activeFrame = frame;
        }
        frames.add(frame);
    }

    public void addFrames(ArrayList<SVGFrame> newFrames) {
        for (SVGFrame frame : newFrames) {
            frames.add(frame);
        }

        if (frames.size() > 0) {
            // The active frame goes back to frame 0 even when frames were already present.
            activeFrame = frames.get(0);
        }
    }

    public void setFrames(ArrayList<SVGFrame> newFrames) {
        // The caller's list is kept, not copied. An empty list leaves the active frame as it was.
        this.frames = newFrames;
        if (frames.size() > 0) {
            activeFrame = frames.get(0);
        }
    }

    public void setSequence(ArrayList<Integer> sequence) {
        this.sequence = sequence;
        this.frameCount = sequence.size();
        // Duration is computed only here, so 10 entries give 330 ms; later changes to the caller's
        // list do not update it.
        this.duration = sequence.size() * framePeriod;
    }

    public void addSequence(ArrayList<Integer> addedSequence) {
        for (Integer number : addedSequence) {
            sequence.add(number);
        }
        this.frameCount = sequence.size();
        this.duration = sequence.size() * framePeriod;
    }

    public void setDefaultSequence() {

        // This reads frames.size(), so it must come after the frames are added; each frame then
        // plays once, in order.
        sequence.clear();
        for (int i = 0; i < frames.size(); i++) {
            sequence.add(i);
        }
        this.frameCount = sequence.size();
        this.duration = sequence.size() * framePeriod;
    }

    public ArrayList<Integer> getSequence() {
        return sequence;
    }

    public int getFrameCount() {
        // This counts frames, while the frameCount field holds the sequence length.
        return frames.size();
    }

    /** ************* getters and setters *********** */

    public void setStartTime(int time) {
        // The time is rounded toward zero to a multiple of 33: 100 gives 99, -100 gives -99 and -1
        // gives 0.
        this.startTime = (time / framePeriod) * framePeriod;
    }

    public int getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return this.duration;
    }

    public boolean getIsPlaying() {
        return isPlaying;
    }

    public STATE getState() {
        return this.state;
    }

    public void setCropViewport(boolean crop) {
        this.cropViewport = crop;
    }

    public boolean getCropViewport() {
        return cropViewport;
    }

    public RectF getBoundingRectangle() {
        return bounds;
    }

    public void setViewport(RectF vP) {
        // The viewport is kept by reference, and setScaleMode recomputes the scale factors and
        // offsets for it.
        this.zoomRect = vP;
        setScaleMode(scaleMode);
    }

    public void setScaleMode(SCALE_MODE scaleMode) {
        this.scaleMode = scaleMode;

        if (scaleMode == SCALE_MODE.CENTER) {
            scaleFactorX = 1;
            scaleFactorY = 1;
        } else if (scaleMode == SCALE_MODE.FIT) {

            // For example, bounds of 200x100 and a 480x800 viewport give min(0.417, 0.125) =
            // 0.125, so the whole viewport fits.
            scaleFactorX = Math.min(bounds.width() / zoomRect.width(),
                    bounds.height() / zoomRect.height());
            scaleFactorY = scaleFactorX;
        } else if (scaleMode == SCALE_MODE.FILL) {
            // FILL takes the larger ratio, 0.417 in the same example, so the viewport covers the
            // bounds and the clip cuts off the overflow.
            scaleFactorX = Math.max(bounds.width() / zoomRect.width(),
                    bounds.height() / zoomRect.height());
            scaleFactorY = scaleFactorX;
        } else if (scaleMode == SCALE_MODE.STRETCH) {
            scaleFactorX = bounds.width() / zoomRect.width();
            scaleFactorY = bounds.height() / zoomRect.height();
        }

        scaledWidth = width * scaleFactorX;
        scaledHeight = height * scaleFactorY;

        // This moves the viewport's centre onto the centre of the bounds. For example, width 480
        // and a viewport at left 100 with width 200 give (240 - 100 - 100) * scale = 40 * scale.
        zoomOffsetX = (width / 2 - zoomRect.width() / 2 - zoomRect.left)
                * scaleFactorX;
        zoomOffsetY = (height / 2 - zoomRect.height() / 2 - zoomRect.top)
                * scaleFactorY;

        setMatrix();
    }

    private void setMatrix() {

        matrix.reset();
        // This uses the current bounds. For example, bounds 200 wide and a scaledWidth of 60 give
        // a left margin of (200 - 60) / 2 = 70.
        matrix.setTranslate(
                (bounds.width() - scaledWidth) / 2 + bounds.left + zoomOffsetX,
                (bounds.height() - scaledHeight) / 2 + bounds.top
                        + zoomOffsetY);
        matrix.preScale(scaleFactorX, scaleFactorY);
    }

    public void setEffect(EFFECT effect, DIRECTION effectDirection,
                          int effectSpeed) {

        this.effect = effect;
        this.effectDirection = effectDirection;
        this.effectSpeed = effectSpeed;

        int sign = 1;

        // PAN reverses the sign, so PAN RIGHT sets dx to -1; one direction means only one of dx
        // and dy is non-zero.
        if (effect == EFFECT.PAN)
            sign = -1;
        dx = 0;
        dy = 0;

        if (effectDirection == DIRECTION.DOWN) {
            dy = sign * 1;
        }
        if (effectDirection == DIRECTION.UP) {
            dy = sign * (-1);
        }
        if (effectDirection == DIRECTION.LEFT) {
            dx = sign * (-1);
        }
        if (effectDirection == DIRECTION.RIGHT) {
            dx = sign * 1;
        }
    }

    public void setSpawnEffect(SPAWN_EFFECT spawnEffect,
                               DIRECTION spawnDirection, int spawnDuration) {

        this.spawnEffect = spawnEffect;
        this.spawnDirection = spawnDirection;
        this.spawnDuration = spawnDuration;

        sdx = 0;
        sdy = 0;
        if (spawnDirection == DIRECTION.DOWN)
            sdy = 1;
        if (spawnDirection == DIRECTION.UP)
            sdy = -1;
        if (spawnDirection == DIRECTION.LEFT)
            sdx = -1;
        if (spawnDirection == DIRECTION.RIGHT)
            sdx = 1;

        // A duration under one frame becomes 99 ms, and the next step rounds down to whole frames:
        // 100 gives 99 and 50 gives 33.
        if (spawnDuration < framePeriod) {
            this.spawnDuration = framePeriod * 3;
        }

        this.spawnDuration = (this.spawnDuration / framePeriod) * framePeriod;

        setSwipeLength();
    }

    private void setSwipeLength() {

        // The length is set only for SWIPE and comes from the full original size, so a ratio of 1
        // shows the whole panel.
        if (spawnEffect == SPAWN_EFFECT.SWIPE) {

            if (spawnDirection == DIRECTION.LEFT
                    || spawnDirection == DIRECTION.RIGHT) {
                swipeLength = originalBounds.width();
            }

            if (spawnDirection == DIRECTION.UP
                    || spawnDirection == DIRECTION.DOWN) {
                swipeLength = originalBounds.height();
            }
        }
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }
}
