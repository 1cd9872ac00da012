/*
 * Runs the app's main news screen. A background load fills a retained HeadlinesFragment with feeds
 * from NewsHelper, and feeds are turned into PlayerService items for text-to-speech playback.
 * Per-feed AsyncTasks add, refresh, remove, download article bodies and mark items as played. Each
 * task map holds at most one unfinished task per URL or id, and each finished task removes its own
 * entry and recomputes the action-bar spinner. Intents from other apps, local broadcasts and
 * voice-command actions all pass through onNewIntent and handleIntent. onCreate registers the
 * receivers and starts loading, onDataLoaded then handles the pending intent and sets
 * mIsDataLoaded, which restore() checks before replaying voice commands, and onDestroy unregisters
 * the receivers and cancels every task.
 */
package com.lanrelio.audionews.library;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanrelio.audionews.library.addfeed.AddFeedActivity;
import com.lanrelio.audionews.library.article.ArticleActivity;
import com.lanrelio.audionews.library.article.ArticleFragment;
import com.lanrelio.audionews.library.article.UnattachableArticleFragment;
import com.lanrelio.audionews.library.datasync.DataSyncIntentService;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsArticle;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.player.NewsPlayerService;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.library.ttsplayer.PlayerService;
import com.lanrelio.library.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Playback state such as paragraphs, mArticle, clearOnPlayerStop, newsHelper and appPrefs is not
 * declared here, so it is inherited from ArticleActivity. The headlines list reports taps and
 * selections back through the OnHeadlineSelectedListener callbacks implemented below.
 */
public class AudioNewsActivity extends ArticleActivity implements HeadlinesFragment.OnHeadlineSelectedListener {

    /**
     * onActivityResult matches this request code to recognise the answer from the text-to-speech
     * data check started by checkVoiceData.
     */
    private static final int TTS_DATA_CHECK_REQ_CODE = 0;
    /**
     * ACTION_ADD_FEED reads either EXTRA_FEED_ID or a single EXTRA_FEED_URL string, while
     * ACTION_REMOVE_FEED reads either EXTRA_FEED_ID or a string array under the same URL key.
     */
    public static final String ACTION_ADD_FEED = "ADD_FEED";
    public static final String ACTION_REMOVE_FEED = "REMOVE_FEED";
    public static final String ACTION_TTS_UNAVAILABLE = "com.lanrelio.audionews.library.action.tts_unavailable";
    public static final String ACTION_UPDATE_ARTICLE = "com.lanrelio.audionews.library.action.update_article";
    public static final String ACTION_RELOAD = "com.lanrelio.audionews.library.action.vc_reload";
    public static final String ACTION_UP = "com.lanrelio.audionews.library.action.vc_up";
    public static final String ACTION_READ_MORE = "com.lanrelio.audionews.library.action.vc_read_more";
    public static final String ACTION_SAVE = "com.lanrelio.audionews.library.action.vc_save";
    public static final String ACTION_RELOAD_FEEDS = "com.lanrelio.audionews.library.action.reload_feeds";
    /**
     * Holds a TextToSpeech LANG_* code. When the extra is missing, the default 0 matches neither
     * LANG_NOT_SUPPORTED (-2) nor LANG_MISSING_DATA (-1), so handleIntent falls through to the
     * full voice-data check.
     */
    public static final String EXTRA_TTS_UNAVAILABLE_ERROR = "com.lanrelio.audionews.library.extra.tts_unavailable_error";
    public static final String EXTRA_FEED_ID = "com.lanrelio.audionews.library.extra.feed_id";
    public static final String EXTRA_FEED_URL = "com.lanrelio.audionews.library.extra.feed_url";
    public static final String EXTRA_ART_ID = "com.lanrelio.audionews.library.extra.art_id";
    private static final String TAG = "AudioNewsActivity";

    private ActionBar actionBar;
    private HeadlinesFragment mHeadlinesFragment;
    /**
     * Set once in onCreate from the visibility of the article view. It decides whether an article
     * is shown in the embedded pane or in a separate activity, and whether the action-bar spinner
     * belongs to the base class or to the refresh menu item.
     */
    private boolean mIsDualPane = false;
    private LoadDataAsyncTask loadDataAsyncTask;
    private DownloadAsyncTask downloadAsyncTask;
    /**
     * Keyed by the exact URL string, so two spellings of one feed URL can each start a task.
     * Entries are removed by the task's own onPostExecute, or by cancelAddTask because a cancelled
     * AsyncTask never reaches onPostExecute.
     */
    private final Map<String, AddAsyncTask> mapAddTask = new HashMap<>();
    /**
     * Keyed by feed id. Unlike the add and refresh tasks, a finished remove task leaves its entry
     * in place, and startRemoveTask simply replaces it because its status is FINISHED.
     */
    private final LongSparseArray<RemoveAsyncTask> mapRemoveTask = new LongSparseArray<>();
    private final LongSparseArray<RefreshAsyncTask> mapRefreshTask = new LongSparseArray<>();
    /**
     * Article-play marks are keyed by article id and feed-play marks by feed id. While a task for
     * a key is still running, a new mark request for that key is dropped, even when it carries the
     * opposite value.
     */
    private final LongSparseArray<MarkPlayArticleAsyncTask> mapMarkPlayArticleTask = new LongSparseArray<>();
    private final LongSparseArray<MarkPlayFeedAsyncTask> mapMarkPlayFeedTask = new LongSparseArray<>();
    private LocalNetworkReceiver receiver;
    /**
     * Cached connectivity that isOnline() reads. It is refreshed only in onStart and when the
     * connectivity broadcast arrives, so between those points it may not match the real network.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    /**
     * Set when the device goes offline on the single-pane layout, and cleared in onDataLoaded.
     * restore() reloads all feeds when this is set and nothing is playing.
     */
    private boolean isDataOutOfSync = false;
    /**
     * Stays false until onDataLoaded has run, so restore() does not replay a voice-command action
     * from getIntent() before the feeds it looks up exist.
     */
    private boolean mIsDataLoaded = false;

