/*
 * Tests PracticeActivity2, the bar practice screen, on a song whose practice zip holds a picture
 * and four audio tracks. Setup serves the zip, lets the song screen run its two downloads, and
 * checks that the zip was unpacked into MyApplication.downloadBase and removed. It then registers
 * short tracks through AudioTestSupport with constant sample values, which makes the mix easy to
 * read: the last value written is the sum of the unmuted tracks. Playback runs on its own thread,
 * so the tests poll with idleFor until the play toggle is checked again.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PracticeActivity2Test extends AppTestCase {
    /**
     * The picture and the four tracks of entry 1; each is zipped as 2048 bytes.
     */
    private static final String[] FILES = { "p1.png", "p1_metro.mp3", "p1_mr.mp3", "p1_guide.mp3", "p1_intro.mp3" };
    private PracticeActivity2 practice;
    private String folder;

    @Before
    public void openPracticeFromTheSongScreen() throws Exception {
        setWifi();
        AudioTestSupport.install();
        serve("song002/song002.xml", String.format(SongActivityTest.CONTENTS, "song002"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : FILES) {
                out.putNextEntry(new ZipEntry(name));
                out.write(bytes(2048));
                out.closeEntry();
            }
        }
        serve("song002/madi.zip", zip.toByteArray());
        SongActivity song = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabAlto, 1)).setup().get();
        ((ListView) song.findViewById(R.id.listViewSongRight)).performItemClick(null, 0, 0);
        // The 5545 and 5539 downloads run in that order before the practice intent is started.
        assertEquals(5545, runStartedDownload(song).getIntExtra("RequestCode", 0));
        assertEquals(5539, runStartedDownload(song).getIntExtra("RequestCode", 0));
        Intent intent = shadowOf(song).getNextStartedActivity();
        assertEquals(PracticeActivity2.class.getName(), intent.getComponent().getClassName());
        folder = MyApplication.downloadBase;
        for (String name : FILES)
            assertTrue(new File(folder, name).isFile());
        assertFalse(new File(folder, "madi.zip").exists());
        // Each track gets a constant value and a 300 ms length; the values 1000, 2000, 4000 and
        // 100 add up to 7100 when all four play.
        AudioTestSupport.track(folder + "/p1_metro.mp3", (short) 1000, 300);
        AudioTestSupport.track(folder + "/p1_guide.mp3", (short) 2000, 300);
        AudioTestSupport.track(folder + "/p1_mr.mp3", (short) 4000, 300);
        AudioTestSupport.track(folder + "/p1_intro.mp3", (short) 100, 300);
        // Replay is turned off, so playback stops after one pass and playToTheEnd can return.
        context.getSharedPreferences("MyPrefsPractice", 0).edit().putBoolean("MyPrefsPracticeREPLAY", false).commit();
        practice = Robolectric.buildActivity(PracticeActivity2.class, intent).setup().get();
    }

    private ToggleButton toggle(int id) {
        return practice.findViewById(id);
    }

    /**
     * Starts play and waits up to 100 rounds of idleFor(100) for the toggle to become checked
     * again when playback stops.
     */
    private void playToTheEnd() {
        toggle(R.id.toggleBtnPlayStop).performClick();
        for (int i = 0; i < 100 && !toggle(R.id.toggleBtnPlayStop).isChecked(); i++)
            idleFor(100);
    }

    @Test
    public void showsTheEntryAndPlaysTheMixToTheEnd() {
        assertEquals("Bar practice 1", ((TextView) practice.findViewById(R.id.textView)).getText().toString());
        playToTheEnd();
        assertTrue(toggle(R.id.toggleBtnPlayStop).isChecked());
        // 1000 + 2000 + 4000 + 100 = 7100, the mix of all four tracks.
        assertEquals(7100, AudioTestSupport.lastWritten());
        // At least 2 × 44100 × 300 / 1000 = 26460 values: the 300 ms length at 44100 per second,
        // times two.
        assertTrue(AudioTestSupport.written.size() >= 2 * 44100 * 300 / 1000);
    }

    @Test
    public void aMutedTrackLeavesTheMix() {
        toggle(R.id.toggleBtnMr).performClick();
        playToTheEnd();
        // Muting p1_mr removes its 4000 from the mix: 7100 - 4000 = 3100.
        assertEquals(3100, AudioTestSupport.lastWritten());
    }

    @Test
    public void aFasterSpeedShortensThePlayback() {
        // long enough that the tempo, set just after the playback thread starts, applies to most of it
        ShadowMediaExtractor.reset();
        // Registers all four tracks again at 3000 ms, so the difference in length outweighs the
        // delay before the tempo applies.
        for (String name : new String[] { "p1_metro.mp3", "p1_guide.mp3", "p1_mr.mp3", "p1_intro.mp3" })
            AudioTestSupport.track(folder + "/" + name, (short) 1000, 3000);
        playToTheEnd();
        int normal = AudioTestSupport.written.size();
        AudioTestSupport.written.clear();
        View speed = practice.findViewById(R.id.toggleBtnSpeed);
        // Six clicks take the speed to 120%.
        for (int i = 0; i < 6; i++)
            speed.performClick();
        assertEquals("속도 120%", ((TextView) practice.findViewById(R.id.toggleBtnSpeedText)).getText().toString());
        playToTheEnd();
        int faster = AudioTestSupport.written.size();
        // At 120%, a pass would ideally write about 1 / 1.2 ≈ 0.83 of the normal count; the check
        // asks only for less than 0.9 of it.
        assertTrue(faster < normal * 0.9);
    }

    @Test
    public void previousAndNextWrapAroundTheSongsEntries() {
        practice.findViewById(R.id.imgBtnNext).performClick();
        // Next moves to entry 1 and points the track paths at its files, then wraps back to 0;
        // Previous from 0 wraps to 1.
        assertEquals(1, MyApplication.selectedIndex);
        assertTrue(MyApplication.trackPaths[1].endsWith("/p2_metro.mp3"));
        practice.findViewById(R.id.imgBtnNext).performClick();
        assertEquals(0, MyApplication.selectedIndex);
        practice.findViewById(R.id.imgBtnPrev).performClick();
        assertEquals(1, MyApplication.selectedIndex);
    }

    @Test
    public void aTouchHidesAndShowsTheControlsAndBackCloses() {
        View window = practice.findViewById(R.id.ControlWindow);
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The same down event hides the controls on the first touch and shows them on the second,
        // each time after 100 ms.
        shadowOf(window).getOnTouchListener().onTouch(window, down);
        idleFor(100);
        assertEquals(View.INVISIBLE, practice.findViewById(R.id.toggleBtnPlayStop).getVisibility());
        shadowOf(window).getOnTouchListener().onTouch(window, down);
        idleFor(100);
        assertEquals(View.VISIBLE, practice.findViewById(R.id.toggleBtnPlayStop).getVisibility());
        // The arrow button closes the screen.
        practice.findViewById(R.id.imageButtonArrow).performClick();
        assertTrue(practice.isFinishing());
    }

    @Test
    public void aTrackThatCannotBeDecodedShowsTheError() {
        ShadowMediaExtractor.reset();
        AudioTestSupport.track(folder + "/p1_guide.mp3", (short) 2000, 300);
        AudioTestSupport.track(folder + "/p1_mr.mp3", (short) 4000, 300);
        AudioTestSupport.track(folder + "/p1_intro.mp3", (short) 100, 300);
        // The metro track gets a format without a duration while the other three keep theirs; the
        // reset above cleared the tracks from setup, so the other three are added again.
        MediaFormat noDuration = MediaFormat.createAudioFormat(AudioTestSupport.MIME, AudioTestSupport.RATE, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(folder + "/p1_metro.mp3"), noDuration, new byte[4096]);
        toggle(R.id.toggleBtnPlayStop).performClick();
        String error = context.getString(R.string.error_unknown);
        // The error comes from the playback thread, so the test polls up to 50 rounds for the
        // error_unknown toast; afterwards the toggle is back in its checked state.
        for (int i = 0; i < 50 && !error.equals(ShadowToast.getTextOfLatestToast()); i++)
            idleFor(100);
        assertEquals(context.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(toggle(R.id.toggleBtnPlayStop).isChecked());
    }
}
