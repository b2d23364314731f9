/*
 * Runs a live wallpaper that plays an animated comic built from SVG frame files in the app's
 * assets. The service creates one LwpEngine per wallpaper instance. On each surface change the
 * engine builds a new ComicLWP sized to the surface and shows a cover-and-loading-bar screen, and
 * the first change in non-preview mode also starts a background Loader that parses the frame
 * folders into SVGAnimation panels and cover pages. drawFrame drives a self-reposting handler
 * loop, about 33 ms per step, that calls update and then draw while the wallpaper is visible.
 * Shared preferences set the cover page mode, the cycling period, and whether a touch at the
 * screen centre plays the comic.
 */
package lanritra.itachivssasukelwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.Leadbolt.AdController;

import lanritra.itachivssasukelwp.SVGAnimation.SCALE_MODE;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Besides the engine factory, holds helpers that look up resources by name at run time and fall
 * back to empty or zero values when a lookup fails.
 */
public class SBLiveWallpaper extends WallpaperService {
	/**
	 * Name of the preferences file that the engine opens and listens to.
	 */
	public static final String SHARED_PREFS_NAME = "LiveWallpaperPrefs";

    @Override
    public void onCreate() {
        super.onCreate();
		// Runs once per service creation, before any engine exists, and sets the ad controller to
		// work asynchronously before it loads its notification.
		AdController myController = new AdController(this.getApplicationContext(), "YOUR_LEADBOLT_SECTION_ID");
		myController.setAsynchTask(true);
		myController.loadNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call returns a separate engine, so every engine has its own comic, loader and
        // preference listener.
        return new LwpEngine();
    }

	/**
	 * getIdentifier yields 0 for an unknown name, and getString then throws; the empty catch turns
	 * that into the empty string.
	 */
	public String getStringResource(String name){
		String value = "";
		try{
			value = getResources().getString(getResources().getIdentifier(name, "string", getPackageName()));
		}
		catch(Exception e){}
		return value;
	}
	
	/**
	 * The result is true only when the looked-up string is exactly "true"; a missing resource
	 * reads as "" and so gives false.
	 */
	public boolean getBooleanResource(String name){
		boolean result = false;
		try{
			String res = getStringResource(name);
			if(res.equals("true")){
				result = true;
			}
			else{
				result = false;
			}
		}
		catch(Exception e){}
		return result;
	}
	
	/**
	 * Returns 0 both for a missing resource and for one whose value is 0, so callers cannot tell
	 * them apart.
	 */
	public int getIntegerResource(String name){
		int value = 0;
		try{
			value = getResources().getInteger(getResources().getIdentifier(name, "integer", getPackageName()));
		}
		catch(Exception e){}
		return value;
	}


	/**
	 * A missing color resource gives 0, which reads as fully transparent black.
	 */
	public int getColorResource(String name){
		int color = 0;
		try{
			color = getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
		}
		catch(Exception e){}
		return color;
	}

	/**
	 * Returns an empty array on any failure, so callers can loop over the result without a null
	 * check.
	 */
	public String[] getStringArrayResource(String name){
		String[] values = {};
		try{
			values = getResources().getStringArray(getResources().getIdentifier(name, "array", getPackageName()));
		}
		catch(Exception e){}
		return values;
	}

	public int[] getIntegerArrayResource(String name){
		int[] values = {};
		try{
			values = getResources().getIntArray(getResources().getIdentifier(name, "array", getPackageName()));
		}
		catch(Exception e){}
		return values;
	}
	
	/**
	 * Both ends are inclusive: Math.random() is below 1, so scaling by (max - min + 1) and
	 * truncating gives 0 to max - min. For min 2 and max 3 the result is 2 or 3.
	 */
	public static int randomInt(int min, int max){
		return (int)(Math.random() * ((max - min) + 1)) + min;
	}
	
	/**
	 * Truncates both bounds toward zero before picking, so (1.9f, 3.7f) picks from 1 to 3
	 * inclusive.
	 */
	public static int randomInt(float a, float b){
		int aInt = (int) a;
		int bInt =  (int) b;
		return aInt + (int)(Math.random() * ((bInt - aInt) + 1));
	}

	/**
	 * Each name in the string array is decoded as a drawable of the same name, in array order; an
	 * empty or missing array gives an empty result.
	 */
	public Bitmap[] getBitmaps(String key){
		String[] bitmapNames = getStringArrayResource(key);
		Bitmap[] bitmaps;
		if(bitmapNames.length == 0){
			bitmaps = new Bitmap[0];
		}
		else{
			bitmaps = new Bitmap[bitmapNames.length];
			for(int i = 0; i < bitmapNames.length; i++){
				bitmaps[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(bitmapNames[i], "drawable", getPackageName()));
			}
		}
		return bitmaps;
	}