    /**
     * Local broadcasts are routed through onNewIntent, so a reload or article-update broadcast
     * also replaces the activity's current intent through setIntent.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioNewsActivity.this.onNewIntent(intent);
        }
    };

    private class LocalNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "LocalNetworkReceiver receive a connectivity change!");
            // The connectivity flags are recomputed before the offline test. This receiver only
            // ever sets isDataOutOfSync and never clears it.
            updateConnectedFlags();
            if (!isOnline() && !mIsDualPane)
                isDataOutOfSync = true;
        }
    }

    /**
     * Default preferences are written before super.onCreate, so reads through appPrefs already see
     * them. The action bar stays hidden until onDataLoaded switches away from the first
     * ViewSwitcher child.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "OnCreate Task ID:" + getTaskId());

        // We have to set default values if it is the first time this app run
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // This is the base class overload that also takes the content layout.
        super.onCreate(savedInstanceState, R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_container);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.hide();

        // The retained fragment survives configuration changes together with its feed list, so a
        // rotation takes the onDataLoaded branch below instead of reloading from the database.
        mHeadlinesFragment = HeadlinesFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        View articleView = findViewById(R.id.article);
        mIsDualPane = (articleView != null && articleView.getVisibility() == View.VISIBLE);
        clearOnPlayerStop = true;
        checkBlueetoothSettingsOnStart = true;

        // Register LocalNetworkReceiver
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new LocalNetworkReceiver();
        // The registration is paired with unregisterReceiver in onDestroy. The null check there
        // covers an early failure in this method.
        this.registerReceiver(receiver, filter);

        // Register an LocalReceiver to be run in the main activity thread
        IntentFilter localFilterReload = new IntentFilter(ACTION_RELOAD_FEEDS);
        // Both actions are delivered to the same receiver instance, so the single
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, localFilterReload);
        IntentFilter localFilterUpdateArt = new IntentFilter(ACTION_UPDATE_ARTICLE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, localFilterUpdateArt);

        if (mHeadlinesFragment.isEmpty()) {
            loadDataAsyncTask = new LoadDataAsyncTask(newsHelper);
            // Start lengthy operation in a background thread
            loadDataAsyncTask.execute();
        } else {
            // The data is retained by the fragment, so show it now
            onDataLoaded();
        }
    }

    /**
     * Runs on the UI thread, either from LoadDataAsyncTask.onPostExecute or directly from onCreate
     * when the fragment already holds data. It also runs again after every ACTION_RELOAD_FEEDS
     * load.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDataLoaded() {
        isDataOutOfSync = false;

        List<INewsFeed> dataList = mHeadlinesFragment.getData();
        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.main_switcher);

        // Only the first load switches the ViewSwitcher and shows the action bar. Later reloads
        // find child 1 already displayed and leave the bar as it is.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.show();
        }

        // The first-run value is read before the preference is cleared, so the automatic refresh
        // further down still sees that this is the first run.
        boolean isFirstTime = appPrefs.isFirstTimeRun();
        if (isFirstTime)
            appPrefs.add(AppPreferences.PREF_FIRST_TIME, false);

        // The launching intent is handled only once the feed list has data, so, for example,
        // ACTION_REMOVE_FEED can find the feeds it names. Data retained across a rotation comes
        // with no load task, and with an intent that the screen before it has handled already.
        if (loadDataAsyncTask != null)
            handleIntent(getIntent());

        // From now on the restored voice commands can be handled
        mIsDataLoaded = true;

        if (dataList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_first_feed), Toast.LENGTH_LONG).show();
        } else {
            if (isFirstTime) {
                // On the first run only feeds without articles are refreshed. For example, feeds
                // with 0, 5 and 0 articles lead to two refresh tasks. onFeedRefresh shows a toast
                // instead when the device is offline.
                List<INewsFeed> feedsToRefresh = new ArrayList<>();
                for (INewsFeed feed : dataList) {
                    if (feed.getArticleCount() == 0)
                        feedsToRefresh.add(feed);
                }
                onFeedRefresh(feedsToRefresh);
            }
        }
    }

    /**
     * Every background task is cancelled and both receivers are unregistered before the base class
     * is torn down, so no task callback can reach a destroyed fragment through the task maps.
     */
    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy Task ID:" + getTaskId());

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        // Cancelling the load task stops onDataLoaded from running later, because a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute.
        if (loadDataAsyncTask != null && !loadDataAsyncTask.isCancelled()) {
            loadDataAsyncTask.cancel(true);
            loadDataAsyncTask = null;
        }
        cancelAllAddTasks();
        cancelAllRefreshTasks();
        cancelAllDownloadTasks();
        cancelAllRemoveTasks();
        cancelAllMarkPlayTasks();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each branch acts first, and then the item is always passed to the base class, whose return
     * value becomes the result. Only the refresh branch can return early, and only when no article
     * is shown in the dual pane.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_play) {
            // Resume the displayed article in the dual pane
            if (mIsDualPane && !isPlaying() && paragraphs != null && !paragraphs.isEmpty())
                togglePlayback();
            else {
                // Start playing the all articles
                List<INewsFeed> dataList = mHeadlinesFragment.getData();
                // Passing false skips articles already marked as played. If that leaves nothing to
                // play, onFeedPlay retries once with played articles included.
                onFeedPlay(dataList, 0, false);
            }
        } else if (itemId == R.id.menu_play_again) {
            // Start playing the all articles
            List<INewsFeed> dataList = mHeadlinesFragment.getData();
            // Passing true replays every article and also starts a task that marks each feed as
            // played.
            onFeedPlay(dataList, 0, true);
        } else if (itemId == R.id.menu_refresh) {
            // When the dual pane shows an article, the refresh item falls through to the base
            // class instead of refreshing feeds.
            if (!mIsDualPane || mArticle == null) {
                List<INewsFeed> dataList = mHeadlinesFragment.getData();
                onFeedRefresh(dataList);
                return result;
            }
        } else if (itemId == R.id.menu_download) {
            // Start downloading the all articles
            List<INewsFeed> dataList = mHeadlinesFragment.getData();
            onFeedDownload(dataList);
        } else if (itemId == R.id.menu_manage_feeds) {
            onShowGallery();
        } else if (itemId == R.id.menu_help) {
            Intent startActivityIntent = new Intent(this, HelpActivity.class);
            startActivity(startActivityIntent);
        }
        // The base activity also gets the item
        result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The hardware search key opens the add-feed screen instead of any search.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent startActivityIntent = new Intent(this, AddFeedActivity.class);
            startActivity(startActivityIntent);
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // The base class gets the play key first. Only when it does not handle the key does
            // playback of every feed start from position 0.
            boolean handled = super.onKeyDown(keyCode, event);
            if (!handled && mHeadlinesFragment != null)
                onFeedPlay(mHeadlinesFragment.getData(), 0, false);
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    /**
     * setIntent runs first so that restore() and later getIntent() calls see the new action.
     * Voice-command actions and broadcasts arrive here as well.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
        String strAction = intent.getAction();
        if (ACTION_RELOAD_FEEDS.equals(strAction)) {
            // A reload starts only when no load task is running. Playback is stopped first because
            // the loaded list replaces the feeds the current playlist was built from.
            if (loadDataAsyncTask == null || loadDataAsyncTask.isCancelled() || loadDataAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                stop();
                loadDataAsyncTask = new LoadDataAsyncTask(newsHelper);
                loadDataAsyncTask.execute();
            } else
                Log.d(TAG, "Do nothing on ACTION_RELOAD_FEEDS cause loadDataAsyncTask is already running");
        }
    }

    /**
     * Dispatches on the intent action, and a null intent is ignored. The same intent can be
     * handled twice, once from onDataLoaded and once from onNewIntent, so each branch relies on
     * its task map to drop duplicate starts.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String strAction = intent.getAction();
            Log.d(TAG, "handleIntent action:" + strAction + " receive!");
            if (ACTION_TTS_UNAVAILABLE.equals(strAction)) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(PlayerService.NOTIFICATION_ID);
                int error = intent.getIntExtra(EXTRA_TTS_UNAVAILABLE_ERROR, 0);
                switch (error) {
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        Intent startActivityIntent = new Intent(this, PreferencesActivity.class);
                        startActivity(startActivityIntent);
                        Toast.makeText(getApplicationContext(), getString(R.string.tts_lang_not_supported), Toast.LENGTH_SHORT).show();
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                        // force=true shows the install dialog even when the user ticked the box
                        // not to see it again.
                        askAndInstallMissingTTSData(true);
                        break;
                    default:
                        checkVoiceData();
                        break;
                }
            } else if (Intent.ACTION_VIEW.equals(strAction) || Intent.ACTION_SEND.equals(strAction)) {
                // ACTION_VIEW carries the URL as the intent data, and ACTION_SEND carries it as
                // the shared text. Either must pass URLUtil.isValidUrl before anything else
                // happens.
                String strUrl = null;
                if (Intent.ACTION_VIEW.equals(strAction)) {
                    strUrl = intent.getDataString();
                } else if (Intent.ACTION_SEND.equals(strAction)) {
                    strUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                }

                if (strUrl == null || !URLUtil.isValidUrl(strUrl)) {
                    Log.w(TAG, "INVALID/Null ACTION_VIEW OR ACTION_SEND extra URL argument receive!");
                    Toast.makeText(this, R.string.invalid_intent_receive, Toast.LENGTH_SHORT).show();
                } else {
                    String mimeType = intent.getType();
                    Log.d(TAG, "ACTION_VIEW OR ACTION_SEND extra Content type argument receive. ContentType:" + mimeType + " URL:" + strUrl);
                    // A feed is recognised by its URL or its MIME type and is added with the error
                    // dialog enabled. Any other URL is opened as a single article.
                    if (Utils.isFeedUrl(strUrl) || Utils.isFeedContentType(mimeType)) {
                        // Only network URLs need a connection, so a non-network feed URL can be
                        // added while offline.
                        if (URLUtil.isNetworkUrl(strUrl) && !isOnline())
                            Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                        else
                            startAddTask(strUrl, true);
                    } else {
                        stop();
                        // A transient article is built from the URL alone with id -1, so it is not
                        // tied to any loaded feed.
                        INewsArticle article = new NewsArticle(-1, null, null, 0, null, strUrl, Collections.emptyList(), false, false);
                        onNewsArticleClicked(article, null);
                    }
                }
            } else if (ACTION_ADD_FEED.equals(strAction)) {
                // With a feed id, any pending removal of that feed is cancelled first, and the
                // feed is then refreshed by id. That refresh path also publishes the feed to the
                // list before its articles reload.
                long feedId = intent.getLongExtra(EXTRA_FEED_ID, -1);
                if (feedId >= 0) {
                    cancelRemoveTask(feedId);
                    startRefreshTask(feedId);
                } else {
                    String strUrl = intent.getStringExtra(EXTRA_FEED_URL);
                    if (strUrl == null) {
                        Log.w(TAG, "Unrecognizable intent ACTION_ADD_FEED. Cause: Invalid URL/FEED_ID EXTRA parameter.");
                    } else if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                    } else
                        startAddTask(strUrl, false);
                }
            } else if (ACTION_REMOVE_FEED.equals(strAction)) {
                // Collects the loaded feeds that match either the single id or any of the given
                // URLs, compared case-insensitively. Each match then has its add, refresh and
                // download work cancelled before its remove task starts.
                long feedId = intent.getLongExtra(EXTRA_FEED_ID, -1);
                List<INewsFeed> tempList = new ArrayList<>();
                if (feedId >= 0) {
                    for (INewsFeed feed : mHeadlinesFragment.getData()) {
                        if (feed.getId() == feedId) {
                            tempList.add(feed);
                            break;
                        }
                    }
                } else {
                    String[] iParamFeedUrls = intent.getStringArrayExtra(EXTRA_FEED_URL);
                    if (iParamFeedUrls == null || iParamFeedUrls.length == 0) {
                        Log.w(TAG, "Unrecognizable intent ACTION_REMOVE_FEED. Cause: Invalid URL/FEED_ID EXTRA parameter.");
                        return;
                    } else {
                        for (INewsFeed feed : mHeadlinesFragment.getData()) {
                            for (String iFeedUrl : iParamFeedUrls) {
                                // The break stops scanning the URL array at the first match, so
                                // each feed is added to tempList at most once.
                                if (feed.getURL().equalsIgnoreCase(iFeedUrl)) {
                                    tempList.add(feed);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (tempList.size() > 0) {
                    // Remove the selected Feed(s)
                    for (INewsFeed feed : tempList) {
                        cancelAddTask(feed.getURL());
                        cancelRefreshTask(feed.getId());
                        cancelDownloadTask(feed);
                        startRemoveTask(feed);
                    }
                } else {
                    Log.w(TAG, "Any feed founded to be removed!");
                }
            } else if (ACTION_READ_MORE.equals(strAction)) {
                // These voice actions are forwarded only while the player service is bound. When
                // it is not, restore() can still replay the action from getIntent() after the
                // service binds. Once run, the action is taken off the intent, so that restore()
                // does not run it again.
                if (newsServicePlayerBound && newsServicePlayer != null) {
                    onSpeechCommand(NewsPlayerService.VOICE_COMMAND_READ_MORE);
                    intent.setAction(null);
                }
            } else if (ACTION_UP.equals(strAction)) {
                if (newsServicePlayerBound && newsServicePlayer != null) {
                    onSpeechCommand(NewsPlayerService.VOICE_COMMAND_UP);
                    intent.setAction(null);
                }
            } else if (ACTION_RELOAD.equals(strAction)) {
                if (newsServicePlayerBound && newsServicePlayer != null) {
                    onSpeechCommand(NewsPlayerService.VOICE_COMMAND_RELOAD);
                    intent.setAction(null);
                }
            } else if (ACTION_SAVE.equals(strAction)) {
                if (newsServicePlayerBound && newsServicePlayer != null)
                    onSpeechCommand(NewsPlayerService.VOICE_COMMAND_SAVE);
            } else if (ACTION_UPDATE_ARTICLE.equals(strAction) && mHeadlinesFragment != null) {
                // The updated article travels under the same "article_index" key that
                // startSingleArticleActivity uses to send an article.
                INewsArticle intentArticle = intent.getParcelableExtra("article_index");
                if (intentArticle != null)
                    mHeadlinesFragment.replaceArticle(intentArticle);
            }
        }
    }

    /**
     * Runs after the player service binds. The voice-data check launches the engine's check
     * activity, whose answer arrives in onActivityResult, and restore() then rebuilds the screen
     * from whatever the player is holding.
     */
    @Override
    public void onBind() {
        Log.d(TAG, "onBind!");
        super.onBind();
        // Check if the Android Text-To-Speech engine is in it's correct state
        // i.e. installed or not.
        checkVoiceData();
        restore();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart Task ID:" + getTaskId());
        super.onStart();

        // The connectivity flags are refreshed before restore(), so its reload decision and later
        // isOnline() calls see the current network.
        updateConnectedFlags();
        restore();
    }

    /**
     * Called from both onStart and onBind. When the player holds an item, that item decides what
     * is restored; otherwise a pending out-of-sync state triggers a reload.
     */
    private void restore() {
        PlayerService.PlayerItem item = getCurrentPlayingItem();
        Log.d(TAG, "restore! PlayingItem ID is:" + item);
        if (item != null) {
            // Headline items carry their feed id. Standalone article items carry a negative feed
            // id and are reopened from the database like an article screen after rotation.
            if (item.getFeedId() > -1) {
                onPlaying(item, getVolumeControlStream());
                if (!isPlaying())
                    onStateChange(PlayerService.State.Paused);
            } else {
                // Get the Article and manage like a normal Article Activity Rotation
                INewsArticle article = newsHelper.getArticle(item.getId());
                onNewsArticleClicked(article, null);
            }
            Intent intent = getIntent();
            // A pending read-more, reload or up action from the current intent is replayed only
            // after data is loaded, because those commands search mHeadlinesFragment for the
            // playing feed; then it is taken off the intent, so that it runs once.
            if (mIsDataLoaded && intent != null && ACTION_READ_MORE.equals(intent.getAction())) {
                this.onSpeechCommand(NewsPlayerService.VOICE_COMMAND_READ_MORE);
                intent.setAction(null);
            } else if (mIsDataLoaded && intent != null && ACTION_RELOAD.equals(intent.getAction())) {
                this.onSpeechCommand(NewsPlayerService.VOICE_COMMAND_RELOAD);
                intent.setAction(null);
            } else if (mIsDataLoaded && intent != null && ACTION_UP.equals(intent.getAction())) {
                this.onSpeechCommand(NewsPlayerService.VOICE_COMMAND_UP);
                intent.setAction(null);
            }
        } else if (isDataOutOfSync) {
            // The player controls are hidden, and the reload goes through onNewIntent, so it obeys
            // the same single-load guard as a broadcast reload.
            showPlayerControllers(false);
            Intent reloadIntent = new Intent(this, getClass());
            reloadIntent.setAction(ACTION_RELOAD_FEEDS);
            onNewIntent(reloadIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than CHECK_VOICE_DATA_PASS offers to install voice data. force=false
        // respects the user's choice to hide the dialog.
        if (requestCode == TTS_DATA_CHECK_REQ_CODE) {
            switch (resultCode) {
                case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
                    // Nothing to do if pass
                    break;
                default:
                    askAndInstallMissingTTSData(false);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShowGallery() {
        Intent startActivityIntent = new Intent(this, AddFeedActivity.class);
        startActivity(startActivityIntent);
    }

    /**
     * Connectivity is checked once for the whole list. Each feed then queues all of its articles
     * through the per-feed download guard.
     */
    @Override
    public void onFeedDownload(List<INewsFeed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            if (!isOnline())
                Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            else {
                for (INewsFeed feed : feeds) {
                    onNewsArticlesDownload(feed, feed.getArticles());
                }
            }
        }
    }

    /**
     * Connectivity is checked once for the whole map, and each entry goes through the per-feed
     * overload, which can still reject a feed that is refreshing or empty.
     */
    @Override
    public void onNewsArticlesDownload(Map<INewsFeed, List<INewsArticle>> mapArticles) {
        if (mapArticles != null && !mapArticles.isEmpty()) {
            if (!isOnline())
                Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            else {
                Iterator<Map.Entry<INewsFeed, List<INewsArticle>>> it = mapArticles.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<INewsFeed, List<INewsArticle>> pairs = it.next();
                    onNewsArticlesDownload(pairs.getKey(), pairs.getValue());
                }
            }
        }
    }

    /**
     * For each feed, playback is stopped if any playlist item belongs to it. Its add, refresh and
     * download work is then cancelled before removal starts, so no task can re-add the feed's rows
     * afterwards.
     */
    @Override
    public void onFeedRemoved(List<INewsFeed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            // Remove the selected Feed(s)
            for (INewsFeed feed : feeds) {
                // Stop the playback if it belongs to this feed
                boolean isToStop = false;
                for (PlayerService.PlayerItem item : paragraphs) {
                    if (item.getFeedId() == feed.getId()) {
                        isToStop = true;
                        break;
                    }
                }
                if (isToStop)
                    stop();

                cancelAddTask(feed.getURL());
                cancelRefreshTask(feed.getId());
                cancelDownloadTask(feed);
                startRemoveTask(feed);
            }
        }
    }

    /**
     * Refreshes each feed in turn. Playback is stopped if the playlist includes the feed, because
     * the refresh reloads its articles. Queued downloads for the feed are dropped with a toast,
     * and then one refresh task starts per feed id.
     */
    @Override
    public void onFeedRefresh(List<INewsFeed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            if (!isOnline())
                Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            else {
                // Refresh the selected Feed(s)
                for (INewsFeed feed : feeds) {
                    boolean isToStop = false;
                    for (PlayerService.PlayerItem item : paragraphs) {
                        if (item.getFeedId() == feed.getId()) {
                            isToStop = true;
                            break;
                        }
                    }
                    if (isToStop)
                        stop();

                    // Abort any download task if is associated to this feed
                    if (cancelDownloadTask(feed))
                        Toast.makeText(this, getString(R.string.on_feed_download_cancel, feed.getTitle()), Toast.LENGTH_SHORT).show();

                    // Start the Refresh Task now
                    startRefreshTask(feed);
                }
            }
        }
    }

    /**
     * Wraps a single feed in a list for the list-based overload. The up voice command uses it to
     * play one feed from a chosen position.
     */
    void onFeedPlay(INewsFeed feed, int firstFeedStartingPos, boolean includeMarkAsPlayed) {
        List<INewsFeed> feeds = new ArrayList<>();
        feeds.add(feed);
        onFeedPlay(feeds, firstFeedStartingPos, includeMarkAsPlayed);
    }

    /**
     * Builds one playlist from several feeds. Feeds that are refreshing or have no articles are
     * skipped with a toast. firstFeedStartingPos is handed to readParagraphs unchanged.
     */
    @Override
    public void onFeedPlay(List<INewsFeed> feeds, int firstFeedStartingPos, boolean includeMarkAsPlayed) {
        if (feeds != null && !feeds.isEmpty()) {
            pause(false);
            showPlayerControllers(false);
            // Clearing the displayed article means getAvailableVoiceCommands and the refresh logic
            // then treat the screen as being in headline mode.
            if (mIsDualPane && mArticle != null) {
                // In order to avoid Play mode conflicts exists priority. The ArticleDisplayActivity
                // has an associated Article.
                displayArticle(null, null);
            }

            List<PlayerService.PlayerItem> items = new ArrayList<>();
            for (INewsFeed feed : feeds) {
                RefreshAsyncTask refreshAsyncTask = mapRefreshTask.get(feed.getId());
                if (refreshAsyncTask != null && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_feed_reject_refresh, feed.getTitle()), Toast.LENGTH_SHORT).show();
                } else if (feed.getArticleCount() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_feed_reject_empty, feed.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    // The whole feed is marked as played only on the include-played path.
                    // Otherwise articles are marked one by one in onPlaying as they are spoken.
                    items.addAll(convertFeedToPlayerItems(feed, includeMarkAsPlayed));
                    if (includeMarkAsPlayed)
                        markAsPlay(feed, false);
                }
            }

            // The retry below always passes true, so the recursion goes at most one level deep.
            if (!items.isEmpty()) {
                clearOnPlayerStop = true;
                readParagraphs(items, firstFeedStartingPos);
            } else if(!includeMarkAsPlayed) {
                // Every article was skipped as already played, so retry including the played ones
                onFeedPlay(feeds, firstFeedStartingPos, true);
            }
        }
    }

    /**
     * Only articles currently marked as read are sent to markAsUnRead, so unread ones in the array
     * cost nothing.
     */
    @Override
    public void onNewsArticlesMarkedAsUnread(LongSparseArray<INewsArticle> articles) {
        if (articles != null && articles.size() != 0) {
            for (int i = 0; i < articles.size(); i++) {
                INewsArticle art = articles.valueAt(i);
                if (art.isMarkedAsRead()) {
                    markAsUnRead(art);
                }
            }
        }
    }

    /**
     * Invalid positions are ignored. Otherwise playback stops and the article opens with the
     * feed's language, which the article screen uses for speech.
     */
    @Override
    public void onNewsArticleClicked(INewsFeed rss, int pos) {
        if (rss != null && pos >= 0 && pos < rss.getArticleCount()) {
            stop();
            onNewsArticleClicked(rss.getArticle(pos), rss.getLang());
        }
    }

    /**
     * Ignored unless the feed is the one in PLAYING state. A tap on a different article jumps
     * playback to that article's playlist index, and a tap on the current article does nothing.
     */
    @Override
    public void onNewsArticleSelected(INewsFeed feed, int pos) {
        if (feed != null) {
            HeadlinesFragment.FeedState feedState = mHeadlinesFragment.getFeedState(feed.getId());
            // Handle the ArticleSelected events only if the Feed state is Playing.
            if (feedState == HeadlinesFragment.FeedState.PLAYING && pos >= 0 && pos < feed.getArticleCount()) {
                INewsArticle articleToPlay = feed.getArticle(pos);
                if (articleToPlay.getId() != mHeadlinesFragment.getCurrentPlayingItemId()) {
                    int posToPlay = -1;
                    // A linear search over the playlist. Articles skipped as already played are
                    // not in it, so a tap on one of them only logs a warning.
                    for (int i = 0; i < paragraphs.size(); i++) {
                        PlayerService.PlayerItem item = paragraphs.get(i);
                        if (item.getFeedId() == feed.getId() && item.getId() == articleToPlay.getId()) {
                            posToPlay = i;
                            break;
                        }
                    }
                    if (posToPlay >= 0) {
                        play(posToPlay);
                    } else {
                        Log.w(TAG, "Cannot find the correspondent Playlist position to play News Article ID:" + articleToPlay.getId());
                    }
                }
            }
        }
    }

    /**
     * An article with no URL is reported as an error. Offline without a stored body, a toast is
     * shown instead. Offline with a body, the original-format preference is switched off before
     * the article is displayed.
     */
    private void onNewsArticleClicked(INewsArticle article, String ttsLang) {
        if (article == null || article.getURL() == null || article.getURL().length() == 0) {
            displayErrorMessage(getString(R.string.article_null_url));
            return;
        }

        if (!article.hasBody() && !isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
        } else {
            if (!isOnline()) {
                appPrefs.add(AppPreferences.PREF_ARTICLE_ORIGINAL_PAGE, false);
                if (webpageMenuItem != null)
                    webpageMenuItem.setChecked(false);
            }
            if (mIsDualPane) {
                displayArticle(article, ttsLang);
            } else {
                startSingleArticleActivity(article, ttsLang);
            }
        }
    }

    /**
     * Uses the same guards as onFeedPlay: downloads are refused while the feed is refreshing or
     * when it has no articles.
     */
    void onNewsArticlesDownload(INewsFeed feed, Collection<INewsArticle> articles) {
        if (feed != null && articles != null && !articles.isEmpty()) {
            if (!isOnline())
                Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            else {
                RefreshAsyncTask refreshAsyncTask = mapRefreshTask.get(feed.getId());
                if (refreshAsyncTask != null && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_feed_reject_refresh, feed.getTitle()), Toast.LENGTH_SHORT).show();
                } else if (feed.getArticleCount() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_feed_reject_empty, feed.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    startDownloadTask(feed, articles);
                }
            }
        }
    }

    /**
     * The article goes as a parcelable under "article_index" and its speech language under
     * "article_lang", on the intent supplied by the application object.
     */
    void startSingleArticleActivity(INewsArticle article, String ttsLang) {
        Intent intent = ((MyApp) getApplication()).getSingleArticleActivityIntent();
        intent.putExtra("article_index", article);
        intent.putExtra("article_lang", ttsLang);
        startActivity(intent);
    }

    /**
     * Both change hooks only redraw the headlines list. The mark-play tasks call them after
     * updating in-memory flags.
     */
    @Override
    protected void onArticleDataChanged() {
        mHeadlinesFragment.notifyDataSetChanged();
    }

    protected void onFeedDataChanged() {
        mHeadlinesFragment.notifyDataSetChanged();
    }

    /**
     * For headline items, the PLAYING state moves to the item's feed; every other PLAYING feed is
     * reset and the list scrolls to this feed only on that change. The spoken article is selected
     * and a task marks it as played in the database.
     */
    @Override
    public void onPlaying(PlayerService.PlayerItem item, int streamType) {
        super.onPlaying(item, streamType);
        // If the Headline is played, set the associated Feed state and select the current Article
        if (item.getFeedId() >= 0) {
            if (mHeadlinesFragment.getFeedState(item.getFeedId()) != HeadlinesFragment.FeedState.PLAYING) {
                replaceFeedState(HeadlinesFragment.FeedState.PLAYING, HeadlinesFragment.FeedState.NONE);
                mHeadlinesFragment.changeFeedState(item.getFeedId(), HeadlinesFragment.FeedState.PLAYING);
                mHeadlinesFragment.smoothScrollToFeed(item.getFeedId());
            }
            mHeadlinesFragment.selectArticle(item.getId());

            // Mark the article as played
            INewsArticle art = mHeadlinesFragment.getArticle(item.getId());
            if (art != null) {
                markAsPlay(art, true);
            }
        }
    }

    /**
     * With an article shown in the dual pane, the list selection and feed state are left alone.
     * Otherwise every PLAYING feed is reset and the selection is cleared with -1.
     */
    @Override
    public void onPlayerStop() {
        super.onPlayerStop();
        if (!mIsDualPane || mArticle == null) {
            // Deselect items on stop
            replaceFeedState(HeadlinesFragment.FeedState.PLAYING, HeadlinesFragment.FeedState.NONE);
            mHeadlinesFragment.selectArticle(-1);
        }
    }


    /**
     * With an article shown in the dual pane, read more and save from the headline set are
     * replaced by reload and up.
     */
    @Override
    public int[] getAvailableVoiceCommands() {
        if (mIsDualPane && mArticle != null) {
            return new int[]{NewsPlayerService.VOICE_COMMAND_NEXT, NewsPlayerService.VOICE_COMMAND_REPEAT,
                    NewsPlayerService.VOICE_COMMAND_STOP, NewsPlayerService.VOICE_COMMAND_RESTART,
                    NewsPlayerService.VOICE_COMMAND_RELOAD, NewsPlayerService.VOICE_COMMAND_UP};
        } else {
            return new int[]{NewsPlayerService.VOICE_COMMAND_NEXT, NewsPlayerService.VOICE_COMMAND_REPEAT,
                    NewsPlayerService.VOICE_COMMAND_READ_MORE, NewsPlayerService.VOICE_COMMAND_STOP,
                    NewsPlayerService.VOICE_COMMAND_RESTART, NewsPlayerService.VOICE_COMMAND_SAVE};
        }
    }

    /**
     * Each handled case captures the currently playing item and its feed before calling
     * super.onSpeechCommand, so the lookup uses the item that was current when the command
     * arrived.
     */
    @Override
    public boolean onSpeechCommand(int command) {
        boolean returnValue = true;
        switch (command) {
            // With no article displayed, the playing headline's full article is opened. Otherwise
            // playback moves on to the next item.
            case NewsPlayerService.VOICE_COMMAND_READ_MORE:
                INewsArticle art = null;
                String strAtrLang = null;
                PlayerService.PlayerItem currentPlayingItem = getCurrentPlayingItem();
                if (mArticle == null && currentPlayingItem != null) {
                    List<INewsFeed> data = mHeadlinesFragment.getData();
                    for (INewsFeed feed : data) {
                        if (feed.getId() == currentPlayingItem.getFeedId()) {
                            art = feed.getArticle(currentPlayingItem.getId());
                            strAtrLang = feed.getLang();
                            break;
                        }
                    }
                }
                super.onSpeechCommand(command);
                if (art != null) {
                    stop();
                    onNewsArticleClicked(art, strAtrLang);
                } else {
                    next();
                }
                break;
            // Applies only when the current item is a standalone article with a negative feed id.
            // The feed containing that article is found and played from the following article. For
            // example, an article at index 2 of a 5-article feed leads to onFeedPlay(feed, 3,
            // false).
            case NewsPlayerService.VOICE_COMMAND_UP:
                INewsFeed playingFeed = null;
                int indexOf = -1;
                currentPlayingItem = getCurrentPlayingItem();
                if (currentPlayingItem != null && currentPlayingItem.getFeedId() < 0) {
                    List<INewsFeed> data = mHeadlinesFragment.getData();
                    for (INewsFeed feed : data) {
                        indexOf = feed.indexOf(currentPlayingItem.getId());
                        if (indexOf >= 0) {
                            playingFeed = feed;
                            break;
                        }
                    }
                }
                super.onSpeechCommand(command);
                if (playingFeed != null && indexOf >= 0 && indexOf + 1 < playingFeed.getArticleCount()) {
                    ++indexOf;
                    onFeedPlay(playingFeed, indexOf, false);
                } else {
                    next();
                }
                break;
            case NewsPlayerService.VOICE_COMMAND_RELOAD:
                // Moves on to the next item only when the base class reports that it did not
                // reload.
                boolean reloaded = super.onSpeechCommand(command);
                if (!reloaded) {
                    next();
                }
                break;
            // With no article displayed, the playing headline's article is queued for a body
            // download. Playback always advances afterwards, whether or not anything was queued.
            case NewsPlayerService.VOICE_COMMAND_SAVE:
                art = null;
                playingFeed = null;
                currentPlayingItem = getCurrentPlayingItem();
                if (mArticle == null && currentPlayingItem != null) {
                    List<INewsFeed> data = mHeadlinesFragment.getData();
                    for (INewsFeed feed : data) {
                        if (feed.getId() == currentPlayingItem.getFeedId()) {
                            art = feed.getArticle(currentPlayingItem.getId());
                            playingFeed = feed;
                            break;
                        }
                    }
                }

                super.onSpeechCommand(command);
                if (art != null) {
                    List<INewsArticle> articles = new ArrayList<>();
                    articles.add(art);
                    onNewsArticlesDownload(playingFeed, articles);
                }
                next();
                break;
            default:
                returnValue = super.onSpeechCommand(command);
                break;
        }
        return returnValue;
    }

    /**
     * Used to reset any PLAYING feed to NONE before another feed becomes PLAYING, so at most one
     * feed shows as playing.
     */
    private void replaceFeedState(HeadlinesFragment.FeedState oldState, HeadlinesFragment.FeedState newState) {
        LongSparseArray<HeadlinesFragment.FeedState> states = mHeadlinesFragment.getFeedStates();
        for (int i = 0; i < states.size(); i++) {
            if (states.valueAt(i) == oldState)
                mHeadlinesFragment.changeFeedState(states.keyAt(i), newState);
        }
    }

    /**
     * In the dual pane, while an article is loading, the base class animation is used. Otherwise
     * the refresh menu item gets an indeterminate progress view, if the menu has been created.
     */
    @Override
    protected void startRefreshAnimation() {
        if (mIsDualPane && isLoadingArticle())
            super.startRefreshAnimation();
        else if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.indeterminate_progress_action_bar);
        }
    }

    /**
     * Stops the current spinner and then recomputes it, so it comes back if add or refresh tasks
     * are still running when a single task finishes.
     */
    @Override
    protected void stopRefreshAnimation() {
        stopRefreshAnimationSafety();
        updateActionBarRefreshState();
    }

    /**
     * The base class spinner is stopped when an article is shown in the dual pane, and otherwise
     * the menu item's action view is cleared.
     */
    private void stopRefreshAnimationSafety() {
        // In the single Article/Feed layout
        if (mIsDualPane && mArticle != null)
            super.stopRefreshAnimation();
        else if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    /**
     * Any unfinished add or refresh task keeps the spinner running. Otherwise an article still
     * loading in the dual pane keeps the base class spinner, and only when neither is true does
     * the spinner stop.
     */
    private void updateActionBarRefreshState() {
        for (AddAsyncTask asyncTask : mapAddTask.values()) {
            if (asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                startRefreshAnimation();
                return;
            }
        }
        for (int i = 0; i < mapRefreshTask.size(); i++) {
            RefreshAsyncTask refreshTask = mapRefreshTask.valueAt(i);
            if (refreshTask != null && !refreshTask.isCancelled() && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
                startRefreshAnimation();
                return;
            }
        }

        // An article is still loading in the dual pane
        if (mIsDualPane && isLoadingArticle())
            super.startRefreshAnimation();
        else
            stopRefreshAnimationSafety();
    }

    protected void markAsPlay(INewsFeed feed, boolean value) {
        startMarkPlayTask(feed, value);
    }

    protected void markAsPlay(INewsArticle art, boolean value) {
        startMarkPlayTask(art, value);
    }

    /**
     * The feed cap comes from a resource, and a value of 0 or less means no cap. A URL whose task
     * is still running is ignored, and the spinner starts before the task runs.
     */
    private void startAddTask(String strUrl, boolean showDialogOnError) {
        int maxFeedsPerCat = getResources().getInteger(R.integer.max_feeds_per_cat);
        if (maxFeedsPerCat > 0 && mHeadlinesFragment.getFeedsNr() >= maxFeedsPerCat) {
            String errorMsg = getString(R.string.on_rss_add_fail_max_reached, maxFeedsPerCat);
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            AddAsyncTask addAsyncTask = mapAddTask.get(strUrl);
            if (addAsyncTask == null || addAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                AddAsyncTask newAddTask = new AddAsyncTask(getApplicationContext(), newsHelper, showDialogOnError);
                mapAddTask.put(strUrl, newAddTask);
                startRefreshAnimation();
                newAddTask.execute(strUrl);
            }
        }
    }

    /**
     * Used by ACTION_ADD_FEED with an id, so it enforces the same feed cap as adding. The feed
     * shows REFRESH state until the task's onPostExecute resets it.
     */
    private void startRefreshTask(long feedId) {
        int maxFeedsPerCat = getResources().getInteger(R.integer.max_feeds_per_cat);
        if (maxFeedsPerCat > 0 && mHeadlinesFragment.getFeedsNr() >= maxFeedsPerCat) {
            String errorMsg = getString(R.string.on_rss_add_fail_max_reached, maxFeedsPerCat);
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            RefreshAsyncTask refreshAsyncTask = mapRefreshTask.get(feedId);
            if (refreshAsyncTask == null || refreshAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                RefreshAsyncTask newRefreshTask = new RefreshAsyncTask(newsHelper);
                mapRefreshTask.put(feedId, newRefreshTask);
                startRefreshAnimation();
                mHeadlinesFragment.changeFeedState(feedId, HeadlinesFragment.FeedState.REFRESH);
                newRefreshTask.execute(feedId);
            }
        }
    }

    /**
     * Used for feeds already in the list, so there is no cap check. Passing the feed object makes
     * RefreshAsyncTask take its reloadFeed path instead of the by-id path.
     */
    private void startRefreshTask(INewsFeed feed) {
        RefreshAsyncTask refreshAsyncTask = mapRefreshTask.get(feed.getId());
        if (refreshAsyncTask == null || refreshAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            RefreshAsyncTask newRefreshTask = new RefreshAsyncTask(newsHelper);
            mapRefreshTask.put(feed.getId(), newRefreshTask);
            startRefreshAnimation();
            mHeadlinesFragment.changeFeedState(feed.getId(), HeadlinesFragment.FeedState.REFRESH);
            newRefreshTask.execute(feed, feed.getId());
        }
    }

    /**
     * Only one download task exists at a time. While it runs, new feeds are appended to its map,
     * and a feed already queued gets its pending list replaced. Either way the feed shows DOWNLOAD
     * state.
     */
    private void startDownloadTask(INewsFeed feed, Collection<INewsArticle> articles) {
        if (downloadAsyncTask == null || downloadAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadAsyncTask = new DownloadAsyncTask(this, feed, articles, newsHelper);
            downloadAsyncTask.execute();
        } else {
            downloadAsyncTask.addFeed(feed, articles);
        }
        mHeadlinesFragment.changeFeedState(feed.getId(), HeadlinesFragment.FeedState.DOWNLOAD);
    }

    private void startRemoveTask(INewsFeed feed) {
        RemoveAsyncTask remAsyncTask = mapRemoveTask.get(feed.getId());
        if (remAsyncTask == null || remAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            RemoveAsyncTask newRemoveTask = new RemoveAsyncTask(getApplicationContext(), newsHelper);
            mapRemoveTask.put(feed.getId(), newRemoveTask);
            newRemoveTask.execute(feed);
        }
    }

    private void startMarkPlayTask(INewsFeed feed, boolean markAsPlay) {
        MarkPlayFeedAsyncTask task = mapMarkPlayFeedTask.get(feed.getId());
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            MarkPlayFeedAsyncTask newTask = new MarkPlayFeedAsyncTask(getApplicationContext(), newsHelper);
            mapMarkPlayFeedTask.put(feed.getId(), newTask);
            newTask.execute(feed, markAsPlay);
        }
    }

    private void startMarkPlayTask(INewsArticle art, boolean markAsPlay) {
        MarkPlayArticleAsyncTask task = mapMarkPlayArticleTask.get(art.getId());
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            MarkPlayArticleAsyncTask newTask = new MarkPlayArticleAsyncTask(getApplicationContext(), newsHelper);
            mapMarkPlayArticleTask.put(art.getId(), newTask);
            newTask.execute(art, markAsPlay);
        }
    }

    /**
     * Only unfinished tasks are cancelled and removed here. A finished task has already removed
     * itself in onPostExecute.
     */
    private void cancelAddTask(String strUrl) {
        AddAsyncTask addAsyncTask = mapAddTask.get(strUrl);
        if (addAsyncTask != null && addAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            addAsyncTask.cancel(true);
            mapAddTask.remove(strUrl);
        }
    }

    private void cancelRefreshTask(long feedId) {
        RefreshAsyncTask refreshAsyncTask = mapRefreshTask.get(feedId);
        if (refreshAsyncTask != null && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshAsyncTask.cancel(true);
            mapRefreshTask.remove(feedId);
        }
    }

    /**
     * The DOWNLOAD state is reset only if the feed still has it. The method returns true only when
     * a running task still had articles queued for the feed; the article already loading in the
     * fragment is not stopped.
     */
    private boolean cancelDownloadTask(INewsFeed feed) {
        mHeadlinesFragment.changeFeedStateIfMatch(feed.getId(), HeadlinesFragment.FeedState.DOWNLOAD, HeadlinesFragment.FeedState.NONE);
        if (downloadAsyncTask != null && downloadAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            return downloadAsyncTask.removeFeed(feed);
        else
            return false;
    }

    private void cancelRemoveTask(long feedId) {
        RemoveAsyncTask remAsyncTask = mapRemoveTask.get(feedId);
        if (remAsyncTask != null && remAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            remAsyncTask.cancel(true);
            mapRemoveTask.remove(feedId);
        }
    }

    /**
     * Cancelled tasks never run onPostExecute, so the maps are cleared here, and feed states are
     * reset where a task would otherwise have done it.
     */
    private void cancelAllAddTasks() {
        for (AddAsyncTask task : mapAddTask.values())
            task.cancel(true);
        mapAddTask.clear();
    }

    private void cancelAllRefreshTasks() {
        for (int i = 0; i < mapRefreshTask.size(); i++) {
            RefreshAsyncTask refreshTask = mapRefreshTask.valueAt(i);
            refreshTask.cancel(true);
        }
        mapRefreshTask.clear();
        mHeadlinesFragment.changeAllFeedsState(HeadlinesFragment.FeedState.REFRESH, HeadlinesFragment.FeedState.NONE);
    }

    private void cancelAllDownloadTasks() {
        if (downloadAsyncTask != null && downloadAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            downloadAsyncTask.cancel(true);
        mHeadlinesFragment.changeAllFeedsState(HeadlinesFragment.FeedState.DOWNLOAD, HeadlinesFragment.FeedState.NONE);
    }

    private void cancelAllRemoveTasks() {
        for (int i = 0; i < mapRemoveTask.size(); i++) {
            RemoveAsyncTask remAsyncTask = mapRemoveTask.valueAt(i);
            remAsyncTask.cancel(true);
        }
        mapRemoveTask.clear();
    }

    private void cancelAllMarkPlayTasks() {
        for (int i = 0; i < mapMarkPlayArticleTask.size(); i++) {
            MarkPlayArticleAsyncTask markPlayArticleTask = mapMarkPlayArticleTask.valueAt(i);
            markPlayArticleTask.cancel(true);
        }
        mapMarkPlayArticleTask.clear();

        for (int i = 0; i < mapMarkPlayFeedTask.size(); i++) {
            MarkPlayFeedAsyncTask markPlayFeedTask = mapMarkPlayFeedTask.valueAt(i);
            markPlayFeedTask.cancel(true);
        }
        mapMarkPlayFeedTask.clear();
    }

    /**
     * Only the active default network is considered. A connected network of any type other than
     * Wi-Fi or mobile leaves both flags false, so isOnline() reports offline.
     */
    private void updateConnectedFlags() {
        // Gets the connectivity service
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Retrieves a reference to the currently active default data network.
        // A NetworkInfo object only exists if a network is available.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // Checks the availability of the connection
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
            mobileConnected = (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private boolean isOnline() {
        return (wifiConnected || mobileConnected);
    }

    /**
     * Turns each article into one spoken item. The text is the trimmed description, capped in
     * length and preceded by the title when the description does not already contain it, or the
     * title alone. Localized start and end phrases are wrapped around the text, and the first item
     * also gets a feed intro. Articles with neither title nor description produce no item.
     */
    private List<PlayerService.PlayerItem> convertFeedToPlayerItems(INewsFeed feed, boolean includeMarkAsPlayed) {
        List<PlayerService.PlayerItem> items = new ArrayList<>();
        List<INewsArticle> articles = feed.getArticles();
        if (articles != null) {
            int nrOfArticles = articles.size();
            boolean isFirst = true;
            int maxArtDescWords = getResources().getInteger(R.integer.max_art_desc_words);
            for (int i = 0; i < nrOfArticles; i++) {

                INewsArticle art = articles.get(i);
                // Played articles are skipped, but the index i still advances, so the numbering
                // below keeps the article's place in the whole feed.
                if (!includeMarkAsPlayed && art.isMarkedAsPlay())
                    continue;

                StringBuilder atrText = new StringBuilder();
                String strTitle = art.getTitle();
                if (strTitle != null)
                    strTitle = strTitle.trim();
                String strDesc = art.getDescription();
                if (strDesc != null) {
                    strDesc = strDesc.trim();
                }

                if (strDesc != null) {
                    // Try limit the description length for big descriptions
                    int lastWordPos = Utils.getLastWordPosition(strDesc, maxArtDescWords);

                    if (lastWordPos > 0) {
                        // Check if my lastWordPos ends in ". " or ".\n"
                        int nextTerminateParagraphCharPos = Utils.getFirstPonctuationParagraphPosition(strDesc, lastWordPos);
                        if (nextTerminateParagraphCharPos > 0) {
                            // I have my substring ended on ". " or ".\n" to strip. The description is already trimmed
                            strDesc = strDesc.substring(0, nextTerminateParagraphCharPos);
                        }
                    }
                }

                if (strDesc != null && strDesc.length() > 0) {
                    // A title already contained in the description would be spoken twice, so it is
                    // left out. For example, title "Rain expected" and description "Heavy rain
                    // tonight." give "Rain expected.Heavy rain tonight."
                    if (strTitle != null && strTitle.length() > 0 && !strDesc.contains(strTitle)) {
                        atrText.append(strTitle);
                        // A period is added only after a letter or digit, so a title ending in "?"
                        // or "!" keeps its own punctuation.
                        char lastChar = atrText.charAt(atrText.length() - 1);
                        if (Character.isLetterOrDigit(lastChar))
                            atrText.append(".");
                    }
                    atrText.append(strDesc);
                } else if (strTitle != null && strTitle.length() > 0) {
                    atrText.append(strTitle);
                }

                if (atrText.length() > 0) {
                    Resources locResources;
                    // Phrases come from resources in the feed's language when Utils can build a
                    // locale from it. Otherwise the app's current resources are used.
                    if (feed.getLang() != null) {
                        Locale feedLocale = Utils.getLocale(feed.getLang());
                        if (feedLocale != null) {
                            locResources = Utils.getLocaleResources(this, feedLocale, new DisplayMetrics());
                        } else
                            locResources = getResources();
                    } else
                        locResources = getResources();

                    String finalText = atrText.toString().trim();
                    // The position is 1-based and counts skipped articles. If the first article
                    // was already played, the first spoken item is announced as number 2.
                    finalText = locResources.getString(R.string.player_start_article_text, i + 1) + finalText + locResources.getString(R.string.player_end_article_text);
                    if (isFirst) {
                        finalText = locResources.getString(R.string.player_start_feed_text, feed.getTitle()) + finalText;
                    }

                    // The item keeps the article id and the feed id, which onPlaying, restore and
                    // onNewsArticleSelected match against.
                    PlayerService.PlayerItem item = new PlayerService.PlayerItem(art.getId(), finalText, feed.getLang(), art.getImgURL(), feed.getTitle(), feed.getId());
                    items.add(item);
                    isFirst = false;
                }
            }
        }
        return items;
    }

    /**
     * Shows a yes/no dialog unless the user opted out and force is false. Any earlier dialog is
     * dismissed first, ticking the checkbox stores the inverse under "tts_dlg_install", and yes
     * starts the install.
     */
    private void askAndInstallMissingTTSData(boolean force) {
        if (appPrefs.isToShowTttsEngineInstallDlg() || force) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            View checkBoxView = View.inflate(this, R.layout.dlg_checkbox, null);
            CheckBox dontShowAgain = (CheckBox) checkBoxView.findViewById(R.id.dlg_checkbox_skip);
            dontShowAgain.setChecked(!appPrefs.isToShowTttsEngineInstallDlg());
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    appPrefs.add(AppPreferences.PREF_TTS_INSTALL_DIALOG, !isChecked);
                }
            });

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            installVoiceData();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(checkBoxView).setMessage(getString(R.string.tts_resources_missing_install)).setPositiveButton(R.string.btn_yes, dialogClickListener)
                    .setNegativeButton(R.string.btn_no, dialogClickListener).setCancelable(true);

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Targets the check activity of the engine set in preferences when one is found among the
     * resolvers; otherwise the generic intent is left for the system to resolve. The answer
     * arrives in onActivityResult under TTS_DATA_CHECK_REQ_CODE.
     */
    private void checkVoiceData() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        String mDefaultEng = appPrefs.getTtsEngine();
        PackageManager pm = getPackageManager();
        if (mDefaultEng != null && pm != null) {
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(checkIntent, 0);
            if (resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    ActivityInfo currentActivityInfo = resolveInfo.activityInfo;
                    if (currentActivityInfo != null && mDefaultEng.equals(currentActivityInfo.packageName)) {
                        checkIntent.setClassName(mDefaultEng, currentActivityInfo.name);
                        break;
                    }
                }
            }
        }

        // When Utils.isIntentSafe rejects the intent, only a toast is shown and no result comes
        // back.
        if (Utils.isIntentSafe(this, checkIntent))
            startActivityForResult(checkIntent, TTS_DATA_CHECK_REQ_CODE);
        else
            Toast.makeText(this, getString(R.string.tts_resources_missing_install), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses FLAG_ACTIVITY_NEW_DOCUMENT from Lollipop on and FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
     * before it. The intent is pinned to the preferred engine's install activity when that engine
     * offers one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void installVoiceData() {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        String mDefaultEng = appPrefs.getTtsEngine();
        if (mDefaultEng != null) {
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(installIntent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo currentActivityInfo = resolveInfo.activityInfo;
                if (currentActivityInfo != null && mDefaultEng.equals(currentActivityInfo.packageName)) {
                    installIntent.setClassName(mDefaultEng, currentActivityInfo.name);
                    break;
                }
            }
        }
        startActivity(installIntent);
    }

    /**
     * Loads the feeds whose used flag is set. The result replaces the fragment's data on the UI
     * thread, and onDataLoaded then runs.
     */
    private class LoadDataAsyncTask extends AsyncTask<String, String, List<INewsFeed>> {
        private final NewsHelper newsHelper;

        public LoadDataAsyncTask(NewsHelper newsHelper) {
            this.newsHelper = newsHelper;
        }

        @Override
        protected List<INewsFeed> doInBackground(String... params) {
            return newsHelper.getFeedsByUsedFlag(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removes the pending notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on the UI thread before loading and clears the background sync's notification.
            notificationManager.cancel(DataSyncIntentService.NOTIFICATION_ID);
        }

        @Override
        protected void onPostExecute(List<INewsFeed> feeds) {
            Log.d(TAG, "LoadDataAsyncTask onPostExecute...");
            super.onPostExecute(feeds);
            mHeadlinesFragment.loadData(feeds);
            stopRefreshAnimation();
            onDataLoaded();
        }
    }

    /**
     * Has two modes. With a feed object, that feed's articles are reloaded. With a Long id, the
     * feed's stored flag is updated, the feed is published to the list, and its articles are
     * reloaded only if the device was online when the task started. Any exception leaves the
     * result null, which onPostExecute reports as a failure.
     */
    private class RefreshAsyncTask extends AsyncTask<Object, INewsFeed, INewsFeed> {
        private volatile INewsFeed originalFeed;
        private volatile long originalFeedId;
        private volatile boolean isOnline = true;
        private final NewsHelper newsHelper;

        public RefreshAsyncTask(NewsHelper newsHelper) {
            this.newsHelper = newsHelper;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field shadows the outer method's name, so this captures the activity's
            // connectivity on the UI thread for use in the background.
            isOnline = isOnline();
        }

        @Override
        protected INewsFeed doInBackground(Object... params) {
            if (params[0] instanceof INewsFeed) {
                originalFeed = (INewsFeed) params[0];
                originalFeedId = originalFeed.getId();
            } else if (params[0] instanceof Long) {
                originalFeedId = (Long) params[0];
            }

            INewsFeed newFeed = null;
            try {
                if (originalFeed != null) {
                    newFeed = newsHelper.reloadFeed(originalFeed, false);
                } else if (originalFeedId >= 0) {
                    boolean isUpdated = newsHelper.updateFeed(originalFeedId, true);
                    // Get My Feed With the right @ID
                    if (isUpdated) {
                        newFeed = newsHelper.getFeed(originalFeedId);
                        if (newFeed != null) {
                            // The feed row is added to the list before its articles reload, so a
                            // newly added feed appears right away.
                            publishProgress(newFeed);
                            if (isOnline && !isCancelled()) {
                                // Reload the articles of the feed
                                newFeed = newsHelper.reloadFeed(newFeed, true);
                            }
                        }
                    } else {
                        newFeed = null;
                    }
                }
            } catch (IOException e) {
                String feedText;
                if (originalFeed != null)
                    feedText = originalFeed.getURL();
                else
                    feedText = String.valueOf(originalFeedId);
                Log.w(TAG, "I/O error while reloading RSS source: " + feedText, e);
                newFeed = null;
            } catch (Exception e) {
                Log.w(TAG, "Exception error while reloading RSS source: " + (originalFeed != null ? originalFeed.getURL() : String.valueOf(originalFeedId)), e);
                newFeed = null;
            }
            return newFeed;
        }

        @Override
        protected void onProgressUpdate(INewsFeed... values) {
            super.onProgressUpdate(values);
            for (INewsFeed newFeed : values) {
                if (newFeed != null)
                    mHeadlinesFragment.addRSS(newFeed);
            }
        }

        @Override
        protected void onPostExecute(INewsFeed newFeed) {
            super.onPostExecute(newFeed);
            // The task removes its own map entry and clears REFRESH only if that is still the
            // feed's state, since a download may have set another state meanwhile.
            mapRefreshTask.remove(originalFeedId);
            mHeadlinesFragment.changeFeedStateIfMatch(originalFeedId, HeadlinesFragment.FeedState.REFRESH, HeadlinesFragment.FeedState.NONE);
            if (newFeed != null) {
                mHeadlinesFragment.updateRSS(newFeed);
                if (originalFeed != null) {
                    Toast.makeText(newsHelper.getContext(), getString(R.string.on_rss_refreshed, newFeed.getTitle()), Toast.LENGTH_SHORT).show();
                    // Show the first article of the refreshed feed if the displayed article belongs to it
                    if (mIsDualPane && mArticle != null && originalFeed.getArticle(mArticle.getId()) != null) {
                        onNewsArticleClicked(newFeed.getArticle(0), newFeed.getLang());
                    }
                }
            } else {
                // The failure toast names the feed when the object is known, and is generic when
                // only an id was given. The add-failure text appears only when a negative id was
                // passed, because the id field defaults to 0.
                if (originalFeed != null) {
                    String errorText = getString(R.string.on_rss_refresh_fail, originalFeed.getTitle());
                    Toast.makeText(newsHelper.getContext(), errorText, Toast.LENGTH_SHORT).show();
                } else if (originalFeedId >= 0) {
                    Toast.makeText(newsHelper.getContext(), getString(R.string.on_rss_refresh_fail, ""), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(newsHelper.getContext(), getString(R.string.on_rss_add_fail), Toast.LENGTH_SHORT).show();
                }
            }

            updateActionBarRefreshState();
        }
    }

    /**
     * Adds a feed from its URL in the background and appends it to the list on the UI thread. A
     * feed stored without articles is reported with the refresh-failure text. A null result opens
     * an error dialog only when showDialogOnError was requested, as for shared or viewed URLs.
     */
    private class AddAsyncTask extends AsyncTask<String, INewsFeed, INewsFeed> {
        private volatile String queryURL;
        private final Context mContext;
        private final boolean showDialogOnError;
        private final NewsHelper newsHelper;

        public AddAsyncTask(Context ctx, NewsHelper newsHelper, boolean showDialogOnError) {
            mContext = ctx;
            this.newsHelper = newsHelper;
            this.showDialogOnError = showDialogOnError;
        }

        @Override
        protected INewsFeed doInBackground(String... params) {
            queryURL = params[0];
            INewsFeed feed = null;
            try {
                feed = newsHelper.addFeed(INewsFeed.TOPIC_USER_SEARCH, queryURL);
            } catch (IOException e) {
                Log.w(TAG, "I/O error while adding Feed source: " + queryURL, e);
            } catch (Exception e) {
                Log.w(TAG, "Exception error while adding RSS source: " + queryURL, e);
            }
            return feed;
        }

        @Override
        protected void onProgressUpdate(INewsFeed... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                Log.d(TAG, "AddAsyncTask cancelled!");
            } else {
                for (INewsFeed newFeed : values) {
                    if (newFeed != null)
                        mHeadlinesFragment.addRSS(newFeed);
                }
            }
        }

        @Override
        protected void onPostExecute(INewsFeed feed) {
            super.onPostExecute(feed);
            // The URL stored in doInBackground is the map key, so the entry started by
            // startAddTask is removed once the task finishes.
            mapAddTask.remove(queryURL);
            if (feed != null) {
                mHeadlinesFragment.addRSS(feed);
                if (feed.getArticleCount() == 0)
                    Toast.makeText(mContext, getString(R.string.on_rss_refresh_fail, feed.getTitle()), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(mContext, getString(R.string.on_rss_added, feed.getTitle()), Toast.LENGTH_SHORT).show();
            } else if (showDialogOnError) {
                displayErrorMessage(getString(R.string.on_rss_add_fail));
            }

            updateActionBarRefreshState();
        }
    }

    /**
     * Clears the feed's stored flag through updateFeed(id, false) and removes the row from the
     * list only if that update succeeds. A cancelled task skips the update, and a failed one shows
     * a toast naming the feed.
     */
    private class RemoveAsyncTask extends AsyncTask<INewsFeed, INewsFeed, INewsFeed> {
        private volatile INewsFeed originalFeed;
        private final Context mContext;
        private final NewsHelper newsHelper;

        public RemoveAsyncTask(Context ctx, NewsHelper newsHelper) {
            mContext = ctx;
            this.newsHelper = newsHelper;
        }

        @Override
        protected INewsFeed doInBackground(INewsFeed... params) {
            originalFeed = params[0];
            INewsFeed feed = params[0];
            if (feed != null && !isCancelled()) {
                boolean isUpdated = newsHelper.updateFeed(feed.getId(), false);
                if (!isUpdated)
                    feed = null;
            }
            return feed;
        }

        @Override
        protected void onPostExecute(INewsFeed feed) {
            super.onPostExecute(feed);
            if (feed != null) {
                mHeadlinesFragment.removeRSS(feed.getId());
            } else {
                String errorText = getString(R.string.on_rss_remove_fail, originalFeed.getTitle());
                Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes [article, Boolean] as parameters and returns them only when the database update
     * succeeds. On success, the in-memory flag of a NewsArticle is set to match and the list is
     * redrawn.
     */
    private class MarkPlayArticleAsyncTask extends AsyncTask<Object, Void, Object[]> {
        private final NewsHelper newsHelper;

        public MarkPlayArticleAsyncTask(Context ctx, NewsHelper newsHelper) {
            this.newsHelper = newsHelper;
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            INewsArticle art = (INewsArticle) params[0];
            Boolean markAsPlay = (Boolean) params[1];
            return !newsHelper.updateArticlePlayMark(art.getId(), markAsPlay) ? null : params;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            if (result != null && result[0] instanceof NewsArticle) {
                ((NewsArticle) result[0]).setPlayMark((Boolean) result[1]);
                onArticleDataChanged();
            } else {
                Log.w(TAG, "Cannot mark article as played!");
            }
        }
    }

    /**
     * Takes [feed, Boolean] as parameters. After the database update succeeds, every NewsArticle
     * in the feed gets the same play mark in memory before the list is redrawn.
     */
    private class MarkPlayFeedAsyncTask extends AsyncTask<Object, Void, Object[]> {
        private final NewsHelper newsHelper;

        public MarkPlayFeedAsyncTask(Context ctx, NewsHelper newsHelper) {
            this.newsHelper = newsHelper;
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            INewsFeed feed = (INewsFeed) params[0];
            Boolean markAsPlay = (Boolean) params[1];
            return !newsHelper.updateFeedPlayMark(feed.getId(), markAsPlay) ? null : params;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            if (result != null) {
                INewsFeed feed = (INewsFeed) result[0];
                for (INewsArticle art : feed.getArticles()) {
                    if (art instanceof NewsArticle)
                        ((NewsArticle) art).setPlayMark((Boolean) result[1]);
                }
                onFeedDataChanged();
            } else {
                Log.w(TAG, "Cannot mark article as played!");
            }
        }
    }

    /**
     * Works as producer and consumer. On the UI thread, each article loads in turn in a headless
     * fragment, and its callbacks queue the page HTML. The background thread takes each page,
     * extracts and saves the body, and publishes a per-feed count when a feed's last article has
     * been processed.
     */
    private class DownloadAsyncTask extends
            AsyncTask<String, Pair<INewsFeed, Integer>, Void> implements ArticleFragment.OnArticleLoadingListener {

        /**
         * Only callbacks from this current fragment are acted on. Callbacks from a replaced
         * fragment are ignored.
         */
        private UnattachableArticleFragment articleFragment;
        private final BlockingQueue<BlockingQueueObj> queue;
        /**
         * A LinkedHashMap, so feeds download in the order they were requested. Each list shrinks
         * as getNextArticle hands out its articles.
         */
        private final Map<INewsFeed, List<INewsArticle>> mapFeedArts;
        private final ActionBarActivity activity;
        private String currentArtTitle;
        private Item currentItem;
        private volatile boolean isDone = false;
        /**
         * Queued after the last page: the background thread ends when it takes it.
         */
        private final BlockingQueueObj endOfPages = new BlockingQueueObj(null, null, null, null, false, null, false);

        public DownloadAsyncTask(ActionBarActivity activity, INewsFeed feed,
                                 Collection<INewsArticle> initialArticles, NewsHelper newsHelper) {
            this.activity = activity;
            mapFeedArts = new LinkedHashMap<>();
            // The queue's capacity is fixed at the initial article count, and one for the end mark.
            // When offer finds it full, the object is only logged in onFinish.
            queue = new ArrayBlockingQueue<>(initialArticles.size() + 1);
            addFeed(feed, initialArticles);
        }

        /**
         * Copies the articles, so handing them out never changes the caller's collection. The same
         * feed key replaces its pending list.
         */
        public void addFeed(INewsFeed feed, Collection<INewsArticle> articles) {
            List<INewsArticle> list = new ArrayList<>(articles);
            mapFeedArts.put(feed, list);
        }

        public boolean removeFeed(INewsFeed feed) {
            return (mapFeedArts.remove(feed) != null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first article load starts on the UI thread, where the fragment is added, before
            // doInBackground begins waiting on the queue.
            downloadNextArticle();
        }

        @Override
        protected Void doInBackground(String... params) {
            int nrOfArticlesUpdated = 0;
            try {
                // The end mark is queued after the final page, so the loop exits after consuming
                // that page.
                while (!isDone) {
                    BlockingQueueObj obj = queue.take();
                    isDone = obj == endOfPages;
                    if (isDone)
                        break;
                    if (consume(obj)) {
                        nrOfArticlesUpdated += 1;
                    }
                    if(isCancelled())
                        return null;

                    // A feed's last page triggers publishing. If at least one body was saved, the
                    // feed is re-read from the database for fresh data; otherwise the old feed is
                    // sent with 0. For example, a 3-article feed with 2 saved bodies publishes
                    // (feed, 2), and the counter resets for the next feed.
                    if (obj.isToPublish() && nrOfArticlesUpdated > 0) {
                        // Get My Feed With the right @ID
                        INewsFeed newUpdatedFeed = newsHelper.getFeed(obj.getFeed().getId());
                        publishProgress(new Pair<>(newUpdatedFeed, nrOfArticlesUpdated));
                        nrOfArticlesUpdated = 0;
                    } else if (obj.isToPublish()) {
                        publishProgress(new Pair<>(obj.getFeed(), nrOfArticlesUpdated));
                        nrOfArticlesUpdated = 0;
                    }
                }
            } catch (InterruptedException ex) {
                Log.w(TAG, "Extract downloaded article aborted:\n" + ex);
            }
            return null;
        }

        /**
         * An empty page saves nothing. When the user-comments preference is on, extraction gets a
         * null language, and otherwise the feed language. The result is true only when a non-empty
         * body was extracted and updateArticle succeeded.
         */
        private boolean consume(BlockingQueueObj obj) {
            String rawBody = obj.getRawBody();
            boolean isArticleSection = obj.isArticlesSection();
            String title =obj.getTitle();
            if (!TextUtils.isEmpty(rawBody)) {
                // Extract the Article News text body to save in the database
                List<String> newsBody;
                if (appPrefs.getBoolean("art_read_user_comments", true))
                    newsBody = newsHelper.extractNewsArticleBody(rawBody, isArticleSection, title, null);
                else
                    newsBody = newsHelper.extractNewsArticleBody(rawBody, isArticleSection, title, obj.getLang());

                if(newsBody !=null && !newsBody.isEmpty()) {
                    return newsHelper.updateArticle(obj.getArticle().getId(), title, newsBody);
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Pair<INewsFeed, Integer>... pairs) {
            super.onProgressUpdate(pairs);
            for (Pair<INewsFeed, Integer> pair : pairs)
                processTaskResult(pair);
        }

        /**
         * Runs on the UI thread and resets DOWNLOAD state only if the feed still has it. A
         * positive count refreshes the row and shows the success toast, and 0 shows the failure
         * toast.
         */
        private void processTaskResult(Pair<INewsFeed, Integer> pair) {
            mHeadlinesFragment.changeFeedStateIfMatch(pair.first.getId(), HeadlinesFragment.FeedState.DOWNLOAD, HeadlinesFragment.FeedState.NONE);
            if (pair.second > 0) {
                mHeadlinesFragment.updateRSS(pair.first);
                Toast.makeText(activity, getString(R.string.on_feed_downloaded, pair.first.getTitle()), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.on_feed_download_fail, pair.first.getTitle()), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgress(ArticleFragment frag, int value) {
            // Nothing to do
        }

        /**
         * currentArtTitle is seeded from the article's own title in downloadNextArticle, so a
         * detected title replaces it only when the article had none.
         */
        @Override
        public synchronized void onTitleDetected(ArticleFragment frag, String strTitle) {
            if (frag == articleFragment && (currentArtTitle == null || currentArtTitle.length() == 0)) {
                currentArtTitle = strTitle;
            }
        }

        /**
         * A failed load from the current fragment is handled as an error page: queued without a
         * body, then the next article loads.
         */
        @Override
        public synchronized void onError(ArticleFragment frag) {
            Log.w(TAG,
                    "Download Article OnError. Cannot download article URL:" + frag.getArticle().getURL()+
                            " from Feed:" + (currentItem!=null?currentItem.getFeed().getURL():null));
            if (frag == articleFragment)
                onFinish(frag, null, false, true);
        }

        /**
         * Error pages are queued without a body, so that their feed's result is still published
         * and the background thread does not wait for ever on a last page. The page object is
         * built from currentItem and currentArtTitle before downloadNextArticle replaces them,
         * and is offered before the next load starts, so that the end mark follows the last page.
         */
        @Override
        public synchronized void onFinish(ArticleFragment frag, String htmlContent, boolean isArticlesSection, boolean isErrorPage) {
            String strLang = null;
            Log.d(TAG,
                    "Download Article onFinish. Article URL:" + frag.getArticle().getURL()+
                            " from Feed:" + (currentItem!=null?currentItem.getFeed().getURL():null) + ", isErrorPage?"+isErrorPage);


            if (frag == articleFragment) {
                BlockingQueueObj obj = null;
                if (!isErrorPage) {
                    if (currentItem != null)
                        strLang = currentItem.getFeed().getLang();
                    // Queue the downloaded page to extract its body content
                    if (frag != articleFragment)
                        obj = new BlockingQueueObj(frag.getArticle(), frag.getArticle().getTitle(), strLang, htmlContent, isArticlesSection, currentItem.getFeed(), currentItem.isLast());
                    else
                        obj = new BlockingQueueObj(frag.getArticle(), currentArtTitle, strLang, htmlContent, isArticlesSection, currentItem.getFeed(), currentItem.isLast());

                } else {
                    obj = new BlockingQueueObj(frag.getArticle(), currentArtTitle, null, null, isArticlesSection, currentItem.getFeed(), currentItem.isLast());
                }

                if (obj == null || !queue.offer(obj)) {
                    Log.e(TAG, "DownloadAsyncTask cannot offer a article element/body!");
                }
                downloadNextArticle();
            }
        }

        /**
         * Creates and attaches a new headless fragment for the next article and listens to it.
         * When no article is left, the end mark is queued so the background loop can finish.
         */
        private void downloadNextArticle() {
            Item item = getNextArticle();
            if (item != null) {
                currentItem = item;
                currentArtTitle = item.getArticle().getTitle();
                UnattachableArticleFragment newArtFrag = new UnattachableArticleFragment();
                addFragment(newArtFrag);
                // addFragment has just stored the new fragment in the field, so the listener and
                // the article are set on the new one.
                articleFragment.setOnLoadingProgressListener(this);
                articleFragment.displayArticle(item.getArticle());
            } else if (!queue.offer(endOfPages)) {
                Log.e(TAG, "DownloadAsyncTask cannot offer the end of the pages!");
            }
        }

        /**
         * The previous headless fragment is removed in the same transaction.
         * commitAllowingStateLoss lets the swap happen even after the activity state has been
         * saved.
         */
        private void addFragment(UnattachableArticleFragment articleFragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (this.articleFragment != null)
                transaction.remove(this.articleFragment);
            transaction.add(articleFragment, "UnattachableArticleFragment");
            transaction.commitAllowingStateLoss();
            this.articleFragment = articleFragment;
        }

        /**
         * Takes the first article of the first non-empty list and drops feeds whose lists are
         * empty. For {A:[a1,a2], B:[b1]}, the calls return a1 (last=false), then a2 (last=true),
         * then b1 (last=true).
         */
        private Item getNextArticle() {
            Item item = null;
            Iterator<Map.Entry<INewsFeed, List<INewsArticle>>> iter = mapFeedArts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<INewsFeed, List<INewsArticle>> entry = iter.next();
                if (entry.getValue().size() > 0) {
                    item = new Item(entry.getValue().remove(0), entry.getKey(), entry.getValue().isEmpty());
                    break;
                } else
                    iter.remove();
            }
            return item;
        }

        /**
         * Pairs an article with its feed. last marks the feed's final queued article, which
         * becomes the publish flag of the queued page.
         */
        private class Item {
            private final INewsArticle art;
            private final INewsFeed feed;
            private final boolean last;

            Item(INewsArticle art, INewsFeed feed, boolean isLast) {
                this.art = art;
                this.feed = feed;
                this.last = isLast;
            }

            public INewsArticle getArticle() {
                return art;
            }

            public INewsFeed getFeed() {
                return feed;
            }

            public boolean isLast() {
                return last;
            }
        }

        /**
         * The unit passed from the UI thread to the background thread. It holds the page HTML with
         * the title and language for extraction, and publish tells the consumer to report the
         * feed's count.
         */
        private class BlockingQueueObj {
            private final INewsArticle art;
            private final String title;
            private final String lang;
            private final String htmlContent;
            private final boolean isArticlesSection;
            private final boolean publish;
            private final INewsFeed feed;

            BlockingQueueObj(INewsArticle art, String title, String lang, String htmlContent, boolean isArticlesSection, INewsFeed feed, boolean publish) {
                this.art = art;
                this.title = title;
                this.lang = lang;
                this.htmlContent = htmlContent;
                this.isArticlesSection = isArticlesSection;
                this.publish = publish;
                this.feed = feed;
            }

            public INewsArticle getArticle() {
                return art;
            }

            public String getTitle() {
                return title;
            }

            public String getLang() {
                return lang;
            }

            public String getRawBody() {
                return htmlContent;
            }

            public boolean isArticlesSection() {
                return isArticlesSection;
            }

            public boolean isToPublish() {
                return publish;
            }

            public INewsFeed getFeed() {
                return feed;
            }
        }
    }
}
