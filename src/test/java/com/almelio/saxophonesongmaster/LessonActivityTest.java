/*
 * Exercises the course screen opened from row 1 of the lesson tab, with course001's second video
 * and a detail page on the local server. The unbought course starts on an online video and offers
 * to buy its locked rows. The bought course downloads a video, seeks to the tapped chapter and
 * moves between chapters. Both the detail page download and the trash delete are checked.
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

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LessonActivityTest extends AppTestCase {

    @Before
    public void serveTheCourse() throws Exception {
        setWifi();
        videosLast(180000);
        serve("course001/part2.mp4", bytes(4096));
        serve("course001/detail.html", "<html><body>" + "Detail of the tone course. ".repeat(60) + "</body></html>");
    }

    private LessonActivity open(boolean bought) {
        // Saving the purchase first makes the screen build in the bought state.
        if (bought)
            MyApplication.getDataManager().savePurchase(new Purchase2("course001", "inapp", System.currentTimeMillis()));
        Intent intent = openFromMain(R.id.tabLesson, 1);
        // Fails early if row 1 of the tab opens a different kind of lesson screen.
        assertEquals(LessonActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    private static void tap(LessonActivity lesson, int position) {
        ListView toc = lesson.findViewById(R.id.listViewToc);
        toc.performItemClick(toc, position, toc.getItemIdAtPosition(position));
    }


    @Test
    public void theCourseListsLessonsAndChaptersAndStartsOnItsYoutubeLesson() throws Exception {
        LessonActivity lesson = open(false);
        assertEquals(6, ((ListView) lesson.findViewById(R.id.listViewToc)).getAdapter().getCount());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.youtubeContainer).getVisibility());
        assertEquals("dQw4w9WgXcQ", field(lesson, "loadedVideoId"));
        tap(lesson, 2);
        // Tapping row 2 moves the embedded video's start to 45 seconds.
        assertEquals(45, field(lesson, "startSeconds"));
        tap(lesson, 5);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.findViewById(R.id.purchase).isShown());
    }

    @Test
    public void aBoughtLessonDownloadsAndPlaysFromItsChapterAndMovesBetweenChapters() throws Exception {
        LessonActivity lesson = open(true);
        tap(lesson, 5);
        // In the bought course, row 5 downloads part2.mp4 instead of showing the buy dialog.
        assertEquals(6637, runStartedDownload(lesson).getIntExtra("RequestCode", 0));
        assertEquals(70, field(lesson, "resumeSeconds"));
        MediaPlayer player = (MediaPlayer) field(lesson, "mediaPlayer");
        assertTrue(new File((String) field(lesson, "mediaPath")).isFile());
        lesson.onPrepared(player);
        // After onPrepared, the seek runs on the main looper; idling runs it, giving 70 seconds as
        // 70000 ms.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(70000, player.getCurrentPosition());

        Object toc = ((ListView) lesson.findViewById(R.id.listViewToc)).getAdapter();
        toc.getClass().getMethod("jumpToPreviousSection").invoke(toc);
        // Idling lets the jump to the previous section finish before its start time is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, field(lesson, "resumeSeconds"));
        toc.getClass().getMethod("jumpToNextSection").invoke(toc);
        assertEquals(70, field(lesson, "resumeSeconds"));
    }

    @Test
    public void moreInfoAndDeleteDownloads() {
        LessonActivity lesson = open(true);
        lesson.findViewById(R.id.btnMoreInfo).performClick();
        // The detail page is fetched through the download screen like a video, under its own
        // request code.
        assertEquals(6638, runStartedDownload(lesson).getIntExtra("RequestCode", 0));
        WebView detail = lesson.findViewById(R.id.detailInfo);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(shadowOf(detail).getLastLoadedUrl().endsWith("/course001/detail.html"));

        View trash = lesson.findViewById(R.id.imageButtonTrash);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        Intent confirm = shadowOf(lesson).getNextStartedActivity();
        assertEquals(3789, confirm.getIntExtra("RequestCode", 0));
        // A 1112 result from the confirm screen deletes the course's downloads, here the detail
        // page fetched above.
        shadowOf(lesson).receiveResult(confirm, 1112, null);
        assertFalse(new File(context.getFilesDir(), "course001/detail.html").exists());
    }
}