	/**
	 * Builds names by appending 1 to count to the prefix, so prefix "frame" with count 3 decodes
	 * frame1, frame2 and frame3. A missing count resource reads as 0 and gives an empty array.
	 */
	public Bitmap[] getBitmapsArray(String prefix_key, String count_key){
		String itemPrefix = getStringResource(prefix_key);
		int itemCount = getIntegerResource(count_key);

		Bitmap[] bitmaps = new Bitmap[itemCount];
		for(int i = 0; i < itemCount; i++){
			bitmaps[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier( (itemPrefix + (i + 1)) , "drawable", getPackageName()));
		}
		return bitmaps;
	}

	public int getStringArrayResourceCount(String key){
		String[] strArray = getStringArrayResource(key);
		return strArray.length;
	}



    /**
     * All callbacks here and the Loader's onPostExecute run on the thread that owns the handlers;
     * only initComic runs on the Loader's worker thread.
     */
    class LwpEngine extends Engine
	implements SharedPreferences.OnSharedPreferenceChangeListener{
        
		/**
		 * mDrawLWP is posted on this handler by drawFrame and updateFrame, which remove any
		 * pending post first so at most one draw waits at a time.
		 */
		private final Handler mHandler = new Handler();
        private final Runnable mDrawLWP = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
		private final Handler mUpdateHandler = new Handler();
		private final Runnable mUpdateLWP = new Runnable() {
			public void run() {
				updateFrame();
			}
		};
		
        /**
         * Set by onVisibilityChanged and cleared when the surface goes; the draw loop reposts
         * itself only while this is true.
         */
        private boolean mVisible;
        private int mCanvasWidth = 0;
        private int mCanvasHeight = 0;
        private boolean mIsInitialised = false;
        /**
         * A 150-pixel square at the canvas centre that onTouchEvent tests; preInitComic sets it
         * from the canvas size.
         */
        private Rect mTouchArea = new Rect();
        private SVGFrame mPreviewSVGFrame = null;
        private Matrix mPreviewSVGFrameMatrix = new Matrix();
        /**
         * Counts SVG files parsed, including failed ones, for the loading screen; preInitComic
         * resets it to 0.
         */
        private int mLoadProgress = 0;
        /**
         * Switches update and draw from the loading screen to the comic; set in
         * Loader.onPostExecute.
         */
        private boolean mIsLoaded = false;
        private Paint white = new Paint();
        
        private SVGAnimation mPreviewModeAnimation;
        
        /**
         * Replaced on every surface change by preInitComic; a Loader compares it to its own comic
         * to find out that this happened.
         */
        private ComicLWP mComic;
        /**
         * Read from the "animation_setting" preference; when false, a touch in mTouchArea plays
         * the comic.
         */
        boolean mTouchActive;
        
        /**
         * Both are created only outside preview mode, and the update and draw loading-screen
         * branches use them without a null check.
         */
        private SVGAnimation 
        	mAnim_LoadingBar,
        	mAnim_Cover1;



		/**
		 * With integer division both periods are 1000 / 30 = 33 ms, slightly more than 30 frames a
		 * second once drawing time is added.
		 */
		static final int FPS = 30;
		static final int FRAME_PERIOD = 1000 / FPS; // in milliseconds  -- fixed update period
        static final int DRAW_PERIOD = 1000 / FPS; // draw timer
		private int mDrawPeriod = 0;

		/**
		 * Keeps a second Loader from starting while one is running; onPostExecute clears it.
		 */
		private boolean mLoaderStarted = false;


		/**
		 * Registered in the constructor and unregistered in onDestroy, so the listener lives as
		 * long as the engine.
		 */
		private SharedPreferences mPrefs;

        LwpEngine() {
        	//------ RETRIEVE SHARED PREFERENCES
			mPrefs = getSharedPreferences(SBLiveWallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
        	mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Applies the stored values once at start. mIsInitialised is still false here, so only
			// mTouchActive takes effect; the cycling period and mode reach mComic when loading has
			// finished (Loader.onPostExecute) and on later changes.
			onSharedPreferenceChanged(mPrefs, null);

        	}
        

        /**
         * Must run after mCanvasWidth and mCanvasHeight are set, since every rectangle here and
         * the touch square are derived from them.
         */
        private void preInitComic(){
        	// The loading bar counts this comic's files from the start.
        	mLoadProgress = 0;
        	mComic = new ComicLWP(mCanvasWidth, mCanvasHeight);
        	if(isPreview() == false){
        		RectF rect = null;
        		ArrayList<Integer> sequence = null;

        		// Both loading-screen animations share the middle third of the screen; on a
        		// 1920-pixel-high canvas that is y 640 to 1280.
        		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
        		mAnim_Cover1 = new SVGAnimation(rect, 540, 303);
        		parseAndAddFramesToAnimation("xml/cover1", mAnim_Cover1);
        		mAnim_Cover1.setScaleMode(SCALE_MODE.FILL);
        		// Four entries of 1 give the sequence 0, 1, 2, 3, so each frame shows for one
        		// step.
        		int pattern1[] = {1, 1, 1, 1};
        		sequence = generateRepeatingSequence(pattern1);
        		mAnim_Cover1.setSequence(sequence);
        		mAnim_Cover1.isLooping = true;
        		mAnim_Cover1.hideWhileIdle = false;
        		mAnim_Cover1.hideWhenFinished = false;
        		mAnim_Cover1.play();

        		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
        		mAnim_LoadingBar = new SVGAnimation(rect, 540, 303);
        		parseAndAddFramesToAnimation("xml/loading bar", mAnim_LoadingBar);
        		mAnim_LoadingBar.setScaleMode(SCALE_MODE.FILL);
        		int pattern2[] = {1, 1, 1, 1};
        		sequence = generateRepeatingSequence(pattern2);
        		mAnim_LoadingBar.setSequence(sequence);
        		mAnim_LoadingBar.isLooping = true;
        		mAnim_LoadingBar.hideWhileIdle = false;
        		mAnim_LoadingBar.hideWhenFinished = false;
        		mAnim_LoadingBar.play();
        		
        		
        		
        	}
        	else{
        		RectF rect = null;
        		
        		rect = new RectF(0, 0, mCanvasWidth, mCanvasHeight);
        		// The preview animation fills the whole canvas, and no Loader is started for it in
        		// onSurfaceChanged.
        		mPreviewModeAnimation = new SVGAnimation(rect, 540, 960);
        		parseAndAddFramesToAnimation("xml/preview", mPreviewModeAnimation);
        		mPreviewModeAnimation.setScaleMode(SCALE_MODE.FILL);
        		mPreviewModeAnimation.setBgColor(Color.BLACK);
        		mPreviewModeAnimation.setDefaultSequence();
        		mPreviewModeAnimation.isLooping = true;
        		mPreviewModeAnimation.hideWhileIdle = false;
        		mPreviewModeAnimation.hideWhenFinished = false;
        		mPreviewModeAnimation.play();
        	}
        	
			//---------------
			int touch_area = 75;
			// For a 1080 by 1920 canvas the square runs from x 465 to 615 and y 885 to 1035.
			mTouchArea.top = (mCanvasHeight / 2) - touch_area;
			mTouchArea.bottom = (mCanvasHeight / 2) + touch_area;
			mTouchArea.left = (mCanvasWidth / 2) - touch_area;
			mTouchArea.right = (mCanvasWidth / 2) + touch_area;
        	white.setColor(Color.WHITE);

        }
        
        /**
         * Runs on the Loader's worker thread and adds to mComic, which preInitComic must have
         * created first. Each panel is a pair of animations on the same rectangle: one from
         * "xml/1a" and one from its own numbered folder.
         */
        private void initComic(){
        	SVGAnimation anim = null;
        	RectF rect = null;
        	String[] xmlNames = {};
        	SVGFrame svgFrame;
        	ArrayList<Integer> sequence = null;
        	//--------------------- PAGE 0 (cover)
        	//-------------------- PAGE 1


        	rect = new RectF(0, 0, mCanvasWidth /2 - 1, mCanvasHeight / 3 - 12);
        	// Left column panels span x 0 to width/2 - 1 and right column panels start at width/2
        	// + 1, leaving a 2-pixel gap. On a 1920-pixel-high canvas the rows run 0 to 628, 646
        	// to 1274 and 1292 to 1920.
        	anim = new SVGAnimation(rect, 380, 320);

        	// The same "xml/1a" folder is parsed again for each panel, so each pass adds its files
        	// to mLoadProgress and yields new SVGFrame objects.
        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//--------------- 
        	rect = new RectF(0, 0, mCanvasWidth /2 - 1, mCanvasHeight / 3 - 12);
        	anim = new SVGAnimation(rect, 380, 320);
        	xmlNames = getAssetFilenames("xml/1");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setScaleMode(SCALE_MODE.FILL);
        	// Each entry is a frame index, and repeating an index holds that frame longer: 0, 0,
        	// 0, 1, 1, 1, 2, 2, 2 shows each of three frames for three steps.
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(1);
        	sequence.add(1);
        	sequence.add(2);
        	sequence.add(2);
        	sequence.add(2);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	//---------------
        	rect = new RectF(0, mCanvasHeight / 3 + 6, mCanvasWidth /2 - 1, (mCanvasHeight * 2/ 3) - 6);
        	// Panels in lower rows pass a larger fourth constructor argument than those above
        	// them, in the order they are added.
        	anim = new SVGAnimation(rect, 380, 320, 240);

        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(0, mCanvasHeight / 3 + 6, mCanvasWidth /2 - 1, (mCanvasHeight * 2/ 3) - 6);
        	anim = new SVGAnimation(rect, 380, 320, 240);

        	xmlNames = getAssetFilenames("xml/2");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/2/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(1);
        	sequence.add(2);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(0, mCanvasHeight *2 / 3 + 12, mCanvasWidth /2 - 1, mCanvasHeight);
        	anim = new SVGAnimation(rect, 380, 320, 480);

        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(0, mCanvasHeight *2 / 3 + 12, mCanvasWidth /2 - 1, mCanvasHeight);
        	anim = new SVGAnimation(rect, 380, 320, 480);

        	xmlNames = getAssetFilenames("xml/3");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/3/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(1);
        	sequence.add(2);
        	sequence.add(2);
        	sequence.add(3);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);

        	//-------------------- PAGE 2
        	//--------------
        	rect = new RectF(mCanvasWidth / 2 + 1, 0, mCanvasWidth, mCanvasHeight / 3 - 12);
        	// Right column panels pass 580 as source width where the left column passes 380.
        	anim = new SVGAnimation(rect, 580, 320, 720);

        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(mCanvasWidth / 2 + 1, 0, mCanvasWidth, mCanvasHeight / 3 - 12);
        	anim = new SVGAnimation(rect, 580, 320, 720);

        	xmlNames = getAssetFilenames("xml/4");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/4/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(1);
        	sequence.add(2);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(mCanvasWidth / 2 + 1, mCanvasHeight / 3 + 6, mCanvasWidth, (mCanvasHeight * 2 / 3) - 6);
        	anim = new SVGAnimation(rect, 580, 320, 920);

        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(mCanvasWidth / 2 + 1, mCanvasHeight / 3 + 6, mCanvasWidth, (mCanvasHeight * 2 / 3) - 6);
        	anim = new SVGAnimation(rect, 580, 320, 920);

        	xmlNames = getAssetFilenames("xml/5");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/5/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(2);
        	sequence.add(3);
        	sequence.add(4);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(mCanvasWidth / 2 + 1, mCanvasHeight * 2 / 3 + 12, mCanvasWidth, mCanvasHeight);
        	anim = new SVGAnimation(rect, 580, 320, 1100);
        	
        	xmlNames = getAssetFilenames("xml/1a");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/1a/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	anim.setDefaultSequence();
        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//---------------
        	rect = new RectF(mCanvasWidth / 2 + 1, mCanvasHeight * 2 / 3 + 12, mCanvasWidth, mCanvasHeight);
        	anim = new SVGAnimation(rect, 580, 320, 1100);
        	xmlNames = getAssetFilenames("xml/6");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/6/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(2);
        	sequence.add(3);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//-------------------- PAGE 3
        	//-------------
        	rect = new RectF(0, mCanvasHeight / 3 - 10, mCanvasWidth, mCanvasHeight * 2 / 3 + 10);
        	// Pages 3 and 4 use one band across the full width; on a 1920-pixel-high canvas it
        	// runs from y 630 to 1290.
        	anim = new SVGAnimation(rect, 540, 360, 1300);

        	
        	xmlNames = getAssetFilenames("xml/7");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/7/" + s);
        		anim.addFrame(svgFrame);
        	}

  			// Lists frames 0 to 25 once each in order; if the folder holds fewer files, the
  			// indices past its end have no frame.
  			sequence = new ArrayList<Integer>();
  			sequence.add(0);
  			sequence.add(1);
  			sequence.add(2);
  			sequence.add(3);
  			sequence.add(4);
  			sequence.add(5);
  			sequence.add(6);
  			sequence.add(7);
  			sequence.add(8);
  			sequence.add(9);
  			sequence.add(10);
  			sequence.add(11);
  			sequence.add(12);
  			sequence.add(13);
  			sequence.add(14);
  			sequence.add(15);
  			sequence.add(16);
  			sequence.add(17);
  			sequence.add(18);
  			sequence.add(19);
  			sequence.add(20);
  			sequence.add(21);
  			sequence.add(22);
  			sequence.add(23);
  			sequence.add(24);
  			sequence.add(25);
  			anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);
        	//--------
        	rect = new RectF(0, mCanvasHeight / 3 - 10, mCanvasWidth, mCanvasHeight * 2 / 3 + 10);
        	// Added to the comic before setDefaultSequence is called on it, unlike the other
        	// panels.
        	anim = new SVGAnimation(rect, 540, 360, 2000);

