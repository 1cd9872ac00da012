/*
 * Robolectric tests of the feed search screen. It runs against a FeedServicesServer that serves
 * the test feed folder, and the search URL preference is pointed at that server's /search path. A
 * typed query fills the Catalog group from the app's own database, and a submitted one also fills
 * the Internet group from the service. open() sets the controller and the list that the query,
 * click and teardown helpers use, so every test calls it before them. The second test also starts
 * the main activity and checks that results ticked in the search appear there.
 */
package com.lanrelio.audionews.library.addfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.lite.AudioNewsActivity;
import com.lanrelio.audionews.stubs.FeedServicesServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchFeedActivityTest {

    private FeedServicesServer services;
    private ActivityController<SearchFeedActivity> controller;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        services = new FeedServicesServer(new File("src/test/resources/feeds"), 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreferences.PREF_SEARCH_FEED_URL, services.url("/search?query=%1$s")).commit();
    }

    @After
    public void tearDown() {
        // The search's loaders would otherwise deliver into later tests.
        if (!controller.get().isDestroyed()) {
            // Only an activity that the test has not already destroyed is taken through pause,
            // stop and destroy.
            controller.pause().stop().destroy();
        }
        // Idling before the service stops lets pending loader work finish while the server can
        // still answer.
        Screen.idle();
        services.stop();
    }

    @Test
    public void typedQueryListsTheCatalogAndSubmittedOneTheInternet() {
        // The catalog opens the search from its menu and with the search key.
        AddFeedActivity catalog = Robolectric.buildActivity(AddFeedActivity.class).setup().get();
        shadowOf(catalog).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(catalog).getNextStartedActivity();
        assertEquals(SearchFeedActivity.class.getName(), search.getComponent().getClassName());
        // The menu and the search key must start the same component; only the intent from the menu
        // is opened.
        catalog.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(search.getComponent(), shadowOf(catalog).getNextStartedActivity().getComponent());
        open(search);

        query("world", false);
        // texts() walks the list in layout order, so the Catalog header with its count comes
        // first. "world" matches two catalog titles but not World Report, which only the service
        // returns.
        assertEquals("Catalog (3)", texts().get(0));
        assertTrue(texts().contains("BBC News - World"));
        assertTrue(texts().contains("Reddit - World News"));
        assertFalse(texts().contains("World Report"));
        // A cleared field lists no catalog feed, not even one whose title starts with "null".
        new NewsHelper(RuntimeEnvironment.getApplication()).insertFeed(5, "Nullarbor Nights", "en", 0, null, "http://127.0.0.1/nullarbor.xml", false);
        query("", false);
        assertEquals("Catalog (0)", texts().get(0));

        query("world", true);
        // The submitted query gives two Internet entries: World Report from the service and the
        // news search for "world".
        assertTrue(texts().contains("Internet (2)"));
        assertTrue(texts().contains("World Report"));
        assertTrue(texts().contains("News about world"));

        query("nothingmatches", true);
        // The news-search entry stays, whatever the service finds.
        assertEquals(Arrays.asList("Catalog (0)", "Internet (1)", "News about nothingmatches"), texts());
    }

    @Test
    public void tickedResultsAreInUseAndShowInTheMainListAfterTheSearch() throws Exception {
        FeedServer server = new FeedServer();
        // Only the science.xml feed is in use when the main activity starts.
        Screen.serveUsedFeeds(server, "science.xml");
        AudioNewsActivity main = Screen.startApp().get();

        open(new Intent(RuntimeEnvironment.getApplication(), SearchFeedActivity.class));
        query("world", true);
        // The first child of the Catalog group and the first child of the Internet group are
        // ticked; the checks below look for their feed URLs.
        clickChild(0, 0);
        clickChild(1, 0);
        Screen.idle();
        NewsHelper newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        assertTrue(newsHelper.isFeedAdded("http://feeds.bbci.co.uk/news/world/rss.xml"));
        assertTrue(newsHelper.isFeedAdded(services.url("/feeds/world.xml")));

        // Ending the search activity and idling lets the main screen show the newly followed
        // feeds.
        controller.pause().stop().destroy();
        Screen.idle();
        List<String> mainTexts = Screen.texts(main.getWindow().getDecorView());
        assertTrue(mainTexts.contains("BBC News - World"));
        assertTrue(mainTexts.contains("World Report"));
        server.close();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SearchFeedActivity.class, intent).setup();
        Screen.idle();
        list = (ExpandableListView) controller.get().findViewById(android.R.id.list);
    }

    /** Types the query in the action bar's search field, and submits it. */
    private void query(String text, boolean submit) {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar_container);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search));
        // With submit set to true, setQuery also fires the search view's submit listener, which
        // starts the Internet search.
        searchView.setQuery(text, submit);
        Screen.idle();
    }

    private List<String> texts() {
        return Screen.texts(list);
    }

    private void clickChild(int group, int child) {
        // The packed child position is turned into a flat list position. getChildAt counts only
        // visible children, so the first visible position is subtracted from it, and an item id of
        // 0 is passed.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
    }
}
