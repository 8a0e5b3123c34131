/*
 * Drives a full-screen practice screen that plays one of two audio tracks while a score image pans
 * in step with playback and highlights the current note. Player callbacks such as onPlayerProgress
 * are handed to the UI thread, where they feed updateABMarker, the time label, the range seek bar
 * and the advert window. The A–B loop is held as two segment indices, startIndex and endIndex,
 * into activeScroll. The seek bar thumbs, the rewind and forward buttons and playback wrap-around
 * all read and write these indices. setScrollMode chooses which score, timeline and page map are
 * active, and it clears the loop each time it runs. Guide-track switches are delayed handler
 * messages that rebuild the player at the saved position. Zoom, scroll mode and guide choice are
 * written to preferences only when the activity is finishing.
 */
package com.almelio.saxophonesongmaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

/**
 * Receives the audio player callbacks through the DownloadListener methods and the range seek bar
 * callbacks. Each player callback that touches views wraps its work in runOnUiThread.
 */
public class PracticeFullActivityV2 extends FullscreenActivity implements DownloadListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {
	/**
	 * speedStep walks through these eight entries, and each value indexes SPEED_DRAWABLES and the
	 * pitch step. Stepping from speedStep 0 gives indices 1, 0, 1, 2, 3, 4, 3. It then wraps back
	 * to 2, the index initPlayer starts at.
	 */
	static final int[] SPEED_INDEX_CYCLE = { 2, 1, 0, 1, 2, 3, 4, 3 };
	private static final int[] SPEED_DRAWABLES = {
			R.drawable.selector_speed080,
			R.drawable.selector_speed090,
			R.drawable.selector_speed100,
			R.drawable.selector_speed110,
			R.drawable.selector_speed120 };

	/**
	 * These message codes are also the values stored under the BGM preference. Changing them would
	 * change how saved preferences are read back.
	 */
	private static final int MSG_SWITCH_FIRST_BGM = 753;
	private static final int MSG_SWITCH_SECOND_BGM = 754;
	private static final int MSG_HIDE_ADVERT_IMAGE = 755;
	/**
	 * One forward or rewind press moves by this many times activeScroll.getSpacing() milliseconds.
	 */
	private static final int SEEK_STEP_FACTOR = 4;
	// marker update modes of updateABMarker
	private static final int STATE_OK = 0;
	private static final int STATE_A = 1;
	private static final int STATE_B = 2;
	/**
	 * STATE_ZOOM makes updateABMarker redraw even when the position and rectangles are unchanged.
	 */
	private static final int STATE_ZOOM = 4;

    /**
     * Updated by touchActivity. hideControllerIfIdle hides the controller once this is more than
     * 3000 ms old.
     */
    private long lastInteractionTime = 0;
	private AudioPlayer player = null;
	private SeekInfoManager seekInfo;
	private int duration = 0;
	private boolean loopActive;     // AB 구간 설정 여부 (디폴트 = false)
	/**
	 * True while a paused loop lets the user edit A or B. In that state the seek bar and the arrow
	 * buttons move the loop points instead of seeking.
	 */
	private boolean isSeeking;
	private String firstScorePath;
	private String secondScorePath;
	/**
	 * The playback position captured by switchTrack, where the replacement player resumes.
	 */
	private int playbackPosition = 0;
	/**
	 * Index into SPEED_DRAWABLES and the pitch step passed to AudioPlayer.applyPitchStep. Index 2
	 * is the starting value.
	 */
	private int speedIndex;
    private boolean hasScrollVariant;             // 세로 스크롤용 악보가 있는지 여부
	private InterpolationTable pageMapH = null;
	private InterpolationTable pageMapV = null;	
	/**
	 * The active one of pageMapH and pageMapV, set by setScrollMode. Its valueAt turns a playback
	 * time into an image coordinate, which positionFraction divides by the image size.
	 */
	private InterpolationTable pageMap = null;
	/**
	 * Image bounds from readImageSize. positionFraction guards against values of zero or below.
	 */
	private int imageHeight = 0;
	private int imageWidth = 0;
	DrawableView scoreView;
	private NoteTimeline horizontalScroll = null;
	private NoteTimeline verticalScroll = null;
	/**
	 * Either horizontalScroll or verticalScroll, set by setScrollMode. All segment, rectangle and
	 * arrow lookups go through it.
	 */
	private NoteTimeline activeScroll = null;
	private BeatGrid beatGrid = null;
	/**
	 * -1 means the loop has not been set on this timeline; setLoopEnabled then fills in the first
	 * and last segments.
	 */
	private int startIndex = -1;    // A 지점 구간 인덱스
	private int endIndex = -1;	    // B 지점 구간 인덱스
	private boolean minThumbActive; // true = A 지점 이동, false = B 지점 이동
	
	
	private ToggleButton playPauseButton;
	private ImageButton ffwdButton;
	private ImageButton rewButton;
	private View controllerView;
	private View controllerBackView;
    private ImageButton speedButton;
    private TextView speedText, currentTimeView;
    private ToggleButton guideToggle;
    private ToggleButton loopToggle;
    private RangeSeekBar<Integer> progressSeekBar;
    private ScaleGestureDetector scaleDetector;
    private float minScale = 0.5f;
    private float maxScale = 2.0f;
    /**
     * -1 until computeZoomLimits first runs. After that it is the scale applied to scoreView.
     */
    private float currentScale = -1;
    /**
     * The remembered free zoom, loaded from preferences in onCreate. It is saved back in onPause
     * when finishing.
     */
    private float lastScale = -1;
    private float offsetX = 0;
	private float offsetY = 0;
	/**
	 * lastSeekTime and seekPosition let rapid presses build on the previous target instead of the
	 * player's position.
	 */
	private long lastSeekTime = 0;
	private int seekPosition = 0;
	/**
	 * Taken from the long and short screen sides, so width is the long side.
	 */
	private float viewportWidth, viewportHeight;
	/**
	 * Intrinsic drawable size, falling back to the decoded image size when the drawable reports
	 * none.
	 */
	private int drawableHeight = 0;
	private int drawableWidth = 0;
	private ImageView advertView = null;
	private boolean advertSizeApplied = false;
	/**
	 * Integer.MAX_VALUE keeps the advert window unreachable until loadAdvert reads real times.
	 */
	private int advertStart = Integer.MAX_VALUE;
	/**
	 * Holds getEndTime() of the advert. It is used both as the window length and as the delay
	 * before the hide message.
	 */
	private int advertLength = 0;
	/**
	 * Set when the advert is shown and never cleared in this class. After that,
	 * updateAdvertVisibility returns at once, so progress shows the advert at most once.
	 */
	private boolean advertLocked = false;
	private TextView scrollTypeView;
	/**
	 * True while the first score is shown. That state comes from setScrollMode(true, ...).
	 */
	private boolean verticalMode = false;
	private float savedScrollPos;
	
	/**
	 * Set when a free drag paused playback, so onTrackingStopped knows to restart it on release.
	 */
	private boolean pendingPause = false;