        	xmlNames = getAssetFilenames("xml/9");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/9/" + s);
        		anim.addFrame(svgFrame);
        	}

        	anim.hideWhenFinished = false;

        	mComic.addAnimation(anim);
        	anim.setDefaultSequence();

        	anim.setScaleMode(SCALE_MODE.FILL);


        	//-------------------- PAGE 4
        	//--------------
        	rect = new RectF(0, mCanvasHeight / 3 - 10, mCanvasWidth, mCanvasHeight * 2 / 3 + 10);
        	anim = new SVGAnimation(rect, 540, 360, 2000);

        	xmlNames = getAssetFilenames("xml/8");

        	for(String s : xmlNames){
        		svgFrame = parseSVGFile("xml/8/" + s);
        		anim.addFrame(svgFrame);
        	}


        	// Frames 0 to 32 once each, in order.
        	sequence = new ArrayList<Integer>();
        	sequence.add(0);
        	sequence.add(1);
        	sequence.add(2);
        	sequence.add(3);
        	sequence.add(4);
        	sequence.add(5);
        	sequence.add(6);
        	sequence.add(7);
        	sequence.add(8);
        	sequence.add(9);
        	sequence.add(10);
        	sequence.add(11);
        	sequence.add(12);
        	sequence.add(13);
        	sequence.add(14);
        	sequence.add(15);
        	sequence.add(16);
        	sequence.add(17);
        	sequence.add(18);
        	sequence.add(19);
        	sequence.add(20);
        	sequence.add(21);
        	sequence.add(22);
        	sequence.add(23);
        	sequence.add(24);
        	sequence.add(25);
        	sequence.add(26);
        	sequence.add(27);
        	sequence.add(28);
        	sequence.add(29);
        	sequence.add(30);
        	sequence.add(31);
        	sequence.add(32);
        	anim.setSequence(sequence);

        	mComic.addAnimation(anim);
        	anim.setScaleMode(SCALE_MODE.FILL);

        	//-------------------- COVER PAGES
        	loadCoverPages();
        	//--------------------
        }
        
		/**
		 * Uses mAnim_Cover1 from preInitComic as the first cover page, so the cover shown while
		 * loading stays in the comic after loading ends.
		 */
		private void loadCoverPages() {
    		SVGAnimation anim = null;
    		RectF rect = null;
    		ArrayList<Integer> sequence = null;
    		
    		//---------- FINAL
    		
    		mComic.addCoverPage(mAnim_Cover1);
    		
    		//----------
    		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
    		anim = new SVGAnimation(rect, 540, 303);
    		parseAndAddFramesToAnimation("xml/cover2", anim);
    		anim.setScaleMode(SCALE_MODE.FILL);
    		int loopn = 4;
    		int pattern2[] = {1, 1, 1, 1};
    		int frames2[] = {0, 1, 2, 3};
    		// Four rounds of four single-step entries give 16 entries, each a random frame from 0
    		// to 3 that differs from the entry before it.
    		sequence = repeatPatternNTimes(pattern2, frames2, loopn);
    		anim.setSequence(sequence);
    		
    		mComic.addCoverPage(anim);
    		
    		//----------
    		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
    		anim = new SVGAnimation(rect, 540, 303);
    		parseAndAddFramesToAnimation("xml/cover4", anim);
    		anim.setScaleMode(SCALE_MODE.FILL);
    		//----------
    		int pattern[] = {2, 2, 2, 2, 2};
    		// Each of five frames is held for two steps: 0, 0, 1, 1, 2, 2, 3, 3, 4, 4.
    		sequence = generateRepeatingSequence(pattern);

    		anim.setSequence(sequence);

    		mComic.addCoverPage(anim);
    		//----------
    		//---------- FINAL
    		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
    		anim = new SVGAnimation(rect, 540, 303);
    		parseAndAddFramesToAnimation("xml/cover5", anim);
    		anim.setScaleMode(SCALE_MODE.FILL);
    		int frameIndexes[] = {0, 1};
    		// Starts with a run of frame 0 and then alternates runs of frames 1 and 0, each run 2
    		// or 3 entries long.
    		sequence = generateRandomRepeatingSequence(frameIndexes, 2, 3, 15);
    		anim.setSequence(sequence);

    		mComic.addCoverPage(anim);
    		//----------
    		rect = new RectF(0, mCanvasHeight /3, mCanvasWidth, mCanvasHeight * 2 / 3);
    		anim = new SVGAnimation(rect, 540, 303);
    		parseAndAddFramesToAnimation("xml/cover6", anim);
    		// The only cover page that uses FIT rather than FILL.
    		anim.setScaleMode(SCALE_MODE.FIT);
    		int pattern4[] = {1, 1, 1, 1, 1};
    		sequence = generateRepeatingSequence(pattern4);
    		anim.setSequence(sequence);

    		mComic.addCoverPage(anim);
		}
		
		
		/**
		 * Adds frames in the order AssetManager.list returns the names; a missing folder gives no
		 * names and adds no frames.
		 */
		private void parseAndAddFramesToAnimation(String path, SVGAnimation anim){
        	String[] xmlNames = getAssetFilenames(path);
        	for(String s : xmlNames){
        		SVGFrame svgFrame = parseSVGFile(path + "/" + s);
        		anim.addFrame(svgFrame);
        	}
        }
        
        /**
         * Same as parseAndAddFramesToAnimation but returns the frames instead of adding them to an
         * animation.
         */
        private ArrayList<SVGFrame> parseFrames(String path){
        	ArrayList<SVGFrame> framesList = new ArrayList<SVGFrame>();
        	String[] xmlNames = getAssetFilenames(path);
        	for(String s : xmlNames){
        		framesList.add(parseSVGFile(path + "/" + s));
        	}
        	return framesList;
        }
        
        /**
         * Changes the array in place and truncates each product, so 3 scaled by 0.5 becomes 1.
         */
        private void scalePattern(int[] pattern, float scaleFactor){
        	for(int i = 0; i < pattern.length; i++){
        		pattern[i] = (int)(pattern[i] * scaleFactor);
        	}
        		
        }
        
        /**
         * For each of n rounds, each pattern entry picks a random index into frames that differs
         * from the previous pick and adds that frame pattern[j] times.
         */
        private ArrayList<Integer> repeatPatternNTimes(int pattern[], int frames[], int n){
  			ArrayList<Integer> sequence = new ArrayList<Integer>();
  			int prev = -1, newVal = -1;
  			for(int i = 0; i < n; i++){
  				for(int j = 0; j < pattern.length; j++){
  					// newVal and prev both start at -1, so the first pick always runs; later picks
  					// repeat until they differ from the last one.
  					while(newVal == prev){
  						newVal = randomInt(0, frames.length - 1);
  					}
  					prev = newVal;
  					
  					for(int v = 0; v < pattern[j]; v++){
      					sequence.add(frames[newVal]);
      				}
  				}
  			}
  			return sequence;
        }
        
        /**
         * Concatenates n copies of sequence, so (0, 1) with n = 3 gives 0, 1, 0, 1, 0, 1; n of 0
         * or less gives an empty list.
         */
        private ArrayList<Integer> repeatSequenceNTimes(ArrayList<Integer> sequence, int n){
  			ArrayList<Integer> sequence2 = new ArrayList<Integer>();
  			int i = 0, j = 0;
  			for(i = 0; i < n; i++){
  				for(j = 0; j < sequence.size(); j++){
      					sequence2.add(sequence.get(j));
      			}
  			}
  			return sequence2;
        }
        
        /**
         * Adds frames[i] pattern[i] times for each i, so frames {4, 7} with pattern {2, 1} gives
         * 4, 4, 7. pattern needs at least as many entries as frames.
         */
        private ArrayList<Integer> generateRepeatingSequence(int[] frames, int[] pattern){
        	ArrayList<Integer> sequence = new ArrayList<Integer>();
        	for(int i = 0; i < frames.length; i++){
    			for(int v = 0; v < pattern[i]; v++){
					sequence.add(frames[i]);
				}
    		}
        	return sequence;
        }
        
        /**
         * Uses each position as the frame index, so pattern {1, 3} gives 0, 1, 1, 1.
         */
        private ArrayList<Integer> generateRepeatingSequence(int[] pattern){
        	ArrayList<Integer> sequence = new ArrayList<Integer>();
        	for(int i = 0; i < pattern.length; i++){
    			for(int v = 0; v < pattern[i]; v++){
					sequence.add(i);
				}
    		}
        	return sequence;
        }
        
        /**
         * Builds runs of a frame repeated minRepeat to maxRepeat times. The first run uses
         * position 0; each later run uses a randomly picked position different from the previous
         * one, taken from frameIndexArray.
         */
        private ArrayList<Integer> generateRandomRepeatingSequence(int[] frameIndexArray, int minRepeat, int maxRepeat, int numOfFrames){
        	ArrayList<Integer> sequence = new ArrayList<Integer>();
        	
  			int index = 0, newIndex = frameIndexArray.length - 1;
        	int rnd=0;
        	for(int i = 0; i < numOfFrames; i++){
  				if(i < frameIndexArray.length){
  					index = i;
  				}
  				else{
  					// newIndex keeps its last pick between runs, so with two frames the runs
  					// alternate between positions 1 and 0.
  					while(index == newIndex){
  						newIndex = randomInt(0, frameIndexArray.length-1);
  					}
  					index = newIndex;
  				}
  				
  				// Each run of rnd entries also advances i by rnd, plus one more from the outer
  				// loop, so numOfFrames limits i rather than the exact number of entries added.
  				rnd = randomInt(minRepeat, maxRepeat);
  				for(int v = 0; v < rnd; v++){
  					sequence.add(frameIndexArray[index]);
  					i++;
  				}
  				
  			}
        	return sequence;
        }
        
        /**
         * Same as the array version, but the run values are indices 0 to numOfFrames - 1
         * themselves and length bounds the loop counter.
         */
        private ArrayList<Integer> generateRandomRepeatingSequence(int numOfFrames, int minRepeat, int maxRepeat, int length){
        	ArrayList<Integer> sequence = new ArrayList<Integer>();
        	
  			int index = 0, newIndex = numOfFrames-1;
        	int rnd=0;

        	for(int i = 0; i < length; i++){
  				if(i < numOfFrames){
  					index = i;
  				}
  				else{
  					while(index == newIndex){
  						newIndex = randomInt(0, numOfFrames-1);
  					}
  					index = newIndex;
  				}
  				
  				rnd = randomInt(minRepeat, maxRepeat);
  				for(int v = 0; v < rnd; v++){
  					sequence.add(index);
  					i++;
  				}
  				
  			}
        	return sequence;
        }
        
        /**
         * Returns an empty array when listing fails, so callers add no frames for that folder.
         */
        private String[] getAssetFilenames(String path){
    		String[] xmlNames = {}; 
        	try {
				xmlNames = getAssets().list(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return xmlNames;
        }
        
		/**
		 * Returns null when the file cannot be read or parsed. mLoadProgress grows by one either
		 * way, since the count sits after the try block.
		 */
		private SVGFrame parseSVGFile(String filePath){
        	SVGFrame frame = null;
        	
        	// PARSING STUFF
    		SAXParserFactory spf;
			try {
				spf = SAXParserFactory.newInstance();
				// SVGDataHandler reads localName, which only a namespace-aware reader fills in.
				spf.setNamespaceAware(true);

	    		SAXParser sp = spf.newSAXParser();
	    		XMLReader xr = sp.getXMLReader();

	    		/* Create a new ContentHandler and apply it to the XML-Reader */
	    		SVGDataHandler dataHandler = new SVGDataHandler(); 
	    		xr.setContentHandler(dataHandler);

	    		/* Parse the xml-data from the asset file. */
	    		InputStream in = getAssets().open(filePath);
	    		try {
	    			xr.parse(new InputSource(in));
	    		} finally {
	    			// Closing in finally releases the asset stream even when parse throws.
	    			in.close();
	    		}
	    		frame = dataHandler.getFrame();
	    			    		
			} catch (ParserConfigurationException e) {} 
			catch (SAXException e) {} 
			catch (IOException e) {}
			
			// PARSING STUFF - END
			mLoadProgress++;
			
			// A failed parse returns null, which callers pass to addFrame as it is.
			return frame;
        }
        
        /**
         * Preview mode advances nothing here; while loading, only the two loading-screen
         * animations advance.
         */
        public void update(int updatePeriod){
        	if(!isPreview()){
        		if(mIsLoaded){
            		// update components
            		mComic.update(updatePeriod);
            	}else{
    	        	//update loading bar
            		mAnim_Cover1.update(updatePeriod);
            		mAnim_LoadingBar.update(updatePeriod);

            		// The progress fraction is files parsed divided by 112; with 56 files parsed
            		// it is 0.5, and on a 1080-pixel-wide canvas the cover's right edge and the
            		// bar's left edge are both set to 540.
            		float percentage = (float)mLoadProgress / 112;
            		mAnim_Cover1.getBoundingRectangle().right = (int) (mCanvasWidth * percentage);
            		mAnim_LoadingBar.getBoundingRectangle().left = (int) (mCanvasWidth * percentage);
            	}
        	}
        }
        
        /**
         * Draws the comic once loaded, the loading screen before that, and in preview mode only
         * the preview animation.
         */
        public void draw(Canvas c){
        	if(!isPreview()){
	        	if(mIsLoaded){
	        		//draw components
	        		mComic.draw(c);
	        	}else{
	        		//show loading bar
	        		c.drawColor(Color.BLACK);
	        		// The same fraction as in update, as a whole percentage: 28 files parsed gives
	        		// 25.
	        		int percentage = (int) (((float)mLoadProgress / 112)*100);
	        		c.drawText("LOADING... " + percentage + "%", 20, mCanvasHeight/4-20, white);
	        		mAnim_LoadingBar.draw(c);
	            	// Drawn after the loading bar, so the cover sits on top where the two
	            	// rectangles overlap.
	            	mAnim_Cover1.draw(c);
	        	}
        	}
        	else{
        		// The null check covers draws made before the first surface change, when
        		// preInitComic has not run yet.
        		if(mPreviewModeAnimation != null){
        			mPreviewModeAnimation.draw(c);
        		}
        	}
        }


		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Both values are stored as strings and parsed here; the defaults are 300000 and mode
			// 0. The key argument is ignored and all three settings are read on every call.
			long cover_page_cycling_period = Long.parseLong( prefs.getString("cover_page_cycling_period", "300000") );
        	int cover_page_cycle_mode =  Integer.parseInt(prefs.getString("cover_page_mode", "0"));
        	mTouchActive = prefs.getBoolean("animation_setting", false);
			// mComic has no cover pages until loading ends, so the values are only forwarded after
			// initialisation; onPostExecute calls this method again to apply them.
			if(mIsInitialised){
				mComic.setCoverPageCyclingPeriod(cover_page_cycling_period);
        		mComic.setCoverPageMode(cover_page_cycle_mode);
			}
		}

        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

			// Without this the engine receives no onTouchEvent calls.
			setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removing the pending draw stops the loop from touching a destroyed engine.
            mHandler.removeCallbacks(mDrawLWP);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // Becoming visible restarts the self-reposting draw loop; becoming hidden drops the
            // pending draw so nothing is scheduled while hidden.
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawLWP);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // These must be set before preInitComic, which sizes every rectangle and the touch
            // square from them.
            mCanvasWidth = width;
            mCanvasHeight = height;

        	// Runs on every surface change and builds a new mComic sized to the new width and
        	// height, which a new Loader fills; a Loader still running loads again once it ends.
        	preInitComic();
        	
        	//start loading ComicLWP
			if (!mLoaderStarted){
				// In preview mode the flag is set but no Loader runs, so later surface changes in
				// preview never start one.
				mLoaderStarted = true;
				if(!isPreview()){
					mIsLoaded = false;
					Loader loader = new Loader();
					loader.execute();
				}
			}

            // From here on drawFrame updates and draws, and preference changes are forwarded to
            // mComic.
            mIsInitialised = true;
            drawFrame();
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawLWP);
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            // Only redraws; the offsets themselves are not used.
            drawFrame();
        }
        
        // Touch events
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			// The test is inclusive on all four edges of mTouchArea.
			if(x >= mTouchArea.left && x <= mTouchArea.right && y >= mTouchArea.top && y <= mTouchArea.bottom){
				// When the "animation_setting" preference is true, touches do nothing.
				if(mTouchActive == false){
					mComic.play();
				}
			}
		}

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready, and then the frame is
                // skipped.
                c = holder.lockCanvas();
                // Until onSurfaceChanged sets mIsInitialised, a frame is neither updated nor
                // drawn.
                if (c != null && mIsInitialised == true) {
                	update(FRAME_PERIOD);
                    draw(c);
                }
            } finally {
                // Unlocking in finally posts the canvas even if update or draw throws, so the
                // surface is not left locked.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Removing before posting keeps one pending draw at a time even when drawFrame is also
            // called from visibility, surface or offset callbacks.
            mHandler.removeCallbacks(mDrawLWP);
            if (mVisible) {
                mHandler.postDelayed(mDrawLWP, DRAW_PERIOD);
            }
        }

		/**
		 * Advances the state by one step and schedules a draw, without drawing now.
		 */
		void updateFrame(){
			update(FRAME_PERIOD);
			mHandler.removeCallbacks(mDrawLWP);
            if (mVisible) {
                mHandler.postDelayed(mDrawLWP, DRAW_PERIOD);
            }
		}
        
        // inner classes
        
        private class Loader extends AsyncTask<Void, Integer, Void>{
        	// The comic this Loader fills; a surface change while it runs replaces mComic.
        	private final ComicLWP mLoadingComic = mComic;

        	@Override
        	protected void onPreExecute() {
        		super.onPreExecute();
        	}
        	
        	@Override
        	protected void onProgressUpdate(Integer... values) {
        		super.onProgressUpdate(values);
        		// Overwrites the file count with the published value.
        		mLoadProgress = values[0];
        	}

			@Override
			protected Void doInBackground(Void... arg0) {
				// Runs on the worker thread and fills mComic with every panel and cover page.
				initComic();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The surface changed while loading, so part of this load went to a replaced
				// comic: build it again and load it whole.
				if (mComic != mLoadingComic) {
					preInitComic();
					new Loader().execute();
					return;
				}
				// Cleared only after a successful load of the current comic, so the next surface
				// change may start a new Loader.
				mLoaderStarted = false;

				// forces the drawing of loading bar to finish
				mAnim_Cover1.getBoundingRectangle().right = mCanvasWidth;

				// From the next update and draw on, the comic replaces the loading screen.
				mIsLoaded = true;
				// The cover pages exist now, so the saved cover page mode and period apply here.
				onSharedPreferenceChanged(mPrefs, null);
			}
        }
    }
}
