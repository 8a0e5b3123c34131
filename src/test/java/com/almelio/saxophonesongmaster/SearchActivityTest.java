/*
 * Exercises the search screen opened, offline, from the main screen's search menu item: keyword
 * and initial-consonant queries, the per-tab recent history, the recommendation grid and opening
 * results. query() submits text through the SearchView, results() collects the titles the result
 * list shows, and shown() tests a view's visibility. openSearch() keeps the started intent, so a
 * result of the search screen can be passed back to the main screen.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SearchActivityTest extends AppTestCase {
    private MainActivity main;
    private SearchActivity search;
    private Intent searchIntent;

    @Before
    public void openSearchFromMain() {
        setOffline();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSearch();
    }

    private void openSearch() {
        // The menu item starts the search screen; that started intent is built into a
        // SearchActivity, and any test can call this again to open a fresh one.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        searchIntent = shadowOf(main).getNextStartedActivity();
        search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
    }

    private void query(String text) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(text, true);
    }

    private List<String> results() {
        ListAdapter adapter = ((ListView) search.findViewById(R.id.listViewSearchResult)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((SongListItem) adapter.getItem(i)).getTitle());
        return titles;
    }

    private boolean shown(int id) {
        return search.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void keywordSearchFindsTheTabsSongsOnly() {
        query("Moon River");
        assertEquals(List.of("Moon River"), results());
        assertTrue(shown(R.id.listViewSearchResult));
        // ballad is not part of any title, yet it must still find Moon River; a query that matches
        // nothing must show the empty-result view.
        query("ballad");
        assertEquals(List.of("Moon River"), results());
        query("nothing like this");
        assertTrue(shown(R.id.searchResultEmpty));
    }

    @Test
    public void initialConsonantsMatchKoreanKeywords() {
        // Initial consonants alone must match Korean keywords: one set finds Moon River, a
        // two-letter set finds Autumn Leaves.
        query("ㅁㄹㅂ");
        assertEquals(List.of("Moon River"), results());
        query("ㄱㅇ");
        assertEquals(List.of("Autumn Leaves"), results());
    }

    @Test
    public void recentSearchesAreKeptPerTabAndDeletable() {
        // Seven queries leave six entries in the history, newest first and each preceded by a
        // backquote, so summer, the oldest, is dropped.
        for (String q : new String[] { "summer", "moon", "autumn", "x1", "x2", "x3", "jazz" })
            query(q);
        assertEquals("`jazz`x3`x2`x1`autumn`moon", savedHistory());

        ListView history = search.findViewById(R.id.listViewRecentSearch);
        // The list's positions run one ahead of the stored order: position 5 is autumn. Running
        // autumn again moves it to the front, so afterwards position 1 is autumn, the row whose
        // delete button is clicked.
        history.performItemClick(null, 5, 0);
        assertEquals(List.of("Autumn Leaves"), results());
        assertEquals("`autumn`jazz`x3`x2`x1`moon", savedHistory());
        View row = history.getAdapter().getView(1, null, history);
        row.findViewById(R.id.delete).performClick();
        assertTrue(savedHistory().startsWith("`jazz`x3`x2`x1`moon"));
        assertFalse(savedHistory().contains("autumn"));
    }

    private String savedHistory() {
        // The key carries the tab name, which keeps the history per tab; these tests search from
        // the alto tab.
        return context.getSharedPreferences("MyPrefsSearchData", Activity.MODE_PRIVATE).getString("SEARCH_HISTORY_ALTO", "");
    }

    @Test
    public void searchOpensOnRecommendationsWhichRunAQueryOrChangeTheMainSort() {
        assertTrue(shown(R.id.searchViewRecommended));
        GridView grid = search.findViewById(R.id.searchViewRecommended);
        // Two recommendations are shown; the first runs a query whose results are Autumn Leaves
        // and Summertime.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(List.of("Autumn Leaves", "Summertime"), results());

        openSearch();
        ((GridView) search.findViewById(R.id.searchViewRecommended)).performItemClick(null, 1, 0);
        assertEquals(77, shadowOf(search).getResultCode());
        assertEquals(R.id.byTitle, MainActivity.sortId);
        shadowOf(main).receiveResult(searchIntent, 77, null);
        ListView list = main.findViewById(R.id.listViewSongs);
        assertEquals("How to buy", ((SongListItem) list.getAdapter().getItem(3)).getTitle());
    }

    @Test
    public void resultTapOpensItAndBackStepsOut() {
        query("autumn");
        ((ListView) search.findViewById(R.id.listViewSearchResult)).performItemClick(null, 0, 0);
        assertEquals(SongActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The first back press returns from the results to the recommendations, and only the
        // second finishes the screen.
        search.onBackPressed();
        assertTrue(shown(R.id.searchViewRecommended));
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void lessonResultsOpenTheirLessonScreens() {
        // After switching the main screen to the lesson tab, results open lesson screens: tone
        // opens LessonActivity and basics opens LessonActivityGeneric.
        main.findViewById(R.id.tabLesson).performClick();
        openSearch();
        ListView list = search.findViewById(R.id.listViewSearchResult);
        query("tone");
        list.performItemClick(null, 0, 0);
        assertEquals(LessonActivity.class.getName(), nextStarted(search));
        query("basics");
        list.performItemClick(null, 0, 0);
        assertEquals(LessonActivityGeneric.class.getName(), nextStarted(search));
    }
}