	// last drawn marker position and rects
	private int lastRenderedPos = -1;
	private Rect lastRect = null;
	private Rect lastRectB = null;
	/**
	 * Parsed from MyApplication.hScrollMadiWidth. computeZoomLimits divides viewportWidth by it to
	 * get the free-zoom range.
	 */
	private float baseScale;
	
	/**
	 * Compares the new highlight a with lastRect, and the optional sub-rectangle b with lastRectB.
	 * A null b counts as unchanged whatever lastRectB was. a is dereferenced, so it must be
	 * non-null once lastRect is set.
	 */
	private boolean rectsChanged(Rect a, Rect b) {
	    if (lastRect == null) return true;
	    if (a.left != lastRect.left) return true;
	    if (a.top != lastRect.top) return true;
	    if (a.right != lastRect.right) return true;
	    if (a.bottom != lastRect.bottom) return true;
	    if (b == null) return false;
	    if (lastRectB == null) return true;
	    /* check b */
	    if (b.right != lastRectB.right) return true;
	    if (b.left != lastRectB.left) return true;
	    if (b.top != lastRectB.top) return true;
	    if (b.bottom != lastRectB.bottom) return true;
	    return false;
	}
	
    /**
     * Created with no looper argument, so it runs on the thread that builds the activity. It
     * carries the delayed guide-track switches and the advert hide.
     */
    private Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SWITCH_FIRST_BGM:
				{
					switchTrack(true);
					break;
				}
				case MSG_SWITCH_SECOND_BGM:
				{
					switchTrack(false);
					break;
				}
				case MSG_HIDE_ADVERT_IMAGE:
					setAdvertVisible(false);
					break;
			}
		}
    	
    };
	
	/**
	 * super.onBackPressed finishes the activity, and the player is released here and set to null.
	 * The later releasePlayer calls in onPause and onDestroy then do nothing.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		stopAndRelease(player);
		player = null;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		do
        {
            // Returns before setContentView when application data is missing, so none of the later
            // view lookups run.
            if (!MyApplication.isInitialized())
            {
                MyApplication.showMemoryErrorAndFinish(this);
                return;
            }
            // An instance brought to the front by an intent closes itself rather than setting up a
            // second player.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
            // Without the first score path there is nothing to show or fall back to.
            if (MyApplication.trackPaths[0] == null) {
                finish();
                return;
            }

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            
            getSupportActionBar().hide();
			setContentView(R.layout.activity_practice_full_v2);
			TextView topStrText = (TextView) findViewById(R.id.textViewTop);
			MyApplication.applyFont(topStrText, MyApplication.TextSize.MEDIUM);
			SongCatalog.Advert songInfo = MyApplication.rehearsalConfig;
			if (songInfo != null) {
				topStrText.setText(songInfo.rehearsal.title);   // 곡이름
			}	

			currentTimeView = (TextView)findViewById(R.id.currentTime);
			MyApplication.applyRegularFont(currentTimeView);
            seekInfo = new SeekInfoManager();
            
            // Parsed as a float; it divides viewportWidth in computeZoomLimits.
            baseScale = Float.parseFloat(MyApplication.hScrollMadiWidth);
            viewportWidth =  MyApplication.longSide;
            viewportHeight = MyApplication.shortSide;
            
            
			firstScorePath = MyApplication.trackPaths[0];
			secondScorePath = MyApplication.trackPaths[3];
			loadScore(firstScorePath);
            // initPlayer also binds the buttons and toggles, so it must run before setScrollMode,
            // which reads loopToggle.
            initPlayer();
			// The unsuffixed data (autoScroll, autoHighlights) pairs with firstScorePath, and the
			// H-suffixed data pairs with secondScorePath, matching how setScrollMode groups them.
			pageMapH = new InterpolationTable();
			pageMapH.parseEntries(MyApplication.autoScroll);
			pageMapV = new InterpolationTable();
			pageMapV.parseEntries(MyApplication.autoScrollH);
			horizontalScroll = new NoteTimeline();
			horizontalScroll.parseData(MyApplication.autoHighlights);
			verticalScroll = new NoteTimeline();
			verticalScroll.parseData(MyApplication.autoHighlightsH);
			beatGrid = new BeatGrid(MyApplication.gridData);
			setLoopActive(false);
		    advertView = (ImageView) findViewById(R.id.imgVwAdvert);
		    advertView.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					// Opens the advert URL in whatever app handles ACTION_VIEW for it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyApplication.rehearsalAd.url));
					startActivity(browserIntent);
				}
			});
		    
		    // During onCreate the parent has not been laid out yet, so this call may only record
		    // the time window. setAdvertVisible calls loadAdvert again before showing the image.
		    loadAdvert();
			// The stored zoom defaults to 0. That value falls outside any positive range
			// computeZoomLimits builds, so a fitted zoom is chosen instead.
			lastScale = readZoomPref();
			
		    if(secondScorePath == null || secondScorePath.isEmpty()){
		    	hasScrollVariant = false;
		    } else {
		    	hasScrollVariant = true;
		    }

		    scrollTypeView = (TextView)findViewById(R.id.textScrollType);
		    scrollTypeView.setOnClickListener(new ScrollTypeClickListener());
		    
		    // Preference 1, the default, selects the secondScorePath mode, and only when that score
		    // exists.
		    if(hasScrollVariant && readScrollModePref() == 1){
				scrollTypeView.setText(getString(R.string.vscroll));
				setScrollMode(false, true);
		    } else {
		    	scrollTypeView.setText(getString(R.string.hscroll));
		    	if(!hasScrollVariant){
		    		scrollTypeView.setEnabled(false);
		    		scrollTypeView.setVisibility(View.INVISIBLE);
		    	}
		    	setScrollMode(true, true);
		    }
		    
	    	// Draws the first highlight and sets the pan at position 0 before playback progress
	    	// arrives.
	    	updateABMarker(0, STATE_OK);
	    	updateTimeLabel(0);
        }
		while(false);
	}
	

	/**
	 * Recycles the previous bitmap first, then reads the bounds and sets the new drawable. The
	 * sizes read here feed computeZoomLimits and updateOffsets.
	 */
	private void loadScore(String source){

		recycleScoreImage();
		
		readImageSize(source);
		
		scoreView = (DrawableView)findViewById(R.id.scoreImage);
		scoreView.setDrawable(source);
		scoreView.setSourceSize(imageWidth, imageHeight);		
		drawableWidth = scoreView.getDrawableIntrinsicWidth();
		drawableHeight = scoreView.getDrawableIntrinsicHeight();
		
		// fall back to the decoded image size
		if(drawableWidth<=0) drawableWidth = imageWidth;
		if(drawableHeight<=0) drawableHeight = imageHeight;
		
	}
	
	/**
	 * Swaps the score, timeline and page map together, then recomputes zoom and offsets for the
	 * new image. forceReload lets onCreate apply the mode even when verticalMode already matches.
	 */
	private void setScrollMode(boolean useHorizontal, boolean forceReload) {
		// verticalMode equal to useHorizontal means the requested mode is already showing.
		if (verticalMode == useHorizontal && !forceReload) {
			return;
		}

		if (useHorizontal) {
			// lastScale holds the free zoom, because computeZoomLimits(true) overwrites
			// currentScale with a fixed fit-to-width value. computeZoomLimits(false) restores it
			// when switching back. At the start currentScale is still -1, and the stored zoom
			// is kept.
			if (currentScale > 0)
				lastScale = currentScale;
			activeScroll = horizontalScroll;
			pageMap = pageMapH;
			loadScore(firstScorePath);
		} else {
			activeScroll = verticalScroll;
			pageMap = pageMapV;
			loadScore(secondScorePath);
			savedScrollPos = activeScroll.getStartOffset();
		}
		
    	// Both calls depend on the drawable sizes that loadScore has just set. updateOffsets needs
    	// the currentScale produced by computeZoomLimits.
    	computeZoomLimits(useHorizontal);
    	updateOffsets(useHorizontal, currentScale);
		
		scoreView.setScaleOffset(currentScale, offsetX, offsetY);
		// verticalMode receives the useHorizontal argument, so it is true while horizontalScroll,
		// pageMapH and firstScorePath are in use. In that state zoom is fixed to the width, pinch
		// zoom is ignored and updateABMarker scrolls along the height.
		verticalMode = useHorizontal;
		// startIndex and endIndex index segments of the previous timeline, so they are cleared
		// and a loop enabled later starts from the whole piece of this one.
		startIndex = -1;
		endIndex = -1;

		try{

			// An active loop is switched off after a mode change.
			if(isLoopActive()){
				// The toggle is unchecked by hand because setLoopEnabled does not change it. Any
				// exception here is swallowed, leaving the loop state as it was.
				setLoopEnabled(false);
				loopToggle.setChecked(false);
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Does nothing while there is no player. Otherwise it advances speedStep with wrap-around from
	 * 7 to 0, and speedIndex follows the cycle table.
	 */
	private void cycleSpeed(){
		if (player != null)
		{
			speedStep += 1;
			if (speedStep > 7)
			{
				speedStep = 0;
			}
			speedIndex = SPEED_INDEX_CYCLE[speedStep];			
		}
	}
	
	/**
	 * Shows the speed in one of two forms, depending on the value applyPitchStep returns. Below 20
	 * it is a percentage of ten times that value: 9.0 gives "속도 90%". From 20 up it is rounded
	 * bpm: 120.4 gives "120 bpm". Index 2 is drawn in white and the others in the card text color.
	 */
	private void updateSpeedLabel(View speedBtn){
		
		ImageButton toggleBtn = (ImageButton) speedBtn; 
		toggleBtn.setBackgroundResource(SPEED_DRAWABLES[speedIndex]);
		float bpm = -1;
        bpm = AudioPlayer.applyPitchStep(player, speedIndex);
		touchActivity();
		
        String str = "";
        int rate = (int) (10 * bpm + 0.5f);
		if(bpm < 20f){
			str = "속도 " + rate + "%";
		} else {
		    rate = (int) (bpm + 0.5f);
			str = rate + " bpm";
		}
		if(speedIndex == 2){
			speedText.setTextColor(getResources().getColor(R.color.white));
		} else {
			speedText.setTextColor(getResources().getColor(R.color.card_content_textcolor));
		}
		speedText.setText(str);
	}

    private class FinishClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
    }
    

    /**
     * A ToggleButton flips its checked state before calling the click listener, so
     * scheduleBgmSwitch reads the new state.
     */
    private class GuideToggleListener implements View.OnClickListener{
		@Override
		public void onClick(View guideBtn) {
			scheduleBgmSwitch();
			
			touchActivity();
		}
    	
    }
    
    /**
     * Turns the A–B loop on or off. The click is dropped while a track switch is still queued.
     */
    private class LoopToggleListener implements View.OnClickListener{
		@Override
		public void onClick(View loopBtn) {

			// BGM 전환이 예약된 동안에는 무시
			if(hasPendingSwitch()) return;

			
			if(!isLoopActive()){
				setLoopEnabled(true);
			} else {
				setLoopEnabled(false);
			}
			
			touchActivity();
		}
    }

	/**
	 * Switches to the other score and relabels the button. When paused, it redraws the marker with
	 * STATE_ZOOM so the new layout shows at once.
	 */
	private class ScrollTypeClickListener implements View.OnClickListener{
		@Override
		public void onClick(View scrollTypeBtn) {
			if(verticalMode) {
				setScrollMode(false, false);
				((TextView)scrollTypeBtn).setText(getString(R.string.vscroll));
			} else {
				setScrollMode(true, false);
				((TextView)scrollTypeBtn).setText(getString(R.string.hscroll));
			}
			if (player == null) {
				return;
			}
			try {
				if (!player.isPlaying()) {	
					updateABMarker(player.getCurrentPosition(), STATE_ZOOM);
				}	
			} catch (Exception e) {}			
		}
	}

	  /**
	   * True while a delayed track switch is still queued in handler.
	   */
	  private boolean hasPendingSwitch() {
	        return handler.hasMessages(MSG_SWITCH_FIRST_BGM)
	                || handler.hasMessages(MSG_SWITCH_SECOND_BGM);
	    }
	
	private class SpeedClickListener implements View.OnClickListener{
		@Override
		public void onClick(View speedBtn) {
			cycleSpeed();
			updateSpeedLabel(speedBtn);
		}
		
	}
	
    private boolean isSeeking(){return isSeeking;};
    private boolean isLoopActive() {return loopActive;}
    private void updateTimeLabel(int position) {currentTimeView.setText(formatTime(position)); };
	private void setSeekPosition(int position){progressSeekBar.setProgress(position);};
	
	/**
	 * The fraction of the image reached at a playback time. It runs along the height while
	 * verticalMode is set and along the width otherwise. For example, valueAt 500 with an
	 * imageWidth of 2000 gives 0.25. An unknown size of zero or below gives 0.
	 */
	private float positionFraction(int value) {
		int total = verticalMode ? imageHeight : imageWidth;
		if (total <= 0) {
			return 0;
		}
		return scoreFraction(value) / total;
	}

	private float scoreFraction(int value) {
		return pageMap.valueAt(value);
	}

	/**
	 * A press within 500 ms of the last one adds to the previous target instead of the player's
	 * position. With a spacing of 250 the step is 1000 ms. From 10000, two quick forward presses
	 * give 11000 and then 12000.
	 */
	private int computeSeekTarget(boolean forward) {
        long timeNow = System.currentTimeMillis();
        int stepMs = forward ? (SEEK_STEP_FACTOR * activeScroll.getSpacing()) : 
        	(-SEEK_STEP_FACTOR * activeScroll.getSpacing());
        if (lastSeekTime >= System.currentTimeMillis() - 500 /*ms*/) {
	        seekPosition = seekPosition + stepMs;
        } else {
	        seekPosition = player.getCurrentPosition() + stepMs;
        }
        lastSeekTime = timeNow;
        return seekPosition;
	}
		/**
		 * Formats as two-digit minutes and seconds, with minutes taken modulo an hour. 125000 ms
		 * gives "02:05".
		 */
		private String formatTime(long millisec){
		StringBuffer sb = new StringBuffer();
		long seconds = (millisec % (1000 * 60)) / 1000;
		long minutes = (millisec % (1000 * 60 * 60)) / (1000 * 60);
		long hours = millisec / (1000 * 60 * 60);
		sb.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
		
		return sb.toString();
	}
	
	private float readZoomPref() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
		return prefs.getFloat("MyPrefsFullPracticeZoomLevel",0);
	}

	/**
	 * Defaults to 1, which onCreate takes as the second-score mode when that score exists.
	 */
	private int readScrollModePref(){
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
		return prefs.getInt("MyPrefsFullPracticeScrollMode", 1);
	}
	
	private void saveZoomPref(float zoom){
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("MyPrefsFullPracticeZoomLevel", zoom);
		editor.commit();
	}
	
	/**
	 * Any value other than 0 is stored as 1. onPause passes 0 while the first score is showing.
	 */
	private void saveScrollModePref(int mode){
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
		SharedPreferences.Editor editor = prefs.edit();
		switch(mode){
		case 0:
			editor.putInt("MyPrefsFullPracticeScrollMode", 0);
			break;
		case 1:
		default:
			editor.putInt("MyPrefsFullPracticeScrollMode", 1);
			break;
		}
		editor.commit();
	}
	
	/**
	 * The value is one of the BGM message codes. The default, MSG_SWITCH_SECOND_BGM, leads
	 * initPlayer to choose trackPaths[2].
	 */
	private int readBgmPref(){
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
		return prefs.getInt("MyPrefsFullPracticeBGM", MSG_SWITCH_SECOND_BGM);
	}
	
	/**
	 * A checked guide toggle is stored as the second-track code, matching how initPlayer reads it
	 * back.
	 */
	private void saveBgmPref(){
    	SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", 0);
    	SharedPreferences.Editor editor = prefs.edit();
		if(guideToggle.isChecked()){
			editor.putInt("MyPrefsFullPracticeBGM", MSG_SWITCH_SECOND_BGM);
		} else {
			editor.putInt("MyPrefsFullPracticeBGM", MSG_SWITCH_FIRST_BGM);
		}

		editor.commit();
	}


    /**
     * inJustDecodeBounds fills only outWidth and outHeight, without allocating a bitmap.
     */
    private void readImageSize(String source) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // read only the image bounds
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeFile(source, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;        
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A destroy without finishing only paused the player in onPause.
		releasePlayer(player);
		player = null;
		// Frees the score bitmap when the activity is destroyed.
		recycleScoreImage();
	}
	
	/**
	 * Showing calls loadAdvert so the layout is sized once the parent has a width. It then queues
	 * a hide after advertLength ms and sets advertLocked. Hiding only changes visibility.
	 */
	private void setAdvertVisible(boolean visible){
		if(advertView == null) {
			return;
		}

		boolean isAdvertVisible = false;
		if(advertView.getVisibility()==View.VISIBLE){
			isAdvertVisible = true;
		}
		
		if(visible){
			if(!isAdvertVisible){
				loadAdvert();
				advertView.setVisibility(View.VISIBLE);

				// schedule hidden
				handler.removeMessages(MSG_HIDE_ADVERT_IMAGE);
				handler.sendEmptyMessageDelayed(MSG_HIDE_ADVERT_IMAGE, advertLength);
				advertLocked = true;
			}
		} else {
			if(isAdvertVisible){
				advertView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The position is read before switchSource replaces the player, so the new track resumes where
	 * the old one was. firstSong chooses trackPaths[1], and the unchecked guide toggle leads here.
	 */
	private void switchTrack(boolean firstSong){

		if(player != null){
			playbackPosition = player.getCurrentPosition();
		} else {
			playbackPosition = 0;
		}
		
		if(firstSong){
			switchSource(MyApplication.trackPaths[1]);
		} else {
			switchSource(MyApplication.trackPaths[2]);
		}
    	
	}
	
	/**
	 * In the fit-to-width mode the anchor is the horizontal center at 60% of the height. Otherwise
	 * the scaled drawable is centered vertically: a viewportHeight of 1080, drawableHeight of 800
	 * and scale of 1.0 give an offsetY of 140.
	 */
	private void updateOffsets(boolean vert, float currentScale) {
		if (vert) {
			offsetX = viewportWidth / 2;
			offsetY = viewportHeight * 0.6f;			
		} else {
			offsetX = 0;
			offsetY = (viewportHeight - drawableHeight * currentScale) / 2;
		}
	}
	
    /**
     * adjust converts from decoded-image pixels to drawable pixels. In the fit-to-width mode the
     * scale is fixed: a viewportWidth of 1920, imageWidth of 3840 and adjust of 1 give 0.5.
     * Otherwise the range runs from a fifth of viewportWidth/baseScale up to the full value. A
     * stored zoom outside that range is replaced by the smaller of the width fit at 1.5 and the
     * height fit.
     */
    private void computeZoomLimits(boolean vert) {
    	float adjust = (float)imageWidth / drawableWidth;
    	if (vert) {
    		maxScale = viewportWidth / imageWidth * adjust;
    		minScale = maxScale;
			currentScale = maxScale;
    	} else {
			minScale = viewportWidth / baseScale / 5f * adjust;
			maxScale = viewportWidth / baseScale / 1.0f * adjust;
			// For example, viewportWidth 1920 and baseScale 400 give a range of 0.96 to 4.8. A
			// lastScale of 0 then becomes the smaller of 3.2 and viewportHeight/imageHeight.
			if (minScale > lastScale || maxScale < lastScale) {
				float a = viewportWidth / baseScale / 1.5f * adjust;
				float b = viewportHeight / imageHeight / 1.0f * adjust;
				if (a > b) {
					a = b;
				}
				lastScale = currentScale = a;
				
			} else {
				currentScale = lastScale;
			}
    	}
    			
	}
    
    public class ZoomScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Marks the gesture as a pinch so the touch listener ignores the finger-up that ends
			// it.
			isScaling = true;
			float scaleFactor = detector.getScaleFactor();

			scaleBy(scaleFactor);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	/**
	 * Pinch zoom is ignored in the fit-to-width mode. Otherwise the new scale is clamped to the
	 * range, the offsets and pan are redrawn, and the result is remembered as lastScale.
	 */
	private void scaleBy(float scaleFactor) {
		if (verticalMode) {
			return;
		}
		currentScale *= scaleFactor;
		if (currentScale > maxScale) {
			currentScale = maxScale;
		} else if (currentScale < minScale) {
			currentScale = minScale;
		}
		updateOffsets(verticalMode, currentScale);
		
		scoreView.setScaleOffset(currentScale, offsetX, offsetY);
		if (player != null) {
			try {
				updateABMarker(player.getCurrentPosition(), STATE_ZOOM);
			} catch (Exception ex) {
			}
		}
		lastScale = currentScale;
	}


	private void touchActivity() {
		lastInteractionTime = System.currentTimeMillis();
	}

	/**
	 * Runs only from onPlayerProgress, so the controller hides itself only while progress is being
	 * reported.
	 */
	private void hideControllerIfIdle() {
		if (controllerView.getVisibility() == View.VISIBLE) {
			long elapsed = System.currentTimeMillis() - lastInteractionTime;
			if (elapsed > 3000) {
				controllerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setLoopActive(boolean loopActive) {
		this.loopActive = loopActive;
	}

	private boolean isScaling;
	
	private View.OnClickListener ffwdListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (player == null) {
				return;
			}
			seekForward(arg0);			
			touchActivity();
		}
	};
	
	private View.OnClickListener rewListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (player == null) {
				return;
			}
			seekBackward(arg0);
			touchActivity();
		}
	};

	/**
	 * The player is not checked for null here. A checked playPauseButton means paused, and
	 * syncPlayPause reads that meaning.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			boolean playNow = !player.isPlaying();
			applyPlayState(playNow, player);
			playPauseButton.setChecked(!playNow);
			syncPlayPause();
			touchActivity();
		}
	};
	/**
	 * Position in SPEED_INDEX_CYCLE. Entry 0 is index 2, which matches the speedIndex that
	 * initPlayer sets.
	 */
	int speedStep = 0;
	
	
    /**
     * Range seek bar callback. Thumb 0 is A, 1 is B and 2 is the playback position. While
     * isSeeking, a drag edits A or B, snapped to segment start and end. With the loop active
     * otherwise, the position is clamped inside A..B. With no loop it is a free seek that pauses
     * playback until onTrackingStopped() sees the drag end.
     */
    @Override
    public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        if (isSeeking()) {
    		if (bar.getActiveThumb() == 0) {
				// When A is pushed onto B, B is moved one segment later first, if it can move, so
				// A still gets a segment of its own.
				if (minValue.intValue() == maxValue.intValue()) {
					if (startIndex >= endIndex) {
						if (startIndex < activeScroll.getLastSegmentIndex()) {
							moveEndThumb(true);
						}
					}
				}
    			// The dragged value snaps to the start of the segment it falls in.
    			int thumbPos = (Integer)bar.getSelectedMinValue();
    			minThumbActive = true;
    			startIndex = activeScroll.segmentIndexAt(thumbPos);
				int value = activeScroll.getSegmentStart(startIndex);
				progressSeekBar.setSelectedMinValue(value);
    			updateABMarker(value, STATE_A);
				updateTimeLabel(value);
    		} else if (bar.getActiveThumb() == 1) {
				// Mirror case: when B is pulled onto A, A is moved one segment earlier first.
				if (minValue.intValue() == maxValue.intValue()) {
					if (startIndex >= endIndex) {
						if (startIndex > 0) {
							moveStartThumb(false);
						}
					}
				}
    			int thumbPos = (Integer)bar.getSelectedMaxValue();
    			minThumbActive = false;
    			// B snaps to the end of the last segment before the dragged value.
    			endIndex = activeScroll.segmentIndexBefore(thumbPos); 
    			int value = activeScroll.getSegmentEnd(endIndex);
				progressSeekBar.setSelectedMaxValue(value);
    			updateABMarker(value, STATE_B);
				updateTimeLabel(value);
    		}
    		touchActivity();
    	} else {
    		if (isLoopActive()) {
	    		if (bar.getActiveThumb() == 2) {
		            // The playback thumb is kept inside A..B so a seek cannot leave the loop.
		            int seekValue = (Integer)bar.getSelectedCrtValue();
					int minSegment = activeScroll.getSegmentStart(startIndex);
					int maxSegment = activeScroll.getSegmentEnd(endIndex);
					if (seekValue < minSegment) {
						seekValue = minSegment;
					} else if (seekValue > maxSegment) {
						seekValue = maxSegment;
					}
		            player.seekTo(seekValue);
					updateABMarker(seekValue, STATE_OK);
					updateTimeLabel(seekValue);
		    		touchActivity();
	    		}
    		} else {
		    	// 드래그하는 동안 재생을 잠시 멈춤
	    		try {
			    	// Pauses at most once per drag. pendingPause lets onTrackingStopped resume playback on
			    	// release.
			    	if (player != null && player.isPlaying() && pendingPause == false) {
			    		player.pause();
			    		pendingPause = true;
			    	}
	    		} catch (Exception ex) {}
	    		
	    		if (player != null) {
		            // In single-thumb mode the max value carries the playback position, as
		            // setLoopEnabled(false) sets it.
		            int seekValue = (Integer)bar.getSelectedMaxValue();
		            player.seekTo(seekValue);
		    		touchActivity();
					updateABMarker(seekValue, STATE_OK);
					updateTimeLabel(seekValue);
	    		}
    		}
        }
    }

	/**
	 * Any queued switch is dropped first. A missing player leaves nothing queued.
	 */
	private void scheduleBgmSwitch() {
        handler.removeMessages(MSG_SWITCH_FIRST_BGM);
        handler.removeMessages(MSG_SWITCH_SECOND_BGM);
        if (player == null) {
            return;
        }
        // When checked, trackPaths[2] is played through the second message. The 500 ms delay, together
        // with the removals above, collapses rapid toggles into one switch.
        if (guideToggle.isChecked()) {
            handler.sendEmptyMessageDelayed(MSG_SWITCH_SECOND_BGM, 500);
        } else {
            handler.sendEmptyMessageDelayed(MSG_SWITCH_FIRST_BGM, 500);
        }
    }
	
	
	/**
	 * Turning the loop on shows both thumbs, pauses, and puts the bar into A/B editing. Turning it
	 * off hides the playback thumb and returns to a single thumb at the current position.
	 * startIndex and endIndex are kept either way.
	 */
	private void setLoopEnabled(boolean active) {
		if (active) {
			// setLoopActive(true) must come first, because pauseForSeek returns early while the
			// loop is inactive.
			setLoopActive(true);
			progressSeekBar.setSingleThumb(false);
			pauseForSeek();

			if (startIndex < 0) {
				// The whole piece: the segment at time 0 through the last segment before a very
				// large time.
				startIndex = activeScroll.segmentIndexAt(0);
			    endIndex = activeScroll.segmentIndexBefore(100000000);
			}

			minThumbActive = true;  
			int minValue = activeScroll.getSegmentStart(startIndex);
			int maxValue = activeScroll.getSegmentEnd(endIndex);
			progressSeekBar.setSelectedMaxValue(maxValue);
			progressSeekBar.setSelectedMinValue(minValue);
			progressSeekBar.selectMinThumb();
			progressSeekBar.setProgress(minValue);
			// B is drawn before A because each call pans to its own segment, so the view ends up
			// on A.
			updateABMarker(maxValue, STATE_B);
			updateABMarker(minValue, STATE_A);
		} else {
			// endSeek must run before setLoopActive(false), because it returns early once the
			// loop is inactive.
			endSeek();
			progressSeekBar.setSingleThumb(true);
			setLoopActive(false);
			progressSeekBar.setSelectedMinValue(0);
			progressSeekBar.setSelectedMaxValue(player.getCurrentPosition());
			int minValue = activeScroll.getSegmentStart(startIndex);
			int maxValue = activeScroll.getSegmentEnd(endIndex);
			// With the loop now inactive, both calls clear the arrow paths.
			updateABMarker(minValue, STATE_A);
			updateABMarker(maxValue, STATE_B);
		}	
		
	}

	/**
	 * Moving A up while it sits on or past B first moves B up, if B can still move. The redraw
	 * happens only when stepIndexClamped actually changes the index.
	 */
	private void moveStartThumb(boolean up) {
		if (up) {
			if (startIndex >= endIndex) {
				if (startIndex < activeScroll.getLastSegmentIndex()) {
					moveEndThumb(true);
				}
			}
		}

		int nextStart = activeScroll.stepIndexClamped(startIndex, up);
		if (nextStart != startIndex) {
			startIndex = nextStart;
			int value = activeScroll.getSegmentStart(startIndex);
			progressSeekBar.setSelectedMinValue(value);
			updateABMarker(value, STATE_A);
		}			
	}	
	
	/**
	 * Moving B down while it sits on or before A first moves A down, if A is above segment 0. B
	 * uses stepIndex, not the clamped variant used for A.
	 */
	private void moveEndThumb(boolean up) {
		if (!up) {
			if (startIndex >= endIndex) {
				if (startIndex > 0) {
					moveStartThumb(false);
				}
			}
		}

		int nextEnd = activeScroll.stepIndex(endIndex, up);
		if (nextEnd != endIndex) {
			endIndex = nextEnd;
			int value = activeScroll.getSegmentEnd(endIndex);
			progressSeekBar.setSelectedMaxValue(value);
			updateABMarker(value, STATE_B);		
		}
	}

	
	/**
	 * Redraws the note highlight and pans the score for a playback time. It does nothing without a
	 * player or during the second after stop. progress is the image fraction times 100000 as an
	 * int, so 0.25 becomes 25000 and pans to 0.25 along the scroll axis.
	 */
	private void updateABMarker(int seekPosition, int state) {
		if (player == null) {
			return;
		}
		if (ignoreClicks) {
			return;
		}
		int progress = (int)(100000.0f * positionFraction(seekPosition));
		Rect r = activeScroll.getRectAt(seekPosition);
		Rect r2 = null;
		// The beat sub-rectangle exists only when the current group index is above 0. Any lookup
		// failure leaves r2 null.
		try {
			int noteId = 0;
			int noteIndex = activeScroll.getCurrentGroup();
			if (noteIndex > 0) {
				noteId = activeScroll.getCurrentNoteId();
				r2 = beatGrid.getSubdivisionRect(r, noteIndex, seekPosition -noteId);
			}
		} catch (Exception ex) {};
		
		// For a loop point the arrow is drawn and the pan moves to the center of that segment
		// instead of the given time. With no loop the arrow is cleared with an empty path.
		if (state == STATE_A) {
			if (!isLoopActive()) {
				scoreView.setStartOfAB(new Path());
			} else {
				int a = activeScroll.getCurrentIndex();
				scoreView.setStartOfAB(activeScroll.createArrowPath(a, true));
				progress = (int)(100000.0f * positionFraction(activeScroll.getSegmentCenter(a)));
			}
		} else if (state == STATE_B) {
			if (!isLoopActive()) {
				scoreView.setEndOfAB(new Path());
			} else {
				int b = activeScroll.getCurrentIndex();
		        scoreView.setEndOfAB(activeScroll.createArrowPath(b, false));
		        progress = (int)(100000.0f * positionFraction(activeScroll.getSegmentCenter(b)));
			}
		}
		// setPan puts the fraction on the vertical axis in one mode and on the horizontal axis in
		// the other, matching the axis used by positionFraction.
		if (progress != lastRenderedPos || rectsChanged(r, r2) || state == STATE_ZOOM) {
			scoreView.setHighlightAndRange(r, r2);
	    	lastRect = r;
	    	lastRectB = r2;
			if (verticalMode) {
				scoreView.setPan(0.5f, progress/100000.0f);			
			} else {
				scoreView.setPan(progress/100000.0f, 0);			
			}
			lastRenderedPos = progress;
		}
	}
    
	/**
	 * Also reassigns scoreView from the layout. A drawable that is not a BitmapDrawable, or is
	 * missing, throws into the empty catch.
	 */
	private void recycleScoreImage() {
		try {
			((BitmapDrawable) (scoreView = (DrawableView)findViewById(R.id.scoreImage)).getDrawable())
					.getBitmap().recycle(); // 미리 이미지의 비트맵을 삭제 강제 
		} catch (Exception e) {
		}
		
	}

	/**
	 * Shows the advert for start ≤ position < start + length. With a start of 30000 and a length
	 * of 5000, that covers 30000 to 34999. Without advert data the start stays Integer.MAX_VALUE
	 * and the length 0, so the window is never entered.
	 */
	private void updateAdvertVisibility(int position){
		
		if (advertLocked) {
			return;
		}
		if (position >= advertStart && position < (advertStart + advertLength)) {
			setAdvertVisible(true);
		} else{
			setAdvertVisible(false);
		}		
	}

	/**
	 * The times are read on every call, but the margins and size are set only once the parent has
	 * a width above 1. They are given as fractions of the parent's size. A missing image file
	 * leaves a transparent image that can still be tapped.
	 */
	private void loadAdvert(){
		if(MyApplication.rehearsalAd == null) {
			return;
		}
		
		if (advertSizeApplied) {
			return;
		}
		
		View mainView = ((View)advertView.getParent());
		float width = mainView.getWidth();
		float height = mainView.getHeight();
		advertStart = MyApplication.rehearsalAd.getStartTime();
		advertLength = MyApplication.rehearsalAd.getEndTime();
		
		if (width > 1f) {
			advertSizeApplied = true;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)advertView.getLayoutParams();
						
			params.leftMargin = (int) (MyApplication.rehearsalAd.getLeft() * width);
			params.topMargin = (int) (MyApplication.rehearsalAd.getTop() * height);
			params.width = (int) (MyApplication.rehearsalAd.getWidth() * width);
			params.height = (int) (MyApplication.rehearsalAd.getHeight() * height);
			advertView.setLayoutParams(params);
			
			File path = new File(MyApplication.internalDir + "/" + MyApplication.rehearsalAd.urlBase + MyApplication.rehearsalAd.image);
			if(path.exists()){
				Uri imagePath = Uri.fromFile(path);
				advertView.setImageURI(imagePath);
			} else {
				advertView.setImageResource(android.R.color.transparent);
			}
		}
	}	
	
    private void showRunningTime(int runningTime){
    	TextView runningTimeText = (TextView)findViewById(R.id.runningTime);
    	runningTimeText.setText(formatTime(runningTime));
        MyApplication.applyRegularFont(runningTimeText);
    }
	
    /**
     * Creates the first player on the track that matches the saved guide choice. It binds the
     * controls and starts playback. Any exception closes the activity with a toast.
     */
    private void initPlayer(){
        try {

        	String songUrl = MyApplication.trackPaths[1];
            
			int bgm = readBgmPref();
            int mode = 0;
			// The first message value selects trackPaths[1] with the guide toggle unchecked. Anything
			// else, including the default, selects trackPaths[2] with it checked.
			if(bgm == MSG_SWITCH_FIRST_BGM) {
				songUrl = MyApplication.trackPaths[1];
				mode = 1;
			} else {
				songUrl = MyApplication.trackPaths[2];
				mode = 0;
			}

			// Releases any earlier player before replacing it.
			if (player != null){
				player.release();
			}
			player = new AudioPlayer(seekInfo);
			player.setListener(this);
            loadSource(player, songUrl);

            // Must come before guideToggle.setChecked and updateSpeedLabel, which use the views it
            // looks up.
            bindControls(); 
        	guideToggle.setChecked(mode==0);
            speedIndex = 2;
            updateSpeedLabel(speedButton);
            player.seekTo(playbackPosition);
            
            player.start();
            // The pitch step is applied again after start, as switchSource also does.
            AudioPlayer.applyPitchStep(player, speedIndex);

            // The seek bar listener is attached last, so setting its progress here does not go
            // through onRangeChanged.
            progressSeekBar = (RangeSeekBar)findViewById(R.id.mediacontroller_progress);
            progressSeekBar.setNotifyWhileDragging(true);
            int position = player.getCurrentPosition();
            progressSeekBar.setProgress(position);
            progressSeekBar.setOnRangeSeekBarChangeListener(this);

        } catch (Exception ex) {
			finish();
			Toast.makeText(this, getString(R.string.playError), Toast.LENGTH_SHORT).show();
        }
    }



    
    /**
     * Looks up and wires the transport buttons. Touches on the controller background feed the
     * pinch detector and toggle the controller, which starts hidden.
     */
    private void bindControls() {
		playPauseButton = (ToggleButton) findViewById(R.id.playpause);
		if (playPauseButton != null) {
			playPauseButton.setOnClickListener(playPauseListener);
		}
        
	    ffwdButton = (ImageButton)findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(ffwdListener);				
		}

		rewButton = (ImageButton)findViewById(R.id.rew);	
		if (rewButton != null) {
			rewButton.setOnClickListener(rewListener);
		}
		

		controllerView = findViewById(R.id.controller);
		controllerBackView = findViewById(R.id.controllerback);
		controllerBackView.setOnTouchListener(touchListener);
		scaleDetector = new ScaleGestureDetector(PracticeFullActivityV2.this, new ZoomScaleListener());
		controllerView.setVisibility(View.INVISIBLE);

		ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonArrow);
		imageButton.setOnClickListener(new FinishClickListener());
		
		bindToggles();

    }
	
	private void bindToggles() {

		guideToggle = (ToggleButton)findViewById(R.id.toggleBtnGuideFull);
		guideToggle.setOnClickListener(new GuideToggleListener());

		loopToggle = (ToggleButton)findViewById(R.id.toggleBtnLoopFull);
		loopToggle.setOnClickListener(new LoopToggleListener());
		
		speedButton = (ImageButton)findViewById(R.id.toggleBtnSpeedFull);
		speedButton.setOnClickListener(new SpeedClickListener());
		speedText = (TextView)findViewById(R.id.toggleBtnSpeedText);
		MyApplication.applyFont(speedText, MyApplication.TextSize.SMALL);
		
	}
	
	/**
	 * A checked playPauseButton marks the paused state. syncPlayPause then enters A/B editing if
	 * the loop is on.
	 */
	public void pause(View view) {
		if (player.isPlaying()) {
			player.pause();
		}
		playPauseButton.setChecked(true);
		syncPlayPause();
	}
	
	/**
	 * beginSeek, endSeek, pauseForSeek and resumeAfterSeek all do nothing while the loop is off.
	 * That is why setLoopEnabled orders its calls around setLoopActive.
	 */
	private void beginSeek() {
		if (!isLoopActive()) {
			return;
		}
		this.isSeeking = true;
		progressSeekBar.showCrtThumb();
	}

	private void endSeek() {
		if (!isLoopActive()) {
			return;
		}
		this.isSeeking = false;
		progressSeekBar.hideCrtThumb();
	}
	
	private void pauseForSeek() {
		if (!isLoopActive()) {
			return;
		}
		pause(null);
		this.isSeeking = true;
		progressSeekBar.showCrtThumb();
	}	
	
	private void resumeAfterSeek() {
		if (!isLoopActive()) {
			return;
		}
		this.isSeeking = false;
		progressSeekBar.hideCrtThumb();
	}
	
	/**
	 * Pausing with the loop on starts A/B editing, and the A thumb is selected unless A or B
	 * already is. Playing ends the editing.
	 */
	private void syncPlayPause() {
		if (isLoopActive()) {
			if (playPauseButton.isChecked()) {
				beginSeek();
				if (progressSeekBar.getActiveThumb() != 0 &&  progressSeekBar.getActiveThumb() != 1) {
					progressSeekBar.selectMinThumb();
					minThumbActive = true;
				}
			} else {
				resumeAfterSeek();
			}
		}
	}

    /**
     * suppressClicks sets ignoreClicks for 1000 ms, and updateABMarker returns early during that
     * time.
     */
    public void stop(View v) {
	    if (player != null) {
	    	player.pause();
			player.seekTo(0);
	    }
		suppressClicks();
		setSeekPosition(0);
		playPauseButton.setChecked(true);
		syncPlayPause();		
    }

    public void seekBackward(View v) { 

		// While editing the loop, the arrow buttons step the selected loop point by one segment
		// instead of seeking.
		if (isSeeking()) {  // 구간 설정 중에는 선택된 A 또는 B 지점을 이동
			if (minThumbActive) {
				moveStartThumb(false);
			} else {
				moveEndThumb(false);
			}			
		} else {
			
			int target = computeSeekTarget(false);
			player.seekTo(target);
			setSeekPosition(target);
		}

    }

    public void seekForward(View v) {


	if (isSeeking()) {

		    if (minThumbActive) {
				moveStartThumb(true);
			} else {
				moveEndThumb(true);
			}
			
		} else { 
			int target = computeSeekTarget(true);
			player.seekTo(target);
			setSeekPosition(target);
		}
    }

    public void play(View view) {
		try{
			player.start();
		}catch(Exception e){}
    }
	boolean ignoreClicks = false;
	long touchTime = 0;
	/**
	 * Every event goes to the pinch detector first. A finger-up that did not end a pinch marks the
	 * song config, then either hides a visible advert or toggles the controller. Returning true
	 * consumes ACTION_DOWN, which is needed for the following ACTION_UP to arrive.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			scaleDetector.onTouchEvent(event);
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isScaling = false;
	            break;
			case MotionEvent.ACTION_UP:
				if (isScaling) {
					break;
				}

				SongCatalog.Advert adv = MyApplication.rehearsalConfig;
				if(adv!=null){
					adv.mark();
					
				}
				if(advertView.getVisibility() == View.VISIBLE){
					setAdvertVisible(false);
				} else {
					if (controllerView.getVisibility() != View.VISIBLE) {
						controllerView.setVisibility(View.VISIBLE);
						touchActivity();
					} else {
						controllerView.setVisibility(View.INVISIBLE);
					}
				}
				break;
			default:
				break;
			}

			return true;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.restartForUpdate(this);
	}

	
    @Override
    protected void onPause() {
		try{
			// Queued switches and the advert hide are dropped, so none fires after the screen is
			// left.
			handler.removeMessages(MSG_SWITCH_FIRST_BGM);
			handler.removeMessages(MSG_SWITCH_SECOND_BGM);
			handler.removeMessages(MSG_HIDE_ADVERT_IMAGE);
			setAdvertVisible(false);
			// Preferences are saved and the player released only when finishing. A pause that does
			// not finish just pauses playback.
			if (isFinishing()) {
				saveBgmPref();
				saveScrollModePref(verticalMode?0:1);
				saveZoomPref(lastScale);
				releasePlayer(player);
				player = null;  
			} else {
				pause(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onPause();
    }



	private void releasePlayer(AudioPlayer player) {
		if (player == null) {
			return;
		}
		if (player.isPlaying()) {
			player.stop();
		}
        player.release();		
	}

	/**
	 * Resuming with the loop on always restarts at A, the start of the startIndex segment.
	 */
	private void applyPlayState(boolean playNow, AudioPlayer player) {
		if (player == null) {
			return;
		}
		if (playNow) {
			try {
				if (isLoopActive()) {
					player.seekTo(activeScroll.getSegmentStart(startIndex));
				}
				player.resume();				
			} catch (Exception ex) {}
		} else {
			player.pause();
		}
	}

	private void stopAndRelease(AudioPlayer player) {
		if (player == null) {
			return;
		}
		player.stop();
        player.release();		
	}

	/**
	 * Replaces the player with a new one on another source at playbackPosition, keeping the old
	 * play state. When not playing, start followed by pause leaves the new player paused there.
	 */
	private void switchSource(String source) {
		try {
			AudioPlayer olderPlayer = player;
			boolean playNow = false;
			if (olderPlayer != null) {
				playNow = olderPlayer.isPlaying();
				olderPlayer.release();
			}

			player = new AudioPlayer(seekInfo);
			player.setListener(this);
			loadSource(player, source);
			player.seekTo(playbackPosition);
			// set playing state
			if (playNow) {
				player.start();
			} else {
				player.start();
				player.pause();
			}
			AudioPlayer.applyPitchStep(player, speedIndex);
		} catch (Exception ex) {
			finish();
			Toast.makeText(this, getString(R.string.playError), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Sets a data source only for paths starting with "/". Any other string leaves the player
	 * without one.
	 */
	private void loadSource(AudioPlayer player, String song) {
		if (song.startsWith("/")) { // 주소가 "/" 로 시작하는 로컬 경로일 경우에 설정됨 
			player.setDataSource(song);
			return;
		}
	}

	private void suppressClicks() {
		ignoreClicks = true;
		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{	
			@Override
			public void run() 
			{
				ignoreClicks = false;
			}
		}, 1000);

	}


    /**
     * Ends a free drag. If the drag paused playback, the toggle restarts it.
     */
    @Override
	public void onTrackingStopped( RangeSeekBar<?> bar )
	{
		if (pendingPause) {
			if ( player != null )
				try
			{
					togglePlayback();
			}
			catch ( Exception error )
			{
			}
			pendingPause = false;
		}
	}

	private void togglePlayback(){
        boolean playNow = !player.isPlaying();
        applyPlayState(playNow, player);
        playPauseButton.setChecked(!playNow);
        syncPlayPause();
	}

	/**
	 * Extrapolates the reported position by the time between this callback and the runnable
	 * running. A report of 12000 handled 30 ms later shows 12030. With the loop on, a position
	 * outside A..B seeks back to A and skips the redraw.
	 */
	@Override
	public void onPlayerProgress(final int position) {
		
		touchTime = SystemClock.uptimeMillis();
		final long reportedAt = touchTime;
		runOnUiThread(new Runnable() {
			public void run() {
				int minValue = activeScroll.getSegmentStart(startIndex);
				int maxValue = activeScroll.getSegmentEnd(endIndex);
				if (isLoopActive()) {

					if (position > maxValue || position < minValue ) {
						player.seekTo(minValue);
						hideControllerIfIdle();
						return;
					}
				}
    			long current = SystemClock.uptimeMillis();
    			int passed = (int)(current - reportedAt);
				
				updateABMarker(position + passed, STATE_OK);		
				updateTimeLabel(position + passed);
				progressSeekBar.setProgress(position + passed);

				updateAdvertVisibility(position + passed);
				hideControllerIfIdle();
			}
		});
	}

	@Override
	public void onPlayerDuration(final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Durations of zero or below are ignored, so the seek bar max and running time
				// keep their previous values.
				if (duration > 0) {
					progressSeekBar.setMax(duration);
					showRunningTime(duration);
					PracticeFullActivityV2.this.duration = duration;
				}
			}
		});
	}

	@Override
	public void onPlayerResumed(AudioPlayer player) {
		runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
		
	}

	@Override
	public void onPlayerPrepared(AudioPlayer player) {
		runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
		
	}


    @Override
    public void onPlayerPaused(AudioPlayer player) {
		runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});        
    }

    @Override
    public void onPlayerError(AudioPlayer player) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.e("SongMaster", "onAPlayerError");
			}
		});
    }

    @Override
    public void onPlayerCompleted(AudioPlayer finishedPlayer) {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// If the song config exists and was never marked by a tap on the score, completion
				// leaves the screen. player inside this runnable is the activity's field, not the
				// finishedPlayer argument.
				SongCatalog.Advert songInfo = MyApplication.rehearsalConfig;
                if (songInfo != null && !songInfo.isMarked())
				{
					onBackPressed();
					return;
				}
				// With the loop on, playback restarts at A. Otherwise it rewinds to 0 and ends
				// paused.
				if (isLoopActive()) {
					player.seekTo(activeScroll.getSegmentStart(startIndex));
					applyPlayState(true, player);
				} else {
					player.seekTo(0);
					setSeekPosition(0);
					updateTimeLabel(0);
					pause(null);
					stop(null);
				}
			}
		});        
    }

    @Override
    public void onPlayerStopped(AudioPlayer player) {
		runOnUiThread(new Runnable() {
			public void run() {

				
			}
		});
    }
}
