/*
 * Shows one lesson screen with a table-of-contents list, a video area and a collapsible HTML
 * detail pane. The video area plays a bundled, downloaded or external file through MediaPlayer on
 * a SurfaceView, or a preview through an embedded YouTube player. Taps on list rows go through
 * onTocItemClick, which picks a player, starts downloads in NetworkActivity or launches practice
 * screens, and onActivityResult picks each flow up again by request code. Work is handed to other
 * activities through static fields on MyApplication such as urlPaths, filePaths, trackPaths and
 * lessonItem. A ProgressHandler polls every second to keep the list selection in step with the
 * playing position. onCreate must run initViews, which builds the list adapter, before
 * restartPlayback, because playback looks up paths through that adapter.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.almelio.saxophonesongmaster.MyApplication.TextSize;
import com.almelio.saxophonesongmaster.billing.BillingDataSource;
import com.jaedongchicken.ytplayer.YoutubePlayerView;
import com.jaedongchicken.ytplayer.model.PlayerParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as its own surface callback, MediaPlayer listener and MediaController data source.
 * playerState mirrors the MediaPlayer state machine, so getDuration, getCurrentPosition and seekTo
 * only reach the player in states where it accepts those calls.
 */
public class LessonActivityGeneric extends FullscreenActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaController.MediaControllerListener {
	/**
	 * Entry of MyApplication.songList at lastSongIndex, chosen in initViews.
	 */
	SongCatalog.SongInfo currentLesson;
	SongCatalog.LessonContents lessonInfo;
	Activity activity;
	Context context;
	View mainView;
	View subView;
	WebView detailWebView;
	/**
	 * Local path under downloadBase where the lesson's detail HTML is expected;
	 * MoreInfoClickListener downloads it there when it is missing.
	 */
	String detailFilePath;
	private ListView tocListView;
	private LessonListAdapter lessonAdapter;
	View youtubeContainer;
	/**
	 * Id currently loaded into the YouTube player. playYoutube compares it with youtubeId to
	 * choose between loading a new video and seeking in the loaded one, and onProgress ignores
	 * ticks while it is null.
	 */
	String loadedYoutubeId;
	/**
	 * Requested YouTube id. buildToc sets it to the first preview video's link, and onTocItemClick
	 * replaces it with the tapped row's link.
	 */
	String youtubeId;
	int videoStartSeconds;
	View videoContainer;
	SurfaceView videoSurface;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	/**
	 * Tracks the MediaPlayer lifecycle by hand, because the player itself cannot be asked for its
	 * state.
	 */
	PlayerState playerState;
	MediaController mediaController;
	/**
	 * Path the MediaPlayer last finished preparing, set in onPrepared; mediaPath is the path
	 * wanted next, and playCurrentMedia compares the two to skip a reload of the same file.
	 */
	String playingPath;
	String mediaPath;
	/**
	 * The sign carries the start mode: zero or more seeks there and starts playing, while a
	 * negative value seeks to its absolute value and stays paused. The sign is flipped in place,
	 * so -1 becomes 1 after one use.
	 */
	int startPositionSeconds;
	SongDbAdapter purchaseStore;
	/**
	 * Whether the trash button was last shown; onRestart refreshes it when it was hidden.
	 */
	boolean trashVisible;
	/**
	 * Set by openMsgBox so that onRestart refreshes the trash button after the confirmation screen
	 * closes.
	 */
	boolean awaitingMsgBox;
	/**
	 * Both flags are rewritten on each isNetworkConnected call; confirmNetworkDownload reads
	 * onWifi right after one.
	 */
	boolean onWifi;
	boolean onMobile;
	/**
	 * Height of a list row, 100/640 of the screen's short side; for a short side of 1080 this is
	 * 108000/640 = 168 px after integer division.
	 */
	int rowHeight;
	/**
	 * -1 means the orientation listener has not yet recorded a baseline bucket since it was last
	 * enabled.
	 */
	int lastOrientation;
	private OrientationEventListener orientationListener;

	private YoutubePlayerView youtubePlayer = null;
	/**
	 * Set after loadVideo so that the next UNSTARTED state change calls play once.
	 */
	boolean youtubePendingPlay = false;
	/**
	 * While true, the YouTube branch of syncToPlayback returns without doing anything.
	 */
	boolean youtubeInactive = true;

	/**
	 * Set in onPause when local playback was running; onResume restarts that player after a delay.
	 */
	boolean resumeMediaOnResume = false;
	/**
	 * Set in onPause when the YouTube player was destroyed; onResume then rebuilds playback
	 * through restartPlayback.
	 */
	boolean resumeYoutubeOnResume = false;

	/**
	 * Copy of currentLesson.purchasedFlag. It decides whether buildToc drops preview sections and
	 * whether restartPlayback uses YouTube or local media.
	 */
	boolean purchased = false;

	/**
	 * Runs the delayed resume tasks; onPause removes everything queued on it.
	 */
	final Handler mainHandler = new Handler();
	/**
	 * Posts what-1 messages that drive the one-second selection poll.
	 */
	private Handler progressHandler = new ProgressHandler(this);

	/**
	 * States named after the MediaPlayer lifecycle; only the code in this class moves between
	 * them.
	 */
	public enum PlayerState {
		Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End
	}

	/**
	 * Static, so it is shared by all instances; onProgress uses it to act at most once per
	 * distinct whole second.
	 */
	static int lastProgressSecond = -1;

	/**
	 * Holds the activity weakly so queued poll messages do not keep a closed activity alive.
	 */
	private static class ProgressHandler extends Handler {
		private final WeakReference<LessonActivityGeneric> lessonRef;

