/*
 * Drives the app's launch end to end under Robolectric against a local ContentServer. The hosts
 * are pointed at the server, SplashScreen is built, and waitForNextActivity idles the looper until
 * the splash asks for another screen. If that screen is NetworkActivity, it runs until it
 * finishes, and its result code goes back to the splash, which then asks for the next screen. The
 * final intent starts MainActivity, whose tabs are clicked one by one to print the list adapter's
 * items. The server is stopped whether or not the run succeeds.
 */
package com.almelio.saxophonesongmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the content server stand-in on stubs/content, launches
 * SplashScreen as a phone does, runs the catalogue download it asks for, goes on to MainActivity
 * and prints what each tab of the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        // This must happen before any activity is built, so that every request the app makes
        // reaches this server.
        AppTestCase.pointHostsAt(server.host());
        try {
            ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
            Intent next = waitForNextActivity(splash.get());
            if (next.getComponent().getClassName().equals(NetworkActivity.class.getName())) {
                System.out.println("Splash: downloading the catalogue from " + server.host());
                ActivityController<NetworkActivity> download = Robolectric.buildActivity(NetworkActivity.class, next).setup();
                // Idles in 200 ms steps until the download activity calls finish(). There is no
                // limit, so a download that never finishes hangs the run.
                while (!download.get().isFinishing())
                    AppTestCase.idleFor(200);
                int result = shadowOf(download.get()).getResultCode();
                System.out.println("Download result: " + result);
                // Gives the download's result code to the splash as an activity result with no
                // data intent, so the splash can choose its next screen.
                shadowOf(splash.get()).receiveResult(next, result, null);
                next = waitForNextActivity(splash.get());
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            String[] tabs = { "Favourites", "Alto", "Tenor", "Lesson" };
            int[] tabIds = { R.id.tabFavorite, R.id.tabAlto, R.id.tabTenor, R.id.tabLesson };
            for (int t = 0; t < tabs.length; t++) {
                // The adapter is read again after each click because the tab decides what the list
                // shows.
                main.findViewById(tabIds[t]).performClick();
                ListAdapter adapter = ((ListView) main.findViewById(R.id.listViewSongs)).getAdapter();
                System.out.println("Main screen, tab " + tabs[t] + ":");
                for (int i = 0; i < adapter.getCount(); i++) {
                    // This cast assumes every entry of the list adapter is a SongListItem.
                    SongListItem item = (SongListItem) adapter.getItem(i);
                    System.out.println("  " + item.getType() + "  " + item.getTitle() + (item.getArtist() != null ? " - " + item.getArtist() : ""));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Idles 100 ms at a time for up to 100 rounds, 10000 ms in all, and returns the first intent
     * the given activity started. It throws AssertionError if none appears.
     */
    private static Intent waitForNextActivity(Activity activity) {
        for (int i = 0; i < 100; i++) {
            AppTestCase.idleFor(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
        }
        throw new AssertionError("no next screen");
    }
}
