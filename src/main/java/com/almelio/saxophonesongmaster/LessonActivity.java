/*
 * Shows the table of contents for the song course picked in MyApplication and plays its lessons:
 * free lessons through the embedded YouTube player, the others through a MediaPlayer drawing onto
 * a SurfaceView once the file is local. A tap on a row goes through onTocItemClick, which checks
 * access and then either hands videoId and startSeconds to confirmDownload and playVideo, or
 * resolves mediaPath with lessonExists so that prepareMedia and onPrepared can seek and start.
 * Downloads are requested through the shared MyApplication.urlPaths and filePaths slots plus
 * NetworkActivity, and onActivityResult dispatches on the request code. Purchases run through the
 * billing source, whose callback stores the result in purchaseStore and redraws the list unlocked.
 */
package com.almelio.saxophonesongmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.almelio.saxophonesongmaster.MyApplication.TextSize;
import com.almelio.saxophonesongmaster.billing.BillingDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LessonActivity extends FullscreenActivity implements SurfaceHolder.Callback,MediaController.MediaControllerListener,
		MediaPlayer.OnPreparedListener,MediaPlayer.OnVideoSizeChangedListener, YouTubePlayer.OnInitializedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,MediaPlayer.OnInfoListener {
	YouTubePlayerFragment youTubeFragment;
	/**
	 * Set only in onInitializationSuccess and cleared on release or failed initialization; while
	 * it is null, playVideo initializes the fragment instead of loading a video.
	 */
	private YouTubePlayer youTubePlayer;
	
	/**
	 * Shown for free lessons; setYouTubeMode swaps it with the video surface and its container.
	 */
	View youtubeContainer;
	
	/**
	 * Recomputed by every checkNetwork call; confirmDownload reads onWifi right after that call to
	 * skip the data-usage prompt.
	 */
	boolean onWifi;
	boolean onMobile;
	
	/**
	 * Both point at this activity from onCreate onward; the inner listeners use hostContext for
	 * toasts and intents.
	 */
	Activity hostActivity;
	Context hostContext;
	
	/**
	 * -1 means no sensor bucket has been recorded yet. The first reading after
	 * setOrientationListening(true) stores its bucket, and a later reading in a different bucket
	 * releases the orientation forced by toggleFullScreen.
	 */
	int lockedOrientation;
	private OrientationEventListener orientationListener;
	
	/**
	 * mainView holds the player and is resized by adjustMainViewHeight; subView holds the rest of
	 * the page and is hidden in landscape.
	 */
	View mainView; 
	View subView; 
	WebView detailView; 
	/**
	 * Internal download directory plus lessonInfo.detail; set in initViews and used both as the
	 * download target and as the page loaded into detailView.
	 */
	String detailPath;
	 
	
	/**
	 * Chapter list of the lesson tapped last; getCurrentTitle and the previous and next jumps read
	 * it, and they do nothing while it is null.
	 */
	LessonChapters currentSection;
	
	View videoContainer; 
	SurfaceView videoSurface;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	/**
	 * mediaPath is the local file to prepare next. preparedPath is the file prepared last, so a
	 * tap on the same file seeks instead of preparing again. resumeSeconds is the start offset
	 * that onPrepared applies.
	 */
	String mediaPath;
	String preparedPath;
	int resumeSeconds;
	
	private ListView tocList;
	/**
	 * Row height in pixels, shortSide * 100 / 640; for example a short side of 720 gives 112.
	 */
	int unitSize;
	/**
	 * Set by onPause only when it paused a playing player, so onResume restarts playback only in
	 * that case.
	 */
	boolean resumeOnResume = false;
	/**
	 * Loaded from courseInfo.purchasedFlag in initViews and switched to true by recordPurchase.
	 */
	boolean purchased = false;
	 
	 
	SongCatalog.SongInfo courseInfo;
	SongCatalog.LessonBundle lessonInfo;
	
	/**
	 * videoId and startSeconds describe the next YouTube video to play. playWhenReady asks
	 * onLoaded to start playback after loadVideo. loadedVideoId lets playVideo seek within a video
	 * that is already loaded instead of loading it again.
	 */
	String videoId;
	int startSeconds;
	boolean playWhenReady;
	String loadedVideoId;
	
	MediaController playbackController;
	
	private TocAdapter tocAdapter;  
	  
	/**
	 * Runs the delayed seek after completion and the delayed restart in onResume; onPause removes
	 * everything queued on it.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Set by confirmDelete so that onRestart checks the trash button again after the confirmation
	 * screen closes.
	 */
	boolean refreshPending;
	
	SongDbAdapter purchaseStore;
	
	/**
	 * Whether either download directory held lesson files at the last check; onRestart checks
	 * again while it is false.
	 */
	boolean hasDownloads;
	
	/**
	 * Deletes each entry listed directly in the directory except the one named courseInfo.dIcon.
	 * It does not descend into subdirectories, and File.delete fails on a non-empty directory. A
	 * path that is not a directory is left alone.
	 */
	private void clearDirectory(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] files = dir.list();  
			for(int i=0; i<files.length; ++i) {
				if(!files[i].equals(courseInfo.dIcon))
					new File(dir, files[i]).delete(); 
			}
		}
	}
	
	// Returns the local path of the lesson media, or null after setting up its download.
	private String lessonExists(String relativePath){
		// Three outcomes: not found records a download request and returns null, an asset returns
		// a path under assetBase, and any other location returns a path under externalBase.
		AudioSource location = MyApplication.locateFile(relativePath);
		
		
		if(location==AudioSource.NOT_FOUND) {
			// Only slot 0 is used here and slot 1 is cleared. Request 6637 later reads
			// filePaths[0] back as mediaPath.
			MyApplication.urlPaths[0] = MyApplication.urlBase + relativePath;
			MyApplication.filePaths[0] = MyApplication.externalBase + "/" + relativePath;
			MyApplication.urlPaths[1] = null;
			MyApplication.filePaths[1] = null;
			return null;
		}
		
		if(location == AudioSource.ASSET) {
			return MyApplication.assetBase + "/" + relativePath;
		}
		
		return MyApplication.externalBase + "/" + relativePath;
	}

	/**
	 * Stores both directories in MyApplication for deleteLessonFiles, which runs only when
	 * MsgBoxActivity answers request 3789 with result 1112.
	 */
	private void confirmDelete() {
		Intent intent;
		
		MyApplication.deleteDir = MyApplication.downloadBase;
		MyApplication.deleteExternalDir = MyApplication.externalBase;
		
		intent = new Intent(LessonActivity.this, MsgBoxActivity.class );
		startActivityForResult( intent ,3789);	
		
		refreshPending = true;
		
	}
	
	/**
	 * Returns false for a path that is not a directory, for an empty directory, and for a
	 * directory whose only entry is the file named courseInfo.dIcon; one or more other entries
	 * give true.
	 */
	private boolean hasFiles(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] files = dir.list();
			if (files.length <= 0) {
				return false;
			}
			else if (files.length == 1 && files[0].equals(courseInfo.dIcon)) {
				return false;
			}
		}
		else
			return false;
		
		return true;
	}
	
	private void hideLoading() {
		View loadingBar;
		loadingBar = findViewById(R.id.loadingBar);
		loadingBar.setVisibility(View.GONE);
	}
	
	/**
	 * Exact negation of hasAccess: a course whose comp field is "true", or a purchased course, is
	 * unlocked.
	 */
	boolean isLocked() {
		return !courseInfo.comp.equals("true") && 
				!purchased;
	}
	
	/**
	 * Returns true only when the active network is connected and is Wi-Fi or mobile; a connected
	 * network of any other type gives false.
	 */
	private boolean checkNetwork() {
		 ConnectivityManager connectivityManager;
		 NetworkInfo activeNetInfo;
		 
		 boolean download = false;
		 
		 onWifi = false;
		 onMobile = false;
		 
		 connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	     activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    
	     if (activeNetInfo != null && activeNetInfo.isConnected()) {
		     onWifi =  activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
		     onMobile = activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	     }
	     else {
	    	 onWifi = false;
	    	 onMobile = false;
	     }
	     
	     if(onWifi || onMobile)
	    	 download = true;
	     
	     return download;
	}

	
	/**
	 * Converts the position to whole seconds before the chapter lookup; for example 65432 ms
	 * becomes 65.
	 */
	@Override
	public String getCurrentTitle() {
		int second;
		if (mediaPlayer == null || currentSection == null) {
			return null;
		}
		
		second = mediaPlayer.getCurrentPosition() / 1000;
		
		 
		return currentSection.getTitleAt(second);		
	}

	@Override
	public boolean isFullScreen() {
		int rotation = getRotationOrientation();
		
		return rotation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
				rotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
	}
	
	private void setKeepScreenOn(boolean b) {
		if(b)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Requires mediaPlayer to exist. The display is attached before the null check, so a new
	 * surface is bound even when there is no file yet. Failures are only logged and leave the
	 * player unprepared, and playback itself starts in onPrepared.
	 */
	private void prepareMedia() {
		FileInputStream fis = null;
		
		mediaPlayer.setDisplay(surfaceHolder);
		
		if(mediaPath==null)
			return;
		 
		try {
			// Reading from a file descriptor lets the same code handle internal and external
			// paths; the stream is closed in finally once prepare has returned.
			fis = new FileInputStream(mediaPath);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
		}
		catch(IllegalArgumentException e) {
			Log.e("SongMaster", e.getMessage());
		} catch (IllegalStateException e) {
			Log.e("SongMaster", "IllegalStateException");
		}
		catch (SecurityException e) {
			Log.e("SongMaster", e.getMessage());
		} catch (IOException e) {
			Log.e("SongMaster", e.getMessage());
		}
		finally {
			try {
				if(fis!=null)
					fis.close();
			} catch (IOException e) {
				Log.e("SongMaster", e.getMessage());
			}
		}
	}
	
	/**
	 * Works out the device's natural orientation by comparing the current rotation with the
	 * current width and height, then maps the rotation onto a screen orientation. For example, a
	 * phone turned to ROTATION_90 at 1920 x 1080 takes the first branch and gives LANDSCAPE, while
	 * a tablet at ROTATION_0 at 1280 x 800 takes the second branch and also gives LANDSCAPE.
	 */
	int getRotationOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
				|| rotation == Surface.ROTATION_270) && width > height) {
			switch(rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;    
				break;              
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch(rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;          
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;          
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;         
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;         
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;               
			break;             
			} 
		}
		return orientation;
	}
	
	
	/**
	 * Free lessons always go to YouTube. Other lessons need access, otherwise the buy dialog
	 * opens. For a local lesson there are three paths: a missing file starts a download under
	 * request 6637, the same prepared file seeks and plays, and a different file resets the player
	 * and prepares again. Always returns true.
	 */
	private boolean onTocItemClick(
			ListView tsLv, View view, int position, long id) {
    	TocEntry item;
    	SongCatalog.LessonEntry lesson;
    	
    	
		boolean youtube;
		
		item = (TocEntry) tsLv.getAdapter().getItem(position);
		lesson = item.getLesson();
		
		// A free lesson is played on YouTube; every other lesson is played from a local file.
		youtube = lesson.free; 
		
		currentSection = item.getSection();
		
		if(!hasAccess() && !youtube) {
			showBuyDialog();
			return true;
		}
		
    	if(youtube) {
    		releaseMediaPlayer();
    		videoId = lesson.url;
    		// Chapter rows carry their start second as the index, so playback starts at that
    		// chapter.
    		startSeconds = item.getIndex();
    		// Any exception from the network check or the dialog ends the tap here, before the
    		// mode switch at the end.
    		try {
    			confirmDownload();
    		}
    		catch(Exception e) {
    			return true;
    		}
    	}
    	else {
    		setKeepScreenOn(false);
        	releaseYouTubePlayer();
    		resumeSeconds = item.getIndex();
    		mediaPath = lessonExists(lesson.url);
    		// The player is reset or created now so that onActivityResult can prepare the
    		// downloaded file when request 6637 comes back.
    		if(mediaPath==null) {
    			if(mediaPlayer!=null) {
    				mediaPlayer.reset();
    			}
    			else
    				mediaPlayer = createMediaPlayer();
    			
    			startActivityForResult(new Intent(this, NetworkActivity.class), 6637);
    		}
    		else {
    			if(mediaPlayer!=null) {
    				if(mediaPath.equals(preparedPath)) {
    					mediaPlayer.seekTo(resumeSeconds * 1000);
    					mediaPlayer.start();
    					setKeepScreenOn(true);
    				}
    				else {
    					mediaPlayer.reset();
    					prepareMedia();
    				}
        		}
        		else
    				mediaPlayer = createMediaPlayer();
    		}
    		
    	}
    	
    	// Applied last so that the view matching the chosen source is shown; the local branch has
    	// already set up mediaPlayer.
    	setYouTubeMode(youtube);
    	
    	return true;
	}
	
	
	@SuppressLint("InflateParams")
	void showBuyDialog() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.buy_info_dialog);  
		TextView tv;
		 
		tv = (TextView) dialog.findViewById(R.id.heading);
		MyApplication.applyFont(tv, TextSize.MEDIUM);
		
		tv = (TextView) dialog.findViewById(R.id.title);
		MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
		tv.setText(tv.getText() + " " + lessonInfo.title);
		
		tv = (TextView) dialog.findViewById(R.id.price);
		MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
		tv.setText(tv.getText() + " " + lessonInfo.price);
		
		tv = (TextView) dialog.findViewById(R.id.tvPlusText);
		MyApplication.applyFont(tv, TextSize.SMALL);
		
		Button btn;
		
		btn = (Button) dialog.findViewById(R.id.purchase);
		MyApplication.applyFont(btn, TextSize.MEDIUM);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onPurchaseClicked();
		     }
		});
		
		btn = (Button) dialog.findViewById(R.id.cancel);
		MyApplication.applyFont(btn, TextSize.MEDIUM);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	 dialog.dismiss();
		      }
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
			
		});
      
       
		dialog.show();
		
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
	}
    
	private boolean hasAccess() {
		return purchased || courseInfo.comp.equals("true");
	}
    
    /**
     * Falls back to the bundled default page when the detail file has not been downloaded, and
     * flips the arrow icon to match the panel state.
     */
    void setDetailVisible(boolean visible) {
    	if(visible) {
    		File dfile = new File(detailPath);
			if(!dfile.exists()) {
				detailView.loadUrl("file:///android_asset/detail_default.html");
			}
			else {
				detailView.loadUrl("file://" + detailPath);
			}
			detailView.getSettings().setDefaultTextEncodingName("UTF-8");
			detailView.getSettings().setBuiltInZoomControls(true);
			detailView.getSettings().setDisplayZoomControls(false);
			detailView.setVisibility(View.VISIBLE);
			
			ImageButton btn;
			
			btn = (ImageButton) findViewById(R.id.btnMoreInfo);
			btn.setImageResource(R.drawable.icon_up);
    	}
		else {
    		detailView.setVisibility(View.GONE);
    		
    		ImageButton btn;
			
			btn = (ImageButton) findViewById(R.id.btnMoreInfo);
			btn.setImageResource(R.drawable.icon_down);
    	}
	}
    
    private void showDeleteDone()
	{
		String msg = (String) getResources().getText(R.string.deletedone);
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
    
    /**
     * Shows the trash button when either download directory holds more than the course icon, and
     * returns that result for hasDownloads.
     */
    private boolean updateTrashVisibility() {
    	boolean result = false;
    	View button = findViewById(R.id.imageButtonTrash);
		
		if(hasFiles(MyApplication.downloadBase) || hasFiles(MyApplication.externalBase)) {
			result = true;
			button.setVisibility(View.VISIBLE);
		}
		else
			button.setVisibility(View.GONE);
		
		return result;
    }
    
    /**
     * Works on the directories stored by confirmDelete, not on the current course fields.
     */
    private void deleteLessonFiles() {
		clearDirectory(MyApplication.deleteDir);
		clearDirectory(MyApplication.deleteExternalDir);
    }
    
    /**
     * Without a usable network it shows an alert and returns. On Wi-Fi, or when the stored
     * preference is nonzero, it plays at once. Otherwise, on mobile data it shows a warning dialog
     * whose download button calls playVideo and whose cancel button does nothing more.
     */
    private void confirmDownload() {
    	 AlertDialog.Builder builder;
    	 Dialog alert;
    	 
    	 if(!checkNetwork()) {
	    		builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.networknotusabletitle);
				builder.setMessage(R.string.networknotusable);
				builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
				
					}
	    			});
				
				alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.show();
				
				
				
	    		return;
	    	}

    	 
    	 final SharedPreferences myPrefs = getSharedPreferences("MyNetworkPrefsFile", 0);
    	 
    	 int msgFlag = myPrefs.getInt("DonotShowNetworkUsageWarning", 0);
    	 
    	 if (onWifi)
    		 msgFlag = 1;
    	 
    	 if(msgFlag == 0) {
	    	final Dialog dialog = new Dialog(this, R.style.Dialog);
	 		dialog.setContentView(R.layout.buy_info_dialog);  
	 		TextView tv;
	 		
	 		tv = (TextView) dialog.findViewById(R.id.textView1);
			MyApplication.applyFont(tv, TextSize.MEDIUM);
	 		
			tv = (TextView) dialog.findViewById(R.id.textView2);
			MyApplication.applyFont(tv, TextSize.MEDIUM);
	 		
	 		Button btn;
	 		
	 		btn = (Button) dialog.findViewById(R.id.download);
	  		MyApplication.applyFont(btn, TextSize.MEDIUM);
	  		btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					playVideo();
			     }
			});
	 		
	 		btn = (Button) dialog.findViewById(R.id.cancel);
	  		MyApplication.applyFont(btn, TextSize.MEDIUM);
	  		btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	 dialog.dismiss();
			      }
			});
	 		
	 		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
				
			});
		  
	 		 
			dialog.show();
			
			Window window = dialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	 	}
    	else
    		playVideo();
	}
	
	/**
	 * Builds a Purchase2 from the first product id and the purchase time, typed "inapp". On
	 * success it marks the course purchased once and redraws the list so the rows look unlocked. A
	 * null purchase, which comes from the already-owned path, only checks the stored purchase time
	 * and asks MyApplication for a purchases update when that time is 0 or less. A failure changes
	 * nothing.
	 */
	private void recordPurchase(boolean success, 
			String productId,
			Purchase purchase) {
		Purchase2 pi = null;
		if (purchase != null) {
			long purchaseTime = purchase.getPurchaseTime();
			
			String oid = purchase.getProducts().get(0);
			
			purchase.getPurchaseToken();
			
			String type = "inapp";
			
			pi =  
					new Purchase2(oid, type, purchaseTime); 
		}
		
		if(success) {
			if(!purchased) {
				purchased = true;
				tocAdapter.notifyDataSetChanged();
				courseInfo.purchasedFlag = "true";
			}
			
			if (purchase == null) {
				long purchaseTime;
				purchaseTime = purchaseStore.findPurchaseId(productId);
	            if (purchaseTime <= 0) {
	            	MyApplication.setPurchasesUpdateNeeded(this);
	            }
			}
			else if (pi != null){     
				purchaseStore.savePurchase(pi);
			}
		}
	}
	
	/**
	 * Sets the height to the rows plus the dividers between them; for example 10 rows of 112 with
	 * 2-pixel dividers give 1120 + 18 = 1138. This replaces the height buildToc set just before.
	 */
	public void fitListHeight(ListView listView) {
		  ListAdapter adapter; 
		  adapter = listView.getAdapter();     
		  if (adapter == null) {
		      return;
		  }
		  
		  ViewGroup.LayoutParams params = listView  
	                .getLayoutParams();
		  
		  params.height = (unitSize * adapter.getCount())
	                + (listView.getDividerHeight() * (adapter
	                        .getCount() - 1));
		  
		  listView
		    .setLayoutParams(params);
		
		  listView.requestLayout();
    
	}
	
	/**
	 * Must run before anything that touches the course: it picks courseInfo by
	 * MyApplication.lastSongIndex and sets the MyApplication base paths that lessonExists,
	 * hasFiles and the detail download read later. It starts in YouTube mode. The orientation
	 * listener is only built here and is enabled later by setOrientationListening(true).
	 */
	@SuppressLint("InflateParams")
	void initViews() {
		unitSize = MyApplication.shortSide * 100 / 640;
		
		courseInfo = MyApplication.songList.get(MyApplication.lastSongIndex);
		purchased = courseInfo.purchasedFlag.equals("true");
		
		MyApplication.urlBase = courseInfo.urlBase;
		MyApplication.assetBase = MyApplication.getFileNameFromPath(MyApplication.urlBase);
		MyApplication.downloadBase = MyApplication.getOrCreateInternalDir(MyApplication.assetBase);
		MyApplication.externalBase = MyApplication.getOrCreateExternalDir(MyApplication.assetBase);
		
		lessonInfo = courseInfo.lessonBundle;
		  
		mainView = findViewById(R.id.flMainView);
		subView = findViewById(R.id.svSubView);
		
		ImageButton btn;
		
		detailPath = MyApplication.downloadBase +"/"+ lessonInfo.detail; 
		
		videoContainer = findViewById(R.id.videoSurfaceContainer);
		videoSurface = (SurfaceView) findViewById(R.id.videoSurface);		
		surfaceHolder = videoSurface.getHolder();
		surfaceHolder.addCallback(this);
		playbackController = new MediaController(this, this);
		playbackController.setPrevNextListeners(new PreviousSectionListener(), new NextSectionListener());
		
		youtubeContainer = findViewById(R.id.youtubeContainer);
		
		// setYouTubeMode reads videoSurface, videoContainer, youtubeContainer and
		// playbackController, so it has to follow their assignments above.
		setYouTubeMode(true);
		
  		TextView tv;
		
  		tv = (TextView) findViewById(R.id.textViewABTIcon);
  		if(tv!=null) {
  			tv.setText("");
  			MyApplication.applyFont(tv, TextSize.MEDIUM_M0);	
  		}
  		
		tv = (TextView) findViewById(R.id.tvLessonTitle);
  		
		if(tv!=null) {
	  		tv.setText(lessonInfo.title);
	  		MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
	  		tv.getLayoutParams().height = (int) (unitSize * 0.8);
  		}
  		
		tv = (TextView) findViewById(R.id.tvLecturer);
  		if(tv!=null) {
	  		tv.setText(lessonInfo.lecturer);
	  		MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
	  		tv.getLayoutParams().height = (int) (unitSize * 0.8);
  		}
  		
  		tv = (TextView) findViewById(R.id.tvMoreInfo);
  		if(tv!=null) {
  			MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
  			tv.getLayoutParams().height = (int) (unitSize * 1.2);
  		}
		  
		 
		buildToc();
		
		detailView = (WebView) findViewById(R.id.detailInfo);
		
		btn = (ImageButton) findViewById(R.id.btnMoreInfo);

	    btn.setOnClickListener(new MoreInfoListener());
	    btn.getLayoutParams().height = (int) (unitSize * 0.5);
	    
	    btn = (ImageButton) findViewById(R.id.imageButtonTrash);

	    btn.setOnClickListener(new TrashListener());
	    
	    hasDownloads = updateTrashVisibility();
	    
	    btn = (ImageButton) findViewById(R.id.imageButtonArrow);

	    btn.setOnClickListener(new CloseListener());
	    
	    
	    
	    orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
	    	@Override
	    	public void onOrientationChanged(int iAngle) {
	    		int newOrientation;
	    	    
	    		// Bucket the sensor angle; any change from the locked bucket releases the orientation lock.
	    	    if (iAngle < 315 && iAngle >= 45)
	    	    {
	    	        if (iAngle < 135 && iAngle > 45)
	    	        {
	    	            newOrientation = 180;
	    	        }
	    	        else if (iAngle >= 135 && iAngle < 230)
	    	        {
	    	            newOrientation = 270;
	    	        }
	    	        else
	    	        {
	    	            newOrientation = 0;
	    	        }
	    	    }
	    	    else
	    	    {
	    	    	newOrientation = 90;
	    	    }
	    	    
	    		
	    		if(lockedOrientation!=-1) {
	    			if(lockedOrientation!=newOrientation) {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    				setOrientationListening(false);
	    			}
	    		}
	    		else
	    			lockedOrientation = newOrientation;
	    	}
	    };
		
	}
	
	/**
	 * Turning listening on resets lockedOrientation so that the next reading becomes the lock.
	 * Both enabling and disabling are skipped when the sensor cannot report orientation.
	 */
	void setOrientationListening(boolean v) {
		if (v) {
			lockedOrientation = -1;
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			} 
		}
		else {
			if (orientationListener.canDetectOrientation()) {
				orientationListener.disable();
			}
		}
	}
	
	/**
	 * Adds one heading entry per lesson, with index -1, followed by one entry per chapter carrying
	 * its start second; for example lessons with 3 and 2 chapters give 7 entries. videoId defaults
	 * to the URL of the first free lesson unless it is already set.
	 */
	void buildToc() {
		
		List<TocEntry> list = new LinkedList<TocEntry>();
		LessonChapters section;
		
		for (SongCatalog.LessonEntry lesson : lessonInfo.lessons) {
			
			section = new LessonChapters(); 
			section.parse(lesson.toc);
			
			list.add(new TocEntry(-1, lesson.title, lesson, section));
			
			
			if(lesson.free && (videoId==null)) {
				videoId = lesson.url;
			}
			 
			for(int i=0; i<section.size(); ++i)
				list.add(new TocEntry(section.getStartSecond(i), section.getTitle(i), lesson, section));
		}
		
		tocAdapter = new TocAdapter(this, list);
		
		tocList = (ListView) findViewById(R.id.listViewToc);
		
		tocList.setAdapter(tocAdapter);
		tocList.setFocusable(false);
		
		final ListView listView = tocList;
		
		int theH = (int) (MyApplication.shortSide * 0.1f);
		// A provisional height of a tenth of the short side per entry; fitListHeight below
		// recomputes it from unitSize.
		listView.getLayoutParams().height = theH * list.size();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onTocItemClick(listView, view, position, id);
			}
			
		});
		fitListHeight(listView);
	}
	
	/**
	 * Clears preparedPath as well, so the next local tap prepares the file again instead of
	 * seeking in a released player.
	 */
	void releaseMediaPlayer() {
		if(mediaPlayer!=null) {
			mediaPlayer.release();
			mediaPlayer = null;
			preparedPath = null;
		}
		videoSurface.setVisibility(View.GONE);
		videoContainer.setVisibility(View.GONE);
	}
	
	void releaseYouTubePlayer() {
		if(youTubePlayer!=null) {
			youTubePlayer.release();
			youTubePlayer = null;
		}
		youtubeContainer.setVisibility(View.GONE);
	}
	
	/**
	 * If the player is missing, only initialization starts here, and onInitializationSuccess loads
	 * videoId. A new id is loaded and playWhenReady is set so that onLoaded starts it. The same id
	 * is only sought to and played. Needs videoId to be non-null once the player exists.
	 */
	void playVideo() {
		if(youTubePlayer==null) {
			initYouTubePlayer();
		}
		else {
			if(!videoId.equals(loadedVideoId)) {
				youTubePlayer.loadVideo(videoId, startSeconds * 1000);
				playWhenReady = true;
			}
			else {
				youTubePlayer.seekToMillis(startSeconds * 1000);		
				youTubePlayer.play();
			}
			
			loadedVideoId = videoId;
		}
	}
	
	/**
	 * Drops both players and returns to YouTube from 0 s; request 6637 calls it when the download
	 * does not report success.
	 */
	void restartLesson() {
		releaseYouTubePlayer();
		releaseMediaPlayer();
		startSeconds = 0;
		playVideo();
		setYouTubeMode(true);		
	}
	
	void setControllerHeight(int height, boolean fullscreen) {
		
		playbackController.setFullscreen(fullscreen);
		
		playbackController.setHeight(height);
	}
	
	/**
	 * Does nothing without a player or while any dimension is 0, as happens before the video size
	 * is known. In fullscreen the video fits the screen: 640 x 480 (ratio 1.33) on 1920 x 1080
	 * (ratio 1.78) gives 1440 x 1080, and a wider 2.35 video gives 1920 x 817. In portrait the
	 * width is the short side and the height keeps the aspect, so 1080 wide gives 810.
	 */
	@SuppressWarnings("deprecation")
	void resizeVideo(boolean fullscreen) {
		
		if(mediaPlayer==null)
			return;
		
		ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
		
		int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		int w = mediaPlayer.getVideoWidth();
		int h = mediaPlayer.getVideoHeight();
		
		if(windowWidth==0 || windowHeight==0 || w==0 || h==0) {
			return;
		}
		
		int longSize = windowWidth>=windowHeight ? windowWidth : windowHeight;
		int shortSize = windowWidth<windowHeight ? windowWidth : windowHeight;
		
		if(fullscreen) {//landscape
			float screenRatio = windowWidth / (float)windowHeight;
			float videoRatio = w / (float)h;
					
			
			if(videoRatio>screenRatio) {
				params.width = longSize;
				params.height = (int) (longSize / videoRatio);
			}
			else{ 
				params.width = (int) (shortSize * videoRatio);
				params.height = shortSize;
			}
			
			setControllerHeight(shortSize, true);
		}
		else {
			params.width = shortSize;
			params.height = params.width * h / w;	
			
			setControllerHeight(params.height, false);
		}
		videoSurface.setLayoutParams(params);
		
	}
	
	/**
	 * Landscape gives the player area exactly the short side of the screen; portrait lets it wrap
	 * its content.
	 */
	@SuppressWarnings("deprecation")
	void adjustMainViewHeight(boolean fullscreen) {
		ViewGroup.LayoutParams params = mainView.getLayoutParams();
		
		int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		int shortSize = windowWidth<windowHeight ? windowWidth : windowHeight;
		
		if(fullscreen) {
			params.height = shortSize;
		}
		else
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		mainView.setLayoutParams(params);
	}

	
	/**
	 * Registers this activity for all five player callbacks, so every player used here reports
	 * back to the same handlers.
	 */
	MediaPlayer createMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		
		return mediaPlayer;
	}
	
	/**
	 * Initialization is asynchronous and its result arrives in onInitializationSuccess or
	 * onInitializationFailure.
	 */
	void initYouTubePlayer() {
		youTubeFragment = (YouTubePlayerFragment) findYouTubeFragment();
		
		youTubeFragment.initialize(StringCodec.decode("4047775d4e733b442c3a5b3d285859683564333d55544e5e175e1d182d1319393729413d494609"), this);
		
    }
	
    protected YouTubePlayer.Provider findYouTubeFragment(){
    	return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
    }
	
	 
	/**
	 * The course's songId is used as the billing product id.
	 */
	private void startInAppPurchase() {
		launchPurchase(courseInfo.songId);
	}
	
    private void startSubscriptionPurchase() {
		startInAppPurchase();
    }
	
	void showWaitScreen(boolean b) {
		View waitScreen = findViewById(R.id.screen_wait);
		waitScreen.setVisibility(b? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The wait screen stays up after a successful start, and billingListener hides it when the
	 * result arrives. If the flow cannot start, or throws IllegalStateException, the finally block
	 * shows the setup error and hides the screen, so the exception path hides it twice.
	 */
	private void launchPurchase(String itemSku) {
		boolean ok = false;
		try {
			
			showWaitScreen(true);
			
			String[] oldSku = {null};
			
			ok = MyApplication.getBillingSource().startPurchaseFlow(this, itemSku, oldSku);
			           
			        	
        }	
        catch (IllegalStateException ex) {
        	showErrorMessage(getString(R.string.inapp_purchaseerror) + ex.getMessage());
        	showWaitScreen(false); 
        }
		finally {
			if(!ok) {
				Toast.makeText(this, 
						(String) getResources().getText(R.string.inapp_setup_error_msg) 
						, Toast.LENGTH_LONG).show();
				showWaitScreen(false);
			}
		}
	}
	
	/**
	 * Registers both listeners and hides the fullscreen button. When the player was not restored
	 * it loads videoId at startSeconds and records loadedVideoId, so that a later playVideo with
	 * the same id seeks instead of reloading.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		
		youTubePlayer = player; 
		
		youTubePlayer.setPlayerStateChangeListener(youTubeEventListener);
		
		youTubePlayer.setPlaybackEventListener(youTubeListener);
		
		youTubePlayer.setFullscreenControlFlags(8);
		
		youTubePlayer.setShowFullscreenButton(false);
		if(!wasRestored) {
			youTubePlayer.loadVideo(videoId, startSeconds * 1000);
			
			loadedVideoId = videoId;
			playWhenReady = false;
		}
		
	}

	/**
	 * A recoverable error opens the service's dialog under request 6636, whose result makes
	 * onActivityResult initialize again. Other errors, or an exception while reporting, show a
	 * toast. Clearing the player makes the next playVideo retry initialization.
	 */
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {

		try {
			if (result.isUserRecoverableError()) {
				// The error can be resolved by the user, so show the recovery dialog.
				result.getErrorDialog(this, 6636).show();
	        }
			else
	            Toast.makeText(this, String.format(getString(R.string.error_youtube_player), result.toString()), Toast.LENGTH_LONG).show();
		}
		catch(Exception e) {
			Toast.makeText(this, String.format(getString(R.string.error_youtube_player), ""), Toast.LENGTH_LONG).show();
		}
			
			
		youTubePlayer = null;
		

	}
	
	void showMessage(String msg) {
	}
	
	void showErrorMessage(String msg) {
	}
    
	/**
	 * Registered in onInitializationSuccess; every playback event is ignored.
	 */
	private YouTubePlayer.PlaybackEventListener youTubeListener = new YouTubePlayer.PlaybackEventListener() {

		@Override
		public void onPlaying() {
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onBuffering(boolean isBuffering) {
		}

		@Override
		public void onSeekTo(int millis) {
		}

		@Override
		public void onStopped() {
		}

	};
	
	
	/**
	 * Of these state events only onLoaded acts.
	 */
	private YouTubePlayer.PlayerStateChangeListener youTubeEventListener = new YouTubePlayer.PlayerStateChangeListener() {
		
		@Override
		public void onLoading() {
		}

		@Override
		public void onVideoStarted() {
		}

		@Override
		public void onVideoEnded() {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onLoaded(String loadedId) {
			// Starts playback only when playVideo requested it after a loadVideo; the flag is
			// cleared either way so later loads do not autoplay.
			if(playWhenReady&&youTubePlayer!=null)
				youTubePlayer.play();
			playWhenReady = false;
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {
		}
	};
	
	
	/**
	 * Registered in onCreate and again in onResume, and hides the wait screen first for every
	 * result. OK records each returned purchase whose first product equals itemId and that the
	 * billing source confirms, then adds the song to purchaseStore's list. Already-owned shows a
	 * toast and records the purchase without purchase details.
	 */
	BillingDataSource.PurchasesUpdatedCallback billingListener = new BillingDataSource.PurchasesUpdatedCallback() {
		 @Override
		 public void onPurchasesUpdated(int result, 
				 List<Purchase> item, String itemId) {
			 showWaitScreen(false);
			    switch (result) {
			 	   case BillingClient.BillingResponseCode.OK: {
					   showMessage(getString(R.string.inapp_purchased));
					   
					   String otid = null;
					   
					   if(item!=null) {
						   for(Purchase p : item) {
								otid = p.getProducts().get(0);
								// Only purchases of the requested item that verify are recorded.
								if (otid != null && otid.equals(itemId)
										&& MyApplication.getBillingSource().isPurchased(itemId)) {
									recordPurchase(true, itemId, p);
									purchaseStore.findOrAddMyList(courseInfo.songId, "-1");
								}
							}
					   }
					   
					   break;
			 	   }
			 	   case BillingClient.BillingResponseCode.USER_CANCELED:  
						 showErrorMessage(getString(
						 R.string.inapp_buycancelled) + result);
						 break;
			 	   case 5:
				        showErrorMessage(getString(
				        		R.string.inapp_certerror) + result);
				         break;        
			 	   case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
			 		   showErrorMessage(getString(
		    				     R.string.inapp_alreadypurchased) + result); 
			 		   
			 		  Context context = LessonActivity.this;
			 			
			    	  String msg = (String)
			                    context.getResources()
			                    .getText(R.string.inapp_alreadypurchased);
			      
			      	Toast.makeText(LessonActivity.this.hostContext,
		                        msg,
		                        Toast.LENGTH_SHORT).show();
			      	recordPurchase(true, itemId, null);
				      }
			      	break;
			 	   default:
						 showErrorMessage(getString(
    				    R.string.inapp_error) + result); 
						break;
	        	} 
		    	
	    	}
			 
		 
		
	};
	
	/**
	 * The methods below connect the media controller to the local player; each one returns a
	 * neutral value or does nothing while there is no player.
	 */
	@Override
	public int getDuration() {
		if(mediaPlayer == null)
			return 0;
		
		return mediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		if(mediaPlayer == null)
			return false;
		
		return mediaPlayer.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		if(mediaPlayer == null)
			return 0;
		
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		if(mediaPlayer!=null)
			mediaPlayer.seekTo(i);
	}

	/**
	 * start and pausePlayback keep the screen-on flag in step with playback.
	 */
	@Override
	public void start() {
		if(mediaPlayer!=null) {
			mediaPlayer.start();
			
			setKeepScreenOn(true);
		}
	}

	@Override
	public void pausePlayback() {
		if(mediaPlayer!=null) {
			mediaPlayer.pause();
			
			setKeepScreenOn(false);
		}
	}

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


	/**
	 * Seeks to 2 s now and to 0.5 s half a second later, leaving the player paused near the start.
	 * The delayed seek is lost if onPause clears the handler first.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		seekTo(2000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				seekTo(500);

			}
		}, 500);
		
		setKeepScreenOn(false);
	}
	
	/**
	 * Any touch that no child view consumes brings up the playback controller; returning false
	 * leaves the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){ 
		playbackController.show();

	   return false;
	} 

	/**
	 * Order matters: the surface is sized from the now known video dimensions before playback
	 * starts at resumeSeconds, for example 95 becomes 95000 ms. preparedPath is recorded last, so
	 * a later tap on the same file only seeks.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		hideLoading();
		
		playbackController.setMediaPlayer(this);
		
		applyOrientationLayout();
	    mp.seekTo(resumeSeconds * 1000);
		mp.start();
		setKeepScreenOn(true);
		
		preparedPath = mediaPath;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Attaches the controller layout into flParentView; this can run more than once per
		// prepared file.
		playbackController.attachView((FrameLayout)findViewById(R.id.flParentView), R.layout.media_controller_2);
	}
	
	void applyOrientationLayout() {
		int rotation = getRotationOrientation();
		if(rotation== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || rotation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
		{
			resizeVideo(true);
		}
		else {
			resizeVideo(false);
		}
	}

	
	
	
	/**
	 * Keeps the new holder and prepares the current mediaPath, or only attaches the display when
	 * there is no file.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder = holder;
		prepareMedia();
		
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the destroyed surface is no longer kept; the next surfaceCreated supplies a
		// new one.
		surfaceHolder = null;
			
	}

	/**
	 * Logs the error kind, tells the user and closes the activity. Returning false means
	 * MediaPlayer then also calls onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		   Log.v("SongMaster", "onError Called");
		   if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
		           Log.v("SongMaster", "Media Error, Server Died "+extra);
		   } else if  (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
		           Log.v("SongMaster", "Media Error, Error Unknown "+extra);
		   }
		   
		   String msg = (String) getResources().getText(R.string.playError);
		   Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		   
		   finish();
		   
		   setKeepScreenOn(false);
		  
		   return false;
	}

	/**
	 * Only logs the known info codes; returning false marks none of them as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if(what== MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING){
		           Log.v("SongMaster", "Media Info, Media Info Bad Interleaving "+extra);
		   } else if (what== MediaPlayer.MEDIA_INFO_NOT_SEEKABLE){
		           Log.v("SongMaster", "Media Info, Media Info Not Seekable "+extra);
		   } else if (what== MediaPlayer.MEDIA_INFO_UNKNOWN){
		           Log.v("SongMaster", "Media Info, Media Info Unknown "+extra);
		   } else if (what== MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING){
		           Log.v("SongMaster", "MediaInfo, Media Info Video Track Lagging "+extra);
		   } else if (what== MediaPlayer.MEDIA_INFO_METADATA_UPDATE){
		           Log.v("SongMaster", "MediaInfo, Media Info Metadata Update "+extra);
		   }
		return false;
	}
	
	/**
	 * Forces the opposite orientation, then listens to the sensor so that physically turning the
	 * device away from the recorded bucket hands rotation back to the system.
	 */
	@Override
	public void toggleFullScreen() {
		if(isFullScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		setOrientationListening(true);
	}
	
	/**
	 * Ends at once if the application state is not ready, and finishes if view setup throws.
	 * Otherwise it registers for billing results and starts the default YouTube video from 0 s.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!MyApplication.isInitialized()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}
		
		purchaseStore = MyApplication.getDataManager();
		
		hostActivity = this;
		hostContext = this;
		
		setContentView(R.layout.activity_lesson);
		
		// show the custom action bar view
		getSupportActionBar().setDisplayOptions(16);

		getSupportActionBar().setCustomView(R.layout.actionbar_icon_3);
        
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.lesson_top_bg));
		 
		// Replace the action bar background color with desired color
		getSupportActionBar().setBackgroundDrawable(cd);
        
        try {
        	initViews();
        }
        catch (Exception e) {
        	finish();
			return;
		}
        
        MyApplication.getBillingSource().addListener(null, billingListener, null);
        
        startSeconds = 0;
        playVideo();
		
	}


	/**
	 * Removing the handler's callbacks drops the completion seek and the delayed resume. When
	 * finishing it stops and releases the local player and stops orientation listening. Clearing
	 * loadedVideoId makes the next playVideo load the video instead of seeking.
	 */
	@Override
	protected void onPause() {
		
		if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			resumeOnResume = true;
		}
		handler.removeCallbacksAndMessages(null);
		if(isFinishing()) {
			if(mediaPlayer!=null) {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
			setOrientationListening(false);
		}
		loadedVideoId = null;
		
		super.onPause();
	}

	/**
	 * Checks the trash button again after a delete request or while no downloads were known, since
	 * a download may have finished meanwhile.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(refreshPending || !hasDownloads) {
			hasDownloads = updateTrashVisibility();
			refreshPending = false;
		}
	}

	/**
	 * Resumes local playback 700 ms after the activity comes back, only when onPause paused it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(resumeOnResume) {
			resumeOnResume = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mediaPlayer!=null) {
						mediaPlayer.start();
						setKeepScreenOn(true);
					}
				}
			}, 700);
		}
		
		MyApplication.restartForUpdate(this);
		
		MyApplication.getBillingSource().addListener(null, billingListener, null);
	}

	/**
	 * Landscape hides the action bar and sub view and gives the player the full short side.
	 * Portrait restores both, and any other orientation value changes nothing.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = newConfig.orientation;
		
		if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			subView.setVisibility(View.GONE);
			adjustMainViewHeight(true);
			resizeVideo(true);
		}
		else if(orientation==Configuration.ORIENTATION_PORTRAIT){
			getSupportActionBar().show();
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			subView.setVisibility(View.VISIBLE);
			adjustMainViewHeight(false);
			resizeVideo(false);
		}
	}
	
	/**
	 * Every start made by this activity carries its request code as the "RequestCode" extra,
	 * including the downloads and the delete confirmation.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {  
	    intent.putExtra("RequestCode", requestCode);        
	    super.startActivityForResult(intent, requestCode);  
	}  
	 
	/**
	 * Closes the lesson screen; onPause then releases the player.
	 */
	private class CloseListener implements View.OnClickListener {
	
		@Override
		public void onClick(View view) {
			
			finish();
		}
	}
	
	private class TrashListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			confirmDelete();
		}
	}
	
	/**
	 * Both section buttons jump through the adapter and then show the controller again, since the
	 * jump rebuilds playback.
	 */
	private class PreviousSectionListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			
			tocAdapter.jumpToPreviousSection();
			
			playbackController.show();
		}
	}
	
	private class NextSectionListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			
			tocAdapter.jumpToNextSection();
			
			playbackController.show();
		}
	}
	
	/**
	 * Closes an open panel. When opening it while the detail file is missing and a network is
	 * usable, it downloads the file into slot 0 under request 6638 first. Without a network it
	 * opens directly, and setDetailVisible shows the default page.
	 */
	private class MoreInfoListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			if (detailView.getVisibility() == View.VISIBLE) {
				setDetailVisible(false);
			}
			else {
				
				if(!new File(detailPath).exists() && checkNetwork()) {
					MyApplication.urlPaths[0] = MyApplication.urlBase + lessonInfo.detail;
					MyApplication.filePaths[0] = detailPath;
					
					MyApplication.urlPaths[1] = null;
					MyApplication.filePaths[1] = null;
					
					Intent intent = new Intent(hostContext, NetworkActivity.class);
					   
					startActivityForResult(intent, 6638);
				}
				else {
					setDetailVisible(true);
				}
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// A successful download of a local lesson: the file written to filePaths[0] by the
		// lessonExists request becomes mediaPath and is prepared. This test has to stay ahead of
		// the plain 6637 branch.
		if(requestCode==6637 && resultCode==5904) {
			updateTrashVisibility();
			mediaPath = MyApplication.filePaths[0];
			prepareMedia();
		}
		else if(requestCode==6638) {
			// The panel opens whatever the result; when the download failed it falls back to the
			// default page.
			if(resultCode==5904)
				updateTrashVisibility();
			
			setDetailVisible(true);
		}
		else if(requestCode == 6636){
			findYouTubeFragment().initialize(StringCodec.decode("4047775d4e733b442c3a5b3d285859683564333d55544e5e175e1d182d1319393729413d494609"),
		                this);
		}
		else if(requestCode == 6637) {
			updateTrashVisibility();
			restartLesson();
		}
		else if (requestCode == 3789) {

		    if (resultCode == 1112) {
		    	deleteLessonFiles();
		    	showDeleteDone();
		    	updateTrashVisibility();
		    }
		  }
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Toggles between the local video surface and the YouTube container; in YouTube mode the local
	 * controller is hidden too.
	 */
	void setYouTubeMode(boolean youtube) {
		if(youtube) {
			videoSurface.setVisibility(View.GONE);
			videoContainer.setVisibility(View.GONE);
			youtubeContainer.setVisibility(View.VISIBLE);
			playbackController.hide();
		}
		else {
			videoSurface.setVisibility(View.VISIBLE);
			videoContainer.setVisibility(View.VISIBLE);
			youtubeContainer.setVisibility(View.GONE);
		}
		
	}
	
	
	
	/**
	 * index is -1 for a lesson heading and otherwise the chapter's start second. Every entry of
	 * one lesson shares the same LessonChapters instance, which findItemPosition uses to find that
	 * lesson's rows.
	 */
	private class TocEntry {
		private int index;
		private String title;
		private SongCatalog.LessonEntry lesson;
		private LessonChapters section;
		
		public TocEntry(int newIndex, String newTitle, SongCatalog.LessonEntry newLesson, LessonChapters newSection) {
			index = newIndex;
			title = newTitle;
			lesson = newLesson;
			section = newSection;
		}
		
		public LessonChapters getSection() {
			return section;
		}
		
		public int getIndex() {
			return index;
		}
		
		public String getTitle() {
			return title;
		}
		
		public SongCatalog.LessonEntry getLesson() {
			return lesson;
		}
	}
	
	private class TocAdapter extends ArrayAdapter<TocEntry> {
		 
		private LayoutInflater inflater;
		List<TocEntry> items;
		
		public TocAdapter(Context context, List<TocEntry> objects) {
			super(context, R.layout.list_item_lesson, objects);
			
			items = objects;
			
			inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		    
		}
		
		/**
		 * Lesson heading rows, which have a negative index, cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			TocEntry e = (TocEntry) getItem(position); 
			
			return !(e.getIndex()<0);
		}
		
		/**
		 * Three cases. A negative offset scans backwards past the current lesson's rows to the
		 * nearest earlier chapter row of a non-free lesson. An offset past the last chapter scans
		 * forwards to the first chapter row after the current lesson. Any other offset gives
		 * heading position + offset + 1, for example heading 4 and offset 2 give 7. A toast and -1
		 * mean there is nothing further.
		 */
		private int findItemPosition(LessonChapters section, int offset) {
			
			TocEntry e;
			int ln = items.size();
			int i; 
			boolean started = false;
			
			if(offset<0) {
				for(i=ln-1;i>=0; --i) {
					e = getItem(i);
					if(e.getSection().equals(section)) {
						started = true;
						continue;
					}
					if(started && e.getIndex()>=0 && !e.getLesson().free) {
						return i;
					}
				}
				Toast.makeText(hostContext, 
						getString(R.string.lesson_first_section), 
						Toast.LENGTH_SHORT).show();
			}
			else if(offset>=section.size()) {
				for(i=0;i<items.size(); ++i) {
					e = getItem(i);
					if(e.getSection().equals(section)) {
						started = true;
						continue;
					}
					if(started && e.getIndex()>=0) {
						return i;
					}
				}
				Toast.makeText(hostContext, 
						getString(R.string.lesson_last_section), 
						Toast.LENGTH_SHORT).show();
			}
			else {
				for(i=0;i<items.size(); ++i) {
					e = getItem(i);
					if(e.getSection().equals(section))
						return i + offset + 1;
				}
			}
			
			return -1;
		}//findItemPosition
		
		/**
		 * Adds 2 s before the chapter lookup, so a position just before a boundary counts as the
		 * next chapter; for example 58600 ms becomes 58 + 2 = 60. performItemClick then goes
		 * through onTocItemClick exactly like a tap.
		 */
		public void jumpToNextSection() {
			if(mediaPlayer==null)
				return;
			
			if(currentSection==null)
				return;
			
			int currSecond = (mediaPlayer.getCurrentPosition() / 1000) + 2;
			
			int sectionIndex = currentSection.indexAt(currSecond);
			
			int itemPosition = findItemPosition(currentSection, sectionIndex + 1);
			if(itemPosition>=0) {
				tocList.performItemClick(
			     tocList, 
			     itemPosition, 
			     tocList.getItemIdAtPosition(itemPosition));
			}
		}
		
		/**
		 * Within 2 s of the current chapter's start it moves to the chapter before instead of
		 * restarting this one. For example, with a chapter starting at 60 s, 61 s goes back a
		 * chapter and 70 s restarts it. An index that drops below 0 makes findItemPosition search
		 * earlier lessons.
		 */
		public void jumpToPreviousSection() {
			if(mediaPlayer==null)
				return;
			
			if(currentSection==null)
				return;
			
			
			
			int currSecond = mediaPlayer.getCurrentPosition() / 1000;
			int sectionIndex = currentSection.indexAt(currSecond);
			
			if(currSecond - currentSection.getStartSecond(sectionIndex) <= 2) {
				--sectionIndex;
			}
			
			int itemPosition = findItemPosition(currentSection, sectionIndex);
			if(itemPosition>=0) {
				tocList.performItemClick(
						tocList, 
			     itemPosition, 
			     tocList.getItemIdAtPosition(itemPosition));
			}
			
			
		}
		
		/**
		 * Reuses recycled rows and forces each to unitSize. Rows look active with access or for a
		 * free lesson. Headings hide the play icon, use the list background and show the YouTube
		 * icon for free lessons. Chapter rows get a play icon a third of the row (112 gives 37)
		 * and a transparent background.
		 */
		@SuppressLint("ResourceAsColor")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			TextView titleTV;
			ImageView playIV;
			ImageView youtubeIV;
			
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.list_item_lesson, parent, false);
			}
			
			
			
			ViewGroup.LayoutParams param = rowView.getLayoutParams();
	    	param.height = unitSize;
		    
		    boolean hasAccess = hasAccess();
		    
			TocEntry item = (TocEntry) getItem(position);
			
			playIV = (ImageView) rowView.findViewById(R.id.imagePlay);
			youtubeIV = (ImageView) rowView.findViewById(R.id.imageYoutube);
			 
		    titleTV = (TextView) rowView.findViewById(R.id.title);
		    
			titleTV.setText(item.getTitle()); 
			
			if(hasAccess || item.getLesson().free) {
				playIV.setImageResource(R.drawable.lesson_play_active);
				titleTV.setTextColor(getResources().getColor(R.color.lesson_text_active)); 
			}
			else {
				playIV.setImageResource(R.drawable.lesson_play_inactive);
				titleTV.setTextColor(getResources().getColor(R.color.lesson_text_inactive)); 
			}
			
			MyApplication.applyFont(titleTV, TextSize.MEDIUM_SMALL);
			
			youtubeIV.setVisibility(View.GONE);
			
			if(item.getIndex()<0) {
				playIV.setVisibility(View.GONE);
				
				rowView.setBackgroundColor(getResources().getColor(R.color.lesson_list_bg_color));
				if (item.getLesson().free) {
					youtubeIV.setVisibility(View.VISIBLE);
				}
				
			}
			else{
				playIV.getLayoutParams().height = unitSize / 3;
				playIV.getLayoutParams().width = unitSize / 3;
				rowView.setBackgroundColor(0x00000000);
			}
			
			
			return rowView;
		} //getView
		
	} //class TocAdapter
	

	/**
	 * Returns at once when the course is already unlocked. Without a network it shows an alert,
	 * and when billing is not ready a toast; only after both checks does a purchase start.
	 */
	void onPurchaseClicked() {		
		if(!isLocked())
			return;
		
		if(!checkNetwork()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.networknotusabletitle);
			builder.setMessage(R.string.networknotusable);
			builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
			
				}
    			});
			
			Dialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			
    		return;
    	}
		
		if(!BillingDataSource.isBillingReady()) {
    		String msg = (String) getResources().getText(R.string.networknotgood);
			
			Context context = hostContext;
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, msg, duration);
			toast.show();
			
    		return;
    	}
		
		// Both branches launch the purchase of courseInfo.songId.
		if(Purchase2.isActive(MyApplication.newestItem)) {
			startSubscriptionPurchase();
		}
		else {
			startInAppPurchase();
		}
		
	}

}
