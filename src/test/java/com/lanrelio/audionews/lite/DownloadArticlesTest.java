package com.lanrelio.audionews.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.HeadlinesFragment;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.utils.ClickableGallery;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadArticlesTest {

    private FeedServer server;
    private NewsHelper newsHelper;
    private ActivityController<AudioNewsActivity> controller;
    private AudioNewsActivity main;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        controller = Screen.startApp();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // A download still waiting for a page would hold up the background work of later tests.
        controller.destroy();
        server.close();
    }

    @Test
    public void downloadsTheBodiesOfAllFeedsOfAFeedAndOfTickedArticles() {
        // All feeds (menu): every article page is loaded, its body stored, each feed says so.
        shadowOf(main).clickMenuItem(R.id.menu_download);
        Map<String, String[]> pages = new HashMap<>();
        for (String name : new String[] {"bridge", "rain", "library", "comet", "bees"}) {
            pages.put("http://127.0.0.1/articles/" + name + ".html", page(name));
        }
        serve(pages, 2);
        assertTrue(ShadowToast.showedToast("World Report downloaded for offline reading"));
        assertTrue(ShadowToast.showedToast("Science Notes downloaded for offline reading"));
        for (INewsFeed feed : newsHelper.getFeedsByUsedFlag(true)) {
            for (INewsArticle article : feed.getArticles()) {
                assertEquals(body(pages.get(article.getURL())), article.getParagraphs());
            }
        }
        View thumbnail = gallery(1).getChildAt(1);
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.gallery_art_img_downloaded).getVisibility());

        // One feed (its action mode), whose pages hold no article text: it says it failed.
        list().getChildAt(1).findViewById(R.id.feed_container_header).performClick();
        Screen.idle();
        action(R.id.feed_cab_action_download);
        pages.put("http://127.0.0.1/articles/comet.html", new String[] {"* * *"});
        pages.put("http://127.0.0.1/articles/bees.html", new String[] {"* * *"});
        serve(pages, 1);
        assertEquals("Science Notes could not be downloaded.", ShadowToast.getTextOfLatestToast());

        // A ticked article (the articles' action mode) gets its new body.
        ClickableGallery gallery = gallery(0);
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(1), 1,
                gallery.getItemIdAtPosition(1));
        action(R.id.articles_cab_action_download);
        String rain = "http://127.0.0.1/articles/rain.html";
        pages.put(rain, page("rain, updated"));
        serve(pages, 1);
        assertEquals("World Report downloaded for offline reading", ShadowToast.getTextOfLatestToast());
        assertEquals(body(pages.get(rain)), newsHelper.getArticle(gallery.getItemIdAtPosition(1)).getParagraphs());
    }

    @Test
    public void aLastPageThatFailsStillEndsTheDownload() {
        // The Science feed's second (last) page does not load: the feed tells how it went, and
        // the app's later background work still runs.
        list().getChildAt(1).findViewById(R.id.feed_container_header).performClick();
        Screen.idle();
        action(R.id.feed_cab_action_download);
        Screen.finishPage(loadedPage("http://127.0.0.1/articles/comet.html"), page("comet"));
        WebView view = loadedPage("http://127.0.0.1/articles/bees.html");
        String bees = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, bees, null);
        // The page's images and scripts are not fetched: the WebView gets an empty answer for them.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("http://127.0.0.1/banner.png"));
        assertNotNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, image));
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", bees);
        Screen.finishPage(view, "Not found");
        serve(new HashMap<String, String[]>(), 1);
        assertEquals("Science Notes downloaded for offline reading", ShadowToast.getTextOfLatestToast());

        server.put("/world.xml", FeedServer.rss("World Report", "After the download"));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        Screen.idle();
        assertEquals("After the download", newsHelper.getFeedsByUsedFlag(true).get(0).getArticle(0).getTitle());
    }

    /** The web view of the headless fragment once it loads the page. */
    private WebView loadedPage(String url) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("UnattachableArticleFragment");
            if (fragment != null && fragment.getView() != null) {
                WebView view = (WebView) fragment.getView().findViewById(R.id.webview);
                if (url.equals(shadowOf(view).getLastLoadedUrl())) {
                    return view;
                }
            }
        }
        throw new AssertionError("No page " + url);
    }

    /** An article page's text as extract() gives it: a menu line and the article. */
    private static String[] page(String name) {
        return new String[] {"Home", "The story of the " + name + " in full, as the reporter wrote it on the day,"
                + " with all that matters.", "It ends with the " + name + ", and what comes next for it."};
    }

    private static List<String> body(String[] page) {
        return Arrays.asList(page).subList(1, page.length);
    }

    /**
     * The WebView's part for each article page the download loads in its headless fragment, until
     * the given number of feeds has told how it went.
     */
    private void serve(Map<String, String[]> pages, int feeds) {
        int toasts = ShadowToast.shownToastCount() + feeds;
        long deadline = System.currentTimeMillis() + 20000;
        Fragment served = null;
        while (ShadowToast.shownToastCount() < toasts && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("UnattachableArticleFragment");
            if (fragment != null && fragment != served && fragment.getView() != null) {
                WebView view = (WebView) fragment.getView().findViewById(R.id.webview);
                String[] page = pages.get(shadowOf(view).getLastLoadedUrl());
                if (page != null) {
                    served = fragment;
                    Screen.finishPage(view, page);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Screen.idle();
    }

    private ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private ClickableGallery gallery(int feedRow) {
        return (ClickableGallery) list().getChildAt(feedRow).findViewById(R.id.articles_gallery);
    }

    /** An item of the feeds' or articles' action mode. */
    private void action(int itemId) {
        HeadlinesFragment headlines = (HeadlinesFragment) main.getSupportFragmentManager().findFragmentById(R.id.headlines);
        ActionMode mode = ReflectionHelpers.getField(headlines, "mMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }
}
