/*
 * Plays a video on a SurfaceView and lets the custom MediaController drive it through the listener
 * methods below. onCreate picks the data source and registers the player listeners. surfaceCreated
 * attaches the display and prepares the player, and onPrepared sizes the surface and starts
 * playback. When a video ends, a stream closes the activity and a local video rewinds. wasPaused
 * and returnedFromActivity carry state across pause and resume. The static activity reference lets
 * openPracticeOrPrompt send its prompt through the current PlayVideo, so its results arrive in
 * this class's onActivityResult.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays MyApplication.videoPath and serves as the player behind the custom MediaController. A
 * path starting with "http" streams, one starting with "/" opens a local file, and anything else
 * is read from assets.
 */
public class PlayVideo extends Activity implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaController.MediaControllerListener { 

    MediaPlayer mediaPlayer; 
    SurfaceView surfaceView; 
    MediaController mediaController;
    /**
     * Set in onPause. It stops surfaceCreated from preparing an already prepared player again, and
     * makes onResume restart playback after a delay.
     */
    boolean wasPaused = false;
    /**
     * Set just before practice is launched from a result. The next onResume then skips its restart
     * once and clears the flag.
     */
    boolean returnedFromActivity = false;
    /**
     * True only for "http" sources. It selects asynchronous preparation, finishing on completion,
     * and the share frame.
     */
    private boolean isStreaming = false;
    final Handler handler = new Handler();

