/*
 * Runs the reader sign-in from the catalog through OpenIdAuthActivity and back. A local
 * FeedServicesServer answers the sign-in, token and export requests. `setUp` points the reader
 * preferences at that server and opens the catalog. `signIn` taps a reader row and builds the
 * sign-in activity from the intent that the tap started. `load` makes the HTTP request a WebView
 * would make, and `returnResult` hands the finished activity's result back to the catalog. Three
 * endings are checked: a code in the redirect exchanged for a token, an export downloaded with the
 * page's cookie, and an access_token cookie that ends the sign-in.
 */
package com.lanrelio.audionews.library.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.addfeed.AddFeedActivity;
import com.lanrelio.audionews.library.addfeed.AddFeedFragment;
import com.lanrelio.audionews.library.addfeed.FeedStaggeredGridFragment;
import com.lanrelio.audionews.library.db.ArticlesDB;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.stubs.FeedServicesServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Syncing a reader account from the catalog's reader rows: the sign-in screen, where the test plays
 * only the WebView's part, then the import of the subscriptions from the stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenIdAuthActivityTest {

    private FeedServicesServer services;
    private NewsHelper newsHelper;
    private AddFeedActivity catalog;
    private Intent signIn;
    private OpenIdAuthActivity auth;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        services = new FeedServicesServer(new File("src/test/resources/feeds"), 0);
        // The sign-in and export keys take the reader's id as a suffix (1, 2, 3). The token
        // address is a format string whose %1$s takes the code. The redirect_uri and state match
        // the redirect addresses the tests pass to `onPageFinished`.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreferences.PREF_READER_SIGNIN_URL + 1,
                        services.url("/auth?redirect_uri=http%3A%2F%2Flocalhost&state=state_feedly_authentication"))
                .putString(AppPreferences.PREF_FEEDLY_TOKEN_URL, services.url("/token?code=%1$s"))
                .putString(AppPreferences.PREF_READER_EXPORT_URL + 1, services.url("/opml"))
                .putString(AppPreferences.PREF_READER_SIGNIN_URL + 2, services.url("/signin"))
                .putString(AppPreferences.PREF_READER_SIGNIN_URL + 3, services.url("/signin")).commit();
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        // Opened on the social topic, whose list holds the reader rows that `signIn` taps.
        catalog = Robolectric.buildActivity(AddFeedActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddFeedActivity.class).putExtra(AddFeedFragment.EXTRA_TOPIC, INewsFeed.TOPIC_SOCIAL)).setup().get();
        Screen.idle();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void feedlyCodeIsExchangedForATokenAndTheSubscriptionsShowUnderFeedly() throws Exception {
        // Refused at the sign-in: the sync fails, and the row can be tapped again.
        signIn(ArticlesDB.FEEDLY_ID);
        // The redirect reports an error in place of a code, so the sign-in screen finishes with a
        // failure.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "http://localhost/?state=state_feedly_authentication&error=access_denied");
        returnResult();
        assertEquals(catalog.getString(R.string.on_reader_sync_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(newsHelper.getFeedsByTopic(INewsFeed.TOPIC_FEEDLY).isEmpty());

        signIn(ArticlesDB.FEEDLY_ID);
        // `load` returns the Location the sign-in address answers with, which carries the code and
        // state. That address is handed to `onPageFinished` as though the WebView had reached it.
        String redirect = load(signIn.getDataString());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        returnResult();
        // The imported subscriptions are stored under the first reader's topic, and the catalog
        // shows them once the result is handled.
        assertEquals(2, newsHelper.getFeedsByTopic(INewsFeed.TOPIC_FEEDLY).size());
        assertTrue(Screen.texts(catalog.getWindow().getDecorView()).contains("World Report"));
    }

    @Test
    public void cookieReaderExportDownloadImportsTheFeeds() throws Exception {
        // A session that the reader does not know: the export is refused, the sync fails.
        signIn(ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID);
        // The download is made with a cookie the server does not know, so the export is refused.
        CookieManager.getInstance().setCookie(signIn.getDataString(), "session=expired");
        downloadExport();
        // A refused export shows `open_file_error`, not the sync-failure toast seen in the first
        // test.
        assertEquals(catalog.getString(R.string.open_file_error), ShadowToast.getTextOfLatestToast());
        assertTrue(newsHelper.getFeedsByTopic(INewsFeed.TOPIC_NEWSBLUR).isEmpty());

        signIn(ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID);
        String page = load(signIn.getDataString());
        // A page with neither a code nor a token leaves the screen open, waiting for the download.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        assertFalse(auth.isFinishing());
        downloadExport();
        assertEquals(2, newsHelper.getFeedsByTopic(INewsFeed.TOPIC_NEWSBLUR).size());
        assertTrue(Screen.texts(catalog.getWindow().getDecorView()).contains("Science Notes"));
    }

    @Test
    public void aTokenCookieEndsTheSignInWhereverItComes() throws Exception {
        signIn(ArticlesDB.DIGG_READER_ID);
        String page = load(signIn.getDataString());
        // The token cookie is set on the page's own address before the page finishes. Finishing
        // there ends the sign-in and returns the token.
        CookieManager.getInstance().setCookie(page, "access_token=digg-token");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        assertTrue(auth.isFinishing());
        assertEquals("digg-token", shadowOf(auth).getResultIntent().getStringExtra(OpenIdAuthActivity.EXTRA_TOKEN));
    }

    /** Taps the reader's row of the catalog; the sign-in screen opens on the reader's address. */
    private void signIn(long feedId) {
        ListView list = ((ListFragment) catalog.getSupportFragmentManager()
                .findFragmentByTag(FeedStaggeredGridFragment.TAG)).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == feedId) {
                // `performItemClick` needs the row's view. ListView keeps children only for
                // visible rows, so the child index is the position minus the first visible
                // position.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, feedId);
            }
        }
        // Reading the recorded start removes it, so each `signIn` call sees the start its own tap
        // made.
        signIn = shadowOf(catalog).getNextStartedActivityForResult().intent;
        assertEquals(new AppPreferences(catalog).getReaderSignInUrl(feedId), signIn.getDataString());
        auth = Robolectric.buildActivity(OpenIdAuthActivity.class, signIn).setup().get();
        webView = (WebView) auth.findViewById(R.id.act_open_id_webview);
        assertEquals(signIn.getDataString(), shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The WebView's part of loading a page: keeps its cookie, and gives the address it sends on
     * to, or its own.
     */
    private static String load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be returned as the next address.
        connection.setInstanceFollowRedirects(false);
        // Sends the request; the headers can be read only after this.
        connection.getResponseCode();
        if (connection.getHeaderField("Set-Cookie") != null) {
            // Stored under the requested address, as a WebView would keep the cookie of the page
            // it loaded.
            CookieManager.getInstance().setCookie(url, connection.getHeaderField("Set-Cookie"));
        }
        String location = connection.getHeaderField("Location");
        return location != null ? location : url;
    }

    /** The WebView's part: the page starts the download of the export; then the result. */
    private void downloadExport() {
        // The arguments follow DownloadListener's order: address, user agent, content disposition,
        // MIME type and length. A length of -1 means unknown.
        shadowOf(webView).getDownloadListener().onDownloadStart(services.url("/opml"), "WebView",
                "attachment; filename=subscriptions.opml", "text/xml", -1);
        returnResult();
    }

    /** The system's part: the finished sign-in screen's result goes back to the catalog. */
    private void returnResult() {
        // The first idle lets work the sign-in screen posted run until it finishes. The second
        // lets the catalog handle the result before the test's checks.
        Screen.idle();
        assertTrue(auth.isFinishing());
        // The result is matched to the request by the intent that started the sign-in screen.
        shadowOf(catalog).receiveResult(signIn, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        Screen.idle();
    }
}
