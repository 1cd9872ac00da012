/*
 * Robolectric tests of the feed catalog screen. Before each test the database helper is reset and
 * a local FeedServer is started. The first used catalog feed is pointed at world.xml and every
 * other used feed is switched off. The main activity is then started with the player ready. One
 * test reaches the catalog three ways and follows and unfollows a feed; the other fills up the
 * limit on feeds in use. The private helpers find rows and tiles by their visible text or content
 * description and click them as a user would, idling afterwards.
 */
package com.lanrelio.audionews.library.addfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.HeadlinesFragment;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.db.ArticlesDB;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.lite.AudioNewsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddFeedActivityTest {

    private FeedServer server;
    private NewsHelper newsHelper;
    private AudioNewsActivity main;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so that everything that follows works on this test's fresh data
        // folder.
        FeedServer.resetDatabase();
        server = new FeedServer();
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        // After this, only the feed served from world.xml is in use, and it takes that file's
        // title, World Report, once loaded.
        Screen.serveUsedFeeds(server, "world.xml");
        main = Screen.startApp().get();
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so it is stopped here to free its port and thread.
        server.close();
    }

    /**
     * The catalog opens from the main screen's menu, its "add feed" row and the search key; a
     * catalog feed ticked in a topic is followed, back on the main screen it is listed and a
     * refresh brings its articles; unticked, it leaves the list.
     */
    @Test
    public void followsAndUnfollowsACatalogFeedFromTheMainScreen() throws Exception {
        INewsFeed bbc = unused(0);
        String url = server.put("/bbc.xml", FeedServer.rss("BBC News", "Elections held in three countries"));
        // The first unused feed of topic 0 is renamed BBC News and pointed at a one-item RSS on
        // the local server. The last argument keeps it out of use, so the tick later in the test
        // is what makes it used.
        new ArticlesDB(RuntimeEnvironment.getApplication()).updateFeed(bbc.getId(), bbc.getTopic(), "BBC News",
                bbc.getLang(), bbc.getPubDate(), bbc.getImgURL(), url, false);

        ListView headlines = (ListView) main.findViewById(android.R.id.list);
        // The last row of the headlines list is the add-feed row. Each of the three ways in is
        // checked by the next activity it starts, and only the one from the menu is actually
        // built.
        headlines.getChildAt(headlines.getChildCount() - 1).performClick();
        assertEquals(AddFeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(AddFeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_manage_feeds);
        ActivityController<AddFeedActivity> catalog = Robolectric.buildActivity(AddFeedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Screen.idle();

        // The grid of topics, the Headlines topic, its feeds; Back goes to the grid again.
        AddFeedActivity screen = catalog.get();
        clickTopic(screen, "Headlines");
        // Child 1 of the grid fragment is the chosen topic's feed list, and child 0 is the grid of
        // topics.
        assertEquals(1, gridFragment(screen).getDisplayedChild());
        assertTrue(texts(screen).contains("BBC News"));
        clickFeed(screen, "BBC News");
        assertTrue(newsHelper.getFeed(bbc.getId()).isUsed());
        // The first Back only returns to the grid; the second finishes the activity.
        screen.onBackPressed();
        assertEquals(0, gridFragment(screen).getDisplayedChild());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Robolectric does not end the activity by itself, so the lifecycle is run by hand. The
        // idle that follows lets the main screen take in the change before its list is read.
        catalog.pause().stop().destroy();
        Screen.idle();
        assertTrue(listedTitles().contains("BBC News"));
        // The refresh downloads the served RSS, so the one item's title should appear on the main
        // screen.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        Screen.idle();
        assertTrue(Screen.texts(main.getWindow().getDecorView()).contains("Elections held in three countries"));

        // A topic opened at once, through EXTRA_TOPIC: untick the feed.
        catalog = Robolectric.buildActivity(AddFeedActivity.class,
                new Intent(main, AddFeedActivity.class).putExtra(AddFeedFragment.EXTRA_TOPIC, 0)).setup();
        Screen.idle();
        clickFeed(catalog.get(), "BBC News");
        assertFalse(newsHelper.getFeed(bbc.getId()).isUsed());
        catalog.pause().stop().destroy();
        Screen.idle();
        assertFalse(listedTitles().contains("BBC News"));
        // Removing BBC News leaves the feed served from world.xml in the list.
        assertTrue(listedTitles().contains("World Report"));
    }

    /** Past max_feeds_per_cat feeds in use, a tick is refused with a toast; unticking still works. */
    @Test
    public void refusesAFeedPastTheLimit() throws Exception {
        ArticlesDB db = new ArticlesDB(RuntimeEnvironment.getApplication());
        int max = main.getResources().getInteger(R.integer.max_feeds_per_cat);
        // Used feeds named Followed 1, Followed 2 and so on are added to topic 2 until the number
        // of feeds in use reaches max. For example, with one feed in use and a max of 5, Followed
        // 1 to Followed 4 are inserted. Their URLs were never put on the server, so they would
        // answer 404.
        for (int i = 1; newsHelper.getFeedsNrByUsedFlag(true) < max; i++) {
            db.insertFeed(2, "Followed " + i, "en", 0, null, server.url("/followed" + i + ".xml"), true);
        }
        ActivityController<AddFeedActivity> catalog = Robolectric.buildActivity(AddFeedActivity.class,
                new Intent(main, AddFeedActivity.class).putExtra(AddFeedFragment.EXTRA_TOPIC, 2)).setup();
        Screen.idle();
        INewsFeed feed = unused(2);
        clickFeed(catalog.get(), feed.getTitle());
        assertEquals(main.getString(R.string.on_rss_add_fail_max_reached, max), ShadowToast.getTextOfLatestToast());
        assertFalse(newsHelper.getFeed(feed.getId()).isUsed());
        // The refused tick must also leave the row's checkbox cleared, not only the database.
        assertFalse(((CheckBox) row(catalog.get(), feed.getTitle()).findViewById(R.id.add_feed_checkbox)).isChecked());

        // Unticking one feed brings the count down to max - 1, which makes room for the feed that
        // was refused.
        clickFeed(catalog.get(), "Followed 1");
        assertEquals(max - 1, newsHelper.getFeedsNrByUsedFlag(true));
        clickFeed(catalog.get(), feed.getTitle());
        assertTrue(newsHelper.getFeed(feed.getId()).isUsed());
    }

    private static FeedStaggeredGridFragment gridFragment(AddFeedActivity screen) {
        return (FeedStaggeredGridFragment) screen.getSupportFragmentManager().findFragmentByTag(FeedStaggeredGridFragment.TAG);
    }

    private static List<String> texts(AddFeedActivity screen) {
        return Screen.texts(screen.getWindow().getDecorView());
    }

    /** A tap on the topic's tile in the grid. */
    private static void clickTopic(AddFeedActivity screen, String name) {
        ArrayList<View> tiles = new ArrayList<>();
        // Tiles are matched by content description, not by visible text, and the first match is
        // clicked.
        screen.findViewById(R.id.staggered_grid_view).findViewsWithText(tiles, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tiles.get(0).performClick();
        Screen.idle();
    }

    /** A tap on the feed's row in the topic's list. */
    private static void clickFeed(AddFeedActivity screen, String title) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        View row = row(screen, title);
        // The adapter position and item id are passed along so that the list's listener receives
        // the same values a real tap would give it.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        Screen.idle();
    }

    private static View row(AddFeedActivity screen, String title) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Only rows that are currently laid out are searched, so a feed scrolled out of view ends
        // in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** A catalog feed of the topic that is not in use. */
    private INewsFeed unused(int topic) {
        // The first unused feed in the order getFeedsByTopic returns is the one used.
        for (INewsFeed feed : newsHelper.getFeedsByTopic(topic)) {
            if (!feed.isUsed()) {
                return feed;
            }
        }
        throw new AssertionError("none");
    }

    /** The titles of the feeds in the main list. */
    private List<String> listedTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the fragment's data rather than the screen, so a title counts even when its row is
        // not drawn.
        HeadlinesFragment headlines = (HeadlinesFragment) main.getSupportFragmentManager().findFragmentById(R.id.headlines);
        for (INewsFeed feed : headlines.getData()) {
            titles.add(feed.getTitle());
        }
        return titles;
    }
}
