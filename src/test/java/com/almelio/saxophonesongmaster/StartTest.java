/*
 * Covers the offline start path. Given time, the splash opens MainActivity directly; the app ends
 * up initialised, and the song list begins with the bundled catalogue's first song. A back press
 * on the splash, followed by tearing the activity down, must keep any next screen from opening.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

    @Test
    public void startOfflineReachesMainScreenWithBundledCatalogue() {
        setOffline();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Idles long enough for the splash to move on. Offline, the next screen is expected to be
        // MainActivity, with no download step in between.
        idleFor(3500);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(MyApplication.isInitialized());
        ListView list = main.findViewById(R.id.listViewSongs);
        assertEquals("Autumn Leaves", ((SongListItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void backOnTheSplashLeavesTheAppWithoutAMainScreen() {
        setOffline();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Idles as long as the first test waits, so a transition still queued after destroy would
        // have fired by the time of the check.
        idleFor(3500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
