package com.lanrelio.audionews.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.utils.ClickableGallery;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SingleArticleActivityTest {

    private static final String BRIDGE_URL = "http://127.0.0.1/articles/bridge.html";

    /**
     * The article's paragraphs, as NewsBodyExtractor keeps them: prose that ends a sentence with
     * "this." is no script, and the short closing one counts the longer one before it.
     */
    private static final List<String> BODY = Arrays.asList(
            "The harbour bridge reopened on Thursday after six months of repairs, and the first buses crossed it shortly after dawn while crowds on both banks of the river cheered and waved at the drivers.",
            "Engineers replaced the cables and the deck joints this year.",
            "Nobody at the port expected this. The bridge was first closed in spring, when a lorry struck one of its towers.",
            "The customs shed is on Quay Street, next to the ferry office.");

    /** The page's text as extract() gives it: the menu, the title, the article and a script line. */
    private static final String[] PAGE = {"Home", "World Report", BODY.get(0), BODY.get(1),
            "window.scrollTo(0, 0); document.title = 'World Report';", BODY.get(2), BODY.get(3), "Share"};

    private FeedServer server;
    private NewsHelper newsHelper;
    private AudioNewsActivity main;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        server.put("/science.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Science Notes</title><language>en</language><item><title>A note without a page</title>"
                + "<description>Only this.</description></item></channel></rss>");
        main = Screen.startApp().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void showsTheExtractedBodyReadsItAloudAndMarksItRead() {
        SingleArticleActivity screen = openArticle();
        WebView page = (WebView) screen.findViewById(R.id.webview);
        assertEquals(BRIDGE_URL, shadowOf(page).getLastLoadedUrl());
        Screen.finishPage(page, PAGE);
        Screen.idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("function extract()"));

        // The text page (HtmlHelper) holds the article without the script line, and is read aloud.
        String shown = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String paragraph : BODY) {
            assertTrue(shown.contains(paragraph));
        }
        assertFalse(shown.contains("window"));
        assertEquals(BODY, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        INewsArticle stored = newsHelper.getArticle(gallery(0).getItemIdAtPosition(0));
        assertEquals(BODY, stored.getParagraphs());
        assertTrue(stored.isMarkedAsRead());

        // The main list shows it read and downloaded.
        View thumbnail = gallery(0).getChildAt(0);
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.gallery_art_img_read_mark).getVisibility());
        assertEquals(View.VISIBLE, thumbnail.findViewById(R.id.gallery_art_img_downloaded).getVisibility());

        // An article without an address opens nothing and says why.
        gallery(1).performItemClick(gallery(1).getChildAt(0), 0, gallery(1).getItemIdAtPosition(0));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.article_null_url),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cancelsRefreshesSharesSwitchesViewAndTextSizeAndGoesDark() {
        SingleArticleActivity screen = openArticle();
        WebView page = (WebView) screen.findViewById(R.id.webview);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar_container)).getMenu();

        // Cancel while the page loads; refresh loads it again.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        assertEquals(screen.getString(R.string.btn_cancel), menu.findItem(R.id.menu_refresh).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue(screen.findViewById(R.id.webview_empty).isShown());
        assertEquals(screen.getString(R.string.action_refresh), menu.findItem(R.id.menu_refresh).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(BRIDGE_URL, shadowOf(page).getLastLoadedUrl());
        assertEquals(screen.getString(R.string.btn_cancel), menu.findItem(R.id.menu_refresh).getTitle().toString());
        Screen.finishPage(page, PAGE);
        Screen.idle();
        ShadowWebView.LoadDataWithBaseURL textPage = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(textPage.data.contains(BODY.get(2)));

        // Share: the chosen app gets the article's address.
        menu.performIdentifierAction(R.id.menu_share, 0);
        menu.findItem(R.id.menu_share).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.share_article, BRIDGE_URL), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Text size.
        menu.performIdentifierAction(R.id.menu_font_size_larger, 0);
        assertEquals(150, page.getSettings().getTextZoom());

        // The original page, once confirmed, with its images; off again shows the stored text.
        menu.performIdentifierAction(R.id.menu_show_original_webpage, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(BRIDGE_URL, shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getBlockNetworkImage());
        Screen.finishPage(page, PAGE);
        Screen.idle();
        assertSame(textPage, shadowOf(page).getLastLoadDataWithBaseURL());
        menu.performIdentifierAction(R.id.menu_show_original_webpage, 0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(BODY.get(0)));

        // Night mode: the screen starts again, dark, with the stored text at once.
        menu.performIdentifierAction(R.id.menu_night_mode, 0);
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        SingleArticleActivity dark = Robolectric.buildActivity(SingleArticleActivity.class, restart).setup().get();
        WebView darkPage = (WebView) dark.findViewById(R.id.webview);
        assertEquals(dark.getResources().getColor(R.color.background_material_dark), shadowOf(darkPage).getBackgroundColor());
        assertTrue(shadowOf(darkPage).getLastLoadDataWithBaseURL().data.contains("<body style=\"color:#FFFFFF;\">"));
    }

    private ClickableGallery gallery(int feedRow) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        return (ClickableGallery) list.getChildAt(feedRow).findViewById(R.id.articles_gallery);
    }

    /** Taps the first article's thumbnail and opens the screen that the main screen starts. */
    private SingleArticleActivity openArticle() {
        ClickableGallery gallery = gallery(0);
        gallery.performItemClick(gallery.getChildAt(0), 0, gallery.getItemIdAtPosition(0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleArticleActivity.class.getName(), started.getComponent().getClassName());
        SingleArticleActivity screen = Robolectric.buildActivity(SingleArticleActivity.class, started).setup().get();
        Screen.idle();
        return screen;
    }
}
