/*
 * Runs song search for the instrument tab chosen at launch, and switches between panels for
 * recommendations, usage help, recent searches, empty results and a result list. Submitting a
 * query writes it to the in-memory history and the history list, saves it to shared preferences,
 * matches it against the song catalog and rebuilds the result adapter. tabId picks the history
 * key, the instrument filter, the recommendation config and the frame and color resources. A
 * recommendation tile either runs its label as a query or sets a sort order and finishes with
 * result code 77. Results dispatch by item type to MainActivity helpers after storing the chosen
 * song index in MyApplication.lastSongIndex.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchActivity extends FullscreenActivity {
    /**
     * Starts as NONE so the first showState(RECOMMENDED) call in onCreate is not skipped by the
     * same-state guard.
     */
    private ViewState viewState = ViewState.NONE;

    /**
     * One value per panel; showState keeps exactly one panel visible, and NONE falls through to
     * the recommendation grid.
     */
    enum ViewState {
        RECOMMENDED, HOWTOUSE, RECENTSEARCH, RESULT_EMPTY, RESULT, NONE
    }

    private SearchView searchView = null;
    private Context context = null;

    private View emptyResultView = null;
    private GridView recommendGrid = null;
    private View howToView = null;
    private ListView recentSearchList = null;
    private ListView resultList = null;

    /**
     * Copied from MyApplication.maxTabs in onCreate; 2, 3 and 4 select the alto, tenor and lesson
     * resources, keys and filters throughout this class.
     */
    private int tabId = -1;

    private SongDbAdapter dbAdapter = null;
    private RecommendAdapter recommendAdapter = null;
    private HistoryAdapter historyAdapter = null;
    private SongListAdapter resultAdapter = null;

    /**
     * Holds the history and recommendation lists; it must exist before setupRecommend and
     * setupRecentSearch run, since both fill it.
     */
    private SearchData searchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Stops setup when the application state is not ready, so none of the views or adapters
        // below are wired.
        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        context = this;
        // tabId must be set before getTabColor, loadHistory and setupRecommend read it; left at
        // -1, the color falls back to the lesson color and no history key is chosen.
        tabId = MyApplication.maxTabs;

        dbAdapter = MyApplication.getDataManager();

        recommendGrid = (GridView) findViewById(R.id.searchViewRecommended);
        howToView = findViewById(R.id.searchViewHowTo);
        recentSearchList = (ListView) findViewById(R.id.listViewRecentSearch);
        emptyResultView = findViewById(R.id.searchResultEmpty);
        resultList = (ListView) findViewById(R.id.listViewSearchResult);

        int tabColor = getTabColor();
        findViewById(R.id.searchLayoutView).setBackgroundResource(tabColor);

        // Hides every panel but the recommendation grid before any listener can fire.
        showState(ViewState.RECOMMENDED); // set default state

        searchData = new SearchData();
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows past searches, or the help panel when only the header row
                // exists; losing focus leaves the current panel as it is.
                if (hasFocus) {
                    if (!hasRecentSearches())
                        showState(ViewState.HOWTOUSE);
                    else
                        showState(ViewState.RECENTSEARCH);
                } else {
                    if (viewState != ViewState.RESULT_EMPTY
                            && viewState != ViewState.RESULT)
                        ;
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves SearchView free to run its own default submit handling after
            // the search.
            @Override
            public boolean onQueryTextSubmit(String s) {
                runSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // setupRecentSearch creates historyAdapter, which runSearch needs before the first query
        // is submitted.
        setupRecommend();
        setupRecentSearch();
        resultList.setAdapter(resultAdapter);

        // 액션바 설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_icon_transparent);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(tabColor)));

        TextView textViewABIcon = (TextView) findViewById(R.id.textViewABTIcon);
        if (textViewABIcon != null) {
            textViewABIcon.setText(getString(R.string.search_songs));
            MyApplication.applyRegularFont(textViewABIcon);
        }
        // 왼쪽 작은 화살표 아이콘, ActionBar icon 용 상자
        ImageButton arrow_small = (ImageButton) findViewById(R.id.imageButtonArrow);
        arrow_small.setOnClickListener(new BackClickListener());
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Builds the result adapter from the matched items, marking each one already in the user's
     * list as starred with its list id. An unavailable item stays only when its catalog entry's
     * comp field is the string "true". A new adapter and click listener replace the previous ones
     * on every search.
     */
    private void showResults(SongListItem[] items) {
        LinkedList<SongListItem> list = new LinkedList<SongListItem>();

        for (SongListItem item : items) {
            // check for MyList
            long listId = dbAdapter.findMyListId(item.getItemCode());
            if (listId > -1) {
                item.setStarred(true);
                item.setAddedAt(listId);
            }

            boolean addItem = true;
            if (!item.available) {
                SongCatalog.SongInfo si = MyApplication.songList.get(item
                        .getOrder());
                if (!si.comp.equals("true"))
                    addItem = false;
            }

            if (addItem)
                list.add(item);
        }

        int buttonFrame;
        int adFrame;

        // Tab 2 uses the alto frames, tab 3 the tenor frames, and every other tab the lesson
        // frames.
        if (tabId == 2) {
            buttonFrame = R.drawable.song_button_frame_alto;
            adFrame = R.drawable.ad_button_frame_alto;
        } else if (tabId == 3) {
            buttonFrame = R.drawable.song_button_frame_tenor;
            adFrame = R.drawable.ad_button_frame_tenor;
        } else {
            buttonFrame = R.drawable.song_button_frame_lesson;
            adFrame = R.drawable.ad_button_frame_lesson;
        }

        resultAdapter = new SongListAdapter(this, list, buttonFrame, adFrame);
        resultList.setAdapter(resultAdapter);
        // Captured in a final local because the anonymous listener can only read effectively final
        // variables.
        final ListView resultView = resultList;
        resultList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        onResultClick(resultView, view, position, id);
                    }
                });
    }

    /**
     * Records a non-empty query in history, searches, and shows either the empty-result panel or
     * the list; clearing focus hides the keyboard. An empty query adds no history yet still
     * searches, and since "" is contained in every string it lists every song for the tab that has
     * search keywords.
     */
    private boolean runSearch(String query) {
        if (query != null && !query.isEmpty()) { // query가 있으면(새로 뭘 검색하면) 밑에
            // 추가.
            searchData.insertHistoryFirst(query, "noDate");
            // Index 1 holds the query just inserted, since index 0 is the header row; the same
            // object goes to the adapter's separate list.
            historyAdapter.addToHistory(searchData.getHistory().get(1));

            saveHistory(searchData.buildHistoryString());

            historyAdapter.notifyDataSetChanged();
        }

        SongListItem[] results = findMatches(query);
        showResults(results);

        // Reads the count from the adapter showResults just built, so items dropped there for
        // being unavailable are not counted.
        if (resultAdapter.getCount() == 0) {
            showState(ViewState.RESULT_EMPTY);
            searchView.clearFocus();
            return false;
        }

        showState(ViewState.RESULT);
        searchView.clearFocus();
        return true;
    }

    /**
     * Hides all five panels and then shows the one for the state, so exactly one is visible; a
     * repeated state returns early and touches no views.
     */
    void showState(ViewState s) {
        if (viewState == s)
            return;

        viewState = s;
        recommendGrid.setVisibility(View.GONE);
        howToView.setVisibility(View.GONE);
        recentSearchList.setVisibility(View.GONE);
        emptyResultView.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        switch (viewState) {
            case RECOMMENDED:
            default:
                recommendGrid.setVisibility(View.VISIBLE);
                break;
            case HOWTOUSE:
                howToView.setVisibility(View.VISIBLE);
                break;
            case RECENTSEARCH:
                recentSearchList.setVisibility(View.VISIBLE);
                break;
            case RESULT_EMPTY:
                emptyResultView.setVisibility(View.VISIBLE);
                break;
            case RESULT:
                resultList.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Position 0 is the header row and is ignored; any other row puts its keyword into the search
     * field and submits it, which runs runSearch through the query listener.
     */
    private boolean onHistoryItemClick(ListView parent, View view,
                                       int position, long id) {
        boolean res = false;

        HistoryItem item = (HistoryItem) parent.getAdapter().getItem(position);
        if (position > 0) { // 첫 번째 아이템 제외.
            searchView.requestFocus();
            searchView.setQuery(item.getKeyword(), true);
            res = true;
        }
        return res;
    }

    /**
     * Type 0 runs the tile's query; types 1 to 5 map to title, artist, likes, purchase date and
     * release sorts, and any other nonzero type to the default sort. For a sort, the id is handed
     * to MainActivity and the activity finishes with result code 77 so the caller can re-sort.
     */
    private boolean onRecommendClick(GridView parent, View view, int position,
                                     long id) {
        boolean res = false;

        RecommendItem item = (RecommendItem) parent.getAdapter().getItem(
                position);
        int type = item.getType();
        if (type != 0) {
            int sortId;
            switch (type) {
                case 1:
                    sortId = R.id.byTitle;
                    break;
                case 2:
                    sortId = R.id.byArtist;
                    break;
                case 3:
                    sortId = R.id.byLikes;
                    break;
                case 4:
                    sortId = R.id.byPurDate;
                    break;
                case 5:
                    sortId = R.id.byRelease;
                    break;
                default:
                    sortId = R.id.byDefault;
                    break;
            }
            MainActivity.setSortId(sortId);
            setResult(77);
            finish();
            res = true;
        } else {
            searchView.requestFocus();
            searchView.setQuery(item.getQuery(), true);
            res = true;
        }
        return res;
    }

    /**
     * Stores the item's catalog index globally before dispatching, so the MainActivity helper
     * called afterwards runs with that song as lastSongIndex. A lesson opens only when it has a
     * lesson bundle or lesson contents, and about items do nothing; every click returns true.
     */
    private boolean onResultClick(ListView parent, View view, int position,
                                  long id) {
        SongListItem item = (SongListItem) parent.getAdapter().getItem(position);
        MyApplication.lastSongIndex = item.getOrder();
        SongCatalog.SongInfo lastPlayedSong = MyApplication.songList
                .get(MyApplication.lastSongIndex);

        if (item.getType() == ItemType.UPDATEME) {
            MainActivity.showUpdateDialog(this);
        } else if (item.getType() == ItemType.LESSON) {
            if (lastPlayedSong.lessonBundle != null
                    || lastPlayedSong.lessonContents != null) {
                MainActivity.openLessonActivity(this);
            }
        } else if (item.getType() == ItemType.SONG) {
            MainActivity.openSongActivity(this);
        } else if (item.getType() == ItemType.COMINGSOON) {
            MainActivity.showComingSoon(this, lastPlayedSong.due);
        } else if (item.getType() == ItemType.BROWSE) {
            MainActivity.openAboutPage(this, lastPlayedSong.urlBase);
        } else if (item.getType() == ItemType.LINK) {
            MainActivity.openYoutubeChannel(this);
        } else if (item.getType() == ItemType.ABOUT) {
            // about items do nothing here
        } else if (item.getType() == ItemType.ADVERT) {
            MainActivity.openUri(this, lastPlayedSong.urlBase);
        } else {
            Log.e("SongMaster", "Invalid headertype");
        }

        return true;
    }

    /**
     * Scans the whole catalog and keeps songs of this tab's instrument whose search keywords, with
     * whitespace removed and lowercased, contain the normalized query. The result array is sized
     * for the worst case and filled from the front; matchCount marks how many slots hold items.
     */
    private SongListItem[] findMatches(String query) {
        SongListItem[] matches = new SongListItem[MyApplication.songList
                .size()];

        HangulMatcher matcher = HangulMatcher.getInstance();

        // Whitespace is stripped from both query and keywords, so "My Song" matches keywords
        // "mysong".
        query = query.replaceAll("\\s+", "");
        query = query.toLowerCase();
        // When the query consists only of Hangul initial consonants, the keywords are converted to
        // the same initial-consonant form before comparing, so typing initials alone finds songs.
        boolean isChosung = HangulMatcher.isChosung(query);

        if (isChosung) {
            query = matcher.convert(query, HangulMatcher.MatchMode.CHOSUNG);
        }

        int matchCount = 0;
        // index follows the position in MyApplication.songList, including skipped songs, so
        // getOrder() on a result maps back to its catalog entry.
        int index = 0;
        for (SongCatalog.SongInfo song : MyApplication.songList) {
            boolean match = false;

            if (!matchesInstrument(song.instType)) {
                index++;
                continue;
            }

            if (song.search != null) {
                // A song with null search keywords never matches.
                String keywords = song.search.replaceAll("\\s+", "");
                if (isChosung)
                    keywords = matcher.convert(keywords,
                            HangulMatcher.MatchMode.CHOSUNG);

                if (keywords.toLowerCase().contains(query))
                    match = true;
            }

            if (match) {
                // The category string picks the item type; a matching song whose category is none
                // of these seven is dropped without using a slot.
                if (song.category.equals("lesson")) {
                    matches[matchCount++] = new SongListItem(ItemType.LESSON,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                } else if (song.category.equals("song")) {
                    matches[matchCount++] = new SongListItem(ItemType.SONG,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                } else if (song.category.equals("comingsoon")) {
                    SongListItem item = new SongListItem(ItemType.COMINGSOON,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                    matches[matchCount++] = item;
                } else if (song.category.equals("browse")) {
                    matches[matchCount++] = new SongListItem(ItemType.BROWSE,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                } else if (song.category.equals("youtube_channel")) {
                    matches[matchCount++] = new SongListItem(ItemType.LINK,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                } else if (song.category.equals("about")) {
                    matches[matchCount++] = new SongListItem(ItemType.ABOUT,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                } else if (song.category.equals("advert")) {
                    SongListItem item = new SongListItem(ItemType.ADVERT,
                            song.songId, song.title, song.due,
                            song.color, song.color2, song.fgColor,
                            song.instType, index, song.numSold, song.birthday,
                            song.event, song.category, song.songActive);
                    matches[matchCount++] = item;
                }
            }

            ++index;
        }

        // The oversized array and matchCount are passed together to MainActivity.copyArray for the
        // returned result.
        return (SongListItem[]) MainActivity.copyArray(matches, matchCount);
    }

    /**
     * Returns the saved queries for tabs 2, 3 and 4; other tabs get an empty array without reading
     * preferences.
     */
    private String[] loadHistory() {
        String history = "";
        SharedPreferences settings = getSharedPreferences("MyPrefsSearchData",
                Activity.MODE_PRIVATE);

        String[] words = new String[0];

        String history_name = "";
        switch (tabId) {
            case 2:
                history_name = "SEARCH_HISTORY_ALTO";
                break;
            case 3:
                history_name = "SEARCH_HISTORY_TENOR";
                break;
            case 4:
                history_name = "SEARCH_HISTORY_LESSON";
                break;
            default:
                return words;
        }

        history = settings.getString(history_name, "");

        try {
            history = history.trim();
            // Splits on backticks; the saved string starts with one, so "`a`b" yields "", "a",
            // "b", and setupRecentSearch drops the empty first token.
            words = history.split("[`]");
        } catch (Exception e) {
        }

        return words;
    }

    /**
     * Writes under the same per-tab key that loadHistory reads; other tabs save nothing.
     */
    private void saveHistory(String history) {
        String history_name = "";
        switch (tabId) {
            case 2:
                history_name = "SEARCH_HISTORY_ALTO";
                break;
            case 3:
                history_name = "SEARCH_HISTORY_TENOR";
                break;
            case 4:
                history_name = "SEARCH_HISTORY_LESSON";
                break;
            default:
                return;
        }

        SharedPreferences settings = getSharedPreferences("MyPrefsSearchData",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(history_name, history);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * Tab 2 accepts "alto", tab 3 "tenor", tab 4 "none"; any other tab matches nothing, and a null
     * instrument throws, is caught, and returns false.
     */
    private boolean matchesInstrument(String instrument) {
        try {
            if (tabId == 2) {
                return instrument.equals("alto");
            } else if (tabId == 3) {
                return instrument.equals("tenor");
            } else if (tabId == 4) {
                return instrument.equals("none");
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Index 0 of the history is always the header row added first, which is why history code
     * elsewhere starts at index 1 and insertHistoryFirst can insert at 1.
     */
    private void setupRecentSearch() {
        searchData.addHistory("최근 검색", "noDate");

        String[] items = loadHistory();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].equals("")) {
                searchData.addHistory(items[i], "noDate");
            }
        }

        // The adapter gets its own copy of the list, so searchData.history and the adapter's items
        // must each be updated on every insert or delete.
        LinkedList<HistoryItem> list = new LinkedList<HistoryItem>(
                searchData.getHistory());

        historyAdapter = new HistoryAdapter(this, list);

        recentSearchList.setAdapter(historyAdapter);
        final ListView historyList = recentSearchList;
        recentSearchList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        onHistoryItemClick(historyList, view, position, id);
                    }
                });
    }

    /**
     * If searchConfig is null, it returns before the grid gets an adapter. An exception in the loop
     * stops adding entries, but the grid is still built from those added so far.
     */
    private void setupRecommend() {
        int index = 0;
        String configString = "1,ConfigError";
        SongCatalog.SearchConfig configData = MyApplication.searchConfig;
        if (configData == null)
            return;

        try {
            // Tabs other than 2, 3 and 4 keep the default config string.
            if (tabId == 2)
                configString = configData.alto;
            else if (tabId == 3)
                configString = configData.tenor;
            else if (tabId == 4)
                configString = configData.lesson;
            configData.parseEntries(configString);
            for (int i = 0; i < configData.entries.size(); i++) {
                // Each entry's low value indexes the config color arrays and its high value
                // becomes the tile type that onRecommendClick switches on; the label serves as
                // both title and query.
                index = configData.entries.get(i).getLow();
                searchData.addRecommend(configData.entries.get(i).getLabel(),
                        configData.entries.get(i).getLabel(),
                        configData.colors.normalColors[index],
                        configData.colors.pressedColors[index],
                        configData.entries.get(i).getHigh());
            }
        } catch (Exception e) {
        }

        LinkedList<RecommendItem> list = new LinkedList<RecommendItem>(
                searchData.getRecommends());

        recommendAdapter = new RecommendAdapter(this, list);

        recommendGrid.setAdapter(recommendAdapter);
        final GridView tempGrid = recommendGrid;
        recommendGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        onRecommendClick(tempGrid, view, position, id);
                    }
                });
    }

    private boolean hasRecentSearches() {
        // Greater than 1 because the header row is always present.
        return searchData.historySize() > 1;
    }

    private class HistoryItem {
        private String keyword;
        private String date;

        public HistoryItem(String keyword, String date) {
            this.keyword = keyword;
            this.date = date;
        }

        String getKeyword() {
            return keyword;
        }
    }

    /**
     * Holds a tile's label, query, type and colors parsed from color strings: index 0 of each
     * string gives a gradient's start color and index 1 its end color.
     */
    private class RecommendItem {
        private String title;
        private String query;
        private int startColor;
        private int endColor;
        private int startColor2;
        private int endColor2;
        private int textColor;
        private int type;

        public RecommendItem(String title, String query, String color,
                             String color2, String textColor, int type) {
            this.title = title;
            this.query = query;

            this.startColor = ColorParser.parseColorAt(color, 0);
            this.endColor = ColorParser.parseColorAt(color, 1);

            this.startColor2 = ColorParser.parseColorAt(color2, 0);
            this.endColor2 = ColorParser.parseColorAt(color2, 1);

            this.textColor = ColorParser.parseColorAt(textColor, 0);

            this.type = type;
        }

        public int getEndColor() {
            return endColor;
        }

        public int getEndColor2() {
            return endColor2;
        }

        public int getStartColor() {
            return startColor;
        }

        public int getStartColor2() {
            return startColor2;
        }

        public int getTextColor() {
            return textColor;
        }

        public String getQuery() {
            return query;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Keeps the in-memory history with the header at index 0 and newest queries from index 1, plus
     * the recommendation tiles in config order.
     */
    private class SearchData {
        private ArrayList<RecommendItem> recommends;
        private ArrayList<HistoryItem> history;

        public SearchData() {
            recommends = new ArrayList<RecommendItem>();
            history = new ArrayList<HistoryItem>();
        }

        public void addHistory(String keyword, String date) {
            HistoryItem item = new HistoryItem(keyword, date);
            history.add(item);
        }

        /**
         * Drops earlier copies of the keyword, ignoring case, and inserts it at 1; the header must
         * already be at 0 or add(1, ...) throws IndexOutOfBoundsException.
         */
        public void insertHistoryFirst(String keyword, String date) {
            HistoryItem item = new HistoryItem(keyword, date);

            removeHistory(keyword);

            // add new one first
            history.add(1, item);
        }

        public void addRecommend(String title, String query, String color,
                                 String color2, int type) {
            // The text color is the app white resource written as a hex string, for example
            // 0xFFFFFFFF becomes "#ffffffff".
            RecommendItem item = new RecommendItem(title, query, color, color2,
                    "#" + Integer.toHexString(getResources().getColor(
                            R.color.app_white)), type);
            recommends.add(item);
        }

        public String buildHistoryString() {
            String res = "";
            // Saves at most six keywords, indices 1 to 6, each prefixed by a backtick; the header
            // is never saved.
            for (int i = 1; i < historySize() && i < 7; i++) {
                res = res.concat("`" + history.get(i).getKeyword());
            }

            return res;
        }

        public void removeHistory(String keyword) {
            // Compares without regard to case and skips the header at index 0.
            for (int i = 1; i < historySize(); i++)
                if (keyword.equalsIgnoreCase(history.get(i).getKeyword())) {
                    history.remove(i);
                }
        }

        public int historySize() {
            return history.size();
        }

        public ArrayList<HistoryItem> getHistory() {
            return history;
        }

        public ArrayList<RecommendItem> getRecommends() {
            return recommends;
        }
    }

    /**
     * Lays tiles out with even positions in the left column and odd in the right, picking top,
     * center or bottom frame art by position, and paints each tile with a press-sensitive
     * gradient.
     */
    private class RecommendAdapter extends ArrayAdapter<RecommendItem> {
        private LayoutInflater inflater;

        public RecommendAdapter(Context context, List<RecommendItem> items) {
            super(context, R.layout.list_item_search_recommend, items);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Position 0 gets the top-left frame and the last even position the bottom-left; 2 * ((max
         * - 1) / 2) is that last even index, e.g. 4 for both 5 and 6 tiles. Position 0 is tested
         * first, so a one- or two-tile grid uses the top frame.
         */
        private int getLeftFrame(int position) {
            int max = getCount();
            if (position == 0) {
                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_lt_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_lt_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_lt_lesson;
                }
            }

            else if (position == 2 * ((max - 1) / 2)) {

                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_lb_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_lb_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_lb_lesson;
                }
            }

            else {
                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_lc_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_lc_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_lc_lesson;
                }
            }

        }

        /**
         * Position 1 gets the top-right frame and max - 1 the bottom-right; with an odd count max
         * - 1 is even and never reaches here, so the last odd tile keeps the center frame.
         */
        private int getRightFrame(int position) {
            int max = getCount();
            if (position == 1) {
                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_rt_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_rt_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_rt_lesson;
                }
            }

            else if (position == (max - 1)) {
                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_rb_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_rb_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_rb_lesson;
                }
            }

            else {
                if (tabId == 2) {
                    return R.drawable.song_menu_button_frame_rc_alto;
                }

                else if (tabId == 3) {
                    return R.drawable.song_menu_button_frame_rc_tenor;
                }

                else {
                    return R.drawable.song_menu_button_frame_rc_lesson;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row height and text size scale with the screen's short side, e.g. 1080 px gives 270
            // px tiles and 90 px text.
            float smallest = MyApplication.shortSide;

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_item_search_recommend, parent, false);
            }

            ImageView frame = (ImageView) convertView
                    .findViewById(R.id.recommend_frame);

            int totalItems = getCount();

            if ((position % 2) == 0)
                frame.setImageResource(getLeftFrame(position));
            else
                frame.setImageResource(getRightFrame(position));

            RecommendItem item = getItem(position);

            int[] startColor = null;
            int[] endColor = null;
            int textColor = 0;

            // 디폴트 색상
            SongCatalog.ColorSet theColors = MyApplication.colorSets.songColors;
            if (theColors != null) {
                // Default colors cycle over count - 1 color sets, e.g. with count 5 positions 0 to
                // 7 use sets 0,1,2,3,0,1,2,3.
                int use = position % (theColors.count - 1);
                int color = ColorParser.parseColorAt(theColors.normalColors[use],
                        0);
                int color2 = ColorParser
                        .parseColorAt(theColors.pressedColors[use], 0);
                textColor = ColorParser.parseColorAt(theColors.fgColors[use],
                        0);

                startColor = new int[2];
                endColor = new int[2];
                startColor[0] = color;
                startColor[1] = color;
                endColor[0] = color2;
                endColor[1] = color2;
            }

            // 만일 컬러값이 @empty_color인 경우 디폴트색으로 채운다.
            if (item.getTextColor() != 2) {
                textColor = item.getTextColor();
            }
            // Item colors replace the defaults only when both gradient ends parsed to something
            // other than 2, so one empty end keeps the default pair.
            if (item.getStartColor() != 2 && item.getEndColor() != 2) {
                startColor = new int[2];
                startColor[0] = item.getStartColor();
                startColor[1] = item.getEndColor();
            }
            if (item.getStartColor2() != 2 && item.getEndColor2() != 2) {
                endColor = new int[2];
                endColor[0] = item.getStartColor2();
                endColor[1] = item.getEndColor2();
            }

            int rh = (int) (smallest * 0.25f);

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = rh;

            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, startColor);

            GradientDrawable gd2 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, endColor);

            // The not-pressed state is added first because a StateListDrawable uses the first
            // matching state; the wildcard then catches the pressed state.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{-android.R.attr.state_pressed}, gd);
            sld.addState(StateSet.WILD_CARD, gd2);
            convertView.setBackgroundDrawable(sld);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(item.getTitle());
            title.setTextColor(textColor);

            MyApplication.applyRegularFont(title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest / 12.f);

            return convertView;
        }
    }

    /**
     * Shows the history rows, header first, each with a delete button, and keeps its own list in
     * step with searchData.
     */
    private class HistoryAdapter extends ArrayAdapter<HistoryItem> {
        List<HistoryItem> items;
        private LayoutInflater inflater;

        public HistoryAdapter(Context context, List<HistoryItem> items) {
            super(context, R.layout.list_item_search_history, items);
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the first seven rows, the header plus six queries; e.g. size 9 drops indices 8 and
         * 7.
         */
        private void trimHistory() {
            for (int i = items.size(); i > 7; i--) {
                items.remove(i - 1);
            }
        }

        /**
         * Removes rows whose keyword matches exactly, using the iterator so removal during the
         * loop does not throw, then inserts the item just below the header.
         */
        public void addToHistory(HistoryItem item) {
            if (item == null) {
                return;
            }

            Iterator<HistoryItem> it = items.iterator();
            while (it.hasNext()) {
                HistoryItem l = it.next();
                if (l.keyword.equals(item.keyword)) {
                    it.remove();
                }
            }
            items.add(1, item);

            trimHistory();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            float smallest = MyApplication.shortSide;

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_item_search_history, parent, false);
            }

            HistoryItem item = getItem(position);

            TextView keyword = (TextView) convertView
                    .findViewById(R.id.keyword);
            keyword.setText(item.getKeyword());
            MyApplication.applyRegularFont(keyword);

            Button delete = (Button) convertView.findViewById(R.id.delete);
            // Recycled rows would otherwise keep an earlier item, so the listener and tag are set
            // again on each bind.
            delete.setOnClickListener(new DeleteClickListener());
            delete.setTag(item);
            MyApplication.applyRegularFont(delete);

            // The header row is larger and its delete button hidden, so it cannot be removed; e.g.
            // with a 1080 px short side, header text is about 77 px and other rows 67.5 px.
            if (position == 0) {
                delete.setVisibility(View.INVISIBLE);
                keyword.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest / 14.f);
                delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest / 14.f);
            } else {
                delete.setVisibility(View.VISIBLE);
                keyword.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest / 16.f);
                delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest / 16.f);
            }

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = (int) (smallest / 13.f);

            return convertView;
        }

        public List<HistoryItem> getItems() {
            return items;
        }

        /**
         * Removes the tagged item from the adapter's list by object identity and from searchData
         * by keyword ignoring case, then saves the shortened history.
         */
        private class DeleteClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                Button b = (Button) view;
                HistoryItem t = (HistoryItem) view.getTag();
                try {
                    historyAdapter.getItems().remove(t);
                    searchData.removeHistory(t.keyword);

                    saveHistory(searchData.buildHistoryString());

                    historyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                // When only the header remains, the help panel replaces the empty recent-search
                // list.
                if (items.size() <= 1)
                    showState(ViewState.HOWTOUSE);
            }
        }
    }

    /**
     * The toolbar arrow acts like back, then drops focus so the next tap on the search field fires
     * the focus listener again.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleBack();
            if (searchView != null)
                searchView.clearFocus();
        }
    }

    /**
     * Back from the recommendation grid closes the activity; from any other panel it returns to
     * the grid.
     */
    void handleBack() {
        switch (viewState) {
            case RECOMMENDED:
                finish();
                break;
            default:
                showState(ViewState.RECOMMENDED);
                break;
        }
    }

    @Override
    protected void onPause() {
        if (!isFinishing()) {
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Leaves the search field without focus on resume, so the current panel stays and the
        // keyboard stays closed until the user taps.
        searchView.requestFocus();
        searchView.clearFocus();

        MyApplication.restartForUpdate(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launched activity receives its request code as the "RequestCode" extra.
        intent.putExtra("RequestCode", requestCode);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Tab 1 uses the star color, 2 alto, 3 tenor, and any other value the lesson color.
     */
    private int getTabColor() {
        int resource;

        if (tabId == 1)
            resource = R.color.tap_star;
        else if (tabId == 2)
            resource = R.color.tap_alto;
        else if (tabId == 3)
            resource = R.color.tap_tenor;
        else
            resource = R.color.tap_lesson;

        return resource;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
