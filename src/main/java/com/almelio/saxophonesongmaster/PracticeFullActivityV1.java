/*
 * Plays a song's audio full-screen over its score image, keeping the score panned and the current
 * note highlighted in time with playback. It also offers play/pause, 15-second skips, a seek bar,
 * a guide toggle that reloads a second audio track at the same position, and a timed advert
 * overlay. onCreate loads the score from trackPaths[0], starts trackPaths[1] asynchronously and
 * parses the scroll and highlight tables. When the player is prepared, the seek bar is wired and
 * progressRunnable starts polling, which drives the pan, highlight, time text, advert timing and
 * controller auto-hide. resumePosition and switchingSong carry state from a track switch into the
 * next onPrepared callback.
 */
package com.almelio.saxophonesongmaster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PracticeFullActivityV1 extends FullscreenActivity {
    /**
     * Messages 753 and 754 reload the audio from trackPaths[1] or trackPaths[2] at the current position.
     * 755 hides the advert when its display time ends.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 753:
                    restorePosition(true);
                    break;

                case 754:
                    restorePosition(false);
                    break;


                case 755:
                    showAdvert(false);
                    break;
            }
        }
    };
    /**
     * Wall-clock time in ms of the last control interaction; hideControllerIfIdle hides the
     * controller once more than 3000 ms have passed since it. Starting at 0 means a visible
     * controller hides on the first poll unless touched.
     */
    private long lastTouchTime = 0;
    private MediaPlayer player = null;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private ToggleButton playPauseButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton practiceButton;
    private ToggleButton guideToggle;
    private View controller;
    private View controllerBack;
    /**
     * Polls the player every 20 ms while playing and every 500 ms otherwise. It reposts itself on
     * every run, so one call keeps it going until onDestroy removes it.
     */
    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            int interval = 500;
            if (player != null) {
                if (player.isPlaying()) {
                    int pos = player.getCurrentPosition();
                    updateScoreHighlight(pos);
                    updateCurrentTime(pos);
                    progressBar.setProgress(pos);
                    updateHighlightState(pos);
                    // Treats the last 500 ms as the end of the track. Example: duration 180000 and
                    // pos 179600 give 180100 > 180000, so playback is stopped and rewound. It
                    // leaves the activity only when a rehearsal config exists and has not been
                    // marked by a tap on the controller background.
                    if (pos + 500 > duration) {
                        stop(null);
                        if (MyApplication.rehearsalConfig != null && !MyApplication.rehearsalConfig.isMarked())
                            onBackPressed();
                    }
                    interval = 20;
                }
                // Runs on every poll, including while paused, so the controller still hides on its
                // own when playback is stopped.
                hideControllerIfIdle();
            }

            if (interval == 20)
                handler.postDelayed(this, interval);
            else
                handler.postDelayed(this, interval);
        }
    };

    DrawableView scoreView;
    /**
     * Track length in ms, set in onPrepared; it stays 0 until the first prepare completes.
     */
    private int duration = 0;
    /**
     * Position in ms that onPrepared seeks to. It is 0 for the first load and is saved by
     * restorePosition before a track switch.
     */
    private int resumePosition = 0;
    private InterpolationTable interpolation = null;
    private int scoreHeight = 0;
    private int scoreWidth = 0;
    private ImageView advertView = null;
    private boolean advertLoaded = false;
    /**
     * Integer.MAX_VALUE keeps updateHighlightState from ever showing the advert until updateAdvert
     * has read the real start time.
     */
    private int advertStart = Integer.MAX_VALUE;
    private int advertDuration = 0;
    /**
     * Set when the advert is first shown and never cleared in this class, so once it is set
     * updateHighlightState returns early and the timed advert appears at most once.
     */
    private boolean advertShowing = false;
    /**
     * The score scale can only be computed once the view has a width, so it is applied on the
     * first update that finds one, then never again.
     */
    private boolean zoomApplied = false;
    private NoteTimeline highlightMap = null;
    /**
     * True between switchSong and the next onPrepared; it tells onPrepared to resume only if the
     * play/pause button is unchecked, which is the playing state.
     */
    boolean switchingSong = false;

    /**
     * Last pan value (thousandths of the score height) and last highlight rectangle. They let
     * updateScoreHighlight skip redrawing when neither has changed.
     */
    private int lastHighlightIndex = -1;

    private Rect lastHighlight = null;
    private final View.OnClickListener forwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (player == null)
                return;

            seekForward(v);
            markUserActivity();
        }
    };
    private final View.OnClickListener backwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (player == null)
                return;

            seekBackward(v);
            markUserActivity();
        }
    };
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            togglePlayback();
            markUserActivity();
        }
    };
    private final View.OnClickListener practiceListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (player == null) return;
            // Converts ms to whole seconds for SongActivity.findEntryIndex; any non-negative index
            // pauses playback.
            int pos = player.getCurrentPosition() / 1000;
            int entry = SongActivity.findEntryIndex(pos);
            if (entry >= 0)
                pausePlayer();

            markUserActivity();
        }
    };
    private final View.OnClickListener controllerBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Marking the rehearsal config stops the automatic return at the end of the track. A
            // visible advert (visibility 0 is VISIBLE) is dismissed first, and that tap does not
            // also toggle the controller.
            if (MyApplication.rehearsalConfig != null)
                MyApplication.rehearsalConfig.mark();
            if (PracticeFullActivityV1.this.advertView.getVisibility() == 0) {
                showAdvert(false);
                return;
            }
            if (controller.getVisibility() != 0) {
                controller.setVisibility(View.VISIBLE);
                markUserActivity();
            } else controller.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * While true, updateScoreHighlight returns at once; blockProgressBriefly sets it for 1000 ms.
     */
    boolean ignoreProgress = false;

    private void sendGuideSyncMessage() {
        // Pending switches are dropped first, so quick repeated toggles end in a single reload 500
        // ms after the last tap. Checked selects trackPaths[2] (754), unchecked selects trackPaths[1]
        // (753).
        handler.removeMessages(753);
        handler.removeMessages(754);
        if (player != null) {
            if (guideToggle.isChecked())
                handler.sendEmptyMessageDelayed(754, 500);
            else
                handler.sendEmptyMessageDelayed(753, 500);
        }
    }

    @Override
    public void onBackPressed() {
        // The player is released and the field nulled, so the polling loop and the null-checking
        // listeners stop using it.
        super.onBackPressed();
        resetPlayer(player);
        player = null;
        finish();
    }

    private void updateHighlightState(int pos) {
        if (advertShowing)
            return;
        // Shows the advert while pos lies in [advertStart, advertStart + advertDuration). Example:
        // start 30000 and duration 5000 show it from 30000 up to 34999 ms.
        if (pos >= advertStart && pos < advertStart + advertDuration)
            showAdvert(true);
        else showAdvert(false);
    }

    private void recycleScoreImage() {
        try {
            scoreView = (DrawableView) findViewById(R.id.scoreImage);
            ((BitmapDrawable) (scoreView.getDrawable())).getBitmap().recycle();
        } catch (Exception e) {
        }
    }

    private void pausePlayer() {
        if (player != null)
            player.pause();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        // Finishes at once when launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, before any view or
        // player is created.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);


        getSupportActionBar().hide();

        setContentView(R.layout.activity_practice_full_v1);


        TextView top = (TextView) findViewById(R.id.textViewTop);
        MyApplication.applyFont(top, MyApplication.TextSize.MEDIUM);

        if (MyApplication.rehearsalConfig != null)
            top.setText(MyApplication.rehearsalConfig.rehearsal.title);

        currentTimeText = (TextView) findViewById(R.id.currentTime);
        MyApplication.applyRegularFont(currentTimeText);

        // trackPaths[0] is the score image, [1] the default audio and [2] the guide audio selected
        // by the toggle. The score must be loaded first because startPlayback binds the controls
        // the prepared callback relies on.
        loadScore(MyApplication.trackPaths[0]);
        startPlayback(MyApplication.trackPaths[1]);

        // onPrepared arrives through the main thread's message loop, so it cannot run before
        // onCreate returns and these tables exist.
        interpolation = new InterpolationTable();
        interpolation.parseEntries(MyApplication.autoScroll);

        highlightMap = new NoteTimeline();
        highlightMap.parseData(MyApplication.autoHighlights);

        advertView = (ImageView) findViewById(R.id.imgVwAdvert);
        advertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyApplication.rehearsalAd.url));
                startActivity(intent);
            }
        });

        // The parent is normally not laid out yet, so this call usually reads only the advert
        // timing; the layout and image are set later by showAdvert.
        updateAdvert();

        updateScoreHighlight(0);
        updateCurrentTime(0);
    }

    public void onDestroy() {
        super.onDestroy();
        // The progress loop reposts itself and ends only here.
        handler.removeCallbacks(progressRunnable);
        recycleScoreImage();
    }

    /**
     * Pending track switches and the advert-hide message are dropped so they cannot fire while the
     * activity is in the background. A finishing activity releases the player; otherwise playback
     * is only paused.
     */
    protected void onPause() {
        handler.removeMessages(753);
        handler.removeMessages(754);

        handler.removeMessages(755);
        showAdvert(false);

        if (this.isFinishing()) {
            releasePlayer(player);
            player = null;
        } else
            pause(null);
        super.onPause();
    }

    @Override
    protected void onResume() {//when activity opened again
        super.onResume();
        MyApplication.restartForUpdate(this);
    }

    public void pause(View view) {
        if (player.isPlaying() == true)
            player.pause();
        // Checked is the paused state of the play/pause button, matching togglePlayback.
        playPauseButton.setChecked(true);
    }

    public void seekBackward(View view) {
        // Moves back 15000 ms and clamps at 0. Example: at 9000 the target is -6000, so the player
        // seeks to 0 and the seek bar clamps its progress to 0 itself. setProgress also fires
        // onProgressChanged, which refreshes the score and the time text.
        int pos = player.getCurrentPosition() - 15000;
        seekClampedLow(player, pos);
        setSeekProgress(pos);
    }

    public void seekForward(View view) {
        // Moves forward 15000 ms, clamped to the player's duration by seekClampedHigh.
        int pos = player.getCurrentPosition() + 15000;
        seekClampedHigh(player, pos);
        setSeekProgress(pos);
    }

    public void stop(View view) {
        player.pause();
        player.seekTo(0);
        // Blocking comes before the bar reset, so the onProgressChanged triggered by setting 0
        // updates the time text but leaves the score where it was.
        blockProgressBriefly();
        setSeekProgress(0);
        playPauseButton.setChecked(true);
    }

    private float getPositionRatio(int pos) {
        // The value from the scroll table, which getScoreRatio divides by the score image height.
        return interpolation.valueAt(pos);
    }

    private void setPlayback(boolean isPlaying, MediaPlayer currentPlayer) {
        if (currentPlayer != null) {
            if (isPlaying)
                currentPlayer.start();
            else
                currentPlayer.pause();
        }
    }

    private void resetPlayer(MediaPlayer currentPlayer) {
        // Unlike releasePlayer, this resets before releasing and does not check isPlaying.
        if (currentPlayer != null) {
            currentPlayer.reset();
            currentPlayer.release();
        }
    }

    private void releasePlayer(MediaPlayer currentPlayer) {
        if (currentPlayer != null) {
            if (currentPlayer.isPlaying()) {
                currentPlayer.stop();
            }
            currentPlayer.release();
        }
    }

    private void seekClampedLow(MediaPlayer currentPlayer, int target) {
        boolean valid = target >= 0;
        if (valid)
            currentPlayer.seekTo(target);
        else
            currentPlayer.seekTo(0);
    }

    private void seekClampedHigh(MediaPlayer currentPlayer, int target) {
        boolean valid = target <= currentPlayer.getDuration();
        if (valid)
            currentPlayer.seekTo(target);
        else
            currentPlayer.seekTo(currentPlayer.getDuration());
    }

    private float getScoreRatio(int pos) {
        // A non-positive height means the bounds decode gave no size, so the pan stays at the top
        // instead of dividing by it. Example: valueAt giving 600 with height 2400 yields 0.25.
        if (scoreHeight <= 0)
            return 0;
        return getPositionRatio(pos) / (float) scoreHeight;
    }

    private String formatTime(long milliseconds) {
        StringBuffer stringBuffer = new StringBuffer();
        // Whole hours are dropped, then minutes and seconds are printed as two-digit fields.
        // Example: 3725000 ms leaves 125000 after the hours, giving 2 minutes and 5 seconds, so
        // "02:05".
        long minutes = milliseconds / 3600000;
        milliseconds = milliseconds % 3600000;
        long seconds = milliseconds / 60000;
        milliseconds = milliseconds % 60000;
        long secondsDisplay = milliseconds / 1000;

        stringBuffer.append(String.format("%02d", seconds)).append(":")
                .append(String.format("%02d", secondsDisplay));
        return stringBuffer.toString();
    }

    private void bindControls() {
        // The play/pause, skip and practice buttons are optional in the layout and null-checked.
        // The controller background and back arrow are not, so they must exist.
        playPauseButton = (ToggleButton) findViewById(R.id.playpause);
        if (playPauseButton != null)
            playPauseButton.setOnClickListener(playPauseListener);
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        if (ffwdButton != null)
            ffwdButton.setOnClickListener(forwardListener);
        rewButton = (ImageButton) findViewById(R.id.rew);
        if (rewButton != null)
            rewButton.setOnClickListener(backwardListener);
        practiceButton = (ImageButton) findViewById(R.id.topractice);
        if (practiceButton != null)
            practiceButton.setOnClickListener(practiceListener);

        controller = findViewById(R.id.controller);
        controllerBack = findViewById(R.id.controllerback);
        controllerBack.setOnClickListener(controllerBackListener);
        ImageButton imgbtnBack = (ImageButton) findViewById(R.id.imageButtonArrow);
        imgbtnBack.setOnClickListener(new FinishClickListener());
        bindGuideToggle();
    }

    private void bindGuideToggle() {
        guideToggle = (ToggleButton) findViewById(R.id.toggleBtnGuideFull);
        GuideToggleListener listener = new GuideToggleListener();
        guideToggle.setOnClickListener(listener);
    }

    private void readScoreSize(String imagePath) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Reads only the image dimensions without allocating pixels. If decoding fails,
        // BitmapFactory sets both outputs to -1, which getScoreRatio treats as no height.
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inScaled = false;
        BitmapFactory.decodeFile(imagePath, bitmapOptions);
        scoreHeight = bitmapOptions.outHeight;
        scoreWidth = bitmapOptions.outWidth;
    }

    private void loadScore(String imagePath) {
        readScoreSize(imagePath);
        scoreView = (DrawableView) findViewById(R.id.scoreImage);
        scoreView.setDrawable(imagePath);
        scoreView.setSourceSize(scoreWidth, scoreHeight);
    }

    private void startPlayback(String audioPath) {
        // Creates a player on first use and otherwise resets the existing one so it can take a new
        // data source.
        if (player == null)
            player = new MediaPlayer();
        else player.reset();
        try {
            setDataSourceFor(player, audioPath);
            // setDataSourceFor only logs IOException, so a failed source leaves the player
            // unprepared and prepareAsync throws. The catch below then finishes the activity with
            // an error toast.
            player.prepareAsync();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();
            // Bound before the prepared listener is set, so playPauseButton exists when onPrepared
            // reads it.
            bindControls();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(final MediaPlayer mpro) {

                    mpro.seekTo(resumePosition);

                    // The first load always starts playing; after a track switch playback resumes
                    // only if the user had not paused.
                    if (!switchingSong)
                        mpro.start();
                    else {
                        if (!playPauseButton.isChecked())
                            mpro.start();
                        switchingSong = false;
                    }
                    progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
                    duration = mpro.getDuration();
                    progressBar.setMax(duration);
                    showDuration(duration);
                    int pos = mpro.getCurrentPosition();
                    progressBar.setProgress(pos);
                    // A new listener is installed on every prepare and replaces the previous one.
                    // Programmatic setProgress calls from the poller and the skip buttons also
                    // arrive here with fromUser false, refreshing the score and time without
                    // seeking.
                    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        public void onStopTrackingTouch(SeekBar arg0) {
                        }

                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        public void onProgressChanged(SeekBar arg0, int position,
                                                      boolean fromUser) {
                            if (mpro != null) {
                                if (fromUser == true) {
                                    mpro.seekTo(position);
                                    markUserActivity();
                                }
                                updateScoreHighlight(position);
                                updateCurrentTime(position);
                            }
                        }
                    });
                    // Calling run directly starts the polling loop, which then keeps reposting
                    // itself on the handler.
                    progressRunnable.run();
                    // The loading dialog stays up, non-cancelable, until the prepared callback
                    // reaches this point.
                    progressDialog.dismiss();
                }
            });

        } catch (Exception e) {
            finish();
            Toast.makeText(this, getString(R.string.playError), Toast.LENGTH_SHORT).show();
        }
    }

    private void switchSong(String audioPath) {
        // With no player, startPlayback creates and prepares one before the code below sets the
        // source again.
        if (player == null)
            startPlayback(audioPath);
        else
            player.reset();
        try {
            // Set before preparing so the prepared callback knows this is a switch and honours the
            // paused state.
            switchingSong = true;
            setDataSourceFor(player, audioPath);
            player.prepareAsync();
        } catch (Exception e) {
            finish();
            Toast.makeText(this, getString(R.string.playError), Toast.LENGTH_SHORT).show();
        }
    }

    private void setDataSourceFor(MediaPlayer currentPlayer, String audioPath) {
        try {
            // Paths starting with "/" are read as files; anything else is opened as an APK asset
            // with its offset and length. Each descriptor is closed once the player has taken the
            // source.
            if (audioPath.startsWith("/")) {
                FileInputStream fisSound = new FileInputStream(audioPath);
                currentPlayer.setDataSource(fisSound.getFD());
                fisSound.close();
            } else {
                AssetFileDescriptor afileSound = getAssets().openFd(audioPath);
                currentPlayer.setDataSource(afileSound.getFileDescriptor(),
                        afileSound.getStartOffset(), afileSound.getLength());
                afileSound.close();
            }

        } catch (IOException e) {
            Log.e("SongMaster", e.getMessage());
        }


    }

    private void markUserActivity() {
        lastTouchTime = System.currentTimeMillis();
    }

    private void hideControllerIfIdle() {
        boolean shouldHide = controller.getVisibility() == View.VISIBLE;
        // The controller hides only when it is visible and more than 3000 ms have passed since the
        // last interaction.
        boolean idleLongEnough = System.currentTimeMillis() - lastTouchTime > 3000;
        if (shouldHide && idleLongEnough)
            controller.setVisibility(View.INVISIBLE);
    }

    private void updateCurrentTime(int pos) {
        currentTimeText.setText(formatTime(pos));
    }

    private void blockProgressBriefly() {
        ignoreProgress = true;
        // The flag is cleared 1000 ms later on the main thread, where the rest of this class also
        // runs.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                ignoreProgress = false;
            }
        }, 1000);
    }

    private void setSeekProgress(int pos) {
        progressBar.setProgress(pos);
    }

    private void updateAdvert() {
        // Returns when there is no advert or it is already laid out. The timing fields are still
        // refreshed on every call that gets past this check.
        if (MyApplication.rehearsalAd == null || advertLoaded)
            return;
        int containerWidth;

        View parent = (View) advertView.getParent();
        containerWidth = parent.getWidth();
        int containerHeight = parent.getHeight();
        advertStart = MyApplication.rehearsalAd.getStartTime();
        advertDuration = MyApplication.rehearsalAd.getEndTime();
        // A width of 0 or 1 means the parent is not laid out yet, so layout is retried on the next
        // show. Margins and size are fractions of the parent. Example: width 1080 with left 0.1
        // gives a leftMargin of 108.
        if (containerWidth > 1) {
            advertLoaded = true;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) advertView.getLayoutParams();
            layoutParams.leftMargin = (int) (containerWidth * MyApplication.rehearsalAd.getLeft());
            layoutParams.topMargin = (int) (containerHeight * MyApplication.rehearsalAd.getTop());
            layoutParams.width = (int) (containerWidth * MyApplication.rehearsalAd.getWidth());
            layoutParams.height = (int) (containerHeight * MyApplication.rehearsalAd.getHeight());
            advertView.setLayoutParams(layoutParams);
            File file = new File(MyApplication.internalDir + "/" + MyApplication.rehearsalAd.urlBase + MyApplication.rehearsalAd.image);
            // A missing image file leaves the view transparent but still clickable.
            if (file.exists())
                advertView.setImageURI(Uri.fromFile(file));
            else
                advertView.setImageResource(android.R.color.transparent);

        }

    }

    private void restorePosition(boolean original) {
        // Saves the current position so the newly loaded track resumes at the same point; with no
        // player it starts from 0.
        if (player != null)
            resumePosition = player.getCurrentPosition();
        else
            resumePosition = 0;
        if (original)
            switchSong(MyApplication.trackPaths[1]);
        else
            switchSong(MyApplication.trackPaths[2]);
    }

    private void togglePlayback() {
        // isPlaying here is the new state: playback flips, and the button shows checked when it is
        // now paused.
        boolean isPlaying = !player.isPlaying();
        setPlayback(isPlaying, player);
        playPauseButton.setChecked(!isPlaying);
    }

    private void updateScoreHighlight(int pos) {
        if (player == null)
            return;
        // During the 1000 ms after stop, no pan or highlight change is applied.
        if (ignoreProgress)
            return;
        if (!zoomApplied) {
            int drawableWidth = scoreView.getDrawableIntrinsicWidth();
            int viewgroupw = scoreView.getViewWidth();
            if (viewgroupw > 0) {
                float advertHRatio = viewgroupw;
                // The scale is view width over the drawable's intrinsic width, with an offset of
                // half the view width and 60% of its height. Example: view 1080 and drawable 2160
                // give a scale of 0.5 and an x offset of 540.
                scoreView.setScaleOffset(advertHRatio / (float) drawableWidth, advertHRatio / 2f, 0.6f * scoreView.getViewHeight());
                zoomApplied = true;
            }
        }
        // The ratio is quantised to thousandths, so the pan updates only when it moves by at least
        // 0.001 or the highlight rectangle changes.
        int targetIndex = (int) (1000 * getScoreRatio(pos));
        Rect rect = highlightMap.getRectAt(pos);
        if (targetIndex != lastHighlightIndex || rectChanged(rect)) {
            scoreView.setPan(0.5f, targetIndex / 1000f);
            lastHighlightIndex = targetIndex;
            scoreView.setHighlight(rect);
            lastHighlight = rect;
        }
    }

    private boolean rectChanged(Rect rct) {
        // With no previous highlight, the first rectangle always counts as changed; otherwise each
        // of the four edges is compared.
        if (lastHighlight == null)
            return true;
        if (rct.left != lastHighlight.left)
            return true;
        if (rct.top != lastHighlight.top)
            return true;
        if (rct.right != lastHighlight.right)
            return true;
        return rct.bottom != lastHighlight.bottom;
    }

    private void showDuration(int Duration) {
        TextView textView = (TextView) findViewById(R.id.runningTime);
        String durationFormatted = formatTime(Duration);
        textView.setText(durationFormatted);
        MyApplication.applyRegularFont(textView);
    }

    private void showAdvert(boolean show) {
        // Showing lays out the advert and schedules message 755 to hide it advertDuration ms
        // later. Hiding only changes visibility and leaves any pending 755 in place.
        boolean isVisible = advertView.getVisibility() == View.VISIBLE;

        if (show) {
            if (!isVisible) {
                updateAdvert();
                advertView.setVisibility(View.VISIBLE);
                handler.removeMessages(755);
                handler.sendEmptyMessageDelayed(755, advertDuration);
                advertShowing = true;
            }
        } else {
            if (isVisible)
                advertView.setVisibility(View.INVISIBLE);
        }
    }

    private class FinishClickListener implements View.OnClickListener {
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * ToggleButton flips its checked state before calling onClick, so sendGuideSyncMessage sees
     * the new choice.
     */
    private class GuideToggleListener implements View.OnClickListener {
        public void onClick(View view) {
            sendGuideSyncMessage();
        }
    }
}
