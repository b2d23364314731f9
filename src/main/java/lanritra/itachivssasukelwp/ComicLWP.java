package lanritra.itachivssasukelwp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Plays all added animations on one timeline while PLAYING; while IDLE it shows and updates only
 * the current cover page, which may cycle at random.
 */
public class ComicLWP {

    private ArrayList<SVGAnimation> anims = new ArrayList<SVGAnimation>();
    private long elapsedTime = 0;
    private int comicDuration = 0;
    private ANIM_STATE state = ANIM_STATE.IDLE;
    private Paint white = new Paint();
    private int fps = 30;
    private int framePeriod = 1000 / fps;
    private SVGAnimation coverPage = null;
    private Matrix coverPageMatrix = new Matrix();
    private ArrayList<SVGAnimation> coverPages = new ArrayList<SVGAnimation>();
    private int comicWidth;
    private int comicHeight;
    private long coverPageCyclingPeriod = 300000;
    private int coverPagePeriodTimer = 0;
    private boolean isCoverPageCycleMode = true;

    public enum ANIM_STATE {
        IDLE, PLAYING
    }

    public ComicLWP(int width, int height) {

        white.setColor(Color.WHITE);
        this.comicWidth = width;
        this.comicHeight = height;
    }

    public void update(long elapsedTime) {

        if (state == ANIM_STATE.PLAYING) {
            this.elapsedTime += elapsedTime;

            // States are counted before each update, so the comic ends on the update after the
            // last animation reached FINISHED. play() never starts with no animations, so the
            // empty case does not end a running comic.
            int numOfAnimationsFinished = 0;

            for (SVGAnimation animation : anims) {
                if (animation.getState() == SVGAnimation.STATE.FINISHED) {
                    numOfAnimationsFinished++;
                }
                animation.update(elapsedTime);
            }
            if (numOfAnimationsFinished == anims.size()) {
                onComicEnd();
            }
        } else if (state == ANIM_STATE.IDLE) {

            if (isCoverPageCycleMode) {
                // If we are in cover page cycling mode, we cycle through the
                // cover pages randomly
                coverPagePeriodTimer += elapsedTime;
                // The timer is in milliseconds. The default period of 300000 switches the page
                // every five minutes.
                if (coverPagePeriodTimer >= coverPageCyclingPeriod) {
                    int index = SBLiveWallpaper.randomInt(0, coverPages.size() - 1);
                    // With more than one page, keep drawing until the pick differs from the
                    // current page, so every switch shows a new page. With a single page this loop
                    // would never end, so it is skipped.
                    if (coverPages.size() > 1) {
                        while (coverPage == coverPages.get(index)) {
                            index = SBLiveWallpaper.randomInt(0, coverPages.size() - 1);
                        }
                    }
                    if (coverPages.size() > 0) {
                        coverPage = coverPages.get(index);
                    }
                    coverPagePeriodTimer = 0;
                }
            }

            // while idle, the only animation that is updated is the cover page
            if (coverPage != null) {
                coverPage.update(elapsedTime);
            }
        }
    }

    public void draw(Canvas c) {

        c.drawColor(Color.BLACK);
        if (state == ANIM_STATE.IDLE) {

            // while idle, the only animation that is drawn is the cover page
            if (coverPage == null) {
                c.drawText("READY", 200, 300, white);
            } else {
                coverPage.draw(c);
            }
        } else if (state == ANIM_STATE.PLAYING) {

            // do not draw the cover page when the comic is playing
            for (SVGAnimation animation : anims) {
                animation.draw(c);
            }
        }
    }

    public void onComicEnd() {
        state = ANIM_STATE.IDLE;
        reset();
    }

    public void play() {

        if (anims.size() == 0)
            return;

        // Calls while already playing are ignored, so a running comic is not restarted from zero.
        if (state != ANIM_STATE.PLAYING) {
            reset();
            for (SVGAnimation animation : anims) {
                animation.play();
            }
            state = ANIM_STATE.PLAYING;
        }

    }

    public void reset() {

        // With no animations, nothing is reset, including the elapsed time.
        if (anims.size() == 0)
            return;

        elapsedTime = 0;
        for (SVGAnimation animation : anims) {
            animation.reset();
        }

    }

    public void addAnimation(SVGAnimation anim) {

        // calculate the start time of the animation on the whole comic
        // duration according to the requested starting time stored within the
        // animation object, and depending on the current duration of the comic

        int requestedStartTime = anim.getStartTime();
        anims.add(anim);

        // -1 (start time never set) appends at the current end. Values below -1 overlap the end by
        // that many ms, clamped to 0. Zero or positive times are kept. setStartTime has already
        // truncated negatives toward zero to a multiple of 33, so -500 arrives as -495. With
        // duration 3000 that gives 2505, stored as 2475.
        if (requestedStartTime == -1) {
            // default - appended to end of the comic
            anim.setStartTime(comicDuration);
        } else if (requestedStartTime < -1
                && comicDuration + requestedStartTime >= 0) {
            // offset - appended to end of the comic, minus the offset
            anim.setStartTime(comicDuration + requestedStartTime);
        } else if (requestedStartTime < -1
                && comicDuration + requestedStartTime < 0) {
            // offset - larger than comic duration
            anim.setStartTime(0);
        }

        // increase the duration of the comic depending on the start time and
        // the duration of the animation

        int startTime = anim.getStartTime();
        int animDuration = (int) anim.getDuration();

        // if the animation ends later than the comic ends, we increase the
        // comic duration
        if (startTime + animDuration > comicDuration) {
            // This makes the duration equal to the animation's end. For example, start 2475 plus
            // 990 ms (30 frames) gives 3465.
            comicDuration += (startTime + animDuration) - comicDuration;
        }
    }

    /**
     * Returns the live list, so changes made by the caller change the comic.
     */
    public ArrayList<SVGAnimation> getAnimations() {
        return anims;
    }

    public void addCoverPage(SVGAnimation coverPage) {

        // set the active cover page to be the first coverpage added
        if (this.coverPage == null) {
            this.coverPage = coverPage;
        }

        this.coverPages.add(coverPage);
        // Cover pages loop forever and stay visible while idle or finished.
        coverPage.isLooping = true;
        coverPage.hideWhileIdle = false;
        coverPage.hideWhenFinished = false;
        coverPage.play();
    }

    public void setComicDuration(int comicDuration) {
        this.comicDuration = comicDuration;
    }

    public int getComicDuration() {
        return this.comicDuration;
    }

    public void setCoverPageMode(int coverPageMode) {

        // 0 selects cycling. 1..n fixes the nth added page (1-based) and stops cycling. Any other
        // value leaves both the mode and the page unchanged.
        if (coverPageMode == 0) {

            // if the value is 0, we set mode to cycling
            isCoverPageCycleMode = true;
        } else if (coverPageMode > 0 && coverPageMode <= coverPages.size()) {

            // if a valid value is received, set cover page mode to fixed
            coverPage = coverPages.get(coverPageMode - 1);
            isCoverPageCycleMode = false;
        }

    }

    public void setCoverPageCyclingPeriod(long coverPageCyclingPeriod) {
        this.coverPageCyclingPeriod = coverPageCyclingPeriod;
    }
}
