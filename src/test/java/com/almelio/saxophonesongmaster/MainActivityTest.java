/*
 * Robolectric tests that build MainActivity without a network and drive its song list through tab
 * clicks, star toggles, the sort menu and row taps, reading back the titles the list adapter
 * holds. Before each rebuild the tests clear MyApplication.initialized, so what the second
 * instance shows has to come from what was stored rather than from the first activity's memory.
 * Row taps are judged by the intent each one starts, or by the toast it leaves.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {
    private MainActivity main;

    @Before
    public void openMain() {
        setOffline();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the titles straight from the adapter, so they follow the current tab and sort order;
     * every item must be a SongListItem or the cast throws.
     */
    private List<String> titles() {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listViewSongs)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((SongListItem) adapter.getItem(i)).getTitle());
        return titles;
    }

    /**
     * Asks the adapter for a fresh row view with no recycled view, so the star toggle found in it
     * carries the click handling the adapter gives that position.
     */
    private View row(int position) {
        ListView list = main.findViewById(R.id.listViewSongs);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void eachTabListsItsInstrument() {
        main.findViewById(R.id.tabTenor).performClick();
        assertEquals(List.of("Misty", "Body and Soul"), titles());
        main.findViewById(R.id.tabLesson).performClick();
        assertEquals(List.of("Saxophone Basics", "Tone Course"), titles());
        // After the tab switches, the shared MyApplication.maxTabs must still count four tabs.
        assertEquals(4, MyApplication.maxTabs);
    }

    @Test
    public void starSurvivesRestartAndUnstarRemovesIt() {
        // Position 1 of the default tab is Moon River, so the favourites tab must then list it
        // alone.
        ToggleButton star = row(1).findViewById(R.id.tbnStar);
        star.performClick();
        main.findViewById(R.id.tabFavorite).performClick();
        assertEquals(List.of("Moon River"), titles());

        // Cleared so the rebuilt activity loads again; Moon River still being listed shows the
        // star was stored and not just held by the first instance.
        MyApplication.initialized = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabFavorite).performClick();
        assertEquals(List.of("Moon River"), titles());
        ToggleButton again = row(0).findViewById(R.id.tbnStar);
        assertTrue(again.isChecked());
        again.performClick();
        // Unstarring inside the favourites tab drops the row at once, and the empty tab then shows
        // its no-favourites text.
        assertEquals(List.of(), titles());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoFavorites).getVisibility());
    }

    @Test
    public void sortByTitleReordersTheTab() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.byTitle));
        // The songs come first in alphabetical order, and the three non-song rows stay after them.
        assertEquals(List.of("Autumn Leaves", "Moon River", "Summertime", "How to buy", "Our YouTube channel", "Reed shop"), titles());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.byDefault));
        assertEquals("Autumn Leaves", titles().get(0));
        assertEquals("Reed shop", titles().get(5));
    }

    @Test
    public void aNewerAppInTheCatalogueAddsAnUpdateRowWhoseDialogOpensTheStore() throws Exception {
        // Raises the stored catalogue's latest app version from 1.5 to 1.6, then clears
        // initialized so that a fresh activity reads it.
        writeLocalCatalogue("<latest_app_version>1.5<", "<latest_app_version>1.6<");
        MyApplication.initialized = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update row is inserted ahead of every song.
        assertEquals(context.getString(R.string.update_title), titles().get(0));
        ((ListView) main.findViewById(R.id.listViewSongs)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before the test looks for the started store
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.almelio.saxophonesongmaster", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rowTapOpensWhatItsTypeOffers() {
        ListView list = main.findViewById(R.id.listViewSongs);
        // Each position on the default tab is tapped in turn: a song opens SongActivity, position
        // 2 only shows a toast, and positions 3 to 5 open the about screen, the channel and the
        // advert page.
        list.performItemClick(null, 0, 0);
        assertEquals(SongActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 0);
        assertEquals("Coming in spring", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 3, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The about screen's page is handed over in the static MyApplication.aboutUrl.
        assertEquals("http://server1.example/saxophonesongmaster/howto.html", MyApplication.aboutUrl);
        list.performItemClick(null, 4, 0);
        assertEquals("https://www.youtube.com/channel/saxophone-lessons", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(null, 5, 0);
        assertEquals("http://server1.example/saxophonesongmaster/advert001/", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.tabLesson).performClick();
        // On the lesson tab the two lessons open different activities.
        list.performItemClick(null, 0, 0);
        assertEquals(LessonActivityGeneric.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 0);
        assertEquals(LessonActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // None of these launches finishes the main screen.
        assertFalse(main.isFinishing());
    }
}
