/*
 * Exercises the lesson screen opened from row 0 of the lesson tab, with lesson001 served from the
 * local server. The server holds a video file, a long detail page, and a practice zip containing
 * one whole-piece config, one bar config and small media files. Tests open the screen locked or
 * with a saved purchase, tap rows, and let runStartedDownload fetch what a row needs. They then
 * check the player, the practice screen started next, or the detail and trash controls.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class LessonActivityGenericTest extends AppTestCase {
    /**
     * Config for the whole-piece practice row, read from entire1.xml in the zip; its low of 100
     * differs from MADI's 80, so a value of 80 shows that the bar screen read madi1.xml.
     */
    static final String ENTIRE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<conf>\n"
            + "  <url_mr>entire_mr.mp3</url_mr>\n"
            + "  <url_mr_guide>entire_guide.mp3</url_mr_guide>\n"
            + "  <score_url>entire_score.png</score_url>\n"
            + "  <url_score_h>entire_score_h.png</url_score_h>\n"
            + "  <h_scroll_madi_w>295</h_scroll_madi_w>\n"
            + "  <auto_scroll>0,0;100,60000</auto_scroll>\n"
            + "  <auto_scroll_h>0,0;100,60000</auto_scroll_h>\n"
            + "  <auto_highlights>1,0,0,100,50,1;2,100,0,200,50,1</auto_highlights>\n"
            + "  <auto_highlights_h>1,0,0,100,50,1;2,100,0,200,50,1</auto_highlights_h>\n"
            + "  <low>100</low><high>120</high>\n"
            + "  <metronome>0,2,50,50</metronome>\n"
            + "</conf>";
    /**
     * Config for the bar-by-bar row: a single madi whose subtitle ends up in the practice title
     * and whose low value of 80 is checked.
     */
    static final String MADI = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<conf>\n"
            + "  <low>80</low><high>120</high>\n"
            + "  <madi><subtitle>Bar 1-4</subtitle>\n"
            + "    <url_note>m1.png</url_note><url_metronome>m1_metro.mp3</url_metronome><url_mr>m1_mr.mp3</url_mr><url_guide>m1_guide.mp3</url_guide><url_intro>m1_intro.mp3</url_intro>\n"
            + "    <t1>00:00:00</t1><t2>00:00:10</t2></madi>\n"
            + "</conf>";

    @Before
    public void serveTheLesson() throws Exception {
        setWifi();
        // Every video is reported as three minutes long, so a start at 90 seconds lies inside it.
        videosLast(180000);
        serve("lesson001/lesson1.mp4", bytes(4096));
        serve("lesson001/detail.html", "<html><body>" + "Detail of the basics lesson. ".repeat(60) + "</body></html>");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the zip's central directory before
        // toByteArray reads it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("entire1.xml"));
            out.write(ENTIRE.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("madi1.xml"));
            out.write(MADI.getBytes("UTF-8"));
            for (String name : new String[] { "entire_score.png", "entire_mr.mp3", "entire_guide.mp3", "m1.png", "m1_metro.mp3" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(bytes(2048));
            }
        }
        serve("lesson001/practice.zip", zip.toByteArray());
    }

    private LessonActivityGeneric open() {
        return Robolectric.buildActivity(LessonActivityGeneric.class, openFromMain(R.id.tabLesson, 0)).setup().get();
    }

    private LessonActivityGeneric openBought() {
        // Saving the purchase before the screen opens makes it build in the bought state, with 5
        // rows instead of the locked 7.
        MyApplication.getDataManager().savePurchase(new Purchase2("lesson001", "inapp", System.currentTimeMillis()));
        return open();
    }

    private static void tap(LessonActivityGeneric lesson, int position) {
        ListView toc = lesson.findViewById(R.id.listViewToc);
        // Passes the list itself as the view and the adapter's id for that position, as a real tap
        // would.
        toc.performItemClick(toc, position, toc.getItemIdAtPosition(position));
    }


    @Test
    public void aLockedLessonStartsOnItsPreviewAndLockedRowsAskToBuy() {
        LessonActivityGeneric lesson = open();
        assertEquals(7, ((ListView) lesson.findViewById(R.id.listViewToc)).getAdapter().getCount());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.youtubeContainer).getVisibility());
        WebView player = lesson.findViewById(R.id.youtubePlayerView);
        assertTrue(shadowOf(player).getLastLoadedUrl().startsWith("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        // Row 3 is locked here, so the tap shows the buy dialog instead of starting anything.
        tap(lesson, 3);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.findViewById(R.id.purchase).isShown());
    }

    @Test
    public void buyingTheLessonUnlocksItsVideos() throws Exception {
        LessonActivityGeneric lesson = open();
        // Delivers an OK purchase through the billing listener while the screen is open, so the
        // unlock has to happen without reopening it.
        PurchaseTest.deliver("lesson001", com.android.billingclient.api.BillingClient.BillingResponseCode.OK,
                java.util.List.of(PurchaseTest.purchase("lesson001", System.currentTimeMillis())));
        assertTrue((Boolean) field(lesson, "purchased"));
        assertTrue(MyApplication.getDataManager().findPurchaseId("lesson001") > 0);
        tap(lesson, 3);
        // Now the same row 3 starts a download rather than the buy dialog.
        assertEquals(NetworkActivity.class.getName(), nextStarted(lesson));
    }

    @Test
    public void aBoughtLessonDownloadsItsVideoAndPlaysFromTheRowsSecond() throws Exception {
        LessonActivityGeneric lesson = openBought();
        assertEquals(5, ((ListView) lesson.findViewById(R.id.listViewToc)).getAdapter().getCount());
        tap(lesson, 2);
        // The request code is the one the lesson put on the download intent; the video is set up
        // only after that download's result comes back.
        assertEquals(6637, runStartedDownload(lesson).getIntExtra("RequestCode", 0));
        String path = (String) field(lesson, "mediaPath");
        assertTrue(new File(path).isFile());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.videoSurface).getVisibility());
        // Row 2 of the bought list starts at 90 seconds.
        assertEquals(90, field(lesson, "startPositionSeconds"));
        MediaPlayer player = (MediaPlayer) field(lesson, "mediaPlayer");
        // The player is already prepared, because videosLast gave it no preparation delay.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        // leaving the screen pauses the video; back on it, the video plays on and keeps the screen on
        lesson.onPrepared(player);
        // onPrepared is called by hand so the video is playing before the pause; the 800 ms of
        // looper time after resume lets any delayed start that the screen posted run.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(lesson);
        assertFalse(player.isPlaying());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(lesson);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        assertTrue(player.isPlaying());
        assertTrue((lesson.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void anEntireItemOpensTheRehearsalAndAMadiItemTheBarPractice() {
        LessonActivityGeneric lesson = openBought();
        tap(lesson, 3);
        // Row 3 needs the practice zip; only after its download returns is the rehearsal screen
        // started, with its config and track paths left in MyApplication's statics.
        assertEquals(6641, runStartedDownload(lesson).getIntExtra("RequestCode", 0));
        Intent rehearsal = shadowOf(lesson).getNextStartedActivity();
        assertEquals(PracticeFullActivityV2.class.getName(), rehearsal.getComponent().getClassName());
        assertEquals("Play whole piece", MyApplication.rehearsalConfig.rehearsal.title);
        assertFalse(MyApplication.rehearsalConfig.isMarked());
        assertTrue(MyApplication.trackPaths[0].endsWith("/entire_score.png"));

        // Row 4 starts the bar practice at once, with no second download, since the zip is already
        // on the device.
        tap(lesson, 4);
        Intent madi = shadowOf(lesson).getNextStartedActivity();
        assertEquals(PracticeActivity2.class.getName(), madi.getComponent().getClassName());
        // The title joins the app's prefix with the madi subtitle, and low is 80 from madi1.xml,
        // not 100 from entire1.xml.
        assertEquals("Bar by bar Bar 1-4", MyApplication.practiceTitle);
        assertEquals("80", MyApplication.madiConfig.low);
    }

    @Test
    @Config(shadows = AudioTestSupport.SeekableExtractor.class)
    public void theRehearsalOfALessonClosesAtItsEndSoTheLessonGoesOn() {
        AudioTestSupport.install();
        LessonActivityGeneric lesson = openBought();
        tap(lesson, 3);
        runStartedDownload(lesson);
        Intent rehearsal = shadowOf(lesson).getNextStartedActivity();
        // The tracks are registered only after the download, because their paths are known only
        // once the lesson has filled trackPaths.
        AudioTestSupport.track(MyApplication.trackPaths[1], (short) 1000, 500);
        AudioTestSupport.track(MyApplication.trackPaths[2], (short) 2000, 500);
        PracticeFullActivityV2 screen = Robolectric.buildActivity(PracticeFullActivityV2.class, rehearsal).setup().get();
        assertEquals("Play whole piece", ((android.widget.TextView) screen.findViewById(R.id.textViewTop)).getText().toString());
        // Up to 100 rounds of about 50 ms give the two 500 ms tracks time to play to their end.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++)
            idleFor(50);
        assertTrue(screen.isFinishing());
        // Handing the rehearsal's result back makes the lesson go on to the bar practice.
        shadowOf(lesson).receiveResult(rehearsal, 0, null);
        assertEquals(PracticeActivity2.class.getName(), nextStarted(lesson));
    }

    @Test
    public void moreInfoShowsTheDownloadedPageOrTheBundledOne() {
        LessonActivityGeneric lesson = open();
        lesson.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals(6638, runStartedDownload(lesson).getIntExtra("RequestCode", 0));
        WebView detail = lesson.findViewById(R.id.detailInfo);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(shadowOf(detail).getLastLoadedUrl().endsWith("/lesson001/detail.html"));
        lesson.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals(View.GONE, detail.getVisibility());

        // Both steps are needed to reach the bundled page: with the file present the page loads
        // from disk, and while online the lesson fetches it again.
        new File(context.getFilesDir(), "lesson001/detail.html").delete();
        setOffline();
        lesson.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals("file:///android_asset/detail_default.html", shadowOf(detail).getLastLoadedUrl());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlayableRowsAndTrashDeletes() throws Exception {
        LessonActivityGeneric lesson = openBought();
        tap(lesson, 1);
        runStartedDownload(lesson);
        Object adapter = ((ListView) lesson.findViewById(R.id.listViewToc)).getAdapter();
        // The adapter is driven through reflection by method name, so only its runtime class needs
        // to have these methods.
        adapter.getClass().getMethod("playNextEntry").invoke(adapter);
        assertEquals(90, field(lesson, "startPositionSeconds"));
        adapter.getClass().getMethod("playPreviousEntry").invoke(adapter);
        assertEquals(0, field(lesson, "startPositionSeconds"));

        View trash = lesson.findViewById(R.id.imageButtonTrash);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        Intent confirm = shadowOf(lesson).getNextStartedActivity();
        assertEquals(3789, confirm.getIntExtra("RequestCode", 0));
        // A 1112 result from the confirm screen deletes the downloaded video and hides the trash
        // button.
        shadowOf(lesson).receiveResult(confirm, 1112, null);
        assertFalse(new File(MyApplication.externalBase, "lesson1.mp4").exists());
        assertEquals(View.GONE, trash.getVisibility());
    }
}