    /**
     * Both are assigned in onCreate, so they refer to the most recently created PlayVideo.
     * openPracticeOrPrompt starts its prompt through sActivity, so that call expects one to have
     * passed onCreate.
     */
    static Context sContext;
    static Activity sActivity;

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();
        else
            return 0;
    }

    @Override
    public boolean isPlaying() {
        // MediaPlayer throws IllegalStateException when asked in a state where isPlaying is not
        // allowed, and that case is reported as not playing.
        try {
            return (mediaPlayer != null && mediaPlayer.isPlaying());
        }
        catch (IllegalStateException ise) {
            return false;
        }
    }
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 3785 is the prompt started by openPracticeOrPrompt, and its result 1112 opens practice
        // for the selected song. For 5539 with result 5904, "madi.zip" is unpacked before
        // PracticeActivity2 opens, with madiConfig cleared first. Each launch sets
        // returnedFromActivity so the video does not restart on return.
        switch (requestCode) {
            case 3785:
                if (resultCode == 1112) {
                    returnedFromActivity = true;
                    SongActivity.startPractice(this, MyApplication.selectedIndex);
                }
                break;
            case 5539:
                if (resultCode == 5904) {
                    if (!SongActivity.unzipPackage("madi.zip"))
                        Toast.makeText(this, (String)getResources().getText(R.string.errorincontents), Toast.LENGTH_LONG).show();
                    else {
                        returnedFromActivity = true;
                        Intent i = new Intent(PlayVideo.this, PracticeActivity2.class);
                        MyApplication.madiConfig = null;
                        startActivity(i);
                    }
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // A local video is not replayed: it jumps to 2000 ms and, 500 ms later, back to 0. onPause
        // clears that pending seek.
        if (isStreaming) finish();
        else {
            seekTo(2000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekTo(0);
                }
            }, 500);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	// Without initialized app state the activity closes with an error, and none of the player
    	// setup below runs.
    	if (!MyApplication.isInitialized()) {
    		MyApplication.showMemoryErrorAndFinish(this);
    		return;
    	}
    	
    	sActivity = this;
        sContext = this;

    	setContentView(R.layout.activity_play_video); 
        surfaceView = (SurfaceView) findViewById(R.id.videoSurface); 
        SurfaceHolder videoHolder = surfaceView.getHolder(); 
        videoHolder.addCallback(this); 
        videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
        mediaPlayer = new MediaPlayer();
        mediaController = new MediaController(this, this);

        try { 
        	if (MyApplication.videoPath.startsWith("http")) {
        		mediaPlayer.setDataSource(MyApplication.videoPath);
        		isStreaming = true;
        	}
        	else if (MyApplication.videoPath.startsWith("/")) { 
        		// The player is given the descriptor, and the stream can be closed right after
        		// setDataSource returns.
        		FileInputStream fi = new FileInputStream(MyApplication.videoPath);
        		mediaPlayer.setDataSource(fi.getFD()); 
        		fi.close();
        	}
        	else {
                // openFd returns the asset's region inside the package, so the offset and length
                // limit playback to the asset's bytes.
                AssetFileDescriptor afd = this.getAssets().openFd(MyApplication.videoPath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
        	}
            // Listeners are registered only when setDataSource succeeded. After a failure the
            // prepare in surfaceCreated fails and reports the error.
            mediaPlayer.setOnPreparedListener(this); 
            mediaPlayer.setOnVideoSizeChangedListener(this); 
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
        } catch (IllegalArgumentException e) { 
            Log.e("SongMaster", e.getMessage()); 
        } catch (SecurityException e) { 
            Log.e("SongMaster", e.getMessage()); 
        } catch (IllegalStateException e) { 
            Log.e("SongMaster", e.getMessage()); 
        } catch (IOException e) { 
            Log.e("SongMaster", e.getMessage()); 
        } 
    } 
 
    @Override 
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) { 
    } 
 
    @Override 
    public void surfaceCreated(SurfaceHolder holder) { 
        mediaPlayer.setDisplay(holder); 
        // After a pause the surface is recreated, but the player is still prepared, and preparing
        // it again would throw IllegalStateException.
        if (!wasPaused)
	        try {
	            // A stream prepares in the background and continues in onPrepared. Local sources
	            // are prepared on the UI thread before this call returns.
	            if (isStreaming) mediaPlayer.prepareAsync();
	            else mediaPlayer.prepare();
	        } catch (Exception e) {
	            // A player that cannot be prepared, also one whose file could not be opened,
	            // is reported as a playback error.
	            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	        } 
    } 
 
    @Override 
    public void surfaceDestroyed(SurfaceHolder surfaceholder) { 
    } 
 
    @Override 
    public void onPrepared(MediaPlayer mediaplayer) { 
    	hideLoadingBar();
        mediaController.setMediaPlayer(this);
    	int videoWidth = mediaPlayer.getVideoWidth(); 
        int videoHeight = mediaPlayer.getVideoHeight(); 
        float videoProportion = (float) videoWidth / (float) videoHeight; 
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); 
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        // The two sides are swapped so that width is the longer side, which sizes the video for
        // landscape whatever the current orientation.
        if (screenWidth < screenHeight) {
        	int k = screenWidth;
        	screenWidth = screenHeight;
        	screenHeight = k;
        }
        float screenProportion = (float) screenWidth / (float) screenHeight; 
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams(); 
        // Fits the video inside the screen at its own aspect. For a 640x480 video (1.33) on
        // 1920x1080 (1.78), the screen is wider, so the width is 1.333*1080=1440 and the height is
        // 1080. For 1280x720 (1.78) on 1920x1200 (1.6), the width is 1920 and the height is
        // 1920/1.78=1080.
        if (videoProportion > screenProportion) { 
            lp.width = screenWidth; 
            lp.height = (int) ((float) screenWidth / videoProportion); 
        } else { 
            lp.width = (int) (videoProportion * (float) screenHeight); 
            lp.height = screenHeight;
        }
        // The controller receives the final surface height before the surface is resized.
        mediaController.setHeight(lp.height);
        surfaceView.setLayoutParams(lp); 
        mediaPlayer.start();
        // The share frame is also set up in onVideoSizeChanged, so streams get it from both
        // callbacks.
        if (isStreaming)
            mediaController.setupShareFrame(R.id.ShareFrame, R.id.ShareFrameGhost1, R.id.ShareFrameGhost2, R.id.textViewTop, R.string.preview);
    } 

	@Override 
    protected void onRestart() { 
		super.onRestart(); 
     } 


	@Override 
    protected void onPause() {
    	// Only a started player can pause; one still preparing or failed cannot.
    	if (isPlaying())
    		mediaPlayer.pause();
    	// Set even when nothing was playing, so every resume after a pause schedules a restart.
    	wasPaused = true;
    	// Removes the pending rewind seek and the delayed restart, so neither runs after this
    	// pause.
    	handler.removeCallbacksAndMessages(null);
    	// The player is released only when the activity is finishing. Otherwise it stays prepared
    	// for onResume.
    	if (isFinishing()) {
	        if (mediaPlayer != null) {
	            if (mediaPlayer.isPlaying())
	                mediaPlayer.stop();
	            mediaPlayer.release();
	        }
    	}
    	super.onPause();
    } 

	@Override 
    protected void onResume() { 
		super.onResume();
		// Returning from a launched activity consumes the flag and skips both the restart and
		// restartForUpdate.
		if (returnedFromActivity) {
			returnedFromActivity = false;
			return;
		}
		if (wasPaused) {
			wasPaused = false;
		    // After 700 ms playback starts again, even if the user had paused through the
		    // controller before leaving.
		    handler.postDelayed(new Runnable() { 
			    @Override 
			    public void run() { 
					mediaPlayer.start(); 
			    } 
			}, 700);
		}
		MyApplication.restartForUpdate(this);
    } 

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	// The controller view is attached again each time the player reports a new video size.
    	mediaController.attachView((FrameLayout)findViewById(R.id.videoSurfaceContainer), R.layout.media_controller);
		if (isStreaming)
            mediaController.setupShareFrame(R.id.ShareFrame, R.id.ShareFrameGhost1, R.id.ShareFrameGhost2, R.id.textViewTop, R.string.preview);
	}

    @Override
	public String getCurrentTitle() {
		return null;
	}
    
    private void hideLoadingBar() {
        View loadingBar = findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.GONE);
    }
    
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("SongMaster", "onError Called");
		// Every error ends in a toast and finish. Returning false makes MediaPlayer also call
		// onCompletion for errors it reports itself, but not for the direct call from
		// surfaceCreated.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			Log.v("SongMaster", "Media Error, Server Died "+ extra );
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			Log.v("SongMaster", "Media Error, Error Unknown "+ extra );
		}
			Toast.makeText(this, (String)getResources().getText(R.string.playError), Toast.LENGTH_SHORT).show();
			finish();
        return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
			Log.v("SongMaster", "Media Info, Media Info Bad Interleaving "+ extra );
		} else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			Log.v("SongMaster", "Media Info, Media Info Not Seekable "+ extra );
		} else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
			Log.v("SongMaster", "Media Info, Media Info Unknown "+ extra );
		} else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
			Log.v("SongMaster", "MediaInfo, Media Info Video Track Lagging " + extra);
		} else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
			Log.v("SongMaster", "MediaInfo, Media Info Metadata Update " + extra);
		}
		// Returning false marks the info as not handled. It is only logged.
		return false;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}

	@Override
	public void start() {
		if (mediaPlayer != null) mediaPlayer.start();
	}

	@Override
	public void pausePlayback() {
		if (mediaPlayer != null) mediaPlayer.pause();
	}

	/**
	 * No buffering progress is reported, even for streams.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch shows or hides the controller.
        mediaController.toggleVisibility();
        return false;
    }


    @Override
    public void startActivityForResult (Intent intent, int requestCode) {
       // The request code is also placed in the intent as the "RequestCode" extra, so the launched
       // activity can read it.
       intent.putExtra("RequestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * A negative selectedIndex means no song is selected. That case shows the prompt with 3786,
     * which none of the cases in this class's onActivityResult handles.
     */
    static void openPracticeOrPrompt(Activity thisActivity) {
        int selectedIndex = MyApplication.selectedIndex;
        if (selectedIndex < 0) {
            Intent i = new Intent(thisActivity, MsgBoxActivity.class);
            sActivity.startActivityForResult(i, 3786);
        }
        else {
            SharedPreferences netPrefs = thisActivity.getSharedPreferences("MyNetworkPrefsFile",
                    Context.MODE_PRIVATE);
            // A stored value of 1 skips the prompt and starts practice at once. Any other value
            // shows the 3785 prompt, and result 1112 from it opens practice in onActivityResult.
            if (netPrefs.getInt("DonotAskUserSelectionForMadiPractice", 0) == 1)
                SongActivity.startPractice(thisActivity, selectedIndex);
            else {
                Intent i = new Intent(thisActivity, MsgBoxActivity.class);
                sActivity.startActivityForResult(i, 3785);
            }
        }
    }

 }
