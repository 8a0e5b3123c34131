/*
 * Runs a practice screen that plays four audio tracks of the chosen song together and lets the
 * user mute tracks, change speed, step between songs and auto-repeat, with controls that hide on a
 * timer. One Handler runs all timed work: message 9 shows the controls, 99 hides them, 998 blinks
 * the repeat button every 300 ms, and 999 restarts or ends playback after a track finishes.
 * Playback state lives in the player field, the replayPending flag and the play/stop toggle, where
 * checked means stopped. Toggle states are stored in SharedPreferences: they are read in onCreate
 * before the views are filled and written in onPause only when the activity is finishing. Changing
 * songs rewrites the shared MyApplication.trackPaths array, where entry 0 is the label image and
 * entries 1 to 4 are the audio tracks.
 */
package com.almelio.saxophonesongmaster;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PracticeActivity2 extends FullscreenActivity implements PlaybackListener {

    /**
     * Order of speedIndex values that nextSpeed walks through: 100%, 90%, 80%, 90%, 100%, 110%,
     * 120%, 110%, then back to the start. Each value indexes speedIconIds.
     */
    static final int[] speedIndexCycle = { 2, 1, 0, 1, 2, 3, 4, 3 };
    /**
     * Indexed by speedIndex: 0 is 80%, 2 is the normal 100% speed and 4 is 120%.
     */
    private static final int[] speedIconIds = {
            R.drawable.selector_speed080,
            R.drawable.selector_speed090,
            R.drawable.selector_speed100,
            R.drawable.selector_speed110,
            R.drawable.selector_speed120
    };

    private android.content.Context appContext;
    private View rootView;
    private View titleFrame;
    private View rightControls;
    private android.widget.ToggleButton playStopToggle;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private android.widget.ToggleButton replayToggle;
    private android.widget.ToggleButton metronomeToggle;
    private android.widget.ToggleButton guideToggle;
    private android.widget.ToggleButton mrToggle;
    private ImageButton speedButton;
    private int speedIndex;
    private TextView speedText;
    private AudioPlayer player;
    /**
     * Set at the end of a track and cleared when the delayed restart (message 999) runs or when
     * cancelReplay is called. The repeat toggle blinks while it is true.
     */
    private boolean replayPending = false;
    /**
     * Filled by loadPreferences and copied into the toggles by restoreControlStates. Each defaults
     * to true when nothing is stored.
     */
    private boolean savedReplay = true;
    private boolean savedMetronome = true;
    private boolean savedGuide = true;
    private boolean savedMr = true;
    /**
     * Set in onCreate for the two fingering song ids. In this mode the play/stop button and
     * right-hand controls stay hidden, and only prev, next and the title are shown or hidden.
     */
    private boolean isFingeringProduct = false;

    /**
     * Track numbers follow the loadTrack order in startPlayback: trackPaths[1] metronome is 0,
     * trackPaths[2] guide is 1, trackPaths[3] MR is 2, trackPaths[4] count-in is 3. Each apply method is a
     * no-op while player is null.
     */
    private void applyAllTrackStates() {
        applyMetronomeState();
        applyGuideState();
        applyMrState();
        applyCountInState();
    }

    /**
     * Called when playback finishes, or by the repeat button to abort a pending repeat. The player
     * is released and any earlier restart is removed before a new one is scheduled, so at most one
     * 999 message is pending. With repeat on, playback restarts after 2285 ms while the repeat
     * button blinks. Otherwise the screen returns to the stopped state with the controls shown.
     */
    private void onTrackEnded() {
        releasePlayer();
        handler.removeMessages(999);

        if (replayToggle.isChecked()) {
            handler.sendEmptyMessageDelayed(999, 2285L);
            startReplay();
        } else {
            playStopToggle.setChecked(true); // 재생종료 시 STOP으로 복귀
            hideControlsDelayed(0);
        }
    }

    private void applyGuideState() {
        if (player != null) {
            // Track 1 is the guide; volume 1 plays it and 0 mutes it.
            if (guideToggle.isChecked()) player.setTrackVolume(1, 1);
            else player.setTrackVolume(1, 0);
        }
    }

    /**
     * 박자세기(COUNT_IN) 트랙은 토글과 관계없이 항상 켠다.
     */
    private void applyCountInState() {
        if (player != null) player.setTrackVolume(3, 1);
    }

    private void applyMetronomeState() {
        // 메트로놈 토글만 처리 — 박자세기(COUNT_IN)는 항상 켜진 상태 유지
        if (player != null) {
            if (metronomeToggle.isChecked()) player.setTrackVolume(0, 1);
            else player.setTrackVolume(0, 0);
        }
    }

    private void applyMrState() {
        if (player != null) {
            if (mrToggle.isChecked()) player.setTrackVolume(2, 1);
            else player.setTrackVolume(2, 0);
        }
    }

    /**
     * The toggle has already flipped when this runs. During a pending repeat the click aborts it:
     * stop clears replayPending (cancelReplay re-checks the toggle), the toggle is then forced
     * off, and onTrackEnded takes the no-repeat branch and shows the stopped state. Outside a
     * pending repeat, the new toggle value only matters at the next track end.
     */
    private class ReplayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (replayPending) {
                stop(null);
                replayToggle.setChecked(false);
                onTrackEnded();
            }
            // An unchecked play/stop toggle means playing, so the controls are shown and hidden
            // again after 2 s. When stopped, they stay visible.
            if (!playStopToggle.isChecked()) {
                hideControlsDelayed(2000);
            }
        }
    }

    private class MetronomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            applyMetronomeState();
            if (!playStopToggle.isChecked()) {
                hideControlsDelayed(2000);
            }
        }
    }

    private class GuideClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            applyGuideState();
            if (!playStopToggle.isChecked()) {
                hideControlsDelayed(2000);
            }
        }
    }

    private class MrClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            applyMrState();
            if (!playStopToggle.isChecked()) {
                hideControlsDelayed(2000);
            }
        }
    }

    /**
     * Flips the repeat toggle and reposts message 998, so the button keeps blinking every 300 ms
     * until cancelReplay removes that message.
     */
    private void blinkReplayToggle() {
        replayToggle.setChecked(!replayToggle.isChecked());
        handler.sendEmptyMessageDelayed(998, 300L);
    }

    /**
     * Blinking may have left the toggle unchecked, so a pending repeat first restores it to
     * checked, then clears the flag and removes the next blink.
     */
    private void cancelReplay() {
        if (replayPending) replayToggle.setChecked(true);
        replayPending = false;
        handler.removeMessages(998);
    }

    // 999: 재생 재시작, 99: 컨트롤 숨김, 9: 컨트롤 표시, 998: 반복 버튼 깜빡임
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    // Restarts only if the screen still shows playing and the repeat wait was not
                    // cancelled. Otherwise it falls back to the stopped state with the controls
                    // visible.
                    if (!playStopToggle.isChecked() && replayPending) {
                        // showControls posts message 99, so the controls are hidden as playback
                        // restarts.
                        showControls();
                        startPlayback(null, null);
                    } else {
                        stop(null);
                        playStopToggle.setChecked(true); // 타이머 종료 후 STOP 상태 복귀
                        hideControlsDelayed(0);
                    }
                    break;
                case 99: setControlsVisible(false); break;
                case 9: setControlsVisible(true); break;
                case 998: blinkReplayToggle(); break;
            }
        }
    };

    /**
     * Removes any pending show message (9) and posts a hide (99), so the controls disappear on the
     * next handler turn.
     */
    private void showControls() {
        handler.removeMessages(9);
        handler.sendEmptyMessage(99);
    }

    /**
     * Puts every control into its starting stopped state; speedIndex 2 is 100%. The toggles take
     * the values read by loadPreferences, so that must run first. cycleIndex is not reset here.
     */
    private void restoreControlStates() {
        playStopToggle.setChecked(true);    // 정지 상태(STOP 표시)
        speedIndex = 2;                     // 배속 100%
        updateSpeedDisplay(speedButton);
        replayToggle.setChecked(savedReplay);
        metronomeToggle.setChecked(savedMetronome);
        guideToggle.setChecked(savedGuide);
        mrToggle.setChecked(savedMr);
    }

    private void updateSongInfo() {
        TextView titleView = (TextView) rootView.findViewById(R.id.textView);
        titleView.setText(MyApplication.practiceTitle);
        MyApplication.applyFont(titleView, MyApplication.TextSize.MEDIUM);
        MyApplication.applyFont(speedText, MyApplication.TextSize.SMALL);

        // trackPaths[0] holds the label image. A path starting with "/" is loaded as a file URI;
        // anything else is treated as an asset name and loaded through loadAssetBitmap.
        ImageView label = (ImageView) rootView.findViewById(R.id.imageView);
        if (MyApplication.trackPaths[0].startsWith("/")) label.setImageURI(Uri.parse(MyApplication.trackPaths[0]));
        else label.setImageBitmap(loadAssetBitmap(MyApplication.trackPaths[0]));
    }

    /**
     * Returns null when the asset cannot be opened, after logging it; decodeStream can also return
     * null for data it cannot decode. The stream is closed in finally, and a failure to close is
     * ignored.
     */
    private Bitmap loadAssetBitmap(String assetPath) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.v("SongMaster", "Faile to getbitmap " +assetPath);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    private class SpeedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            nextSpeed();
            updateSpeedDisplay(v);
        }
    }

    /**
     * Handles touches on the control window and returns true to consume every event. Only
     * ACTION_DOWN changes anything: hidden controls are shown and visible ones are hidden at once.
     */
    private class ControlTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean controlsVisible;
            if (!isFingeringProduct) {
                // PlayStop 버튼의 표시 여부로 UI 상태 판단
                controlsVisible = playStopToggle.getVisibility() == View.VISIBLE;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!controlsVisible) {
                        // When stopped, the controls are shown with no auto-hide (delay 0). During
                        // playback they hide again after 2000 ms.
                        if(playStopToggle.isChecked())
                            hideControlsDelayed(0);  // STOP 상태: 컨트롤 표시
                        else
                            hideControlsDelayed(2000);  // 재생 중: 표시 후 자동 숨김
                    } else
                        showControls();
                }
            } else { // 운지법
                // In fingering mode the play/stop button is always invisible, so visibility is
                // judged by the prev button instead.
                controlsVisible = prevButton.getVisibility() == View.VISIBLE;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!controlsVisible)
                        hideControlsDelayed(0);  // 운지법: 컨트롤 표시
                    else
                        showControls();
                }
            }
            return true;
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Cancels any pending hide and shows the controls now through message 9. For a nonzero delay
     * it also schedules a hide (99) after delayMs; with 0 the controls stay up until something
     * else hides them.
     */
    private void hideControlsDelayed(int delayMs) {
        handler.removeMessages(99);
        handler.sendEmptyMessage(9);
        if (delayMs != 0) {
            Message message = handler.obtainMessage(99);
            handler.sendMessageDelayed(message, delayMs);
        }
    }

    private void setControlsVisible(boolean visible) {
        // In fingering mode the play/stop button and right-hand controls keep the state onCreate
        // gave them, so only prev, next and the title frame change.
        if(!isFingeringProduct)
            playStopToggle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        prevButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if(!isFingeringProduct)
            rightControls.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        titleFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks the repeat wait and starts the 300 ms blink loop. The restart itself is the 999
     * message that onTrackEnded schedules.
     */
    private void startReplay() {
        replayPending = true;
        handler.sendEmptyMessageDelayed(998, 300L);
    }

    /**
     * Once player is null, the apply methods do nothing until startPlayback creates a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    /**
     * Used before a song change and on pause. It stops audio, sets the stopped state, removes all
     * four message kinds, then shows the controls with no auto-hide. Removing 9 and 99 first
     * leaves a single pending show.
     */
    private void resetPlayback() {
        stop(null);
        playStopToggle.setChecked(true);
        handler.removeMessages(999);
        handler.removeMessages(9);
        handler.removeMessages(99);
        handler.removeMessages(998);
        hideControlsDelayed(0);
    }

    private void savePreferences() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsPractice", MODE_PRIVATE).edit();
            // Repeat is saved as on while a repeat is pending, because the blink may have left the
            // toggle unchecked at that moment.
            editor.putBoolean("MyPrefsPracticeREPLAY", replayToggle.isChecked() || replayPending);
            editor.putBoolean("MyPrefsPracticeMETRO", metronomeToggle.isChecked());
            editor.putBoolean("MyPrefsPracticeGUIDE", guideToggle.isChecked());
            editor.putBoolean("MyPrefsPracticeMR", mrToggle.isChecked());
            // commit writes synchronously. Any exception while saving is swallowed, so the stored
            // values stay as they were.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Every key defaults to true, so with nothing stored the repeat, metronome, guide and MR
     * toggles all start on.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsPractice", MODE_PRIVATE);
        savedReplay = prefs.getBoolean("MyPrefsPracticeREPLAY", true);
        savedMetronome = prefs.getBoolean("MyPrefsPracticeMETRO", true);
        savedGuide = prefs.getBoolean("MyPrefsPracticeGUIDE", true);
        savedMr = prefs.getBoolean("MyPrefsPracticeMR", true);
    }

    private void bindViews() {
        playStopToggle = (android.widget.ToggleButton) rootView.findViewById(R.id.toggleBtnPlayStop);
        prevButton = (ImageButton) rootView.findViewById(R.id.imgBtnPrev);
        nextButton = (ImageButton) rootView.findViewById(R.id.imgBtnNext);
        replayToggle = (android.widget.ToggleButton) rootView.findViewById(R.id.toggleBtnReplay);

        playStopToggle.setOnClickListener(new PlayStopClickListener());
        prevButton.setOnClickListener(new PrevClickListener());
        nextButton.setOnClickListener(new NextClickListener());
        replayToggle.setOnClickListener(new ReplayClickListener());

        metronomeToggle = (android.widget.ToggleButton) rootView.findViewById(R.id.toggleBtnMetronome);
        guideToggle = (android.widget.ToggleButton) rootView.findViewById(R.id.toggleBtnGuide);
        mrToggle = (android.widget.ToggleButton) rootView.findViewById(R.id.toggleBtnMr);
        metronomeToggle.setOnClickListener(new MetronomeClickListener());
        guideToggle.setOnClickListener(new GuideClickListener());
        mrToggle.setOnClickListener(new MrClickListener());

        // The speed button and back arrow are looked up on the activity rather than rootView; this
        // works because rootView is the content view.
        speedButton = (ImageButton) findViewById(R.id.toggleBtnSpeed);
        speedButton.setOnClickListener(new SpeedClickListener());
        // The touch listener is on the control window, so a tap anywhere in it shows or hides the
        // controls.
        rootView.findViewById(R.id.ControlWindow).setOnTouchListener(new PracticeActivity2.ControlTouchListener());

        speedText = (TextView) rootView.findViewById(R.id.toggleBtnSpeedText);
        ImageButton backBtn = (ImageButton) findViewById(R.id.imageButtonArrow);
        backBtn.setOnClickListener(new BackClickListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without initialized application data the screen cannot run, so the error helper is shown
        // and onCreate returns before any view is bound.
        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        appContext = getApplicationContext();
        // With no label path there is nothing to show, so the activity closes at once.
        if (MyApplication.trackPaths[0] == null) {
            finish();
            return;
        } else {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getSupportActionBar().hide();

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_practice2, null);

            setContentView(rootView);


            rightControls = rootView.findViewById(R.id.rightControls);
            titleFrame = rootView.findViewById(R.id.TitleFrame);

            // Preferences must be loaded before refreshUi, because restoreControlStates copies the
            // saved values into the toggles.
            loadPreferences();
            bindViews();
            refreshUi();
        }

        // Only reached after the views are bound. The current song is chosen by lastSongIndex, and
        // only the two fingering ids switch on fingering mode.
        isFingeringProduct = MyApplication.songList.get(MyApplication.lastSongIndex).songId.equals("product.id.fingering_t")
                            || MyApplication.songList.get(MyApplication.lastSongIndex).songId.equals("product.id.fingering");
        if(isFingeringProduct) {
            playStopToggle.setVisibility(View.INVISIBLE);
            rightControls.setVisibility(View.GONE);
            // showControls hides prev, next and the title here; a tap on the control window brings
            // them back.
            showControls();
        }
    }

    @Override
    protected void onPause() {
        // Preferences are saved only when the activity is really closing, not on every pause.
        if (isFinishing()) savePreferences();
        stop(null);
        // 재생 상태와 컨트롤 표시 초기화
        try { resetPlayback(); } catch (Exception e) {}
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.restartForUpdate(this);
    }

    private void refreshUi() {
        updateSongInfo();
        restoreControlStates();
    }

    // 화살표로 곡을 바꿀 때 트랙 경로를 직접 교체한 뒤 UI를 갱신
    private void changeSong(int delta) {
        // Stops playback and clears pending timers before the track paths change, so no restart or
        // blink from the old song stays queued.
        resetPlayback();

        // Songs come from madiConfig when it is set; otherwise they come from the current song's
        // practice list.
        List<SongCatalog.SongEntry> songs = MyApplication.madiConfig != null
                ? MyApplication.madiConfig.entries
                : MyApplication.songList.get(MyApplication.lastSongIndex).song.practices;

        // The index wraps at both ends. With 5 songs, delta -1 from 0 gives 4, and delta +1 from 4
        // gives 0.
        int index = MyApplication.selectedIndex + delta;
        if (index < 0) index = songs.size() - 1;
        else if (index >= songs.size()) index = 0;

        SongCatalog.SongEntry entry = songs.get(index);
        updateTrackPaths(entry);

        MyApplication.selectedIndex = index;
        // Newlines in the title or subtitle are replaced with spaces.
        MyApplication.practiceTitle = (entry.title + " " + entry.subtitle).replace('\n', ' ');
        // Only the label and title are refreshed here; the new audio tracks are loaded on the next
        // startPlayback.
        updateSongInfo();
    }

    /** SongEntry의 파일명으로 trackPaths 배열의 각 트랙 경로를 갱신 */
    private void updateTrackPaths(SongCatalog.SongEntry entry) {
        String base;
        base = MyApplication.trackPaths[0];
        // Each path keeps everything up to and including its last '/' and swaps in the new file
        // name. For example, "songs/a.png" with noteUrl "b.png" becomes "songs/b.png". A path with
        // no '/' is replaced by the bare file name.
        MyApplication.trackPaths[0] = base.substring(0, base.lastIndexOf('/') + 1) + entry.noteUrl;
        base = MyApplication.trackPaths[1];
        MyApplication.trackPaths[1] = base.substring(0, base.lastIndexOf('/') + 1) + entry.metronomeUrl;
        base = MyApplication.trackPaths[2];
        MyApplication.trackPaths[2] = base.substring(0, base.lastIndexOf('/') + 1) + entry.guideUrl;
        base = MyApplication.trackPaths[3];
        MyApplication.trackPaths[3] = base.substring(0, base.lastIndexOf('/') + 1) + entry.mrUrl;
        base = MyApplication.trackPaths[4];
        MyApplication.trackPaths[4] = base.substring(0, base.lastIndexOf('/') + 1) + entry.introUrl;
    }

    /**
     * Both parameters are ignored.
     */
    public void startPlayback(View v, String label) {
        // 재생 전 대기 중인 재시작 메시지 제거
        handler.removeMessages(999);
        // cancelReplay restores the blinking repeat toggle and stops the blink before a new run
        // starts.
        cancelReplay();
        try {
            stop(null);
            // A new player is made for each run. Tracks are added in the order that makes the
            // metronome 0, guide 1, MR 2 and count-in 3, which matches the apply methods.
            player = new AudioPlayer();
            player.setListener(this);
            loadTrack(player, MyApplication.trackPaths[1]);
            loadTrack(player, MyApplication.trackPaths[2]);
            loadTrack(player, MyApplication.trackPaths[3]);
            loadTrack(player, MyApplication.trackPaths[4]);
            // Volumes are set after all tracks are added and before start2, so muted tracks are
            // already muted when playback begins.
            applyAllTrackStates();
            player.start2();
            AudioPlayer.applyPitchStep(player, speedIndex);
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

    private void updateSpeedDisplay(View v) {
        ImageButton btn = (ImageButton) v;
        btn.setBackgroundResource(speedIconIds[speedIndex]);
        // The rate returned by applyPitchStep for the current speedIndex decides the label text.
        float currentRate = AudioPlayer.applyPitchStep(player, speedIndex);
        if (!playStopToggle.isChecked()) {
            // 재생중일때만 기능버튼 hide
            hideControlsDelayed(2000);
        }

        // Values below 20 are read as tenths of a percent: 9.0 becomes 90.5, which truncates to
        // "속도 90%". Larger values are tempos, so 119.6 shows "120 bpm".
        if(currentRate < 20) {
            int rate = (int) (currentRate * 10 + 0.5f);
            speedText.setText("속도 " + rate + "%");
        }
        else
            speedText.setText((int)(currentRate + 0.5f) + " bpm");

        // 100%일 때 글씨 white
        if (speedIndex == 2) {
            speedText.setTextColor(getResources().getColor(R.color.white));
        } else {
            speedText.setTextColor(getResources().getColor(R.color.card_content_textcolor));
        }
    }

    private class PlayStopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The toggle has already flipped on click. Checked means stop was pressed, so playback
            // ends and the controls stay up. Unchecked means start, and the controls hide after 2
            // s.
            if (playStopToggle.isChecked()) {
                stop(null);
                hideControlsDelayed(0);
            } else {
                startPlayback(null, null);
                hideControlsDelayed(2000);
            }
        }
    }

    private class PrevClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            changeSong(-1);
        }
    }

    private class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            changeSong(1);
        }
    }

    private void nextSpeed() {
        // cycleIndex is a position in speedIndexCycle, separate from speedIndex. It runs 1 to 7
        // and then wraps to 0: from 0 the first click gives index 1 (90%), and the eighth click
        // gives index 0 (100%).
        int cursor = ++cycleIndex;
        if (cursor > 7) {
            cursor = 0;
            cycleIndex = 0;
        }
        speedIndex = speedIndexCycle[cursor];
    }
    int cycleIndex = 0;


    /**
     * Removes a pending restart, ends any repeat wait and releases the player. The View argument
     * is ignored.
     */
    public void stop(View v) {
        handler.removeMessages(999);
        cancelReplay();
        releasePlayer();
    }

    private void loadTrack(AudioPlayer player, String assetPath) throws IOException {
        player.addTrack(assetPath);
    }

    @Override
    public void onPrepared(AudioPlayer player) { }

    @Override
    public void onStopped(AudioPlayer player) { }

    @Override
    public void onCompleted(final AudioPlayer player) {
        // The callback's work is posted to the UI thread because it changes views and uses the
        // handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTrackEnded();
                // Shows the controls without auto-hide; this also runs after onTrackEnded has
                // scheduled a repeat.
                hideControlsDelayed(0);
            }
        });
    }

    @Override
    public void onError(AudioPlayer player) {
        // On a player error the pending restart is removed, a toast is shown and the screen
        // returns to the stopped state with the controls visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                handler.removeMessages(999);
                Toast.makeText(appContext, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                playStopToggle.setChecked(true); // 에러 시 STOP 상태 복귀
                hideControlsDelayed(0);
            }
        });
    }
}
