/*
 * Exercises NewsHelper against a freshly reset database. The tests cover adding RSS and Atom feeds
 * fetched from a local FeedServer, reloading them, dropping their use, marking articles and
 * storing their bodies. They also cover full-text search of the catalog, the seeded rows and
 * paragraph extraction from a page. `setUp` resets the database before building NewsHelper, so
 * every test sees the seeded catalog. `search` runs the raw query that NewsHelper builds, the way
 * the search screen would, and maps each row through `DBUtils.cursorToFeed`. `titles` lists a
 * feed's article titles in stored order.
 */
package com.lanrelio.audionews.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.library.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsHelperTest {

    /**
     * The sample covers an entry title with a " - Publisher" suffix that must be cut off, and a
     * language taken from the link's hreflang. It also has a time with sub-millisecond digits and
     * a zone offset, escaped HTML content, and a date that cannot be parsed.
     */
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom News</title>"
            + "<link href=\"http://example.org/\" hreflang=\"fr\"/><updated>2026-12-15T10:00:00Z</updated>"
            + "<entry><title>First entry - Publisher</title><link rel=\"alternate\" type=\"text/html\" href=\"http://example.org/1\"/>"
            + "<updated>2026-12-15T09:30:00.123456+01:00</updated><content>&lt;p&gt;Body &lt;b&gt;one&lt;/b&gt;&lt;/p&gt;</content></entry>"
            + "<entry><title>Second entry</title><link href=\"http://example.org/2\"/><updated>not a date</updated></entry>"
            + "</feed>";

    private FeedServer server;
    private NewsHelper newsHelper;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void addsRssAndAtomFeedsWithTheirArticles() throws Exception {
        String rssUrl = server.put("/rss.xml", FeedServer.rss("Local News", "Bridge opens", "Rain ahead"));
        INewsFeed rss = newsHelper.addFeed(2, rssUrl);
        String atomUrl = server.put("/atom.xml", ATOM);
        INewsFeed atom = newsHelper.addFeed(4, atomUrl);

        INewsFeed stored = newsHelper.getFeed(rss.getId());
        assertEquals("Local News", stored.getTitle());
        assertEquals("en", stored.getLang());
        assertTrue(stored.isUsed());
        assertEquals(Arrays.asList("Bridge opens", "Rain ahead"), titles(stored));
        assertEquals("About Bridge opens.", stored.getArticle(0).getDescription());
        assertEquals(1797328800000L, stored.getArticle(0).getPubDate());

        stored = newsHelper.getFeedByUrl(atomUrl, true);
        assertEquals(atom.getId(), stored.getId());
        assertEquals(Arrays.asList("First entry", "Second entry"), titles(stored));
        assertEquals("fr", stored.getLang());
        // The .123456 fraction appears as the trailing 123 of the value, so the digits past the
        // millisecond are dropped.
        assertEquals(1797323400123L, stored.getArticle(0).getPubDate());
        // The escaped markup is unescaped and its tags are stripped, leaving the plain text.
        assertEquals("Body one", stored.getArticle(0).getDescription());
        // A date that cannot be parsed is stored as 0, and the feed is still added.
        assertEquals(0L, stored.getArticle(1).getPubDate());
        assertTrue(newsHelper.isFeedAdded(atomUrl));
    }

    @Test(expected = java.io.IOException.class)
    public void addingAMissingFeedFails() throws Exception {
        // Nothing was put at this path, so `addFeed` throws IOException.
        newsHelper.addFeed(2, server.url("/missing.xml"));
    }

    @Test
    public void reloadsAChangedFeedAndStopsUsingIt() throws Exception {
        String url = server.put("/rss.xml", FeedServer.rss("Daily", "Old story"));
        INewsFeed feed = newsHelper.addFeed(2, url);
        long articleId = feed.getArticle(0).getId();
        // Gives the first article a body before the reload, so the test can check that the reload
        // keeps it.
        newsHelper.updateArticle(articleId, "Old story", Arrays.asList("Kept body"));

        server.put("/rss.xml", FeedServer.rss("Daily", "Old story", "New story"));
        // The reload keeps the known item and appends the new one after it. The item is found
        // again by its URL.
        INewsFeed reloaded = newsHelper.reloadFeed(feed.getId());
        assertEquals(Arrays.asList("Old story", "New story"), titles(newsHelper.getFeed(feed.getId())));
        // The article that was already there keeps its downloaded body.
        assertEquals(Arrays.asList("Kept body"), reloaded.getArticleByURL(feed.getArticle(0).getURL()).getParagraphs());

        // Clearing the used flag takes the feed out of the used list. After that `isFeedAdded`
        // reports false for its URL, though the feed is still stored.
        assertTrue(newsHelper.updateFeed(feed.getId(), false));
        for (INewsFeed used : newsHelper.getFeedsByUsedFlag(true)) {
            assertFalse(used.getId() == feed.getId());
        }
        assertFalse(newsHelper.isFeedAdded(url));
    }

    @Test
    public void marksArticlesAndStoresTheirBodies() throws Exception {
        INewsFeed feed = newsHelper.addFeed(2, server.put("/rss.xml", FeedServer.rss("Marks", "One", "Two")));
        long id = feed.getArticle(1).getId();

        assertTrue(newsHelper.updateArticleReadMark(id, true));
        assertTrue(newsHelper.updateArticlePlayMark(id, true));
        // The empty middle paragraph is stored and returned in its place, so paragraph positions
        // survive.
        assertTrue(newsHelper.updateArticle(id, "Two, retitled", Arrays.asList("First paragraph.", "", "Third.")));

        INewsArticle article = newsHelper.getArticle(id);
        assertTrue(article.isMarkedAsRead());
        assertTrue(article.isMarkedAsPlay());
        assertTrue(article.hasBody());
        assertEquals("Two, retitled", article.getTitle());
        assertEquals(Arrays.asList("First paragraph.", "", "Third."), article.getParagraphs());
        // Only the updated article has a body; its sibling still has none.
        assertFalse(newsHelper.getArticle(feed.getArticle(0).getId()).hasBody());

        // Clearing the play mark on the feed clears it on the feed's articles too.
        assertTrue(newsHelper.updateFeedPlayMark(feed.getId(), false));
        assertFalse(newsHelper.getArticle(id).isMarkedAsPlay());
    }

    @Test
    public void searchesTheCatalogAsTheSearchScreenDoes() {
        // Each word matches as a case-insensitive prefix, so "technolog" finds "Technology". Only
        // the one row holding both words is returned.
        List<String> found = search("bbc technolog");
        assertEquals(Arrays.asList("BBC News - Technology"), found);
        // Characters of the full-text syntax are dropped, and the reader rows (ids 1-3) are left out.
        assertEquals(found, search("\"BBC\" (techno*)"));
        assertTrue(search("Feedly").isEmpty());
        assertTrue(search("nothing like this").isEmpty());
        // Feeds removed one after another, the newest each time, leave the search too.
        for (String title : new String[] { "Zebra One", "Zebra Two" }) {
            // Each feed is removed right after it is inserted, so the removed row is the newest
            // one both times. Neither may remain searchable.
            newsHelper.removeFeed(newsHelper.insertFeed(9, title, "en", 0, null, "http://127.0.0.1/" + title, true).getId());
        }
        assertTrue(search("zebra").isEmpty());
    }

    @Test
    public void seedsTheCatalogOnFirstUse() {
        assertEquals("Feedly", newsHelper.getFeed(1).getTitle());
        assertEquals("NewsBlur", newsHelper.getFeed(3).getTitle());
        assertTrue(newsHelper.getFeedsNrByTopic(INewsFeed.TOPIC_POLITICS) > 0);
        SQLiteDatabase db = newsHelper.getSQLiteOpenHelper().getReadableDatabase();
        // Topic names sit in their own seeded table, keyed by the topic id.
        try (Cursor c = db.rawQuery("SELECT name FROM feed_topic WHERE _id = ?", new String[] { "5" })) {
            assertTrue(c.moveToFirst());
            assertEquals("Politics", c.getString(0));
        }
        // An id with no row gives null rather than an exception.
        assertNull(newsHelper.getFeed(100000));
        assertNotNull(newsHelper.getFeedsByUsedFlag(true));
    }

    @Test
    public void extractsEveryParagraphOfAnArticlePage() {
        String paragraph = "This paragraph is one of the article's, as long as the others around it are.";
        // "\\n" is a backslash followed by n, not a line break, so the page's lines are split on
        // that two-character sequence. Only the three long lines are expected back, in order. The
        // short words and the script line must be dropped.
        String page = "Home\\nvar a = window.location;\\n" + paragraph + "\\n" + paragraph.toUpperCase()
                + "\\n" + paragraph.replace("one", "two") + "\\nShare";
        assertEquals(Arrays.asList(paragraph, paragraph.toUpperCase(), paragraph.replace("one", "two")),
                newsHelper.extractNewsArticleBody(page, false, "Title", "en"));
    }

    private List<String> search(String query) {
        String[] dbQuery = newsHelper.searchCursorFeedsByTextRawQuery(query);
        SQLiteDatabase db = newsHelper.getSQLiteOpenHelper().getReadableDatabase();
        List<String> titles = new ArrayList<>();
        try (Cursor c = db.rawQuery(dbQuery[0], dbQuery.length > 1 ? ArrayUtils.remove(dbQuery, 1) : null)) {
            while (c.moveToNext()) {
                // `cursorToFeed` reads the current row, so the search query must select the
                // columns it expects.
                titles.add(DBUtils.cursorToFeed(c).getTitle());
            }
        }
        return titles;
    }

    private static List<String> titles(INewsFeed feed) {
        List<String> titles = new ArrayList<>();
        for (INewsArticle article : feed.getArticles()) {
            titles.add(article.getTitle());
        }
        return titles;
    }
}
