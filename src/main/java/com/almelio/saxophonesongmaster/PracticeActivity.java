/*
 * Plays one practice song as four MediaPlayers started together, with toggles that mute the
 * metronome, guide and MR tracks and prev/next buttons that move through a song list. Track file
 * names come from the shared MyApplication.trackPaths array; changing songs rewrites the file name
 * in each slot and keeps its directory. When any of the first three tracks ends, every player is
 * released. If replay is on, the replay button blinks and the song restarts after a delay. One
 * Handler runs all timed work on the main thread: showing and hiding the controls, auto-replay and
 * the blink. The mute choices are saved to SharedPreferences when the activity finishes and read
 * back in onCreate.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.almelio.saxophonesongmaster.SongCatalog.SongEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Plays one song as four MediaPlayers started together: trackPaths[1] metronome, [2] guide, [3] MR and
 * [4] base track; trackPaths[0] is the cover image.
 */
public class PracticeActivity extends FullscreenActivity {

	private Context appContext;
	private View rootView;

	private ToggleButton slowToggle;
	private ToggleButton playStopToggle;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ToggleButton replayToggle;
	private ToggleButton metronomeToggle;
	private ToggleButton guideToggle;
	private ToggleButton mrToggle;

	/**
	 * Players for trackPaths[1] to [4] in order; each is null whenever nothing is playing, and
	 * every method that touches one checks for null first.
	 */
	private MediaPlayer trackPlayer1;
	private MediaPlayer trackPlayer2;
	private MediaPlayer trackPlayer3;
	private MediaPlayer trackPlayer4;

	/**
	 * True from the end of a song with replay on until the auto-replay fires or is cancelled;
	 * during this time replayToggle blinks, so its checked state is not the user's choice.
	 */
	private boolean replayPending = false;
	/**
	 * Values read by loadPrefs and applied to the toggles by restoreToggles; each defaults to true
	 * when nothing has been stored.
	 */
	private boolean savedReplay = true;
	private boolean savedMetronome = true;
	private boolean savedGuide = true;
	private boolean savedMr = true;

	/**
	 * Set in onCreate for the two fingering song ids; in this mode the play/stop toggle and the
	 * right-hand controls stay hidden.
	 */
	private boolean fingeringMode = false;

	/**
	 * Message codes: 9 shows the controls, 99 hides them, 999 fires the auto-replay and 998 flips
	 * the replay toggle for the blink.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9: // Show controls
				setControlsVisible(true);
				break;
			case 99: // Hide controls
				setControlsVisible(false);
				break;
			case 999: // Replay the song (auto-repeat)
				// The play/stop toggle is unchecked while playing, and onPlaybackFinished leaves
				// it that way during the replay wait, so both conditions hold unless the wait was
				// cancelled.
				if (!playStopToggle.isChecked() && replayPending) {
					startPlayback(null, null);
				} else {
					stop(null);
					playStopToggle.setChecked(true);
					scheduleHide(0);
				}
				break;
			case 998: // Blink replay button
				blinkReplay();
				break;
			}
		}
	};

	/**
	 * Runs when track 1, 2 or 3 completes. It releases the players inline rather than through
	 * stop(), because stop() calls cancelReplay and would clear the replay state that this method
	 * is about to set.
	 */
	private void onPlaybackFinished() {
		if (trackPlayer1 != null) {
			trackPlayer1.stop();
			trackPlayer1.release();
			trackPlayer1 = null;
		}
		if (trackPlayer2 != null) {
			trackPlayer2.stop();
			trackPlayer2.release();
			trackPlayer2 = null;
		}
		if (trackPlayer3 != null) {
			trackPlayer3.stop();
			trackPlayer3.release();
			trackPlayer3 = null;
		}
		if (trackPlayer4 != null) {
			trackPlayer4.stop();
			trackPlayer4.release();
			trackPlayer4 = null;
		}
		// Removing first means a second completion callback replaces the pending replay instead of
		// queuing another one.
		messageHandler.removeMessages(999);
		if (replayToggle.isChecked()) {
			// Replays after 2285 ms. With a blink every 300 ms, the toggle flips 7 times (at 300
			// up to 2100 ms) before the replay fires, and cancelReplay then sets it back to
			// checked.
			messageHandler.sendEmptyMessageDelayed(999, 2285);
			startReplayWait();
		} else {
			playStopToggle.setChecked(true);
			scheduleHide(0);
		}
	}

