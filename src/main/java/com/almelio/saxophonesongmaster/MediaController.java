package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The on-screen video controls of the video and lesson screens: play / pause, a seek bar with the
 * current and total time, full screen, and previous / next. It drives the player through its
 * MediaControllerListener and hides itself a few seconds after it is shown.
 */
public class MediaController {
	public interface MediaControllerListener {
		void start();
		void pausePlayback();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int position);
		boolean isPlaying();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		String getCurrentTitle();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	private static final int SHOW_TIMEOUT_MS = 3000;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaControllerListener player;
	private View root;
	private SeekBar progress;
	private TextView currentTime, endTime;
	private ImageButton pauseButton, fullscreenButton;
	private View.OnClickListener prevListener, nextListener;
	private boolean fullscreen;
	private int height = -1;

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (isShowing())
				handler.postDelayed(this, 1000);
		}
	};

	public MediaController(Context context, MediaControllerListener player) {
		this.context = context;
		this.player = player;
	}

	public void setMediaPlayer(MediaControllerListener player) {
		this.player = player;
		updatePausePlay();
	}

	public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
		prevListener = prev;
		nextListener = next;
		bindPrevNext();
	}

	/** Inflates the controls into the bottom of the anchor, replacing earlier ones. */
	public void attachView(FrameLayout anchor, int layoutId) {
		if (root != null && root.getParent() instanceof FrameLayout)
			((FrameLayout) root.getParent()).removeView(root);
		root = LayoutInflater.from(context).inflate(layoutId, anchor, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		anchor.addView(root, params);
		pauseButton = (ImageButton) root.findViewById(R.id.pause);
		fullscreenButton = (ImageButton) root.findViewById(R.id.fullscreen);
		setFullscreen(fullscreen);
		progress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
		currentTime = (TextView) root.findViewById(R.id.time_current);
		endTime = (TextView) root.findViewById(R.id.time);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying())
					player.pausePlayback();
				else
					player.start();
				updatePausePlay();
				show();
			}
		});
		if (fullscreenButton != null)
			fullscreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					player.toggleFullScreen();
					show();
				}
			});
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (fromUser && player != null)
					player.seekTo((int) ((long) player.getDuration() * value / 1000));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				handler.removeCallbacks(hideRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
		View practice = root.findViewById(R.id.practice);
		if (practice != null) {
			// The lecture's practice button: the bar being played, or the prompt that there is none
			practice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyApplication.selectedIndex = SongActivity.findEntryIndex(player.getCurrentPosition() / 1000);
					PlayVideo.openPracticeOrPrompt((Activity) context);
				}
			});
		}
		bindPrevNext();
		if (height > 0)
			setHeight(height);
		show();
	}

	private void bindPrevNext() {
		if (root == null)
			return;
		View prev = root.findViewById(R.id.prev);
		View next = root.findViewById(R.id.next);
		if (prev != null) {
			prev.setOnClickListener(prevListener);
			prev.setVisibility(prevListener != null ? View.VISIBLE : View.GONE);
		}
		if (next != null) {
			next.setOnClickListener(nextListener);
			next.setVisibility(nextListener != null ? View.VISIBLE : View.GONE);
		}
	}

	/** Shows the title frame over a streamed video, with the given text in its title view. */
	public void setupShareFrame(int frameId, int ghostId1, int ghostId2, int titleViewId, int titleStringId) {
		if (root == null)
			return;
		View frame = root.getRootView().findViewById(frameId);
		if (frame == null)
			return;
		frame.setVisibility(View.VISIBLE);
		for (int ghostId : new int[] { ghostId1, ghostId2 }) {
			View ghost = root.getRootView().findViewById(ghostId);
			if (ghost != null)
				ghost.setVisibility(View.INVISIBLE);
		}
		TextView title = (TextView) root.getRootView().findViewById(titleViewId);
		if (title != null)
			title.setText(titleStringId);
	}

	/** The height of the video the controls sit on; the controls take its lower part. */
	public void setHeight(int height) {
		this.height = height;
		if (root != null && root.getParent() instanceof FrameLayout)
			((FrameLayout) root.getParent()).getLayoutParams().height = height;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		if (fullscreenButton != null)
			fullscreenButton.setSelected(fullscreen);
	}

	public boolean isShowing() {
		return root != null && root.getVisibility() == View.VISIBLE;
	}

	public void show() {
		if (root == null)
			return;
		root.setVisibility(View.VISIBLE);
		updatePausePlay();
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, SHOW_TIMEOUT_MS);
	}

	public void hide() {
		if (root == null)
			return;
		root.setVisibility(View.GONE);
		handler.removeCallbacks(progressRunnable);
		handler.removeCallbacks(hideRunnable);
	}

	public void toggleVisibility() {
		if (isShowing())
			hide();
		else
			show();
	}

	private void updatePausePlay() {
		if (pauseButton != null && player != null)
			pauseButton.setSelected(player.isPlaying());
	}

	private void updateProgress() {
		if (player == null || progress == null)
			return;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (duration > 0)
			progress.setProgress((int) (1000L * position / duration));
		currentTime.setText(formatTime(position));
		endTime.setText(formatTime(duration));
		updatePausePlay();
	}

	static String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
