/*
 * Checks that SongListAdapter hides a song whose catalogue entry is not purchased, and shows it
 * again at its place in the list once that entry's purchasedFlag becomes "true" and the adapter is
 * refreshed.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SongListAdapterTest extends AppTestCase {

    @Test
    public void anInactiveSongIsHiddenUntilItIsBought() {
        setOffline();
        // The activity is the adapter's context. The last assertion relies on the first offline
        // catalogue entry being Autumn Leaves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongCatalog.SongInfo autumn = MyApplication.songList.get(0);
        List<SongListItem> items = new ArrayList<>();
        items.add(new SongListItem(ItemType.SONG, autumn.songId, autumn.title, null, null, null, null, "alto", 0, "0", null, "false", "song", "false"));
        items.add(new SongListItem(ItemType.SONG, "song002", "Moon River", null, null, null, null, "alto", 1, "0", null, "false", "song", "true"));
        SongListAdapter adapter = new SongListAdapter(main, items, R.drawable.song_button_frame_alto, R.drawable.ad_button_frame_alto);
        adapter.notifyDataSetChanged();
        assertEquals(1, adapter.getCount());
        assertEquals("Moon River", adapter.getItem(0).getTitle());
        // Only the shared catalogue object changes, not the list item. For the count to change,
        // the adapter must read purchase state from MyApplication.songList when it refreshes.
        autumn.purchasedFlag = "true";
        adapter.notifyDataSetChanged();
        assertEquals(2, adapter.getCount());
        assertEquals("Autumn Leaves", adapter.getItem(0).getTitle());
    }
}