	/**
	 * Ends the replay wait. It sets the replay toggle back to checked, because the blink may have
	 * left it unchecked, and stops any further blink messages.
	 */
	private void cancelReplay() {
		if (replayPending) {
			replayToggle.setChecked(true);
		}
		replayPending = false;
		messageHandler.removeMessages(998);
	}

	/**
	 * Called for a tap on controls that are already visible, and once in fingering mode at
	 * start-up; the net effect is to hide them.
	 */
	private void showControls() {
		// Cancel any pending show, then hide the controls
		messageHandler.removeMessages(9);
		messageHandler.sendEmptyMessage(99);
	}

	/**
	 * Toggles the controls on each ACTION_DOWN and returns true to consume every touch event.
	 * Hidden controls are shown; visible ones are hidden.
	 */
	private class ControlsTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (fingeringMode) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (prevButton.getVisibility() != View.VISIBLE) {
						scheduleHide(0);
					} else {
						showControls();
					}
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (playStopToggle.getVisibility() != View.VISIBLE) {
						// Checked means stopped. While stopped, the controls stay up with no hide
						// timer; while playing, they hide again after 2000 ms.
						if (playStopToggle.isChecked()) {
							scheduleHide(0);
						} else {
							scheduleHide(2000);
						}
					} else {
						showControls();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Shows the title and cover image. A path starting with "/" is a file on disk; any other path
	 * is an asset name read by loadBitmap, which returns null if the asset cannot be opened.
	 */
	private void updateSongView() {
		TextView titleView = (TextView) rootView.findViewById(R.id.textView);
		titleView.setText(MyApplication.practiceTitle);
		MyApplication.applyFont(titleView, MyApplication.TextSize.MEDIUM);

		ImageView coverView = (ImageView) rootView
				.findViewById(R.id.imageView);
		if (MyApplication.trackPaths[0].startsWith("/")) {
			coverView.setImageURI(Uri.parse(MyApplication.trackPaths[0]));
		} else {
			coverView.setImageBitmap(loadBitmap(MyApplication.trackPaths[0]));
		}
	}

	private void refreshUi() {
		updateSongView();
		restoreToggles();
	}

	/**
	 * Uses the same "/" rule as updateSongView. On an IOException the error is only logged and the
	 * player has no data source, so the later prepare() call in startPlayback fails inside its try
	 * block.
	 */
	private void setPlayerSource(MediaPlayer player, String path) {
		try {
			if (path.startsWith("/")) {
				FileInputStream fis = new FileInputStream(path);
				player.setDataSource(fis.getFD());
				fis.close();
			} else {
				// An asset can sit inside a larger file, so its start offset and length are passed
				// along with the descriptor.
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}
		} catch (IOException e) {
			Log.e("SongMaster", e.getMessage());
		}
	}

	/**
	 * Writes synchronously with commit(). Replay is saved as on when it is checked or a replay is
	 * pending, because the blink may have left the toggle unchecked at that moment.
	 */
	private void savePrefs() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("MyPrefsPracticeREPLAY", replayToggle.isChecked()
				|| replayPending);
		editor.putBoolean("MyPrefsPracticeMETRO", metronomeToggle.isChecked());
		editor.putBoolean("MyPrefsPracticeGUIDE", guideToggle.isChecked());
		editor.putBoolean("MyPrefsPracticeMR", mrToggle.isChecked());
		editor.commit();
	}

