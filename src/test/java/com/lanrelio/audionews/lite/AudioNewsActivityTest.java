/*
 * Drives the lite main screen end to end under Robolectric. Each test resets the database, serves
 * the world and science feeds from a local FeedServer and starts the app through Screen.startApp.
 * Actions go through menu items, feed-row taps, action-mode items and intents, and Screen.idle
 * lets background work and the looper settle before checks. Results are read from three places:
 * the screen's texts, the headlines fragment's own list data, and the database through NewsHelper.
 * The action mode is read reflectively from the fragment's mMode field, and the tour view is found
 * by searching the view tree.
 */
package com.lanrelio.audionews.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdView;
import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.HeadlinesFragment;
import com.lanrelio.audionews.library.HelpActivity;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.audionews.library.utils.ClickableGallery;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioNewsActivityTest {

    private FeedServer server;
    private NewsHelper newsHelper;
    private ActivityController<AudioNewsActivity> controller;
    private AudioNewsActivity activity;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        // Reads the database directly, apart from the screen, to check what was stored.
        newsHelper = new NewsHelper(RuntimeEnvironment.getApplication());
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        controller = Screen.startApp();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startShowsTheFeedsInUseRefreshedOnFirstRunThenTheTour() {
        // On first run the screen shows switcher child 1 with both feeds and their headlines, and
        // the world feed is stored with three articles.
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.main_switcher);
        assertEquals(1, switcher.getDisplayedChild());
        List<String> texts = screenTexts();
        assertTrue(texts.contains("World Report"));
        assertTrue(texts.contains("Harbour bridge reopens after repairs"));
        assertTrue(texts.contains("Science Notes"));
        assertTrue(texts.contains("A comet will be visible next week"));
        assertEquals(3, usedFeed("World Report").getArticleCount());

        // The tour points at the first feed when the screen comes back, until a row is tapped.
        controller.pause().resume();
        Screen.idle();
        ShowcaseView tour = findTour();
        assertNotNull(tour);
        assertTrue(tour.isShown());
        // Tapping a feed row hides the tour, and it stays hidden after the next resume.
        clickFeedRow(0);
        assertFalse(tour.isShown());
        controller.pause().resume();
        assertFalse(findTour().isShown());
    }

    @Test
    public void addsAFeedSentAsViewOrSend() {
        // put returns the URL the new feed is served at; a VIEW intent for it adds the feed,
        // toasts "Extra Feed added" and stores it.
        String url = server.put("/extra/feed.xml", FeedServer.rss("Extra Feed", "First extra story"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Screen.idle();
        assertTrue(screenTexts().contains("Extra Feed"));
        assertEquals("Extra Feed added", ShadowToast.getTextOfLatestToast());
        assertTrue(newsHelper.isFeedAdded(url));

        String sent = server.put("/shared/rss", FeedServer.rss("Shared Feed", "A shared story"));
        // A text/plain SEND carrying a URL in EXTRA_TEXT adds a feed too; text that is not a URL
        // gives the invalid_intent_receive toast.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sent));
        Screen.idle();
        assertTrue(listedTitles().contains("Shared Feed"));

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "not a url"));
        Screen.idle();
        assertEquals(activity.getString(R.string.invalid_intent_receive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshesAndRemovesFeeds() throws Exception {
        // The served world file is replaced, so the refresh menu item brings in the new headline.
        server.put("/world.xml", FeedServer.rss("World Report", "Breaking: a new story"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Screen.idle();
        assertTrue(screenTexts().contains("Breaking: a new story"));

        server.put("/science.xml", FeedServer.rss("Science Notes", "Fresh science"));
        // Selecting the science row opens the feeds' action mode, and its refresh action fetches
        // that feed, whose first article becomes the new one.
        clickFeedRow(1);
        feedAction(R.id.feed_cab_action_refresh);
        Screen.idle();
        assertEquals("Fresh science", listed("Science Notes").getArticle(0).getTitle());

        clickFeedRow(0);
        // Deleting the world feed removes it from the list and from the used feeds in the
        // database, leaving one.
        feedAction(R.id.feed_cab_action_delete);
        Screen.idle();
        assertFalse(listedTitles().contains("World Report"));
        assertEquals(1, newsHelper.getFeedsByUsedFlag(true).size());

        long scienceId = usedFeed("Science Notes").getId();
        // This ACTION_REMOVE_FEED comes from the library's AudioNewsActivity, not the lite one; it
        // removes the last used feed and empties the list.
        controller.newIntent(new Intent(com.lanrelio.audionews.library.AudioNewsActivity.ACTION_REMOVE_FEED)
                .putExtra(com.lanrelio.audionews.library.AudioNewsActivity.EXTRA_FEED_ID, scienceId));
        Screen.idle();
        assertTrue(newsHelper.getFeedsByUsedFlag(true).isEmpty());
        assertTrue(listedTitles().isEmpty());
    }

    @Test
    public void playsTheHeadlinesShowingThePlayingOneAndMarksThemPlayed() {
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        // Only the queued service starts are delivered, without idling, so the playing state can
        // be checked before any utterance completes.
        Screen.deliverStartedServices();
        // The list's own copy: marking the played articles in the database runs meanwhile.
        INewsFeed world = listed("World Report");
        assertEquals(HeadlinesFragment.FeedState.PLAYING, headlines().getFeedState(world.getId()));
        assertEquals(world.getArticle(0).getId(), headlines().getCurrentPlayingItemId());

        Screen.idle();
        List<String> spoken = spoken();
        // Five utterances in all. Each joins the feed intro, the article number, the title and the
        // body, with no space after the title and ".. " at the end.
        assertEquals(5, spoken.size());
        assertEquals("News from World Report. Article 1. Harbour bridge reopens after repairs.The harbour bridge reopened"
                + " on Thursday after six months of repairs. Traffic is expected to return to normal by the weekend.. ",
                spoken.get(0));
        assertTrue(spoken.get(3).startsWith("News from Science Notes. Article 1. A comet will be visible next week."));
        // Every article of every used feed is marked as played in the database.
        for (INewsFeed feed : newsHelper.getFeedsByUsedFlag(true)) {
            for (INewsArticle article : feed.getArticles()) {
                assertTrue(article.isMarkedAsPlay());
            }
        }

        // All played: play again reads them again, and the selected feed alone on its own.
        shadowOf(activity).clickMenuItem(R.id.menu_play_again);
        Screen.idle();
        // Play again speaks all five headlines once more, 10 in all.
        assertEquals(10, spoken().size());
        clickFeedRow(1);
        feedAction(R.id.feed_cab_action_play);
        Screen.idle();
        // Playing only the selected science feed adds its two articles; index 10 is its intro.
        assertEquals(12, spoken().size());
        assertTrue(spoken().get(10).startsWith("News from Science Notes."));
    }

    @Test
    public void marksTickedArticlesUnread() {
        INewsFeed world = usedFeed("World Report");
        INewsArticle article = world.getArticle(1);
        // The second world article is marked read in the database, then ACTION_RELOAD_FEEDS makes
        // the list show that mark.
        newsHelper.updateArticleReadMark(article.getId(), true);
        controller.newIntent(new Intent(com.lanrelio.audionews.library.AudioNewsActivity.ACTION_RELOAD_FEEDS));
        Screen.idle();

        ClickableGallery gallery = (ClickableGallery) feedRow(0).findViewById(R.id.articles_gallery);
        View thumbnail = gallery.getChildAt(1);
        // Long-clicking the second thumbnail in the first row's gallery opens the articles' action
        // mode, whose mark-unread item clears the read mark.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, thumbnail, 1, article.getId());
        feedAction(R.id.articles_cab_action_mark_unread);
        Screen.idle();
        assertFalse(newsHelper.getArticle(article.getId()).isMarkedAsRead());
    }

    @Test
    public void opensHelpAndSettingsAndShowsTheBanner() {
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // Help opens HelpActivity, whose first text starts with the app's description.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(Screen.texts(helpScreen.getWindow().getDecorView()).get(0).startsWith("AudioNews Lite reads the news"));

        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        Activity settingsScreen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(Screen.texts(settingsScreen.getWindow().getDecorView()).contains("Night mode"));

        // The ad container holds an AdView as its first child and it is visible.
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.ad_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertTrue(ads.getChildAt(0).isShown());
    }

    private List<String> screenTexts() {
        return Screen.texts(activity.getWindow().getDecorView());
    }

    private HeadlinesFragment headlines() {
        return (HeadlinesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.headlines);
    }

    /** The titles of the feeds in the main list. */
    private List<String> listedTitles() {
        // Taken from the fragment's data, so it shows what the list holds rather than what is
        // stored.
        List<String> titles = new java.util.ArrayList<>();
        for (INewsFeed feed : headlines().getData()) {
            titles.add(feed.getTitle());
        }
        return titles;
    }

    private INewsFeed listed(String title) {
        for (INewsFeed feed : headlines().getData()) {
            if (feed.getTitle().equals(title)) {
                return feed;
            }
        }
        // Null when no listed feed has that title.
        return null;
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private INewsFeed usedFeed(String title) {
        for (INewsFeed feed : newsHelper.getFeedsByUsedFlag(true)) {
            if (feed.getTitle().equals(title)) {
                return feed;
            }
        }
        // Null when no used feed in the database has that title.
        return null;
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private View feedRow(int position) {
        // position is a child index among the rows laid out, which matches the list position while
        // the first row is on screen.
        return list().getChildAt(position);
    }

    /** A tap on a feed row (its header). */
    private void clickFeedRow(int position) {
        // The tap goes to the row's header view, then idles so the action mode and any fetch
        // settle.
        feedRow(position).findViewById(R.id.feed_container_header).performClick();
        Screen.idle();
    }

    /** An item of the feeds' or articles' action mode. */
    private void feedAction(int itemId) {
        ActionMode mode = ReflectionHelpers.getField(headlines(), "mMode");
        // performIdentifierAction must return true, so the item exists in the current mode's menu
        // and was handled.
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }

    private ShowcaseView findTour() {
        return findTour(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree that returns the first ShowcaseView found, or null.
     */
    private static ShowcaseView findTour(View view) {
        if (view instanceof ShowcaseView) {
            return (ShowcaseView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = findTour(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
