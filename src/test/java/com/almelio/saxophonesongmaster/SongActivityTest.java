/*
 * Tests the song screen, whose left and right lists show rows chosen by the song's purchase state,
 * its downloads and its catalogue entry, and the screens those rows open. Setup serves three
 * songs, each with a description built from CONTENTS and filler files. Each test opens a song
 * through openFromMain by tab and position, lists the row types by reflection and taps rows. It
 * then runs the downloads the screen started and follows the activity or dialog that comes next.
 * CONTENTS is shared with the rehearsal test, which depends on its score, highlight, scroll and
 * advert values.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SongActivityTest extends AppTestCase {
    /**
     * A format string whose only %s is the price, filled with the song id. It describes a lecture,
     * a buy block, a rehearsal with two tracks, two scores with scroll and highlight timings and
     * an advert, a note, two timed practices and a metronome.
     */
    static final String CONTENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<song_contents>\n"
            + "  <url_lesson>lecture.mp4</url_lesson>\n"
            + "  <buy><price>%s</price><color>#ffcc0000,#ff990000</color><color2>#ff880000,#ff660000</color2></buy>\n"
            + "  <rehearsal><color>#ff0066cc</color><color2>#ff004488</color2><url_mr>mr.mp3</url_mr><url_ar>ar.mp3</url_ar>"
            + "<url_score>score.png</url_score><url_score_h>score_h.png</url_score_h><h_scroll_madi_w>295</h_scroll_madi_w>"
            + "<auto_scroll>0,0;100,60000</auto_scroll><auto_scroll_h>0,0;100,60000</auto_scroll_h>"
            + "<auto_highlights>0,0,0,100,50,1;1000,100,0,200,50,1;2000,200,0,300,50,1;3000,300,0,400,50,1</auto_highlights>"
            + "<auto_highlights_h>0,0,0,100,50,1;1000,0,100,100,200,1;2000,0,200,100,300,1</auto_highlights_h>"
            + "<ad><img>ad1.png</img><pos>0.1,0.1,0.5,0.3</pos><url>http://www.app-vendor.example/ad</url><url_base>ads/</url_base><time>5000,3000</time></ad></rehearsal>\n"
            + "  <url_note>note.png</url_note>\n  <practices>\n"
            + "    <practice><subtitle>1</subtitle><color>#ff222222</color><color2>#ff111111</color2><fg_color>#ffffffff</fg_color>"
            + "<url_note>p1.png</url_note><url_metronome>p1_metro.mp3</url_metronome><url_mr>p1_mr.mp3</url_mr><url_guide>p1_guide.mp3</url_guide>"
            + "<url_intro>p1_intro.mp3</url_intro><t1>00:00:00</t1><t2>00:00:15</t2></practice>\n"
            + "    <practice><subtitle>2</subtitle><url_note>p2.png</url_note><url_metronome>p2_metro.mp3</url_metronome><url_mr>p2_mr.mp3</url_mr>"
            + "<url_guide>p2_guide.mp3</url_guide><url_intro>p2_intro.mp3</url_intro><t1>00:00:15</t1><t2>00:00:30</t2></practice>\n"
            + "  </practices>\n  <metronome>0,2,50,50;0,2,50,50</metronome>\n</song_contents>\n";

    @Before
    public void serveSongs() throws Exception {
        setWifi();
        // Each song gets its description plus 2048 filler bytes for its lecture, note, cover and
        // preview, so those downloads succeed; a test that needs a real image serves one over the
        // filler.
        for (String song : new String[] { "song001", "song002", "song101" }) {
            serve(song + "/" + song + ".xml", String.format(CONTENTS, song));
            for (String file : new String[] { "lecture.mp4", "note.png", "cover.png", "preview.mp4" })
                serve(song + "/" + file, bytes(2048));
        }
    }

    private SongActivity open(int tabId, int position) {
        Intent intent = openFromMain(tabId, position);
        return Robolectric.buildActivity(SongActivity.class, intent).setup().get();
    }

    /** The row types of a list: its items are the screen's own private row class. */
    private static List<String> rows(SongActivity song, int listId) throws Exception {
        ListAdapter adapter = ((ListView) song.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Method getType = adapter.getItem(i).getClass().getDeclaredMethod("getType");
            getType.setAccessible(true);
            rows.add(getType.invoke(adapter.getItem(i)).toString());
        }
        return rows;
    }

    private static void tap(SongActivity song, int listId, int position) {
        ListView list = song.findViewById(listId);
        // The adapter's own item id is passed along with the position, as a real tap would supply
        // it.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void lockedSongListsPreviewAndBuyRowsAndItsLockedRowsAskToBuy() throws Exception {
        // Autumn Leaves, at alto position 0, is locked: its left list has preview, lecture,
        // rehearsal and note rows, and its right list has two buy rows and two practice rows.
        SongActivity song = open(R.id.tabAlto, 0);
        assertEquals(List.of("PREVIEW_GHOSTS", "LECTURE", "REHEARSAL", "NOTE"), rows(song, R.id.listViewSongLeft));
        assertEquals(List.of("BUY_GHOSTS", "BUY_GHOSTS_HOWTO", "PRACTICE", "PRACTICE"), rows(song, R.id.listViewSongRight));
        // The locked lecture row opens a message box with request code 3787, whose confirm button
        // only closes it; a practice row also opens a message box.
        tap(song, R.id.listViewSongLeft, 1);
        Intent locked = shadowOf(song).getNextStartedActivity();
        assertEquals(MsgBoxActivity.class.getName(), locked.getComponent().getClassName());
        assertEquals(3787, locked.getIntExtra("RequestCode", 0));
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class, locked).setup().get();
        box.findViewById(R.id.btn_confirm).performClick();
        assertTrue(box.isFinishing());
        tap(song, R.id.listViewSongRight, 2);
        assertEquals(MsgBoxActivity.class.getName(), nextStarted(song));
    }

    @Test
    public void downloadedScoreOpensAtTheViewsWidthAndPans() throws Exception {
        // A 400 by 200 note image replaces the filler, so the viewer has a real size to fit.
        serve("song002/note.png", png(400, 200));
        SongActivity song = open(R.id.tabAlto, 1);
        tap(song, R.id.listViewSongLeft, 2);
        runStartedDownload(song);
        assertEquals(5538, runStartedDownload(song).getIntExtra("RequestCode", 0));
        Intent score = shadowOf(song).getNextStartedActivity();
        assertEquals(ScoreViewActivity.class.getName(), score.getComponent().getClassName());
        ScoreViewActivity viewer = Robolectric.buildActivity(ScoreViewActivity.class, score).setup().get();
        TouchImageView image = viewer.findViewById(R.id.bottomImage);
        // A 200 by 300 layout fits the 400-wide score to the view's width, which gives the 0.5
        // scale asserted last.
        image.layout(0, 0, 200, 300);
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        // A drag from (100,100) to (60,130) must shift the image by exactly -40 and +30, with no
        // scaling.
        image.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 60, 130, 0));
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertEquals(before[android.graphics.Matrix.MTRANS_X] - 40, after[android.graphics.Matrix.MTRANS_X], 0.01f);
        assertEquals(before[android.graphics.Matrix.MTRANS_Y] + 30, after[android.graphics.Matrix.MTRANS_Y], 0.01f);
        assertEquals(0.5f, before[android.graphics.Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void aSongWithoutBarPracticeLoadsItsContentsAndOpensItsScore() throws Exception {
        // With this local catalogue song002 has no right-hand rows, yet its note row still
        // downloads and opens the score viewer.
        writeLocalCatalogue("<xml>song002.xml</xml><buttons>1;1;1;2<", "<xml>song002.xml</xml><buttons>1;1;1;0<");
        SongActivity song = open(R.id.tabAlto, 1);
        assertEquals(List.of(), rows(song, R.id.listViewSongRight));
        tap(song, R.id.listViewSongLeft, 2);
        runStartedDownload(song);
        assertEquals(5538, runStartedDownload(song).getIntExtra("RequestCode", 0));
        assertEquals(ScoreViewActivity.class.getName(), nextStarted(song));
    }

    @Test
    public void coverDownloadedByTheMainScreenOpensAndATouchClosesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's first download is the album-cover request, which puts song002's cover
        // in the files dir; the song screen then adds an ALBUMCOVER row at left position 3.
        assertEquals(MainActivity.REQUEST_ALBUM_COVERS, runStartedDownload(main).getIntExtra("RequestCode", 0));
        assertTrue(new File(context.getFilesDir(), "song002/cover.png").isFile());
        SongActivity song = open(R.id.tabAlto, 1);
        assertEquals("ALBUMCOVER", rows(song, R.id.listViewSongLeft).get(3));
        tap(song, R.id.listViewSongLeft, 3);
        Intent cover = shadowOf(song).getNextStartedActivity();
        assertEquals(AlbumCoverActivity.class.getName(), cover.getComponent().getClassName());
        AlbumCoverActivity viewer = Robolectric.buildActivity(AlbumCoverActivity.class, cover).setup().get();
        // Any touch down finishes the cover viewer.
        viewer.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void mp4PreviewPlaysFromTheServerAndAYoutubeIdInTheScreen() throws Exception {
        // On wifi the preview of song101 goes to PlayVideo, with videoPath pointing at preview.mp4
        // on the test server.
        SongActivity misty = open(R.id.tabTenor, 0);
        tap(misty, R.id.listViewSongLeft, 0);
        assertEquals(PlayVideo.class.getName(), nextStarted(misty));
        assertEquals("http://" + server.host() + "/saxophonesongmaster/song101/preview.mp4", MyApplication.videoPath);

        // On a mobile connection the preview first asks for confirmation, and a second dialog
        // follows; after both download buttons the youtube container replaces the song screen.
        setMobile();
        SongActivity autumn = open(R.id.tabAlto, 0);
        tap(autumn, R.id.listViewSongLeft, 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        assertEquals(View.VISIBLE, autumn.findViewById(R.id.youtubeContainer).getVisibility());
        assertEquals(View.GONE, autumn.findViewById(R.id.screen_song).getVisibility());
        // Back first restores the song screen and does not finish the activity.
        autumn.onBackPressed();
        assertEquals(View.VISIBLE, autumn.findViewById(R.id.screen_song).getVisibility());
        assertFalse(autumn.isFinishing());
    }

    @Test
    public void trialOfferOpensThisSongOnly() throws Exception {
        // An active trial offer ending one day (86400000 ms) from now.
        NotificationFilter.setEventState(context, 1);
        NotificationFilter.setEndTime(context, System.currentTimeMillis() + 86400000L);
        ActivityController<SongActivity> controller = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabTenor, 0)).setup();
        tap(controller.get(), R.id.listViewSongRight, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the offer on the first right row starts the trial for this song; the idle
        // lets that work finish before the song id is read.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(200);
        assertEquals("song101", NotificationFilter.getSongId(context));
        SongActivity misty = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabTenor, 0)).setup().get();
        // Song101 now shows only its practice row, while Autumn Leaves keeps its buy row.
        assertEquals(List.of("PRACTICE"), rows(misty, R.id.listViewSongRight));
        SongActivity autumn = open(R.id.tabAlto, 0);
        assertTrue(rows(autumn, R.id.listViewSongRight).contains("BUY_GHOSTS"));
    }

    @Test
    public void buyRowShowsTheFlysheetWhosePurchaseButtonGoesOnToBuyingAndHowToBuyOpensTheAboutPage() throws Exception {
        SongActivity song = open(R.id.tabAlto, 0);
        // The buy row opens the flysheet with request code 5536, and its web view loads the song's
        // text.
        tap(song, R.id.listViewSongRight, 0);
        Intent flysheet = shadowOf(song).getNextStartedActivity();
        assertEquals(AdvertNotiActivity.class.getName(), flysheet.getComponent().getClassName());
        assertEquals(5536, flysheet.getIntExtra("RequestCode", 0));
        AdvertNotiActivity sheet = Robolectric.buildActivity(AdvertNotiActivity.class, flysheet).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) sheet.findViewById(R.id.webView)).getLastLoadData().data.contains("Autumn Leaves: the full score"));
        // The purchase button's result is handed back to the song screen, which tries to buy; with
        // billing not connected it shows the network toast.
        sheet.findViewById(R.id.btn_purchase).performClick();
        shadowOf(song).receiveResult(flysheet, shadowOf(sheet).getResultCode(), null);
        assertEquals(context.getString(R.string.networknotgood), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The how-to-buy row opens AboutActivity with aboutUrl set to the payment FAQ page.
        tap(song, R.id.listViewSongRight, 1);
        assertEquals(AboutActivity.class.getName(), nextStarted(song));
        assertEquals("http://www.app-vendor.example/faq-payment", MyApplication.aboutUrl);
    }

    @Test
    public void trashAppearsWithDownloadsAndDeletesThemOnOk() throws Exception {
        SongActivity song = open(R.id.tabAlto, 1);
        // The lecture row runs two download rounds; the extra getNextStartedActivity drops the
        // activity they lead to, so the next one read is the trash confirmation.
        tap(song, R.id.listViewSongLeft, 0);
        runStartedDownload(song);
        runStartedDownload(song);
        shadowOf(song).getNextStartedActivity();
        View trash = song.findViewById(R.id.imageButtonTrash);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        // The trash confirmation has request code 3789, and its OK button answers 1112.
        Intent confirm = shadowOf(song).getNextStartedActivity();
        assertEquals(3789, confirm.getIntExtra("RequestCode", 0));
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class, confirm).setup().get();
        box.findViewById(R.id.btn_ok).performClick();
        assertEquals(1112, shadowOf(box).getResultCode());
        // Passing that answer back deletes the lecture under MyApplication.externalBase and hides
        // the trash button again.
        shadowOf(song).receiveResult(confirm, 1112, null);
        assertFalse(new File(MyApplication.externalBase, "lecture.mp4").exists());
        assertEquals(View.GONE, trash.getVisibility());
    }
}
