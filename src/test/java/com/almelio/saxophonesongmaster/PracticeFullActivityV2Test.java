/*
 * Drives the full rehearsal screen under Robolectric and reaches it the way a user does: a row on
 * the song screen starts downloads of the scores, backing tracks and advert, then hands over an
 * intent, and the test builds the screen from that intent. Setup also feeds two synthetic tracks
 * through AudioTestSupport. It then idles until the play/pause toggle reports the guide stopped at
 * its end, so every test begins from a finished playback. The tests then work the seek bar, guide,
 * loop, speed, score-type, pinch and advert controls. They read the screen's private state through
 * field() to check the player, score panning, highlight and zoom.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Registers AudioTestSupport's extractor shadow for every test in this class, so the screen's
 * audio decoding runs against it instead of the platform's.
 */
@Config(shadows = AudioTestSupport.SeekableExtractor.class)
public class PracticeFullActivityV2Test extends AppTestCase {
    /**
     * Kept so that leavingSavesThePreferences can drive pause, stop and destroy on the same screen
     * the setup built.
     */
    private ActivityController<PracticeFullActivityV2> controller;
    private PracticeFullActivityV2 screen;

    @Before
    public void openTheRehearsalFromTheSongScreen() throws Exception {
        // Connection state and audio support are put in place before any activity is built, so the
        // song screen and the rehearsal see them during their setup.
        setWifi();
        AudioTestSupport.install();
        // The song description reuses SongActivityTest.CONTENTS with the id filled in, so the
        // tracks, both scores, the scroll and highlight timings and the advert all come from that
        // template.
        serve("song002/song002.xml", String.format(SongActivityTest.CONTENTS, "song002"));
        // score.png is 400 wide by 100 high and score_h.png is 100 by 400; the expected pan and
        // highlight values in the score-type test follow from these sizes.
        serve("song002/score.png", png(400, 100));
        serve("song002/score_h.png", png(100, 400));
        // The mp3 bytes are filler; the samples the player writes come from AudioTestSupport.track
        // below.
        serve("song002/mr.mp3", bytes(2048));
        serve("song002/ar.mp3", bytes(2048));
        // The advert image is served so its download succeeds and the file lands under ads/,
        // matching the url_base of the advert entry.
        serve("ads/ad1.png", png(60, 30));
        SongActivity song = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabAlto, 1)).setup().get();
        ((ListView) song.findViewById(R.id.listViewSongLeft)).performItemClick(null, 1, 1);
        // The downloads run in two rounds; the second round's intent carries request code 5540,
        // after which the song screen's next started activity is the rehearsal.
        runStartedDownload(song);
        assertEquals(5540, runStartedDownload(song).getIntExtra("RequestCode", 0));
        Intent intent = shadowOf(song).getNextStartedActivity();
        assertEquals(PracticeFullActivityV2.class.getName(), intent.getComponent().getClassName());
        File advertImage = new File(context.getFilesDir(), "ads/ad1.png");
        assertTrue(advertImage.isFile());
        // Robolectric's ImageDecoder cannot read file: URIs; without the image the overlay is transparent.
        advertImage.delete();
        // Each backing path gets a 4000 ms track of one constant sample value: 1000 for
        // trackPaths[1] and 2000 for trackPaths[2]. The 00:04 running time and the last written
        // sample of 2000 in the first test follow from this.
        AudioTestSupport.track(MyApplication.trackPaths[1], (short) 1000, 4000);
        AudioTestSupport.track(MyApplication.trackPaths[2], (short) 2000, 4000);
        // setup() takes the screen through create, start, resume and visible, so playback begins
        // with the scheduler driven by idleFor.
        controller = Robolectric.buildActivity(PracticeFullActivityV2.class, intent).setup();
        screen = controller.get();
        // the guide plays to its end at once (the test's AudioTrack does not wait), then the screen shows it stopped
        playToTheEnd();
    }

    /**
     * Reads the private player field on every call, because switching the guide puts a new
     * AudioPlayer instance there.
     */
    private AudioPlayer player() throws Exception {
        return (AudioPlayer) field(screen, "player");
    }


    /**
     * Idles in 50 ms steps, at most 100 times (5 seconds of scheduler time), and stops once the
     * play/pause toggle is checked, which is how the screen shows playback stopped.
     */
    private void playToTheEnd() {
        for (int i = 0; i < 100 && !((ToggleButton) screen.findViewById(R.id.playpause)).isChecked(); i++)
            idleFor(50);
    }

    @Test
    public void showsTheScoreAndPlaysTheGuideToTheEnd() throws Exception {
        DrawableView score = screen.findViewById(R.id.scoreImage);
        assertNotNull(score.getDrawable());
        assertTrue(((ToggleButton) screen.findViewById(R.id.playpause)).isChecked());
        // A last sample of 2000 shows that the trackPaths[2] track was the one played to its end,
        // and the position has gone back to 0.
        assertEquals(2000, AudioTestSupport.lastWritten());
        assertEquals("00:04", ((TextView) screen.findViewById(R.id.runningTime)).getText().toString());
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void theSeekBarSeeksAndTheGuideSwitchKeepsThePosition() throws Exception {
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = screen.findViewById(R.id.mediacontroller_progress);
        // The screen's range callback is called directly with A at 0 and B at 3000 ms, and the
        // player is expected to sit at the B value.
        bar.setSelectedMaxValue(3000);
        screen.onRangeChanged(bar, 0, 3000);
        int target = player().getCurrentPosition();
        assertEquals(3000, target);
        ToggleButton guide = screen.findViewById(R.id.toggleBtnGuideFull);
        // Clicking the guide toggle replaces the player later rather than at once, so the loop
        // idles until the field holds another instance, up to 100 steps of 50 ms.
        guide.performClick();
        AudioPlayer before = player();
        for (int i = 0; i < 100 && player() == before; i++)
            idleFor(50);
        assertNotEquals(before, player());
        // the new player starts, then pauses, at the old position
        int position = player().getCurrentPosition();
        // The 500 ms margin allows for the new player running briefly before it pauses.
        assertTrue(position >= target && position < target + 500);
    }

    @Test
    public void loopKeepsPlaybackInsideAToB() throws Exception {
        // With the loop on, ffwd leaves startIndex on a timeline segment that starts after 0 ms;
        // that start is the A point.
        screen.findViewById(R.id.toggleBtnLoopFull).performClick();
        screen.findViewById(R.id.ffwd).performClick();
        NoteTimeline timeline = (NoteTimeline) field(screen, "activeScroll");
        int a = timeline.getSegmentStart((Integer) field(screen, "startIndex"));
        assertTrue(a > 0);
        // A progress report far beyond any loop end (999999 ms) has to send the player back to A.
        screen.onPlayerProgress(999999);
        idleFor(100);
        assertEquals(a, player().getCurrentPosition());
        // the other score type has its own bars: the switch ends the loop, which then starts from the whole piece
        screen.findViewById(R.id.textScrollType).performClick();
        screen.findViewById(R.id.toggleBtnLoopFull).performClick();
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = screen.findViewById(R.id.mediacontroller_progress);
        assertEquals(0, (int) bar.getSelectedMinValue());
    }

    @Test
    public void speedStepsChangeTheTempo() throws Exception {
        View speed = screen.findViewById(R.id.toggleBtnSpeedFull);
        // One click is one speed step, down to tempo 0.9, which the label shows as 90 percent.
        speed.performClick();
        assertEquals("속도 90%", ((TextView) screen.findViewById(R.id.toggleBtnSpeedText)).getText().toString());
        assertEquals(0.9f, player().tempo, 0.001f);
    }

    @Test
    public void scoreTypeSwitchAndTheScoreFollowsThePlaybackTime() throws Exception {
        idleFor(1500); // the score ignores positions for a second after the stop at the end
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = screen.findViewById(R.id.mediacontroller_progress);
        // The bar and the range callback seek to 1500 ms. In auto_highlights_h that time falls in
        // the entry starting at 1000 ms, whose third field, 100, is the hlTop checked below.
        bar.setSelectedMaxValue(1500);
        screen.onRangeChanged(bar, 0, 1500);
        DrawableView score = screen.findViewById(R.id.scoreImage);
        // the second score (score_h, 100 wide) scrolls sideways: 2.5 of 100 at 1500 ms, bar 2 lit
        assertEquals(0.025f, (Float) field(score, "panX"), 0.001f);
        assertEquals(100, field(score, "hlTop"));
        TextView type = screen.findViewById(R.id.textScrollType);
        String first = type.getText().toString();
        // The switch reapplies the current 1500 ms to the other score, so pan and highlight now
        // come from auto_scroll and auto_highlights; the latter's 1000 ms entry has its second
        // field, the left, at 100.
        type.performClick();
        assertNotEquals(first, type.getText().toString());
        // the first score (400 by 100) scrolls down: 2.5 of 100, with bar 2 at left 100
        assertEquals(0.025f, (Float) field(score, "panY"), 0.001f);
        assertEquals(0.5f, (Float) field(score, "panX"), 0.001f);
        assertEquals(100, field(score, "hlLeft"));
    }

    /**
     * Builds a two-pointer event centred at x 500, y 300, with the pointers span apart on the x
     * axis; for example, span 100 puts them at 450 and 550.
     */
    private static MotionEvent pinch(int action, long time, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 500 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
        }
        // Pointer count 2 plus the property and coordinate arrays make both fingers part of every
        // event, so the listener can measure their distance.
        return MotionEvent.obtain(0, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends the touch listener on controllerback a second-finger down, then ten moves 20 ms apart
     * that step the span evenly from startSpan to endSpan, then a second-finger up at 220 ms.
     */
    private void pinchFrom(float startSpan, float endSpan) throws Exception {
        View back = screen.findViewById(R.id.controllerback);
        View.OnTouchListener touch = shadowOf(back).getOnTouchListener();
        // Pointer index 1 is shifted into the action, so the second pointer is the one that goes
        // down or up.
        touch.onTouch(back, pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, startSpan));
        for (int i = 1; i <= 10; i++)
            touch.onTouch(back, pinch(MotionEvent.ACTION_MOVE, i * 20, startSpan + (endSpan - startSpan) * i / 10));
        touch.onTouch(back, pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220, endSpan));
    }

    @Test
    public void pinchZoomStaysWithinItsLimits() throws Exception {
        // Each pinch here grows the span ninefold, from 100 to 900. After two of them the scale
        // must sit exactly at maxScale, and after three inward pinches exactly at minScale, never
        // beyond either limit.
        pinchFrom(100, 900);
        pinchFrom(100, 900);
        assertEquals((Float) field(screen, "maxScale"), (Float) field(screen, "currentScale"), 0.0001f);
        pinchFrom(900, 100);
        pinchFrom(900, 100);
        pinchFrom(900, 100);
        assertEquals((Float) field(screen, "minScale"), (Float) field(screen, "currentScale"), 0.0001f);
    }

    @Test
    public void theAdvertShowsInItsWindowAndOpensItsLink() throws Exception {
        View advert = screen.findViewById(R.id.imgVwAdvert);
        // The advert's time entry is 5000,3000: at 1000 ms the advert must be hidden, and at 6000
        // ms it must be showing.
        screen.onPlayerProgress(1000);
        idleFor(100);
        assertEquals(View.INVISIBLE, advert.getVisibility());
        screen.onPlayerProgress(6000);
        idleFor(100);
        assertEquals(View.VISIBLE, advert.getVisibility());
        // A click on the advert must start an activity whose data is the link given in the
        // advert's url entry.
        advert.performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://www.app-vendor.example/ad", link.getDataString());
    }

    @Test
    public void leavingSavesThePreferences() {
        // The guide and the score type are each switched once, so the values written when the
        // screen is left reflect those changed states.
        screen.findViewById(R.id.toggleBtnGuideFull).performClick();
        screen.findViewById(R.id.textScrollType).performClick();
        controller.pause();
        // The screen is marked finishing before the lifecycle runs on through stop and destroy;
        // the assertions then read what was written to MyPrefsPractice.
        screen.finish();
        controller.pause().stop().destroy();
        android.content.SharedPreferences prefs = context.getSharedPreferences("MyPrefsPractice", 0);
        assertEquals(753, prefs.getInt("MyPrefsFullPracticeBGM", 0));
        assertEquals(0, prefs.getInt("MyPrefsFullPracticeScrollMode", -1));
        assertTrue(prefs.getFloat("MyPrefsFullPracticeZoomLevel", 0) > 0);
    }
}