	private void loadPrefs() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsPractice",
				Context.MODE_PRIVATE);
		savedReplay = prefs.getBoolean("MyPrefsPracticeREPLAY", true);
		savedMetronome = prefs.getBoolean("MyPrefsPracticeMETRO", true);
		savedGuide = prefs.getBoolean("MyPrefsPracticeGUIDE", true);
		savedMr = prefs.getBoolean("MyPrefsPracticeMR", true);
	}

	/**
	 * In fingering mode only prev/next change, so the play/stop toggle stays invisible.
	 */
	private void setControlsVisible(boolean visible) {
		if (!fingeringMode) {
			playStopToggle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		prevButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Cancels any pending hide and shows the controls at once. A delay of 0 leaves them visible
	 * with no timer; for example, 2000 hides them 2 s later unless another call comes first.
	 */
	private void scheduleHide(int delay) {
		messageHandler.removeMessages(99);
		messageHandler.sendEmptyMessage(9);
		if (delay != 0) {
			Message hideMsg = messageHandler.obtainMessage(99);
			messageHandler.sendMessageDelayed(hideMsg, delay);
		}
	}

	/**
	 * Must run after loadPrefs and bindViews. The play/stop toggle is set checked, which is the
	 * stopped state.
	 */
	private void restoreToggles() {
		slowToggle.setChecked(false);
		playStopToggle.setChecked(true);
		replayToggle.setChecked(savedReplay);
		metronomeToggle.setChecked(savedMetronome);
		guideToggle.setChecked(savedGuide);
		mrToggle.setChecked(savedMr);
	}

	/**
	 * Starts the blink loop; the first flip happens 300 ms later.
	 */
	private void startReplayWait() {
		replayPending = true;
		messageHandler.sendEmptyMessageDelayed(998, 300);
	}

	/**
	 * Flips the toggle and posts itself again, so it repeats every 300 ms until cancelReplay
	 * removes message 998.
	 */
	private void blinkReplay() {
		replayToggle.setChecked(!replayToggle.isChecked());
		messageHandler.sendEmptyMessageDelayed(998, 300);
	}

	/**
	 * Mutes with volume 0 instead of stopping the player, so a muted track keeps its position and
	 * stays in step with the others. A null player, when nothing is playing, is skipped; the
	 * toggle state is applied at the next start.
	 */
	private void applyMetronomeVolume() {
		if (trackPlayer1 != null) {
			if (metronomeToggle.isChecked()) {
				trackPlayer1.setVolume(1.0f, 1.0f);
			} else {
				trackPlayer1.setVolume(0f, 0f);
			}
		}
	}

	private void applyGuideVolume() {
		if (trackPlayer2 != null) {
			if (guideToggle.isChecked()) {
				trackPlayer2.setVolume(1.0f, 1.0f);
			} else {
				trackPlayer2.setVolume(0f, 0f);
			}
		}
	}

	private void applyMrVolume() {
		if (trackPlayer3 != null) {
			if (mrToggle.isChecked()) {
				trackPlayer3.setVolume(1.0f, 1.0f);
			} else {
				trackPlayer3.setVolume(0f, 0f);
			}
		}
	}

	/**
	 * Track 4 has no toggle and its volume is never changed here.
	 */
	private void applyAllVolumes() {
		applyMetronomeVolume();
		applyGuideVolume();
		applyMrVolume();
	}

	private class SlowClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * The toggle has already flipped when onClick runs: checked now means the user pressed stop,
	 * and unchecked means play.
	 */
	private class PlayStopClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (playStopToggle.isChecked()) {
				stop(null);
				scheduleHide(0);
			} else {
				startPlayback(null, null);
				scheduleHide(2000);
			}
		}
	}

	private class PrevClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			skipSong(-1);
		}
	}

	private class NextClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			skipSong(1);
		}
	}

	/**
	 * A click during the replay wait cancels the replay and turns it off. stop() first sets the
	 * toggle back to checked through cancelReplay, setChecked(false) then switches replay off, and
	 * onPlaybackFinished sees it off and resets the UI to stopped. Outside the wait, the click
	 * only changes the toggle.
	 */
	private class ReplayClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (replayPending) {
				stop(null);
				replayToggle.setChecked(false);
				onPlaybackFinished();
			}
		}
	}

	private class MetronomeClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			applyMetronomeVolume();
		}
	}

	private class GuideClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			applyGuideVolume();
		}
	}

	private class MrClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			applyMrVolume();
		}
	}

	private class BackClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Stops playback, puts the UI in the stopped state, clears all four message codes and leaves
	 * the controls shown.
	 */
	private void resetPlayback() {
		stop(null);
		playStopToggle.setChecked(true);
		messageHandler.removeMessages(999);
		messageHandler.removeMessages(9);
		messageHandler.removeMessages(99);
		messageHandler.removeMessages(998);
		scheduleHide(0);
	}

	/**
	 * Moves through the MADI entries when madiConfig is set, otherwise through the current song's
	 * practice list. The list must not be empty, since an entry is always fetched from it.
	 */
	private void skipSong(int direction) {
		resetPlayback();
		List<SongEntry> songs = null;
		if (MyApplication.madiConfig != null) {
			songs = MyApplication.madiConfig.entries;
		} else {
			songs = MyApplication.songList.get(MyApplication.lastSongIndex).song.practices;
		}
		// Wraps at both ends. At index 0 with direction -1, this gives -1, which becomes size-1;
		// with 5 songs, index 4 plus 1 gives 5, which becomes 0.
		int newIndex = MyApplication.selectedIndex + direction;
		if (newIndex < 0) {
			newIndex = songs.size() - 1;
		} else if (newIndex >= songs.size()) {
			newIndex = 0;
		}
		SongEntry song = songs.get(newIndex);
		updatePaths(song);
		MyApplication.selectedIndex = newIndex;
		// Newlines in the title or subtitle become spaces so the title shows on one line.
		MyApplication.practiceTitle = song.title + " " + song.subtitle;
		MyApplication.practiceTitle = MyApplication.practiceTitle.replace('\n', ' ');
		// Only the title and cover are refreshed; the mute and replay toggles keep their current
		// state for the next song.
		updateSongView();
	}

	/**
	 * For each slot, keeps everything up to and including the last '/' and appends the song's file
	 * name. For example, "/d/old.mp3" becomes "/d/" plus the new name. A path with no '/' gives
	 * lastIndexOf -1 and an empty prefix, so the new name stands alone.
	 */
	private void updatePaths(SongEntry song) {
		String path = MyApplication.trackPaths[0];
		int lastSlash = path.lastIndexOf('/');
		MyApplication.trackPaths[0] = path.substring(0, lastSlash + 1) + song.noteUrl;
		path = MyApplication.trackPaths[1];
		lastSlash = path.lastIndexOf('/');
		MyApplication.trackPaths[1] = path.substring(0, lastSlash + 1) + song.metronomeUrl;
		path = MyApplication.trackPaths[2];
		lastSlash = path.lastIndexOf('/');
		MyApplication.trackPaths[2] = path.substring(0, lastSlash + 1) + song.guideUrl;
		path = MyApplication.trackPaths[3];
		lastSlash = path.lastIndexOf('/');
		MyApplication.trackPaths[3] = path.substring(0, lastSlash + 1) + song.mrUrl;
		path = MyApplication.trackPaths[4];
		lastSlash = path.lastIndexOf('/');
		MyApplication.trackPaths[4] = path.substring(0, lastSlash + 1) + song.introUrl;
	}

	/**
	 * Clears any pending replay, releases old players, then creates and synchronously prepares all
	 * four. If an exception is thrown partway through, the players already built stay assigned,
	 * and the next stop() releases them.
	 */
	public void startPlayback(View target, String methodName) {
		messageHandler.removeMessages(999);
		cancelReplay();
		try {
			stop(null);
			trackPlayer1 = new MediaPlayer();
			trackPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
			setPlayerSource(trackPlayer1, MyApplication.trackPaths[1]);
			trackPlayer1.prepare();
			// The first of tracks 1 to 3 to finish ends playback for all four through
			// onPlaybackFinished.
			trackPlayer1.setOnCompletionListener(restartListener1);

			trackPlayer2 = new MediaPlayer();
			trackPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
			setPlayerSource(trackPlayer2, MyApplication.trackPaths[2]);
			trackPlayer2.prepare();
			trackPlayer2.setOnCompletionListener(restartListener2);

			trackPlayer3 = new MediaPlayer();
			trackPlayer3.setAudioStreamType(AudioManager.STREAM_MUSIC);
			setPlayerSource(trackPlayer3, MyApplication.trackPaths[3]);
			trackPlayer3.prepare();
			trackPlayer3.setOnCompletionListener(restartListener3);

			trackPlayer4 = new MediaPlayer();
			trackPlayer4.setAudioStreamType(AudioManager.STREAM_MUSIC);
			setPlayerSource(trackPlayer4, MyApplication.trackPaths[4]);
			trackPlayer4.prepare();
			// The end of track 4 does not stop playback.
			trackPlayer4.setOnCompletionListener(noopCompletionListener);

			// Volumes are set before start, so a muted track never makes a sound.
			applyAllVolumes();

			// All four starts run right after one another, once every player is prepared, so the
			// tracks begin as close together as possible.
			trackPlayer4.start();
			trackPlayer1.start();
			trackPlayer2.start();
			trackPlayer3.start();
		} catch (IllegalArgumentException e) {
			Log.e("SongMaster", e.getMessage());
		} catch (SecurityException e) {
			Log.e("SongMaster", e.getMessage());
		} catch (IllegalStateException e) {
			Log.e("SongMaster", "IllegalStateException");
		} catch (IOException e) {
			Log.e("SongMaster", e.getMessage());
		}
	}

	/**
	 * Opens the named asset and decodes it. Returns null if the asset cannot be opened; the stream
	 * is closed in every case.
	 */
	private Bitmap loadBitmap(String label) {
		InputStream stream = null;
		Bitmap result = null;
		try {
			stream = getAssets().open(label);
			result = BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			Log.v("SongMaster", "Faile to getbitmap " + label);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	private OnCompletionListener restartListener1 = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlaybackFinished();
		}
	};

	private OnCompletionListener restartListener2 = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlaybackFinished();
		}
	};

	private OnCompletionListener restartListener3 = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlaybackFinished();
		}
	};

	/**
	 * Ignores the end of the base track, so it cannot trigger onPlaybackFinished.
	 */
	private OnCompletionListener noopCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
		}
	};

	/**
	 * Cancels the auto-replay and the blink, then releases every player and sets it to null. It
	 * leaves the play/stop toggle unchanged, so callers set it themselves.
	 */
	public void stop(View target) {
		// Stop auto-play
		messageHandler.removeMessages(999);
		cancelReplay();
		if (trackPlayer1 != null) {
			trackPlayer1.stop();
			trackPlayer1.release();
			trackPlayer1 = null;
		}
		if (trackPlayer2 != null) {
			trackPlayer2.stop();
			trackPlayer2.release();
			trackPlayer2 = null;
		}
		if (trackPlayer3 != null) {
			trackPlayer3.stop();
			trackPlayer3.release();
			trackPlayer3 = null;
		}
		if (trackPlayer4 != null) {
			trackPlayer4.stop();
			trackPlayer4.release();
			trackPlayer4 = null;
		}
	}

	/**
	 * Looks up the views in rootView, so setContentView must have run first, and attaches all
	 * button and touch listeners.
	 */
	public void bindViews() {
		slowToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnSlow);
		playStopToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnPlayStop);
		prevButton = (ImageButton) rootView.findViewById(R.id.imgBtnPrev);
		nextButton = (ImageButton) rootView.findViewById(R.id.imgBtnNext);
		replayToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnReplay);

		slowToggle.setOnClickListener(new SlowClickListener());
		playStopToggle.setOnClickListener(new PlayStopClickListener());
		prevButton.setOnClickListener(new PrevClickListener());
		nextButton.setOnClickListener(new NextClickListener());
		replayToggle.setOnClickListener(new ReplayClickListener());

		metronomeToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnMetronome);
		guideToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnGuide);
		mrToggle = (ToggleButton) rootView.findViewById(R.id.toggleBtnMr);

		metronomeToggle.setOnClickListener(new MetronomeClickListener());
		guideToggle.setOnClickListener(new GuideClickListener());
		mrToggle.setOnClickListener(new MrClickListener());

		// Touches anywhere on the Controls area go to ControlsTouchListener.
		rootView.findViewById(R.id.Controls).setOnTouchListener(new ControlsTouchListener());

		ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonArrow);
		backButton.setOnClickListener(new BackClickListener());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Exits early, before any view is bound, when the application state is not ready or no
		// cover path is set.
		if (!MyApplication.isInitialized()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}

		appContext = getApplicationContext();

		if (MyApplication.trackPaths[0] == null) {
			finish();
			return;
		}
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		getSupportActionBar().hide();

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootView = inflater.inflate(R.layout.activity_practice, null);
		setContentView(rootView);
		// loadPrefs must come before refreshUi, whose restoreToggles reads the saved values;
		// bindViews must also come before it, since the toggles have to exist.
		loadPrefs();
		bindViews();

		refreshUi();

		// Check if this is a fingering song
		fingeringMode = MyApplication.songList
				.get(MyApplication.lastSongIndex).songId.equals("product.id.fingering_t")
				|| MyApplication.songList.get(MyApplication.lastSongIndex).songId
						.equals("product.id.fingering");

		// Hides play/stop and the right-hand controls; showControls then posts a hide, so
		// prev/next start hidden too.
		if (fingeringMode) {
			// Hide the playback controls
			playStopToggle.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.rightControls).setVisibility(View.GONE);
			showControls();
		}
	}

	/**
	 * Prefs are saved only when the activity is finishing. Playback always stops, and every
	 * pending message is cleared so nothing fires while paused.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
			savePrefs();
		}
		stop(null);
		playStopToggle.setChecked(true);
		messageHandler.removeMessages(999);
		messageHandler.removeMessages(9);
		messageHandler.removeMessages(99);
		messageHandler.removeMessages(998);
		scheduleHide(0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.restartForUpdate(this);
	}
}
