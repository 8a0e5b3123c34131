/*
 * Tests PlayVideo on a lecture reached the way a user would: from the alto tab into a song, a tap
 * on the left list, and the downloads that tap starts. Setup then prepares the player, taken from
 * the activity by reflection, and calls the prepared and size callbacks directly, so every test
 * begins with a playing video. The cases cover the media controller, the practice button that asks
 * first, downloads, or reports there is no bar, and a video file that is missing.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.SeekBar;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PlayVideoTest extends AppTestCase {
    private PlayVideo video;
    private MediaPlayer player;
    private Intent play;

    @Before
    public void playTheLecture() throws Exception {
        setWifi();
        serve("song002/song002.xml", String.format(SongActivityTest.CONTENTS, "song002"));
        serve("song002/lecture.mp4", bytes(4096));
        // Videos are made 60000 ms long, the length the seek check below scales against.
        videosLast(60000);
        SongActivity song = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabAlto, 1)).setup().get();
        ((ListView) song.findViewById(R.id.listViewSongLeft)).performItemClick(null, 0, 0);
        // Two downloads are started from the song screen, and each is run before the player intent
        // is taken.
        runStartedDownload(song);
        runStartedDownload(song);
        play = shadowOf(song).getNextStartedActivity();
        video = Robolectric.buildActivity(PlayVideo.class, play).setup().get();
        player = (MediaPlayer) field(video, "mediaPlayer");
        player.prepare();
        // Called directly; the video is playing after this, as the first test checks.
        video.onPrepared(player);
        video.onVideoSizeChanged(player, 1280, 720);
    }

    @Test
    public void theControllerPausesPlaysAndSeeks() {
        assertTrue(player.isPlaying());
        video.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlaying());
        video.findViewById(R.id.pause).performClick();
        assertTrue(player.isPlaying());
        SeekBar bar = video.findViewById(R.id.mediacontroller_progress);
        // Progress 500 must land at 30000 ms, half of the 60000 ms length, so 500 is the midpoint
        // of this bar.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());
    }

    @Test
    public void practiceAsksFirstOrTellsThereIsNoBar() {
        video.findViewById(R.id.practice).performClick();
        Intent ask = shadowOf(video).getNextStartedActivity();
        assertEquals(MsgBoxActivity.class.getName(), ask.getComponent().getClassName());
        // The first practice tap asks through MsgBoxActivity with request 3785; ticking check_noti
        // and pressing OK returns 1112, and feeding that result back starts the 5539 download.
        assertEquals(3785, ask.getIntExtra("RequestCode", 0));
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class, ask).setup().get();
        box.findViewById(R.id.check_noti).performClick();
        box.findViewById(R.id.btn_ok).performClick();
        assertEquals(1112, shadowOf(box).getResultCode());
        shadowOf(video).receiveResult(ask, 1112, null);
        Intent download = shadowOf(video).getNextStartedActivity();
        assertEquals(5539, download.getIntExtra("RequestCode", 0));

        video.findViewById(R.id.practice).performClick();
        // With check_noti ticked, a second tap goes straight to the download without asking.
        assertEquals(NetworkActivity.class.getName(), nextStarted(video));

        // At 45000 ms the tap opens the 3786 message instead, and its confirm button closes it.
        player.seekTo(45000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        video.findViewById(R.id.practice).performClick();
        Intent noBar = shadowOf(video).getNextStartedActivity();
        assertEquals(3786, noBar.getIntExtra("RequestCode", 0));
        MsgBoxActivity noBarBox = Robolectric.buildActivity(MsgBoxActivity.class, noBar).setup().get();
        noBarBox.findViewById(R.id.btn_confirm).performClick();
        assertTrue(noBarBox.isFinishing());
    }

    @Test
    public void aVideoThatCannotBeOpenedIsReportedAndItsScreenCloses() throws Exception {
        // Deleting the video file leaves a fresh PlayVideo with nothing to play.
        new java.io.File(MyApplication.videoPath).delete();
        ActivityController<PlayVideo> controller = Robolectric.buildActivity(PlayVideo.class, play).setup();
        PlayVideo missing = controller.get();
        ShadowMediaPlayer failing = shadowOf((MediaPlayer) field(missing, "mediaPlayer"));
        // a phone's player refuses to prepare without a source, and to pause before it started
        failing.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        missing.surfaceCreated(missing.surfaceView.getHolder());
        // The failure shows the playError toast and closes the screen.
        assertEquals(missing.getString(R.string.playError), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
        failing.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.pause().stop().destroy();
    }
}
