/*
 * Checks that the OPML parser returns a feed for each outline with an xmlUrl, nested ones
 * included, and rejects a page whose root is not opml.
 */
package com.lanrelio.audionews.library.utils.feed;

import static org.junit.Assert.assertEquals;

import com.lanrelio.audionews.library.db.INewsFeed;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class OpmlFeedParserTest {

    @Test
    public void readsEveryOutlineWithAFeedUrl() throws Exception {
        String opml = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Subs</title></head><body>"
                + "<outline text=\"Top\" xmlUrl=\"http://a.example/rss\"/>"
                + "<outline text=\"Folder\"><outline title=\"Nested\" xmlUrl=\"http://b.example/atom\"/></outline>"
                + "</body></opml>";
        // The folder outline has no xmlUrl and yields no feed; the nested outline's title
        // attribute gives its title, and each feed gets the topic passed in.
        List<INewsFeed> feeds = new OpmlFeedParser().readFeeds(new StringReader(opml), INewsFeed.TOPIC_FEEDLY);

        assertEquals(2, feeds.size());
        assertEquals("Top", feeds.get(0).getTitle());
        assertEquals("http://a.example/rss", feeds.get(0).getURL());
        assertEquals("Nested", feeds.get(1).getTitle());
        assertEquals(INewsFeed.TOPIC_FEEDLY, feeds.get(1).getTopic());
    }

    @Test(expected = XmlPullParserException.class)
    public void refusesAPageThatIsNotOpml() throws Exception {
        // An html root, not opml, must make readFeeds throw XmlPullParserException.
        new OpmlFeedParser().readFeeds(new StringReader("<html><body>Sign in</body></html>"), 101);
    }
}