		ProgressHandler(LessonActivityGeneric lessonActivity) {
			lessonRef = new WeakReference<>(lessonActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			LessonActivityGeneric activity = lessonRef.get();
			// Once the activity is gone, no new message is posted, which ends the loop.
			if (activity == null) return;
			try {
				switch (msg.what) {
					case 1:
						try {
							activity.updateTocSelection();
						}
						catch (Exception e) {
						}
						finally {
							// Re-posting in finally keeps the poll running even when
							// updateTocSelection throws. Other methods cancel the pending message
							// and post one 2000 ms out, which pushes the next poll back after a
							// manual selection.
							sendMessageDelayed(obtainMessage(1), 1000);
						}
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	SongCatalog.ContentItem currentItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the application state was not set up, an error is shown and the activity finishes
		// before any view is touched.
		if (!MyApplication.isInitialized()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}
		purchaseStore = MyApplication.getDataManager();
		activity = this;
		context = this;
		setContentView(R.layout.activity_lesson_generic);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_icon_3);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lesson_top_bg)));
		// Any failure while wiring views finishes the activity rather than leaving a half-built
		// screen.
		try {
			initViews();
		} catch (Exception ex) {
			finish();
			return;
		}
		// onResume registers the same listener again.
		MyApplication.getBillingSource().addListener(null, purchaseListener, null);
		// Must follow initViews, because playback looks up the preview path through the list
		// adapter that buildToc creates.
		this.restartPlayback();
		// Starts the one-second selection poll.
		progressHandler.sendEmptyMessage(1);
		// Check the current orientation, since configuration change might
		// have happened
		int currentOrientation = getResources().getConfiguration().orientation;
		// Applies the same landscape layout as onConfigurationChanged, for an activity created
		// while the device is already in landscape.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape
			// ----------
			// hide the action bar;
			getSupportActionBar().hide();
			// hide the status bar
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Hide the ui
			subView.setVisibility(View.GONE);
			// Video height -maximum
			setVideoHeight(true);
			resizeVideo(true);
		}
	}

	void initViews() {
		// Example: shortSide 720 gives 72000/640 = 112 px per row.
		rowHeight = MyApplication.shortSide*100/640;
		currentLesson = MyApplication.songList
				.get(MyApplication.lastSongIndex);
		// Only the exact string "true" counts as purchased.
		purchased = currentLesson.purchasedFlag.equals("true");
		// Replace base URL with base path
		MyApplication.urlBase = currentLesson.urlBase;
		// assetBase is the last path part of urlBase, and the internal and external folders are
		// created under that name. resolveLessonPath, setPathSlot and the trash checks all build
		// on these statics, so they must be set before updateTrashButton runs below.
		MyApplication.assetBase = MyApplication.getFileNameFromPath(MyApplication.urlBase);
		MyApplication.downloadBase = MyApplication.getOrCreateInternalDir(MyApplication.assetBase);
		MyApplication.externalBase = MyApplication.getOrCreateExternalDir(MyApplication.assetBase);

		lessonInfo = currentLesson.lessonContents;
		mainView = findViewById(R.id.flMainView);
		subView = findViewById(R.id.svSubView);
		// This path is used to check for the detail file, to download it and to load it into the
		// WebView.
		detailFilePath = MyApplication.downloadBase + "/"
				+ lessonInfo.detail;

		videoContainer = findViewById(R.id.videoSurfaceContainer);
		videoContainer.setOnClickListener(new VideoClickListener());
		videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
		surfaceHolder = videoSurface.getHolder();
		surfaceHolder.addCallback(this);
		mediaController = new MediaController(this, this);
		mediaController.setPrevNextListeners(new PreviousClickListener(), new NextClickListener());
		youtubeContainer = findViewById(R.id.youtubeContainer);
		// An unpurchased lesson starts with the YouTube container shown; a purchased one shows the
		// video surface.
		updateVideoVisibility(!purchased, true);

		TextView imageTV = (TextView) findViewById(R.id.textViewABTIcon);
		if (imageTV != null) {
			imageTV.setText(currentLesson.title);
			MyApplication.applyFont(imageTV, TextSize.MEDIUM_M0);
		}
		TextView title = (TextView) findViewById(R.id.tvLessonTitle);
		if (title != null) {
			title.setText(lessonInfo.title);
			MyApplication.applyFont(title, TextSize.MEDIUM_SMALL);
			ViewGroup.LayoutParams lp = title.getLayoutParams();
			// Lesson title and lecturer rows are 0.8 of a list row high, and the more-info row
			// 1.2.
			lp.height = (int) (rowHeight*0.8);
		}
		title = (TextView) findViewById(R.id.tvLecturer);
		if (title != null) {
			title.setText(lessonInfo.lecturer);
			MyApplication.applyFont(title, TextSize.MEDIUM_SMALL);
			ViewGroup.LayoutParams lp = title.getLayoutParams();
			lp.height = (int) (rowHeight*0.8);
		}
		title = (TextView) findViewById(R.id.tvMoreInfo);
		if (title != null) {
			MyApplication.applyFont(title, TextSize.MEDIUM_SMALL);
			ViewGroup.LayoutParams lp = title.getLayoutParams();
			lp.height = (int) (rowHeight*1.2);
		}
		// Builds the adapter that restartPlayback and the click listeners rely on.
		buildToc();
		detailWebView = (WebView) findViewById(R.id.detailInfo);
		ImageButton imageButton = (ImageButton) findViewById(R.id.btnMoreInfo);
		imageButton.setOnClickListener(new MoreInfoClickListener());
		ViewGroup.LayoutParams lp = ((ImageButton) findViewById(R.id.btnMoreInfo)).getLayoutParams();
		lp.height = (int) (rowHeight * 0.5);

		// Listener for trash bar
		imageButton = (ImageButton) findViewById(R.id.imageButtonTrash);
		imageButton.setOnClickListener(new TrashClickListener());
		// Records whether either download folder holds files besides the lesson icon.
		trashVisible = updateTrashButton();
		imageButton = (ImageButton) findViewById(R.id.imageButtonArrow);
		imageButton.setOnClickListener(new BackClickListener());
		// Auto-rotate screen according to device orientation
		orientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int degrees) {
				// Degree buckets: 315-359 and 0-44 give 90, 46-134 give 180, 135-229 give 270, and
				// anything else gives 0, including exactly 45, 230-314 and the library's -1 for an
				// unknown orientation.
				int orientation = 0;
				if (degrees >= 315 || degrees < 45) {
					orientation = 90;
				} else if (degrees < 135 && degrees > 45) {
					orientation = 180;
				} else if (degrees >= 135 && degrees < 230) {
					orientation = 270;
				} else {
					orientation = 0;
				}
				// The first reading after enabling becomes the baseline; the first reading in a
				// different bucket drops the forced orientation and turns the listener off.
				if (lastOrientation != -1) {
					if (lastOrientation != orientation) {
						// stop sensor listening
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						setOrientationListenerEnabled(false);
					}
				} else {
					lastOrientation = orientation;
				}
			}
		};
	}

	/**
	 * With no playable local lesson video, a tap on the video area acts like a tap on the first
	 * lesson video row, which may start a download or open the purchase dialog; otherwise it only
	 * shows the controller.
	 */
	private class VideoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (lessonAdapter.getPreviewPath() == null) {
				int index = lessonAdapter.findLessonIndex();
				if (index >= 0)
					tocListView.performItemClick(tocListView, index, tocListView.getItemIdAtPosition(index));
			}
			else {
				mediaController.show();
			}
		}
	}

	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	private class TrashClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			openMsgBox();
		}
	}

	/**
	 * Toggles the detail pane. When the HTML file is missing and a network is up, it is downloaded
	 * first under request 6638, whose result opens the pane. Otherwise the pane opens at once,
	 * showing the bundled default page if the file is still missing.
	 */
	private class MoreInfoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (detailWebView.getVisibility() == View.VISIBLE) {
				setDetailVisible(false);
			} else if (!(new File(detailFilePath).exists())
					&& isNetworkConnected()) {
				MyApplication.urlPaths[0] = MyApplication.urlBase
						+ lessonInfo.detail;
				MyApplication.filePaths[0] = detailFilePath;
				MyApplication.urlPaths[1] = null;
				MyApplication.filePaths[1] = null;
				Intent intent = new Intent(context,
						NetworkActivity.class);
				startActivityForResult(intent, 6638);
			} else {
				setDetailVisible(true);
			}
		}
	}

	/**
	 * Moves to the next non-title row by simulating a list click, so the usual gating and player
	 * choice in onTocItemClick apply.
	 */
	private class NextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			lessonAdapter.playNextEntry();
			mediaController.show();
		}
	}

	/**
	 * Moves to the previous non-title row by simulating a list click.
	 */
	private class PreviousClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			lessonAdapter.playPreviousEntry();
			mediaController.show();
		}
	}

	/**
	 * Hides the wait screen first on every outcome, since startPurchase leaves it showing while
	 * the billing flow runs.
	 */
	BillingDataSource.PurchasesUpdatedCallback purchaseListener = new BillingDataSource.PurchasesUpdatedCallback() {
		@Override
		public void onPurchasesUpdated(final int response, List<Purchase> purchases, String productId) {
			setScreenWait(false);
			switch (response) {
				case BillingClient.BillingResponseCode.OK:
					onPurchaseMessage(getString(R.string.inapp_purchased));
					if (purchases != null) {
						// Only purchases whose first product id equals the requested productId are
						// granted, and only after the billing source confirms the purchase.
						for (Purchase purchase : purchases) {
							String pid = (String) purchase.getProducts().get(0);
							if (pid != null && pid.equals(productId)) {
								// Grant entitlement to the user.
								boolean verified = MyApplication.getBillingSource().isPurchased(productId);
								if (verified) {
									handlePurchaseRecord(true, productId, purchase);
									// Adds the lesson to the local list with "-1" as the second
									// argument.
									purchaseStore.findOrAddMyList(currentLesson.songId, "-1");
								}
							}
						}
					}
					break;
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					showError(getString(R.string.inapp_certerror) + response);
					break;
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					showError(getString(R.string.inapp_alreadypurchased) + response);
					String text = (String) getResources().getText(R.string.inapp_alreadypurchased);
					Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
					toast.show();
					// An already-owned item is recorded with no purchase object, which makes
					// handlePurchaseRecord ask for a purchases update if the local store lacks it.
					handlePurchaseRecord(true, productId, null);
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					showError(getString(R.string.inapp_buycancelled) + response);
					break;
				default:
					showError(getString(R.string.inapp_error) + response);
			}
		}
	};

	/**
	 * When startPurchaseFlow returns true the method returns with the wait screen still up, and
	 * purchaseListener later hides it. A false return, or an IllegalStateException after its own
	 * error handling, falls through to the setup-error toast below. Any other Throwable shows the
	 * toast, hides the wait screen and is rethrown.
	 */
	private void startPurchase(String productId) {
		try {
			try {
				setScreenWait(true);
				if (MyApplication.getBillingSource().startPurchaseFlow(this, productId, new String[]{null}))
					return;
			}
			catch (IllegalStateException e) {
				showError(getString(R.string.inapp_purchaseerror) + e.getMessage());
				setScreenWait(false);
			}
		}
		catch (Throwable e) {
			Toast.makeText(this, (String)getResources().getText(R.string.inapp_setup_error_msg), Toast.LENGTH_LONG).show();
			setScreenWait(false);
			throw e;
		}
		Toast.makeText(this, (String)getResources().getText(R.string.inapp_setup_error_msg), Toast.LENGTH_LONG).show();
		setScreenWait(false);
	}

	void showError(String text) {

	}

	private void deleteTempFiles() {
		// Each root call starts at depth 0, so deleteRecursively empties the folder but keeps the
		// folder itself.
		recursionDepth = 0;
		deleteRecursively(MyApplication.deleteDir);
		recursionDepth = 0;
		deleteRecursively(MyApplication.deleteExternalDir);
	}

	private int recursionDepth = 0;

	/**
	 * Children named currentLesson.dIcon are skipped at every level. Example: on downloadBase the
	 * root runs at depth 1 and survives, while each child runs at depth 2 and is deleted after its
	 * own contents.
	 */
	private void deleteRecursively(String folderName) {
		recursionDepth++;
		File file = new File(folderName);
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				if (!children[i].equals(currentLesson.dIcon)) //not resource file
					deleteRecursively(file + "/" + children[i]);
			}
		}
		if (recursionDepth > 1) file.delete();
		recursionDepth--;
	}

	/**
	 * Maps locateFile's answer to a full path: a bundled file becomes assetBase/path, which
	 * prepareMediaFile opens through getAssets when it has no leading slash; downloaded and
	 * external files are joined to their folders. Returns null when the file is nowhere, and
	 * callers treat that as a need to download.
	 */
	private String resolveLessonPath(String path) {
		AudioSource location = AudioSource.ASSET;
		location=MyApplication.locateFile(path);
		if (location==AudioSource.NOT_FOUND) return null;
		if (location==AudioSource.ASSET)
			return MyApplication.assetBase+"/" +path;
		else if (location==AudioSource.DOWNLOAD)
			return MyApplication.downloadBase+"/"+path;
		else
			return MyApplication.externalBase+"/"+path;
	}

	private void openMsgBox() {
		// The folders to empty are handed over in statics; deleteTempFiles reads them after
		// request 3789 returns result 1112.
		MyApplication.deleteDir = MyApplication.downloadBase;
		MyApplication.deleteExternalDir = MyApplication.externalBase;
		Intent msgbox = new Intent(this, MsgBoxActivity.class);
		startActivityForResult(msgbox, 3789);
		awaitingMsgBox = true;
	}

	/**
	 * Returns false when the path is not a directory, is empty, or holds only the lesson icon
	 * file; for example a folder containing just dIcon counts as holding no user files.
	 */
	private boolean hasUserFiles(String folderName) {
		File file = new File(folderName);
		if (file.isDirectory()) {
			String[] children = file.list();
			if (children.length <= 0)
				return false;
			// only the resource file is left
			if (children.length == 1
					&& children[0].equals(currentLesson.dIcon))
				return false;
		} else
			return false;
		return true;
	}

	void updateTocSelection() {

		// && binds tighter than ||, so the adapter is synced when either player is playing.
		if (mediaPlayer!=null && mediaPlayer.isPlaying() || youtubePlayer!=null && youtubePlayer.isPlaying())
			lessonAdapter.syncToPlayback();
	}

	void setOrientationListenerEnabled(boolean enabled) {
		if (enabled) {
			// Clearing the baseline makes the next sensor reading the new reference bucket.
			lastOrientation = -1;
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
		} else {
			if (orientationListener.canDetectOrientation()) {
				orientationListener.disable();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		ActionBar actionBar = getSupportActionBar();
		// Landscape hides the action bar, status bar and lesson details and gives the video the
		// whole short side; portrait restores them. Other orientation values change nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			actionBar.hide();
			// hide the status bar
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Hide the main UI elements
			subView.setVisibility(View.GONE);
			// Video height -maximum
			setVideoHeight(true);
			resizeVideo(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			actionBar.show();
			// Shows the status bar
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Show the UI elements
			subView.setVisibility(View.VISIBLE);
			// Video height -medium
			setVideoHeight(false);
			resizeVideo(false);

		}
	}

	/**
	 * Returns 0 or 8 when the screen is in a landscape position and 1 or 9 for portrait, whatever
	 * the device's natural orientation; isFullScreen and updateVideoForRotation test for 0 and 8.
	 */
	int getRotationIndex() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			if (rotation == Surface.ROTATION_0)
				return 1;
			else if (rotation == Surface.ROTATION_90)
				return 0;
			else if (rotation == Surface.ROTATION_180)
				return 9;
			else if (rotation == Surface.ROTATION_270)
				return 8;
			else
				return 1;
		} else {
			// Naturally landscape devices. Example: a tablet at ROTATION_0 reporting 1920x1200
			// returns 0 and counts as full screen.
			if (rotation == Surface.ROTATION_0)
				return 0;
			else if (rotation == Surface.ROTATION_90)
				return 1;
			else if (rotation == Surface.ROTATION_180)
				return 8;
			else if (rotation == Surface.ROTATION_270)
				return 9;
			else
				return 0;
		}
	}

	/**
	 * Returns early until the player reports a video size, so callers may run it before the video
	 * is known.
	 */
	void resizeVideo(boolean fullscreen) {
		if (mediaPlayer == null)
			return;
		ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth(); // deprecated
		int screenHeight = display.getHeight(); // deprecated
		// Get the dimensions of the video
		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();
		if (screenWidth == 0 || screenHeight == 0 ||
				videoWidth == 0 || videoHeight == 0)
			return; // Wait for proper size
		// h is the screen's long side and w its short side, whichever way the device is held.
		int h = screenWidth < screenHeight ? screenHeight : screenWidth;
		int w = screenWidth < screenHeight ? screenWidth : screenHeight;
		if (fullscreen) {
			float videoProportion = (float) videoWidth / (float) videoHeight;
			float screenProportion = (float) screenWidth
					/ (float) screenHeight;
			// In full screen the video keeps its aspect ratio inside the short side. Example: a
			// 1920x1080 landscape screen (ratio 1.78) with a 640x480 video (ratio 1.33) takes the
			// else branch: width 1080*1.33 = 1440, height 1080.
			if (videoProportion > screenProportion) {
				lp.width = h; // landscape
				lp.height = (int) (h / videoProportion);
			} else {
				lp.width = (int) (w * videoProportion); // portrait
				lp.height = w;
			}
			// Resize controller so it fits the screen
			setControllerSize(w, true);
		} else { // portrait
			// In portrait the video fills the short side and its height follows the aspect ratio;
			// a 1280x720 video on a 1080 px wide screen gets 1080*720/1280 = 607 px.
			lp.width = w;
			lp.height = w * videoHeight / videoWidth;
			setControllerSize(lp.height, false);
		}
		videoSurface.setLayoutParams(lp);
	}

	void updateVideoForRotation() {
		int rotationIndex = this.getRotationIndex();
		if (rotationIndex == 0 || rotationIndex == 8)
			resizeVideo(true);
		else
			resizeVideo(false);
	}

	/**
	 * In full screen the controller is given the screen's short side as its height; in portrait,
	 * the video's scaled height.
	 */
	void setControllerSize(int screenSize, boolean fullscreen) {
		mediaController.setFullscreen(fullscreen);
		mediaController.setHeight(screenSize);
	}

	/**
	 * Full screen gives the main container the screen's short side as its height; otherwise it
	 * wraps its content.
	 */
	void setVideoHeight(boolean fullscreen) {
		ViewGroup.LayoutParams layoutParams = mainView.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth(); // deprecated
		int screenHeight = display.getHeight(); // deprecated
		if (screenWidth >= screenHeight)
			screenWidth = screenHeight;
		if (fullscreen)
			layoutParams.height = screenWidth;
		else
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mainView.setLayoutParams(layoutParams);
	}

	/**
	 * Returns 0 in states where the MediaPlayer must not be asked for its position.
	 */
	@Override
	public int getCurrentPosition() {
		if (mediaPlayer == null)
			return 0;
		switch (playerState) {
		case Idle:
		case Error:
		case End:
			return 0;
		default:
			return mediaPlayer.getCurrentPosition();
		}
	}

	/**
	 * The duration is only asked for once the player has been prepared; before that, and after an
	 * error or release, it reports 0.
	 */
	@Override
	public int getDuration() {
		if (mediaPlayer == null)
			return 0;
		switch (playerState) {
		case Prepared:
		case Started:
		case Paused:
		case Stopped:
		case PlaybackCompleted:
			return mediaPlayer.getDuration();
		default:
			return 0;
		}
	}

	/**
	 * Routes all five MediaPlayer callbacks to this activity.
	 */
	MediaPlayer createMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnVideoSizeChangedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnInfoListener(this);
		return mp;
	}

	/**
	 * Creates the player on the layout's YoutubePlayerView and starts loading youtubeId at 720p.
	 * On any exception the player is released and its container hidden.
	 */
	void initYoutubePlayer() {
		try {
			youtubePlayer = (YoutubePlayerView) findViewById(R.id.youtubePlayerView);
			youtubePlayer.setAutoPlayerHeight(this);
			PlayerParams.PlayerParamsBuilder builder = new PlayerParams.PlayerParamsBuilder();
			builder.setQuality(PlayerParams.VideoQuality.hd720);
			// This path leaves loadedYoutubeId as it was, so onProgress ignores ticks for a player
			// created here until playYoutube runs again with the player already in place.
			youtubePlayer.initialize("https://www.youtube.com/watch?v=" + youtubeId, builder,
					new YoutubePlayerView.YouTubeListener() {
						@Override
						public void onReady() {
							Log.i("SongMaster", "onReady()");
						}
						@Override
						public void onCurrentSecond(double currentTimeSeconds) {
							int seconds = (int)currentTimeSeconds;
							onProgress(seconds);
							Log.i("SongMaster", "@@@@" + String.valueOf(currentTimeSeconds));
						}

						@Override
						public void onStateChange(YoutubePlayerView.STATE state) {
							switch (state) {
								case UNSTARTED:
									// A play requested by playYoutube while loading fires once;
									// the flag is cleared on every UNSTARTED state, whether or not
									// it fired.
									if (youtubePendingPlay && youtubePlayer != null) {
										youtubePlayer.play();
									}
									youtubePendingPlay = false;
									break;
							}
							Log.i("SongMaster", "onStateChange(" + state + ")");
						}
						@Override
						public void onDuration(double currentDuration) {
							Log.i("SongMaster", "onDuration(" + currentDuration + ")");
						}

						@Override
						public void onApiChange(String s) {
						}

						@Override
						public void onPlaybackQualityChange(String s) {

						}

						@Override
						public void onPlaybackRateChange(String s) {

						}

						@Override
						public void logs(String s) {

						}

						@Override
						public void onError(String s) {
							Log.i("SongMaster", s);
						}

						// For ints, |a-b| < 1 means equal, so repeated ticks in the same second do
						// nothing. A match selects the row and pushes the next poll 2 seconds out,
						// so the poll does not fight this update.
						private void onProgress(int seconds) {
							if (loadedYoutubeId == null || Math.abs(lastProgressSecond - seconds) < 1)
								return;
							lastProgressSecond = seconds;
							int index = lessonAdapter.findIndexAt(loadedYoutubeId, seconds);
							if (index >= 0) {
								lessonAdapter.setSelected(index);
								progressHandler.removeMessages(1);
								Message msg = progressHandler.obtainMessage(1);
								progressHandler.sendMessageDelayed(msg, 2000);
							}
						}
					});
		}
		catch (Exception ex) {
			releaseYoutubePlayer();
			return;
		}
	}

	/**
	 * Returns null when the file cannot be opened or parsed; the stream is closed in every case.
	 * The SongCatalog is built with an empty argument only to reach its parser.
	 */
	SongCatalog.Advert readLessonConfig(String fileName) {
		SongCatalog catalog = new SongCatalog("");
		SongCatalog.Advert config=null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			config = catalog.parseConfig(inputStream);
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ex) {

				}

			}
		}
		return config;
	}
	/**
	 * Same pattern as readLessonConfig for the madi file, with the same null result on failure.
	 */
	SongCatalog.PitchRange readMadiConfig(String fileName) {
		SongCatalog catalog = new SongCatalog("");
		SongCatalog.PitchRange config=null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			config = catalog.parsePitchConfig(inputStream);
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ex) {

				}

			}
		}
		return config;
	}

	/**
	 * Flattens all sections into one list. Purchased lessons leave out preview sections, and the
	 * first non-title row becomes the initial selection.
	 */
	void buildToc() {
		ArrayList<SongCatalog.ContentItem> listSections = new ArrayList<SongCatalog.ContentItem>();
		SongCatalog.VideoItem lastVideo=null;
		int firstSelection=-1;
		for (SongCatalog.ContentGroup section : lessonInfo.sections) {
			if (purchased) {
				// purchased lesson - skip preview section
				if (section.getType()==SongCatalog.ItemType.Preview)
					continue;
			}
			for (SongCatalog.ContentItem item : section.items) {
				item.process();
				listSections.add(item);
				if (item.getContentType() != SongCatalog.ContentType.Title) {
					if (firstSelection==-1)
						firstSelection = listSections.size()-1;
					// Consecutive video rows on the same link form segments: the earlier row ends
					// one second before the later row starts. Example: rows on one file starting
					// at 0 and 120 give the first row the range 0-119. A first video, or one on a
					// new link, starts at 0.
					if (item.getContentType()==SongCatalog.ContentType.Video) {
						if (lastVideo!=null) {
							if (lastVideo.getLink().equals(item.getLink())) 
								lastVideo.setEnd(item.getOriginalStart()-1);
							else
								((SongCatalog.VideoItem)item).setStart(0);
						}
						else {
							((SongCatalog.VideoItem)item).setStart(0);						
						}
						// The first preview video's link becomes the default YouTube id used by
						// restartPlayback.
						if (youtubeId==null && item.group.getType()==SongCatalog.ItemType.Preview)
							youtubeId = item.getLink();
						lastVideo = (SongCatalog.VideoItem)item;
					}
				}
			}
		}
		lessonAdapter = new LessonListAdapter(this, listSections);
		lessonAdapter.setSelected(firstSelection);
		tocListView = (ListView) findViewById(R.id.listViewToc);
		tocListView.setAdapter(lessonAdapter);
		tocListView.setFocusable(false);
		final int iconHeight = (int) (MyApplication.shortSide * 0.1F);
		
		// This height is replaced by fitListHeight at the end of the method.
		ViewGroup.LayoutParams layout = tocListView.getLayoutParams();
		layout.height = iconHeight * listSections.size();
		final ListView listView = tocListView;
		tocListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						LessonActivityGeneric.this.onTocItemClick(listView,
								view, position, id);
					}
				});
		fitListHeight(tocListView);
	}

	/**
	 * Sizes the list to show every row at once. Example: 5 rows of 168 px with 2 px dividers gives
	 * 5*168 + 4*2 = 848 px.
	 */
	public void fitListHeight(ListView listView) {
		Adapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = rowHeight * adapter.getCount() + (listView.getDividerHeight()*(adapter.getCount()-1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Unless the lesson is purchased or marked comp, only preview videos can be played; any other
	 * row opens the purchase dialog. Always returns true.
	 */
	private boolean onTocItemClick(ListView listView, View view, int position, long id) {
		SongCatalog.ContentItem element = (SongCatalog.ContentItem) listView
				.getAdapter().getItem(position);
		boolean isPreviewVideo = (element.group.getType()==SongCatalog.ItemType.Preview)
				&& (element.getContentType() == SongCatalog.ContentType.Video);
		if (!canPlayPreview() && !isPreviewVideo) {
			showPurchaseDialog();
			return true;
		}
		lessonAdapter.setSelected(position);
		switch (element.getContentType()) {
		case Video: // Video
			// A preview video stops local playback and goes through the network check before
			// YouTube plays it from the row's start.
			if (isPreviewVideo) {
				this.releaseMediaPlayer();
				youtubeId = element.getLink();
				videoStartSeconds = element.getOriginalStart();
				try {
					confirmNetworkDownload();
				}
				catch (Exception ex) {
					return true;
				}
			}
			else {
				this.setKeepScreenOn(false);
				releaseYoutubePlayer();
				// A positive start means onPrepared, or playCurrentMedia for the same file, seeks
				// there and starts playing.
				startPositionSeconds = element.getOriginalStart();
				mediaPath = resolveLessonPath(element.getLink());
				// When the file is not found locally, the player is left Idle and the file is
				// downloaded to externalBase under request 6637; a successful result prepares it
				// from filePaths[0].
				if (mediaPath == null) {
					if (mediaPlayer != null) {
						mediaPlayer.reset();
						playerState = PlayerState.Idle;
					}
					else {
						mediaPlayer = createMediaPlayer();
						playerState = PlayerState.Idle;
					}
					MyApplication.urlPaths[0] = MyApplication.urlBase
							+ element.getLink();
					MyApplication.filePaths[0] = MyApplication.externalBase+"/"+element.getLink();
					MyApplication.urlPaths[1] = null;
					MyApplication.filePaths[1] = null;
					startActivityForResult(new Intent(this, NetworkActivity.class), 6637);
				} else {
					playCurrentMedia();
				}
			}
			updateVideoVisibility(isPreviewVideo,true);
			// Restarting the poll 2 seconds out keeps it from overriding the selection just made.
			progressHandler.removeMessages(1);
			Message msg = progressHandler.obtainMessage(1);
			progressHandler.sendMessageDelayed(msg, 2000);
			break;

		// Whole-lesson and madi rows stop both players before starting their practice screen.
		case Entire: // Play whole lesson
			this.releaseMediaPlayer();
			releaseYoutubePlayer();
			this.playEntireLesson(element);
			break;

		case Madi: // Play whole Madi
			this.releaseMediaPlayer();
			releaseYoutubePlayer();
			this.playMadiLesson(element);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Hides the video surface and its container even when there is no player to release.
	 */
	void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			playerState = PlayerState.End;
			mediaPlayer = null;
			playingPath = null;
		}
		videoSurface.setVisibility(View.GONE);
		videoContainer.setVisibility(View.GONE);
	}

	/**
	 * Hides the YouTube container whether or not a player existed.
	 */
	void releaseYoutubePlayer() {
		if (youtubePlayer != null) {
			youtubePlayer.destroy();
			youtubePlayer = null;
		}
		youtubeContainer.setVisibility(View.GONE);
	}

	/**
	 * If the config file isn't local, its package is downloaded first (request 6641, resumed
	 * through lessonItem), or unzipped when it is already present. Non-continuous items get their
	 * tracks adjusted. Slot 4 is cleared since only slots 0–3 are filled.
	 */
	void playEntireLesson(SongCatalog.ContentItem element) {
		AudioSource location = MyApplication.locateFile(element.getLink());
		if (location == AudioSource.NOT_FOUND) {
			String package_url = element.getFileName();
			if (MyApplication.locateFile(package_url) == AudioSource.NOT_FOUND) {
				// Slot 0 carries the package to download; lessonItem lets onActivityResult resume
				// this same item.
				MyApplication.registerPath(0, package_url);
				MyApplication.urlPaths[1] = null;
				MyApplication.filePaths[1] = null;
				MyApplication.lessonItem=element;
				startActivityForResult(new Intent(this, NetworkActivity.class), 6641);
				return;
			} else if (!SongActivity.unzipPackage(package_url)) {
				String text = (String) getResources().getText(
						R.string.errorincontents);
				Toast toast = Toast.makeText(this, text,
						Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		// The config is read from downloadBase whether the file was found there or has just been
		// unpacked.
		SongCatalog.Advert rehearsalConfig = readLessonConfig(
				MyApplication.downloadBase + "/" + element.getLink());
		if (rehearsalConfig == null) {
			Log.e("SongMaster", "Error in entire config");
			Toast.makeText(this, "Error in entire config", Toast.LENGTH_LONG)
					.show();
			return;
		}
		rehearsalConfig.rehearsal = new SongCatalog.RehearsalInfo(element.getLabel(),
				null, null, rehearsalConfig.urlMr,
				rehearsalConfig.urlMrGuide, rehearsalConfig.hScrollMadiWidth,
				rehearsalConfig.scoreUrl, rehearsalConfig.urlScoreH,
				rehearsalConfig.autoScroll, rehearsalConfig.autoScrollH,
				rehearsalConfig.autoHighlights, rehearsalConfig.autoHighlightsH,
				null);
		if (!element.isCascade()) {
			rehearsalConfig.mark();
		}
		SongCatalog.RehearsalInfo info = rehearsalConfig.rehearsal;
		MyApplication.practiceTitle = info.title;

		MyApplication.selectedIndex = 0;
		// Each track slot becomes an absolute path under downloadBase, or "" when the config gives
		// no file name.
		LessonActivityGeneric.setPathSlot(0, ".", info.urlScore);
		LessonActivityGeneric.setPathSlot(1, ".", info.urlMr);
		LessonActivityGeneric.setPathSlot(2, ".", info.urlAr);
		LessonActivityGeneric.setPathSlot(3, ".", info.urlScoreH);
		MyApplication.urlPaths[4] = null;
		MyApplication.filePaths[4] = null;
		MyApplication.autoScroll = info.autoScroll;
		MyApplication.autoScrollH = info.autoScrollH;
		MyApplication.autoHighlights = info.autoHighlights;
		MyApplication.autoHighlightsH = info.autoHighlightsH;
		MyApplication.hScrollMadiWidth = info.hScrollMadiWidth;
		MyApplication.rehearsalAd = null;
		MyApplication.gridData = rehearsalConfig.metronome;
		updateTrashButton();
		Intent intent = new Intent(this, PracticeFullActivityV2.class);
		// The practice screen reads the config from this static, so it is set before the activity
		// starts.
		MyApplication.rehearsalConfig = rehearsalConfig;
		startActivityForResult(intent, 6642);

	}

	/**
	 * 5904 is the result that lets a pending download continue. 6639 and 6641 resume the madi or
	 * entire lesson saved in lessonItem. 6640 and 6642 return from practice and move on to the next
	 * item. 6637 prepares the downloaded video, or falls back to restartPlayback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 6641: //full lesson
		case 6639: // Play Madi lesson
			if (resultCode == 5904) {
				// lessonItem was stored just before the download started, so the same item is
				// retried now that its package is present.
				SongCatalog.ContentItem lessonItem = MyApplication.lessonItem;
				switch(lessonItem.getContentType()){
				case Entire: //full lesson
					this.playEntireLesson(lessonItem);
					break;
				case Madi: // Play Madi lesson
					this.playMadiLesson(lessonItem);
					break;
				default:
					break;
				}
			}
			break;

		case 6640:
			this.afterMadiPractice();
			// The practice screen may leave the device in landscape; toggleFullScreen requests
			// portrait again and re-arms the orientation listener.
			if (this.isFullScreen()) this.toggleFullScreen();
			break;

		case 6642: // Play whole lesson
			this.afterFullPractice();
			if (this.isFullScreen()) this.toggleFullScreen();
			break;
		case 3789: //MsgBox
			// Files are deleted only when the confirmation screen returns 1112.
			if (resultCode == 1112)
			{
				deleteTempFiles();
				showDeleteDone();
				updateTrashButton();
			}
			break;
		case 6638: //Lesson info xml
			if (resultCode == 5904) updateTrashButton();
			// The pane opens whatever the download result; without the file it shows the bundled
			// default page.
			setDetailVisible(true);
			break;
		case 6636:
			break;
		case 6637:
			if (resultCode == 5904) {
				this.updateTrashButton();
				// The downloaded file now sits at the destination given in filePaths[0], so it is
				// prepared straight from there.
				this.mediaPath = MyApplication.filePaths[0];
				this.prepareMediaFile();
			}
			else {
				this.updateTrashButton();
				this.restartPlayback();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The second argument decides, for local video, whether the surface is shown or only its
	 * container; restartPlayback passes whether a path was found.
	 */
	void updateVideoVisibility(boolean useYoutube, boolean purchased) {
		if (useYoutube) {
			videoSurface.setVisibility(View.GONE);
			videoContainer.setVisibility(View.GONE);
			youtubeContainer.setVisibility(View.VISIBLE);
			mediaController.hide();
		}
		else {
			if (purchased) {
				videoSurface.setVisibility(View.VISIBLE);
				videoContainer.setVisibility(View.VISIBLE);
				youtubeContainer.setVisibility(View.GONE);
			}
			else {
				videoSurface.setVisibility(View.GONE);
				videoContainer.setVisibility(View.VISIBLE);
				youtubeContainer.setVisibility(View.GONE);
				// Called with true, this hides the loading bar.
				setLoadingVisible(true);
			}
		}
	}

	/**
	 * Continues a cascade of rows; at the end the local preview is reloaded, paused at second 1
	 * through the -1 start that playCurrentMedia sets.
	 */
	void afterMadiPractice() {
		if (!this.playNextItem()) {
			mediaPath = null;
			this.restartPlayback();
		}
	}

	/**
	 * Same follow-up as afterMadiPractice, for the whole-lesson practice screen.
	 */
	void afterFullPractice() {
		if (!this.playNextItem()) {
			mediaPath = null;
			this.restartPlayback();
		}
	}

	/**
	 * Example: downloadBase "/d" with name "a.mp3" and directory "." stores "/d/./a.mp3"; a null
	 * or empty name stores "".
	 */
	static void setPathSlot(int slotIndex, String directory, String name) {
		if (name == null || name.isEmpty())
			name = "";
		else name = MyApplication.downloadBase + "/" + directory
				+ "/" + name;
		MyApplication.trackPaths[slotIndex] = name;
	}

	private void setLoadingVisible(Boolean value) {
		// true hides the loading bar and false shows it.
		findViewById(R.id.loadingBar).setVisibility(value? View.GONE: View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Only the YouTube player is torn down here; the MediaPlayer is released in onPause when
		// the activity finishes.
		super.onDestroy();
		if (youtubePlayer != null) {
			youtubePlayer.destroy();
			youtubePlayer = null;
		}
	}

	/**
	 * Keeps the screen on while local playback runs; pausePlayback clears the flag.
	 */
	@Override
	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			playerState = PlayerState.Started;
			setKeepScreenOn(true);
		}
	}

	@Override
	public void pausePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			playerState = PlayerState.Paused;
			setKeepScreenOn(false);
		}
	}

	private void setKeepScreenOn(boolean enabled) {
		if (enabled)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * pos is in milliseconds. The list selection follows the seek target by whole seconds, and the
	 * player seeks only in states where MediaPlayer allows it.
	 */
	@Override
	public void seekTo(int pos) {
		int index = lessonAdapter.findIndexAt(playingPath,pos/1000);
		if (index >= 0) {
			lessonAdapter.setSelected(index);
			progressHandler.removeMessages(1);
			Message msg = progressHandler.obtainMessage(1);
			progressHandler.sendMessageDelayed(msg, 2000);
		}
		if (mediaPlayer != null) {
			if (playerState==PlayerState.Prepared ||
				playerState==PlayerState.Started ||
				playerState==PlayerState.Paused ||
				playerState==PlayerState.PlaybackCompleted) mediaPlayer.seekTo(pos);
		}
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

	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Forces the opposite orientation, then arms the sensor listener so the next physical turn of
	 * the device hands control back to the system.
	 */
	@Override
	public void toggleFullScreen() {
		if (isFullScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// set orientation sensor listener
		setOrientationListenerEnabled(true);
	}

	/**
	 * Both players are released first. Unpurchased lessons replay the preview on YouTube from 0;
	 * purchased ones load local media, and the video surface is only shown when a path was found.
	 */
	void restartPlayback() {
		releaseYoutubePlayer();
		releaseMediaPlayer();
		if (!purchased) {
			videoStartSeconds = 0;
			playYoutube();
			updateVideoVisibility(true,true);
		}
		else {
			Boolean playing = playCurrentMedia();
			updateVideoVisibility(false, playing);
		}
	}

	/**
	 * With no explicit path, the first resolvable lesson video is used, paused at second 1 through
	 * the -1 start. Returns false only when no path can be found.
	 */
	Boolean playCurrentMedia() {
		if (mediaPath == null) {
			mediaPath = lessonAdapter.getPreviewPath();
			startPositionSeconds = -1;
		}
		if (mediaPath == null)
			return false;
		if (mediaPlayer != null) {
			// The same file is only seeked, with the sign of startPositionSeconds choosing between
			// play and pause, and is not prepared again.
			if (mediaPath.equals(playingPath)) {
				if (startPositionSeconds>=0) {
					// its the same video and has positive start - just unpause it
					mediaPlayer.seekTo(startPositionSeconds*1000);
					mediaPlayer.start();
					playerState = PlayerState.Started;
					this.setKeepScreenOn(true);
				}
				else {
					startPositionSeconds = startPositionSeconds * -1;
					mediaPlayer.seekTo(startPositionSeconds*1000);
					this.setKeepScreenOn(false);
				}
			} else {
				mediaPlayer.reset();
				playerState = PlayerState.Idle;
				prepareMediaFile();
			}
		} else {
			// A fresh player is only created here; surfaceCreated prepares it once the surface
			// exists.
			mediaPlayer = createMediaPlayer();
			playerState = PlayerState.Idle;
		}
		return true;
	}

	void setDetailVisible(boolean visible) {
		// File URLs may be loaded, but pages may not read other files or cross origins through
		// them.
		if (visible) {
			detailWebView.getSettings()
					.setAllowFileAccess(true);
			detailWebView.getSettings()
					.setAllowFileAccessFromFileURLs(false);
			detailWebView.getSettings()
					.setAllowUniversalAccessFromFileURLs(false);
			// Falls back to the bundled default page when the lesson's detail file is absent.
			if (!(new File(detailFilePath)).exists()) {
				detailWebView.loadUrl("file:///android_asset/detail_default.html");
			} else {
				detailWebView.loadUrl("file://" + detailFilePath);
			}
			detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			detailWebView.getSettings().setBuiltInZoomControls(true);
			detailWebView
					.getSettings()
					.setDisplayZoomControls(false);
			detailWebView.setVisibility(View.VISIBLE);
			ImageButton imageButton = (ImageButton) findViewById(R.id.btnMoreInfo);
			imageButton.setImageResource(R.drawable.icon_up);

		} else {
			detailWebView.setVisibility(View.GONE);
			ImageButton imageButton = (ImageButton) findViewById(R.id.btnMoreInfo);
			imageButton.setImageResource(R.drawable.icon_down);
		}
	}

	/**
	 * The wait overlay stays up across the billing flow until purchaseListener or startPurchase
	 * hides it.
	 */
	void setScreenWait(boolean value) {
		findViewById(R.id.screen_wait).setVisibility(value?View.VISIBLE:View.GONE);
	}
	void showPurchaseDialog() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.buy_info_dialog);
		TextView tv = (TextView) dialog.findViewById(R.id.heading);
		MyApplication.applyFont(tv, TextSize.MEDIUM);
		tv = (TextView) dialog.findViewById(R.id.title);
		MyApplication.applyFont(tv, TextSize.MEDIUM_SMALL);
		// The dialog's title text is extended with the lesson title.
		String text = tv.getText().toString()
				+ " " + lessonInfo.title;
		tv.setText(text);
		tv = (TextView) dialog.findViewById(R.id.tvPlusText);
		MyApplication.applyFont(tv, TextSize.SMALL);
		Button button = (Button) dialog.findViewById(R.id.purchase);
		MyApplication.applyFont(button, TextSize.MEDIUM);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				buyLessonChecked();
			}
		});
		button = (Button) dialog.findViewById(R.id.cancel);
		MyApplication.applyFont(button, TextSize.MEDIUM);
		button.setOnClickListener(new View.OnClickListener() {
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
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Does nothing for purchased or comp lessons. Without a network an alert is shown, and a
	 * billing source that is not ready gets a short toast; in the remaining cases both branches
	 * end in startPurchase with the lesson's songId.
	 */
	void buyLessonChecked() {
		if (!needsPurchase())
			 return;
		if (!isNetworkConnected()) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAlert.setTitle(R.string.networknotusabletitle);
			dlgAlert.setMessage(R.string.networknotusable);
			dlgAlert.setPositiveButton(R.string.inapp_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			Dialog alertDialog = dlgAlert.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		} else {
			if (!BillingDataSource.isBillingReady()) {
				String text = (String) getResources().getText(R.string.networknotgood);
				Toast toast = Toast.makeText(context, text,
						Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			if (Purchase2.isActive(MyApplication.newestItem)) {
				buyLessonWithConfirm();
			} else {
				buyLesson();
			}
		}
	}

	private void buyLesson() {
		startPurchase(currentLesson.songId);
	}

	private void buyLessonWithConfirm() {
		buyLesson();
	}

	/**
	 * Purchased lessons and lessons marked comp unlock every row; needsPurchase is the exact
	 * negation.
	 */
	private boolean canPlayPreview() {
		return purchased || currentLesson.comp.equals("true");
	}

	private void showDeleteDone() {
		String text = (String) getResources().getText(
				R.string.deletedone);
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The button shows when either the internal or external folder holds files other than the
	 * lesson icon; the return value is that visibility.
	 */
	private boolean updateTrashButton() {
		View v = findViewById(R.id.imageButtonTrash);
		if (!hasUserFiles(MyApplication.downloadBase)
				&& !hasUserFiles(MyApplication.externalBase)) {
			v.setVisibility(View.GONE);
			return false;
		}
		v.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Mirrors playEntireLesson but uses request 6639 and the madi config. Every entry's title is
	 * replaced by the row label, and only the first entry's files fill slots 0-4.
	 */
	void playMadiLesson(SongCatalog.ContentItem item) {
		AudioSource location = MyApplication.locateFile(item.getLink());
		if (location == AudioSource.NOT_FOUND) {
			String package_url = item.getFileName();
			if (MyApplication.locateFile(package_url) == AudioSource.NOT_FOUND) {
				MyApplication.registerPath(0, package_url);
				MyApplication.urlPaths[1] = null;
				MyApplication.filePaths[1] = null;
				MyApplication.lessonItem=item;
				startActivityForResult(new Intent(this, NetworkActivity.class), 6639);
				return;
			} else if (!SongActivity.unzipPackage(package_url)) {
				String text = (String) getResources().getText(
						R.string.errorincontents);
				Toast toast = Toast.makeText(this, text,
						Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		SongCatalog.PitchRange madiConfig = readMadiConfig(
				MyApplication.downloadBase + "/" + item.getLink());
		if (madiConfig == null) {
			Log.e("SongMaster", "Error in madi config");
			Toast.makeText(this, "Error in madi config", Toast.LENGTH_LONG)
					.show();
			return;
		}
		for (SongCatalog.SongEntry entry : madiConfig.entries) {
			entry.title = item.getLabel();
		}
		SongCatalog.SongEntry currentEntry = madiConfig.entries.get(0);
		MyApplication.practiceTitle = currentEntry.title + " " + currentEntry.subtitle;
		MyApplication.selectedIndex = 0;
		LessonActivityGeneric.setPathSlot(0, ".", currentEntry.noteUrl);
		LessonActivityGeneric.setPathSlot(1, ".", currentEntry.metronomeUrl);
		LessonActivityGeneric.setPathSlot(2, ".", currentEntry.guideUrl);
		LessonActivityGeneric.setPathSlot(3, ".", currentEntry.mrUrl);
		LessonActivityGeneric.setPathSlot(4, ".", currentEntry.introUrl);
		MyApplication.urlPaths[5] = null;
		MyApplication.filePaths[5] = null;
		Intent intent = new Intent(this, PracticeActivity2.class);
		MyApplication.madiConfig = madiConfig;
		startActivityForResult(intent, 6640);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface binds the player to it and prepares the current mediaPath.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder = holder;
		prepareMediaFile();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so later setDisplay calls do not reuse a destroyed surface.
		surfaceHolder = null;
	}

	private void prepareMediaFile() {
		// The display is bound before the null-path check, so the player is attached to the
		// surface even when there is nothing to play yet.
		mediaPlayer.setDisplay(surfaceHolder);
		if (mediaPath == null)
			return;
		FileInputStream fileInputStream = null;
		try {
			try {
				// A path with a leading slash is read as a file; anything else is opened from the
				// app's assets at its offset and length within the package.
				if (mediaPath.startsWith("/")) {
					fileInputStream = new FileInputStream(mediaPath);
					mediaPlayer
							.setDataSource(fileInputStream.getFD());
				} else {
					// a bundled lesson video is read from the assets
					AssetFileDescriptor afd = getAssets().openFd(mediaPath);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				// Set before prepare(), so an exception from prepare leaves the state at
				// Initialized.
				playerState = PlayerState.Initialized;
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				Log.e("SongMaster", e.getMessage());
			} catch (SecurityException e) {
				Log.e("SongMaster", e.getMessage());
			} catch (IllegalStateException e) {
				Log.e("SongMaster", "IllegalStateException");
			} catch (IOException e) {
				Log.e("SongMaster", e.getMessage());
			}
		} finally {
			try {
				if (null != fileInputStream) {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns,
					// so the stream is closed right away.
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.e("SongMaster", e.getMessage());
			}
		}
	}

	/**
	 * A finished file moves on to the next row only within a cascade.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.setKeepScreenOn(false);
		playerState = PlayerState.PlaybackCompleted;
		playNextItem();
	}

	/**
	 * Only a cascade item advances, by simulating a click on the next non-title row so all click
	 * handling applies; returns false at the end of the list or for non-cascade items.
	 */
	Boolean playNextItem() {
		if (this.currentItem.isCascade()) {
			int index = lessonAdapter.nextIndex();
			if (index >= 0) {
				tocListView.performItemClick(tocListView, index,
						tocListView.getItemIdAtPosition(index));
				return true;
			}
		}
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Each reported size change attaches the controller layout to the video container again.
		mediaController
				.attachView((FrameLayout) findViewById(R.id.videoSurfaceContainer),
						R.layout.media_controller_2);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the loading bar, binds the controller and sizes the video for the current rotation
		// before seeking.
		setLoadingVisible(true);
		mediaController.setMediaPlayer(this);
		updateVideoForRotation();
		if (startPositionSeconds>=0) {
			mp.seekTo(startPositionSeconds*1000);
			mp.start();
			this.setKeepScreenOn(true);
		}
		else {
			startPositionSeconds = startPositionSeconds * -1;
			mp.seekTo(startPositionSeconds*1000);
			this.setKeepScreenOn(false);
		}
		// Recording the prepared path lets playCurrentMedia recognise the same file later.
		playingPath = mediaPath;
		playerState = PlayerState.Prepared;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every started activity, including the download and practice screens, receives its
		// request code as the "RequestCode" extra.
		intent.putExtra("RequestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumeMediaOnResume) {
			// The 700 ms delay defers the restart until after the activity is back; onPause clears
			// pending tasks so it cannot fire after a new pause.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != null) {
						mediaPlayer.start();
						playerState = PlayerState.Started;
						setKeepScreenOn(true);
					}
				}
			}, 700);
		}
		else if (resumeYoutubeOnResume) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restartPlayback();
				}
			}, 700);
		}
		// Both flags are consumed on each resume, so a resume action happens only once.
		resumeMediaOnResume = false;
		resumeYoutubeOnResume = false;
		MyApplication.restartForUpdate(this);
		MyApplication.getBillingSource().addListener(null, purchaseListener, null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After the confirmation screen, or while the button is hidden, the trash state is checked
		// again so files that appeared meanwhile make it show.
		if (awaitingMsgBox || !trashVisible) {
			trashVisible = updateTrashButton();
			awaitingMsgBox = false;
		}
	}
	@Override
	protected void onPause() {
		// Only playback that was running is marked for resuming.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			resumeMediaOnResume = true;
		}
		if (youtubePlayer != null) {
			youtubePlayer.pause();
		}
		mainHandler.removeCallbacksAndMessages(null);
		// When finishing, the players are stopped and released here rather than left to onDestroy.
		if (isFinishing()) {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					playerState = PlayerState.Stopped;
				}
				mediaPlayer.release();
				playerState = PlayerState.End;
			}
			if (youtubePlayer != null) {
				youtubePlayer.destroy();
				youtubePlayer = null;
				resumeYoutubeOnResume = true;
				loadedYoutubeId = null;
			}
		}
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the views do not consume shows the controller; returning false leaves the
		// event unhandled.
		mediaController.show();
		return false;
	}

	@Override
	public String getCurrentTitle() {
		// A title is only given while a local player exists and a row is selected.
		if (mediaPlayer == null || currentItem == null)
			return null;
		return currentItem.getLabel();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("SongMaster", "onError Called");
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.v("SongMaster", "Media Error, Server Died "+extra );
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.v("SongMaster", "Media Error, Error Unknown "+extra );
        }
        Toast.makeText(this, (String)getResources().getText(R.string.playError), Toast.LENGTH_SHORT).show();
        playerState = PlayerState.Error;
        this.setKeepScreenOn(false);
        // Returning false makes MediaPlayer call onCompletion next, so after an error the state
        // becomes PlaybackCompleted and a cascade moves on to its next row.
        return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Info events are only logged; returning false marks them as not handled.
		if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            Log.v("SongMaster", "Media Info, Media Info Bad Interleaving "+extra );
        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            Log.v("SongMaster", "Media Info, Media Info Not Seekable "+extra );
        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            Log.v("SongMaster", "Media Info, Media Info Unknown "+extra );
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
              Log.v("SongMaster", "MediaInfo, Media Info Video Track Lagging "+extra );
        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.v("SongMaster", "MediaInfo, Media Info Metadata Update "+extra );
        }
		return false;
	}

	boolean needsPurchase() {
		return !currentLesson.comp.equals("true") && !purchased;
	}

	/**
	 * Creates the player on first use; otherwise a different id is loaded at videoStartSeconds and
	 * played once it reaches UNSTARTED, and the same id is seeked and played at once.
	 */
	void playYoutube() {
		if (youtubePlayer == null)
			initYoutubePlayer();
		else {
			if (!youtubeId.equals(loadedYoutubeId)) {
				youtubePlayer.loadVideo(youtubeId, videoStartSeconds);
				youtubePendingPlay = true;
			}
			else {
				youtubePlayer.seekTo(videoStartSeconds);
				youtubePlayer.play();
			}
			loadedYoutubeId = youtubeId;
		}
	}

	@Override
	public boolean isFullScreen() {
		// 0 and 8 are the landscape results of getRotationIndex.
		int rotationIndex = this.getRotationIndex();
		return rotationIndex == 0 || rotationIndex == 8;
	}

	void onPurchaseMessage(String msg) {
	}

	/**
	 * Without a network only an alert is shown. On Wi-Fi, or when the saved preference is
	 * non-zero, the preview plays at once; otherwise a dialog must be confirmed with its download
	 * button first.
	 */
	private void confirmNetworkDownload() {
		if (!isNetworkConnected()) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAlert.setTitle(R.string.networknotusabletitle);
			dlgAlert.setMessage(R.string.networknotusable);
			dlgAlert.setPositiveButton(R.string.inapp_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			Dialog alertDialog = dlgAlert.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		} else {
			SharedPreferences sharedPreferences=getSharedPreferences("MyNetworkPrefsFile", 0);
			int donotShowNetworkUsageWarning=sharedPreferences.getInt("DonotShowNetworkUsageWarning",0);
			if (onWifi) {
				donotShowNetworkUsageWarning=1; //Wi-Fi network is used
			}
			if (donotShowNetworkUsageWarning==0) {
				//User must say that he accepts using network
				final Dialog dialog = new Dialog(this, R.style.Dialog);
				dialog.setContentView(R.layout.buy_info_dialog);
				TextView tv = (TextView) dialog.findViewById(R.id.textView1);
				MyApplication.applyFont(tv, TextSize.MEDIUM);
				tv = (TextView) dialog.findViewById(R.id.textView2);
				MyApplication.applyFont(tv, TextSize.MEDIUM);
				Button downloadButton = (Button) dialog.findViewById(R.id.download);
				MyApplication.applyFont(downloadButton, TextSize.MEDIUM);
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						playYoutube();
					}
				});
				Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
				MyApplication.applyFont(cancelButton, TextSize.MEDIUM);
				cancelButton.setOnClickListener(new View.OnClickListener() {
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
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			else {
				playYoutube();
			}
		}
	}

	/**
	 * Only Wi-Fi and mobile connections count; a connected network of any other type returns
	 * false.
	 */
	private boolean isNetworkConnected() {
		onWifi = false;
		onMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			onWifi = false;
			onMobile = false;
		} else {
			onWifi = ni.getType() == ConnectivityManager.TYPE_WIFI;
			onMobile = ni.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		return onWifi || onMobile;
	}

	/**
	 * The first grant flips the purchased state, removes preview rows and refreshes the list. A
	 * grant without a purchase record asks for a purchases update when the local store has no
	 * positive id for the sku; a grant with one saves it as an "inapp" purchase with its purchase
	 * time.
	 */
	private void handlePurchaseRecord(boolean purchased, String sku, Purchase purchaserecord) {
		Purchase2 p=null;
		if (purchaserecord != null) {
			long purchaseTime = purchaserecord.getPurchaseTime();
			String pid = (String) purchaserecord.getProducts().get(0);
			purchaserecord.getPurchaseToken();
			p = new Purchase2(pid,"inapp",purchaseTime);
		}
		if (purchased) {
			if (!this.purchased) {
				this.purchased = true;
				removeUnavailableItems();
				lessonAdapter.notifyDataSetChanged();
				currentLesson.purchasedFlag = "true";
			}
			if (purchaserecord == null) {
				// purchased earlier - need to update purchases
				if (purchaseStore.findPurchaseId(sku)<=0) {
					MyApplication.setPurchasesUpdateNeeded(this);
				}
			} else if (p != null) {
				// save the purchase in local index
				purchaseStore.savePurchase(p);
			}
		}
	}

	/**
	 * Stepping the index back after a removal keeps the next item from being skipped: with
	 * previews at 0 and 1, removing 0 moves the old item 1 to 0, which is checked next. The list
	 * is the adapter's own backing list, so the change shows once the caller notifies it.
	 */
	private void removeUnavailableItems() {
		ArrayList<SongCatalog.ContentItem> items = this.lessonAdapter.getItems();
		for (int index=0; index<items.size(); index++) {
			SongCatalog.ContentItem item=items.get(index);
			if (item.isPreview()) {
				items.remove(index);
				index--;
			}
		}
		fitListHeight(tocListView);
	}

	private class LessonListAdapter extends ArrayAdapter<SongCatalog.ContentItem> {
		/**
		 * The same list object handed to ArrayAdapter, so changes to it change what the list
		 * shows.
		 */
		ArrayList<SongCatalog.ContentItem> items;
		/**
		 * -1 means no row selected; setSelected also updates the activity's currentItem.
		 */
		int selectedIndex = -1;
		private LayoutInflater inflater;

		public LessonListAdapter(Context ctx, ArrayList<SongCatalog.ContentItem> list) {
			super(ctx, R.layout.list_item_lesson, list);
			this.items = list;
			this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Returns the first video row in a Lesson section, or -1.
		 */
		public int findLessonIndex() {
			for (int index=0; index<items.size();index++) {
				SongCatalog.ContentItem item = items.get(index);
				if (item.getContentType() == SongCatalog.ContentType.Video &&
					item.getGroup().getType() == SongCatalog.ItemType.Lesson)
					return index;
			}
			return -1;
		}

		/**
		 * Matches a video row whose link ends the given path and whose inclusive start-end range
		 * holds the second. Example: path "/e/v.mp4" at second 60 matches a row with link "v.mp4"
		 * and range 0-119.
		 */
		public int findIndexAt(String path, int second) {
			for (int index=0; index<items.size();index++) {
				SongCatalog.ContentItem item = items.get(index);
				if (item.getContentType() == SongCatalog.ContentType.Video
					&& path.endsWith(item.getLink()) &&
					second>=item.getStart() &&
					second<=item.getEnd()) return index;
			}
			return -1;
		}

		/**
		 * Returns the resolved path of the first lesson video that exists somewhere, skipping rows
		 * whose file cannot be found.
		 */
		public String getPreviewPath() {
			for (ListIterator<SongCatalog.ContentItem> iterator = items.listIterator(); iterator.hasNext();) {
				SongCatalog.ContentItem item =  iterator.next();
				if (item.getContentType() == SongCatalog.ContentType.Video
						&& item.getGroup().getType() == SongCatalog.ItemType.Lesson) {
					String path = resolveLessonPath(item.getLink());
					if (path != null)
						return path;
				}
			}
			return null;
		}

		/**
		 * Skips title rows. Example: with row 2 selected, row 3 a title and row 4 a video, the
		 * result is 4; past the end it is -1.
		 */
		public int nextIndex() {
			int index=selectedIndex;
			do {
				index++;
				if (index >= items.size()) return -1;
			} while (items.get(index).getContentType() == SongCatalog.ContentType.Title);
			return index;
		}

		/**
		 * Walks back over title rows; -1 when none is left before the selection.
		 */
		public int previousIndex() {
			int index=selectedIndex;
			while (--index >= 0) {
				SongCatalog.ContentItem item = (SongCatalog.ContentItem) items.get(index);
				if (item.getContentType() != SongCatalog.ContentType.Title) return index;
			}
			return -1;
		}

		public void playNextEntry() {
			int index = nextIndex();
			if (index >= 0) {
				tocListView.performItemClick(tocListView, index,
						tocListView.getItemIdAtPosition(index));
			}
		}

		public void playPreviousEntry() {
			int index = previousIndex();
			if (index >= 0) {
				tocListView.performItemClick(tocListView, index,
						tocListView.getItemIdAtPosition(index));
			}
		}

		/**
		 * Title rows cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			SongCatalog.ContentItem item = (SongCatalog.ContentItem) this.getItem(position);
			return item.getContentType() != SongCatalog.ContentType.Title;
		}
		public void setSelected(int index) {
			this.selectedIndex = index;
			this.notifyDataSetChanged();
			LessonActivityGeneric.this.currentItem =
					this.items.get(selectedIndex);
		}

		// MEDIA Player
		public void syncToPlayback() {
			int currentSeconds;
			String currentVideoId;
			if (mediaPlayer != null) {
				currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
				if (playingPath != null && currentItem != null &&
					playingPath.endsWith(currentItem.getLink()) &&
					currentSeconds>=currentItem.getStart() &&
					currentSeconds<=currentItem.getEnd())
					return;
				// Stays null when the player has not finished preparing, which ends the sync
				// below.
				currentVideoId = playingPath; // may be null
			}
			// YOUTUBE Player
			else {
				if (youtubePlayer == null) return;
				if (youtubeInactive) return;
				// This value is compared to item starts and ends without conversion.
				currentSeconds = (int) youtubePlayer.getCurrentTimeMillis();
				if (loadedYoutubeId != null && currentItem != null &&
					(loadedYoutubeId.endsWith(currentItem.getLink())) &&
					currentSeconds>=currentItem.getStart() &&
					currentSeconds<=currentItem.getEnd())
					return;
				currentVideoId = loadedYoutubeId; // may be null
			}
			if (currentVideoId==null) return;
			if (currentItem.getContentType() == SongCatalog.ContentType.Video && currentVideoId.endsWith(currentItem.getLink()) &&
				!currentItem.isCascade()) {
				if (mediaPlayer!=null) pausePlayback();
				if (youtubePlayer!=null) youtubePlayer.pause();
				this.setSelected(selectedIndex+1);
			}
			else {
				int index = this.findIndexAt(currentVideoId, currentSeconds);
				if (index >= 0 && index != selectedIndex) {
					this.setSelected(index);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = this.inflater.inflate(R.layout.list_item_lesson, parent, false);
	    	}
	        ViewGroup.LayoutParams oParams = convertView.getLayoutParams();
	        // Every row, title or not, is rowHeight high.
	        oParams.height = rowHeight;
	        boolean purchased = canPlayPreview();
			SongCatalog.ContentItem item = (SongCatalog.ContentItem)this.getItem(position);
			ImageView imageViewIcon = ((ImageView)convertView.findViewById(R.id.imagePlay));
			ImageView imageViewAudio = ((ImageView)convertView.findViewById(R.id.imageYoutube));
			TextView title = ((TextView)convertView.findViewById(R.id.title));
			title.setText(item.getLabel());
	        // Rows are drawn active when the lesson is playable or the row itself is a preview.
	        if (purchased || item.isPreview()) {
				imageViewIcon.setImageResource(R.drawable.lesson_play_active);
				title.setTextColor(getResources().getColor(R.color.lesson_text_active));
			}
			else {
				imageViewIcon.setImageResource(R.drawable.lesson_play_inactive);
				title.setTextColor(getResources().getColor(R.color.lesson_text_inactive));
			}
			MyApplication.applyFont(title, TextSize.MEDIUM_SMALL);
			imageViewAudio.setVisibility(View.GONE);
			if (item.getContentType() == SongCatalog.ContentType.Title) {
				imageViewIcon.setVisibility(View.GONE);
				if (position == selectedIndex)
					convertView.setBackgroundColor(getResources().getColor(R.color.lesson_list_sel_color)); 
				else
					convertView.setBackgroundColor(getResources().getColor(R.color.lesson_list_bg_color));
				// Preview section titles show the second icon.
				if (item.isPreview())
					imageViewAudio.setVisibility(View.VISIBLE);
			} else {
				imageViewIcon.setVisibility(View.VISIBLE);
				// The play icon is a third of the row height on each side.
				imageViewIcon.getLayoutParams().height=rowHeight /3;
				imageViewIcon.getLayoutParams().width=rowHeight /3;
				if (position == selectedIndex)
					convertView.setBackgroundColor(getResources().getColor(R.color.lesson_list_sel_color)); 
				else
					convertView.setBackgroundColor(Color.TRANSPARENT); // remove background
			}
	        return convertView;
	    }
		
		/**
		 * Returns the live backing list, not a copy; removeUnavailableItems edits it in place.
		 */
		public ArrayList<SongCatalog.ContentItem> getItems() {
			return items;
		}

	}
}
