/*
 * Base activity that shows one news article in a retained ArticleFragment and reads its paragraphs
 * aloud through the inherited player. displayArticle chooses between loading the article's web
 * page in the fragment and rendering a body that is already stored. When a page loads, the
 * fragment calls back through onProgress, onTitleDetected, onError and onFinish, and onFinish
 * passes the HTML to ExtractAsyncTask. That task stores, renders and reads out the extracted
 * paragraphs. The isLoadingArticle flag, the live extraction task and the current article together
 * drive the refresh/cancel menu icon, while menu items write preferences that
 * updateArticleMenuItems shows again in the menu.
 */
package com.lanrelio.audionews.library.article;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.NewsArticle;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.player.NewsPlayerService;
import com.lanrelio.audionews.library.player.SpeechRecognitionPlayerFragmentActivity;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.library.ttsplayer.PlayerService;
import com.lanrelio.library.utils.ArrayUtils;
import com.lanrelio.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must implement onArticleDataChanged, which runs whenever the shown article's
 * paragraphs or read mark change. Every fragment callback first checks that the calling fragment
 * and its article are the current ones, and stops any fragment that is not.
 */
public abstract class ArticleActivity extends SpeechRecognitionPlayerFragmentActivity
        implements ArticleFragment.OnArticleLoadingListener {
    private static final String TAG = "ArticleActivity";

    /**
     * Looked up only the first time the menu is created. Its icon and title switch between cancel
     * and refresh, and selecting it cancels or reloads depending on isLoadingArticle().
     */
    protected MenuItem refreshMenuItem = null;
    protected MenuItem webpageMenuItem = null;
    private MenuItem textSmallMenuItem = null;
    private MenuItem textNormalMenuItem = null;
    private MenuItem textLargerMenuItem = null;
    private MenuItem textLargestMenuItem = null;
    private MenuItem shareMenuItem = null;
    protected NewsHelper newsHelper;
    /**
     * Article currently shown; null means nothing is displayed, which disables the share, webpage
     * and font items. The callbacks compare it by reference with the fragment's article.
     */
    protected INewsArticle mArticle;
    /**
     * Language that arrived with the article; it is copied into every player item and passed to
     * the extraction task.
     */
    private String mArticleLang;
    /**
     * Retained fragment that exists only when the layout has the R.id.article container; most
     * methods here do nothing while it is null.
     */
    protected ArticleFragment mArticleFragment;

    /**
     * At most one extraction is tracked: onFinish cancels and replaces it, and cancelExtractTask
     * cancels it and sets it to null.
     */
    private ExtractAsyncTask extractAsyncTask;
    // Flag to check if the article webview is loading an article URL
    private volatile boolean isLoadingArticle = false;
    /**
     * Keyed by article id so that a second read-mark request for the same article is dropped while
     * the first is still pending.
     */
    private final LongSparseArray<MarkAsReadAsyncTask> mapMarkAsReadTask = new
            LongSparseArray<MarkAsReadAsyncTask>();
    // Managing Night Mode themes
    private int currentTheme = R.style.Theme_Styled_Light;
    /**
     * Taken from the share item once and reused; setShareIntent does nothing while it is null.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Records the dark theme id when night mode is on, so that onStart can later tell that the
     * preference has changed since creation. The fragment is only looked up when the article
     * container is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, int resContentView) {
        super.onCreate(savedInstanceState, resContentView);

        if (appPrefs.isNightModeSelected()) {
            currentTheme = R.style.Theme_Styled_Dark;
        }

        // Check if the View has a fragment container
        if (findViewById(R.id.article) != null) {
            if (mArticleFragment == null) {
                FragmentManager fm = getSupportFragmentManager();
                // Get an instance of Article Fragment
                mArticleFragment = ArticleFragment.findOrCreateRetainFragment(fm);
            }
        }

        // Created after super.onCreate; both async task types and the extraction step use this
        // helper for database work.
        newsHelper = new NewsHelper(getApplicationContext());
    }

    /**
     * Cancels the extraction task and every read-mark task first. Their onPostExecute checks
     * isCancelled, so they skip their UI work after destruction. It then stops the fragment's page
     * load and resets the refresh icon.
     */
    @Override
    protected void onDestroy() {
        if (extractAsyncTask != null && !extractAsyncTask.isCancelled()) {
            extractAsyncTask.cancel(true);
            extractAsyncTask = null;
        }
        cancelAllMarkReadTasks();
        if (mArticleFragment != null) {
            // Stop loading page
            mArticleFragment.stopLoading();
            isLoadingArticle = false;
            updateRefreshAnimation();
        }
        super.onDestroy();
    }

    //**
    // Main Menu Action Bar
    //

    /**
     * Looks up the article items of the options menu
     *
     * @param menu main menu
     * @return the result of the superclass
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action bar with refresh item
        if (refreshMenuItem == null) {
            // Updating the icon right away makes the menu show cancel if a load started before the
            // menu existed.
            refreshMenuItem = menu.findItem(R.id.menu_refresh);
            updateRefreshAnimation();
        }
        webpageMenuItem = menu.findItem(R.id.menu_show_original_webpage);
        textSmallMenuItem = menu.findItem(R.id.menu_font_size_smaller);
        textNormalMenuItem = menu.findItem(R.id.menu_font_size_normal);
        textLargerMenuItem = menu.findItem(R.id.menu_font_size_larger);
        textLargestMenuItem = menu.findItem(R.id.menu_font_size_largest);
        shareMenuItem = menu.findItem(R.id.menu_share);

        // The provider is fetched once. The share intent is set here only if an article is already
        // known; otherwise updateArticleMenuItems sets it later.
        if (shareMenuItem != null && mShareActionProvider == null) {
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
            if (mArticle != null) {
                setShareIntent();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The night-mode checkbox is set from the preference every time the menu is prepared, so
        // it stays in step after a restart.
        MenuItem item = menu.findItem(R.id.menu_night_mode);
        if (item != null) {
            item.setChecked(appPrefs.isNightModeSelected());
        }

        // Update Article ActionBar items (if any)
        updateArticleMenuItems();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Refresh works as a toggle: while loading it stops the fragment but keeps the page
        // (stopLoadingArticle(false)); otherwise it reloads and drops the stored body so the
        // article is extracted again.
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            if (isLoadingArticle()) {
                stopLoadingArticle(false);
            } else {
                reload(true);
            }
        } else if (id == R.id.menu_night_mode) {
            // Stores the toggled state, then restarts with the same intent so that onCreate picks
            // the matching theme.
            item.setChecked(!item.isChecked());
            appPrefs.add(AppPreferences.PREF_NIGHT_MODE, item.isChecked());
            // Restart activity to apply night mode
            Intent currentIntent = getIntent();
            finish();
            startActivity(currentIntent);
        } else if (id == R.id.menu_show_original_webpage) {
            // Turning the original-page view off takes effect at once, but turning it on needs
            // confirmation in a dialog. reload(false) keeps the stored paragraphs, so with the
            // preference off and a body present, displayArticle renders that body.
            if (item.isChecked()) {
                item.setChecked(false);
                appPrefs.add(AppPreferences.PREF_ARTICLE_ORIGINAL_PAGE, false);
                reload(false);
            } else {
                // Dismissing any earlier dialog keeps only one confirmation on screen.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The item is final so that this listener can check it
                                        // only after the user confirms.
                                        item.setChecked(true);
                                        appPrefs.add(AppPreferences.PREF_ARTICLE_ORIGINAL_PAGE, true);
                                        reload(false);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.switch_article_view_confirm)).setPositiveButton
                        (R.string.btn_yes, dialogClickListener)
                        .setNegativeButton(R.string.btn_cancel, dialogClickListener).setCancelable(true);
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        } else if (id == R.id.menu_font_size_smaller) {
            item.setChecked(true);
            // Each font item stores its percentage (75, 100, 150 or 200) under "art_font_size" and
            // applies it to the fragment at once. updateArticleMenuItems maps the same numbers
            // back to the checked item.
            appPrefs.add(AppPreferences.PREF_ARTICLE_FONT_SIZE, ArticleFragment.FONT_SIZE_SMALLER);
            if (mArticleFragment != null) {
                mArticleFragment.changeFontSize(ArticleFragment.FONT_SIZE_SMALLER);
            }
        } else if (id == R.id.menu_font_size_normal) {
            item.setChecked(true);
            appPrefs.add(AppPreferences.PREF_ARTICLE_FONT_SIZE, ArticleFragment.FONT_SIZE_NORMAL);
            if (mArticleFragment != null) {
                mArticleFragment.changeFontSize(ArticleFragment.FONT_SIZE_NORMAL);
            }
        } else if (id == R.id.menu_font_size_larger) {
            item.setChecked(true);
            appPrefs.add(AppPreferences.PREF_ARTICLE_FONT_SIZE, ArticleFragment.FONT_SIZE_LARGER);
            if (mArticleFragment != null) {
                mArticleFragment.changeFontSize(ArticleFragment.FONT_SIZE_LARGER);
            }
        } else if (id == R.id.menu_font_size_largest) {
            item.setChecked(true);
            appPrefs.add(AppPreferences.PREF_ARTICLE_FONT_SIZE, ArticleFragment.FONT_SIZE_LARGEST);
            if (mArticleFragment != null) {
                mArticleFragment.changeFontSize(ArticleFragment.FONT_SIZE_LARGEST);
            }
        } else if (id == R.id.menu_preferences) {
            Intent startActivityIntent = new Intent(this, PreferencesActivity.class);
            startActivity(startActivityIntent);
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts when the night-mode preference no longer matches the theme recorded in onCreate.
     * For example, if night mode was turned on in PreferencesActivity while currentTheme is light,
     * the activity finishes and starts again with CLEAR_TOP.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if ((appPrefs.isNightModeSelected() && currentTheme != R.style.Theme_Styled_Dark) ||
                (!appPrefs.isNightModeSelected() && currentTheme == R.style.Theme_Styled_Dark)) {
            // Restart activity to apply theme changes
            Intent currentIntent = getIntent();
            currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(currentIntent);

        }
    }

    // *******************************
    // Refresh and view the article
    // *******************************

    void reload(boolean clearCurrentArtBody) {
        // The article and its language are copied first. clearArticleView detaches the article
        // from the fragment, so displayArticle then sees a different id and loads the same article
        // again from scratch.
        if (mArticleFragment != null) {
            INewsArticle artTemp = mArticle;
            String artLang = mArticleLang;
            clearArticleView();
            // Only a NewsArticle can have its paragraphs cleared; other INewsArticle types keep
            // their body.
            if (clearCurrentArtBody && artTemp != null && artTemp instanceof NewsArticle) {
                // Clear body of the article
                ((NewsArticle) artTemp).clearParagraphs();
            }
            displayArticle(artTemp, artLang);
        }
    }

    /**
     * Sets the current article and language; null just clears the view. Real work happens only
     * when the fragment holds no article or one with a different id, so showing the same article
     * again leaves both the page and the player as they are.
     */
    protected void displayArticle(INewsArticle intentArticle, String intentArticleLang) {
        if (mArticleFragment != null) {
            mArticle = intentArticle;
            mArticleLang = intentArticleLang;

            if (mArticle == null) {
                clearArticleView();
            } else {
                Log.d(TAG, "displayArticle URL:" + mArticle.getURL());
                // Check if we currently don't have this item loaded in the View and in case this is
                // the case we reset the Webview and progress bar
                if (mArticleFragment.getArticle() == null ||
                        mArticleFragment.getArticle().getId() != mArticle.getId()) {
                    // Cancels any extraction still running for the previous article before
                    // switching.
                    clearArticleView();
                    // Trigger UI changes caused by article click
                    onArticleChanged();

                    // Show the original article web page if selected or if the body is not available yet
                    if (appPrefs.isToShowArticleOriginalPage() || !mArticle.hasBody()) {
                        // Verify if we are still playing this article in background (the player doesn't stop
                        // unless the user select the stop button)
                        if (!mArticle.hasBody() || getCurrentArtPlayingItem() == null) {
                            // The player stops only when there is no body or it is not reading
                            // this article. If a body exists and the player is still on this
                            // article, playback continues across the page load.
                            stop();
                            showPlayerControllers(false);
                        }

                        // Set isLoadingArticle to true so that a cancellable progress bar will be shown
                        isLoadingArticle = true;

                        // The fragment loads the article page and reports back through onProgress,
                        // onTitleDetected, onError and onFinish.
                        mArticleFragment.displayArticle(mArticle);
                        // The icon is refreshed once the fragment holds the article, which
                        // isLoadingArticle() requires.
                        updateRefreshAnimation();
                    } else {
                        // A stored body needs no page load, so the loading state is cleared before
                        // the body is rendered.
                        isLoadingArticle = false;
                        updateRefreshAnimation();

                        List<String> body = mArticle.getParagraphs();
                        // If the user doesn't want to show the original page and the article body has been already
                        // generated then we display it on top of the Webview to make it feel like to see the
                        // original page but in reality it is a custom AudioNews created Article Page.
                        mArticleFragment.showGenericHTMLPage(mArticle.getTitle(),
                                mArticle.getPubDate(), mArticle.getImgURL(), body);

                        // Read the text loaded
                        readArticleText(body, false);
                    }
                }
            }
        }
    }

    /**
     * Detaching the article from the fragment also makes the id check in displayArticle treat the
     * next article as new.
     */
    private void clearArticleView() {
        // Stop any currently loading task
        stopLoadingArticle(true);
    }

    /**
     * mArticleFragment must be non-null here; every caller checks it first. With true the article
     * is detached from the fragment, and with false only the load is stopped and the page stays.
     * Both paths cancel extraction and update the icon.
     */
    private void stopLoadingArticle(boolean remArticleFromFrag) {
        if (remArticleFromFrag) {
            mArticleFragment.displayArticle(null);
        } else {
            mArticleFragment.stopLoading();
        }
        isLoadingArticle = false;
        cancelExtractTask();
        updateRefreshAnimation();
    }

    /**
     * Called only when displayArticle switches to a new article, so the menu's enabled states and
     * share intent follow the article.
     */
    private void onArticleChanged() {
        // Update the Option menu
        updateArticleMenuItems();
    }

    /**
     * Items are enabled only while an article is shown. The webpage item defaults to checked when
     * the preference is unset. The font preference picks the checked item: 75 gives small, 150
     * larger, 200 largest, and any other value, including the default 100, gives normal.
     */
    private void updateArticleMenuItems() {
        if (shareMenuItem != null) {
            shareMenuItem.setEnabled(mArticle != null);
            setShareIntent();
        }
        if (webpageMenuItem != null) {
            webpageMenuItem.setEnabled(mArticle != null);
            webpageMenuItem.setChecked(appPrefs.getBoolean(AppPreferences.PREF_ARTICLE_ORIGINAL_PAGE, true));
        }

        // Update the View
        int value = appPrefs.getArticleFontSize(ArticleFragment.FONT_SIZE_NORMAL);
        MenuItem item;
        switch (value) {
            case ArticleFragment.FONT_SIZE_SMALLER:
                item = textSmallMenuItem;
                break;
            case ArticleFragment.FONT_SIZE_LARGER:
                item = textLargerMenuItem;
                break;
            case ArticleFragment.FONT_SIZE_LARGEST:
                item = textLargestMenuItem;
                break;
            default:
                item = textNormalMenuItem;
        }
        if (item != null) {
            item.setChecked(true);
        }
        if (textSmallMenuItem != null) textSmallMenuItem.setEnabled(mArticle != null);
        if (textNormalMenuItem != null) textNormalMenuItem.setEnabled(mArticle != null);
        if (textLargerMenuItem != null) textLargerMenuItem.setEnabled(mArticle != null);
        if (textLargestMenuItem != null) textLargestMenuItem.setEnabled(mArticle != null);
    }

    /**
     * Builds a plain-text ACTION_SEND with the article title and URL. The share item is enabled
     * only if at least one activity can handle it. With no article or no provider, the item's
     * state is left unchanged.
     */
    private void setShareIntent() {
        if (mArticle != null && mShareActionProvider != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TITLE, mArticle.getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article, mArticle.getURL()));

            // Verify the intent will resolve to at least one activity
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
            boolean isIntentSafe = (activities.size() > 0);

            if (shareMenuItem != null && mShareActionProvider != null && isIntentSafe) {
                shareMenuItem.setEnabled(true);
                mShareActionProvider.setShareIntent(shareIntent);
            } else if (shareMenuItem != null) {
                shareMenuItem.setEnabled(false);
            }
        }
    }

    /**
     * True only when the fragment holds this exact article object, and either a web load is
     * flagged or an extraction task is running, not cancelled and not done.
     */
    protected boolean isLoadingArticle() {
        return mArticleFragment != null && mArticle != null &&
                mArticleFragment.getArticle() == mArticle &&
                (isLoadingArticle || (extractAsyncTask != null && !extractAsyncTask.isCancelled() &&
                        !extractAsyncTask.isDone()));
    }

    // ***************************************
    // Parsing the article and displaying it
    // ***************************************
    protected PlayerService.PlayerItem getCurrentArtPlayingItem() {
        // Returns the player's current item only when its id equals the article id, that id is not
        // -1, and the item's feed id is -1. For example, article 42 with a playing item of id 42
        // and feed -1 returns the item; the same item with feed 7 gives null.
        PlayerService.PlayerItem item = null;
        if (mArticle != null) {
            item = getCurrentPlayingItem();
            if (!(item != null && item.getId() == mArticle.getId() && mArticle.getId() != -1 &&
                    item.getFeedId() == -1)) {
                item = null;
            }
        }
        return item;
    }

    /**
     * If restartPlayer is false and the player is already reading this article, only the highlight
     * is restored. Otherwise one player item is built for each paragraph, playback starts and the
     * article is marked read.
     */
    protected void readArticleText(List<String> lText, boolean restartPlayer) {
        PlayerService.PlayerItem item = null;
        if (!restartPlayer) {
            item = getCurrentArtPlayingItem();
        }
        // When the player is on this article, the paragraph it is reading is selected again.
        if (item == null) {
            Log.d(TAG, "readArticleText: " + "Player is stopped");

                List<PlayerService.PlayerItem> items = new ArrayList<PlayerService.PlayerItem>();
                int i = 0;
                for (String strText : lText) {
                    // Empty paragraphs are skipped; for example ["A", "", "B"] gives two items.
                    if (strText.length() > 0) {
                        String imgUrl = null;
                        String artist = null;
                        long id = i;
                        if (mArticle != null) {
                            imgUrl = mArticle.getImgURL();
                            artist = mArticle.getTitle();
                            id = mArticle.getId();
                        }
                        // The feed id -1 matches the check in getCurrentArtPlayingItem, so these
                        // items are later recognised as belonging to this article.
                        item = new PlayerService.PlayerItem(id, strText, mArticleLang, imgUrl, artist,
                                -1);
                        items.add(item);
                    }
                }
                // Start Reading the article Body only if it has paragraphs
                if (!items.isEmpty()) {
                    clearOnPlayerStop = false;

                    // Reading starts before the article is marked read; an article without
                    // non-empty paragraphs is never marked.
                    readParagraphs(items);

                    // The article has been read so we can mark it as read
                    if (mArticle != null && !mArticle.isMarkedAsRead()) {
                        // Marking is requested only if the article is not already marked, so
                        // replaying it starts no database write.
                        markAsRead(mArticle);
                    }
                } else {
                    Log.i(TAG, "Cannot play article cause body is empty!");
                }
        } else {
            Log.d(TAG, "readArticleText: " + "Player is playing...");
            // Selects the text of the article again
            if (mArticleFragment != null) {
                mArticleFragment.selectText(item.getText());
            }
        }
    }

    /**
     * Goes through startMarkReadTask, which ignores the request while a task for the same article
     * id is still running.
     */
    protected void markAsRead(INewsArticle art) {
        startMarkReadTask(art, true);
    }

    /**
     * Shares the per-id task map with markAsRead, so an unread request made while a read request
     * is pending is dropped.
     */
    protected void markAsUnRead(INewsArticle art) {
        startMarkReadTask(art, false);
    }

    //**
    // This will manage displaying to page to the user and calls back the activity
    //
    @Override
    public void onProgress(ArticleFragment frag, int value) {
        // Values strictly between 0 and 100 mean the page is still loading. They dismiss any
        // dialog and show the cancel icon once. A value of 0 or 100 changes nothing here.
        if (frag == mArticleFragment && mArticle == frag.getArticle() && mArticle != null) {
            if (value > 0 && value < 100) {
                // Page is loading, cancel the popup
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                if (!isLoadingArticle) {
                    isLoadingArticle = true;
                    startRefreshAnimation();
                }
            }
        } else {
            // A callback from a stale fragment or article stops that fragment's load instead of
            // touching this activity's state.
            Log.d(TAG, "Called from an invalid fragment");
            // Frag not attached.
            frag.stopLoading();
        }
    }

    //**
    // Title of the page is available.
    //
    @Override
    public void onTitleDetected(ArticleFragment frag, String strTitle) {
        // The page title is used only if the article has none, and only a NewsArticle can store
        // it.
        if (frag == mArticleFragment && mArticle == frag.getArticle() && mArticle != null) {
            if (StringUtils.isEmpty(mArticle.getTitle()) && mArticle instanceof NewsArticle) {
                ((NewsArticle) mArticle).setTitle(strTitle);
            }
        } else {
            Log.d(TAG, "Called from an invalid fragment");
            // Frag not attached.
            frag.stopLoading();
        }
    }

    //**
    // Page has finished loading but has an error while display
    //
    @Override
    public void onError(ArticleFragment frag) {
        // Ends the loading state before showing the error, so the refresh icon comes back and the
        // user can retry.
        if (frag == mArticleFragment && mArticle == frag.getArticle() && mArticle != null) {
            isLoadingArticle = false;
            updateRefreshAnimation();
            displayErrorMessage(getString(R.string.load_page_error));
        } else {
            Log.d(TAG, "Called from an invalid fragment");
            // Frag not attached.
            frag.stopLoading();
        }
    }

    //**
    // Page has finished loading
    //
    @Override
    public void onFinish(ArticleFragment frag, String htmlContent, boolean isArticlesSection, boolean
            isErrorPage) {
        // The web load has finished, so the flag is cleared. From here only the extraction task
        // keeps isLoadingArticle() true.
        if (frag == mArticleFragment && mArticle == frag.getArticle() && mArticle != null) {
            isLoadingArticle = false;
            // If the JS result is valid, extraction starts. If a live task already has the same
            // HTML, flags, title and language (compared ignoring case), only the icon is updated.
            // An invalid result cancels extraction and goes through onError.
            if (ArticleFragment.isValidJSResult(htmlContent)) {
                // Check if we are not asking for the same task ExtractAsyncTask
                if (extractAsyncTask != null && !extractAsyncTask.isCancelled() &&
                        extractAsyncTask.isSameTask(htmlContent, isArticlesSection, isErrorPage, mArticle
                                .getTitle(), mArticleLang)) {
                    Log.i(TAG, "Avoid repeating ExtractAsyncTask.");
                    // Simply update refresh icon
                    updateRefreshAnimation();
                }
                else {
                    if (extractAsyncTask != null) {
                        extractAsyncTask.cancel(true);
                    }
                    // The current paragraphs are handed to the task so it can tell whether the
                    // extracted body differs from them.
                    extractAsyncTask = new ExtractAsyncTask(newsHelper, mArticle.getId(),
                            mArticle.getParagraphs(), htmlContent, isArticlesSection, mArticle.getTitle(),
                            mArticleLang, isErrorPage);
                    extractAsyncTask.execute();
                }
            } else {
                if (extractAsyncTask != null) {
                    extractAsyncTask.cancel(true);
                    extractAsyncTask = null;
                }
                onError(frag);
            }
        } else {
            Log.d(TAG, "Called from an invalid fragment");
            // Frag not attached.
            frag.stopLoading();
        }
    }

    /**
     * @param item       PlayerItem that is playing
     * @param streamType stream type used for playing
     */
    @Override
    public void onPlaying(PlayerService.PlayerItem item, int streamType) {
        // Highlights in the page the paragraph the player is now reading.
        super.onPlaying(item, streamType);
        if (mArticleFragment != null) {
            mArticleFragment.selectText(item.getText());
        }
    }

    @Override
    protected void onPlayerStop() {
        // Clears the highlight once playback stops.
        super.onPlayerStop();
        if (mArticleFragment != null) {
            mArticleFragment.selectText(null);
        }
    }

    // *******************************
    // Update refresh animation
    // *******************************

    protected void updateRefreshAnimation() {
        // Single place that matches the icon to isLoadingArticle(); callers use it after changing
        // the flag or the extraction task.
        if (isLoadingArticle()) {
            startRefreshAnimation();
        } else {
            stopRefreshAnimation();
        }
    }

    /**
     * The icon is read from a theme attribute, so it matches the current light or dark theme.
     */
    protected void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Showing Cancel Icon...
            Drawable icon = Utils.getDrawable(getResources(), getTheme(), R.attr.ic_menu_navigation_cancel);
            refreshMenuItem.setIcon(icon);
            refreshMenuItem.setTitle(getString(R.string.btn_cancel));
        }
    }

    /**
     * Restores the themed refresh icon and title; does nothing before the menu has been created.
     */
    protected void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Showing Refresh Icon...
            Drawable icon = Utils.getDrawable(getResources(), getTheme(), R.attr.ic_menu_refresh);
            refreshMenuItem.setIcon(icon);
            refreshMenuItem.setTitle(getString(R.string.action_refresh));
        }
    }

    // *******************************
    // Abstract Methods
    // *******************************

    //**
    // This method is called whenever the article that is being played is modified (eg. body)
    //
    protected abstract void onArticleDataChanged();

    // *******************************
    // Async Tasks
    // *******************************

    private class MarkAsReadAsyncTask extends AsyncTask<Object, Void, Object[]> {
        /**
         * The helper passed in by startMarkReadTask is used for the database update off the UI
         * thread.
         */
        private final NewsHelper newsHelper;

        public MarkAsReadAsyncTask(Context ctx, NewsHelper newsHelper) {
            this.newsHelper = newsHelper;
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            // params[0] must be the article and params[1] a Boolean mark. The same array is
            // returned on success and null when the database update fails.
            INewsArticle art = (INewsArticle) params[0];
            Boolean markAsRead = (Boolean) params[1];
            if (!newsHelper.updateArticleReadMark(art.getId(), markAsRead)) {
                params = null;
            }
            return params;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // The in-memory mark changes only after a successful write and only on a NewsArticle,
            // followed by onArticleDataChanged.
            super.onPostExecute(result);
            if (isCancelled()) {
                Log.d(TAG, "MarkAsReadAsyncTask cancelled!");
            } else if (result != null && result[0] instanceof NewsArticle) {
                ((NewsArticle) result[0]).setReadMark((Boolean) result[1]);
                onArticleDataChanged();
            } else {
                Log.w(TAG, "Cannot mark article as read!");
            }
        }
    }

    /**
     * Inputs are captured when the task is created. The result is still applied to mArticle as it
     * is when onPostExecute runs.
     */
    private class ExtractAsyncTask extends AsyncTask<String, String, List<String>> {
        /**
         * Set only in onPostExecute, so isLoadingArticle() keeps reporting loading until the
         * result has been handled.
         */
        private volatile boolean isDone = false;
        private final NewsHelper newsHelper;
        private final long artId;
        private final List<String> currentBody;
        private final String htmlContent;
        private final boolean isArticlesSection;
        private final boolean isErrorPage;
        private final String newsTitle;
        private final String ttsLang;
        private final boolean readComments;

        public ExtractAsyncTask(NewsHelper db, long artId, List<String> currentBody,
                                String htmlContent, boolean isArticlesSection, String
                                        newsTitleArg, String ttsLangArg, boolean isErrorPage) {
            this.newsHelper = db;
            this.artId = artId;
            this.currentBody = currentBody;
            this.htmlContent = htmlContent;
            this.isArticlesSection = isArticlesSection;
            this.newsTitle = newsTitleArg;
            this.ttsLang = ttsLangArg;
            this.isErrorPage = isErrorPage;
            // The comments preference is read once here, so a change made while the task runs has
            // no effect on it.
            this.readComments = appPrefs.getBoolean("art_read_user_comments", false);
        }

        public boolean isDone() {
            return isDone;
        }

        /**
         * Used by onFinish to avoid starting a second, identical extraction. Text values are
         * compared ignoring case, and the two flags must match exactly.
         */
        public boolean isSameTask(String htmlContent, boolean isArticlesSectionArg, boolean
                isErrorPage, String newsTitleArg, String ttsLangArg) {
            return StringUtils.equalsIgnoreCase(this.htmlContent, htmlContent) &&
                    this.isArticlesSection == isArticlesSectionArg && this.isErrorPage == isErrorPage &&
                    StringUtils.equalsIgnoreCase(this.newsTitle, newsTitleArg) &&
                    StringUtils.equalsIgnoreCase(this.ttsLang, ttsLangArg);
        }

        /**
         * Before starting background thread dismiss any error dialog and update the refresh icon
         */
        @Override
        protected void onPreExecute() {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            updateRefreshAnimation();
        }

        /**
         * Checks for cancellation both before and after the possibly long extraction. When
         * comments are enabled, null is passed instead of ttsLang. A body equal to the current one
         * is replaced by the current list itself, so the reference check in onPostExecute sees no
         * change. The database is written only for a non-error page, a non-negative id and a
         * non-empty body. Any exception gives null.
         */
        @Override
        protected List<String> doInBackground(String... params) {
            List<String> newsBody;
            try {
                if (isCancelled()) {
                    Log.d(TAG, "ExtractAsyncTask cancelled!");
                    newsBody = null;
                } else {
                    // Extract the body
                    if (readComments) {
                        newsBody = newsHelper.extractNewsArticleBody(htmlContent,
                                isArticlesSection, newsTitle, null);
                    } else {
                        newsBody = newsHelper.extractNewsArticleBody(htmlContent,
                                isArticlesSection, newsTitle, ttsLang);
                    }

                    if (isCancelled()) {
                        Log.d(TAG, "ExtractAsyncTask cancelled!");
                        newsBody = null;
                    } else {
                        Log.d(TAG, "Extracted HTML body:\n" + newsBody);

                        if (!ArrayUtils.equals(newsBody, currentBody)) {
                            // Store Body to DB. Only if the page
                            // is not an error page.
                            if (!isErrorPage && newsHelper != null && artId >= 0 &&
                                    newsBody != null && !newsBody.isEmpty()) {
                                newsHelper.updateArticle(artId, newsTitle, newsBody);
                            }
                        } else {
                            newsBody = currentBody;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot extract news body from HTTP Page...", e);
                newsBody = null;
            }
            return newsBody;
        }

        @Override
        protected void onPostExecute(List<String> body) {
            super.onPostExecute(body);
            // Even when cancelled, isDone is set so that the loading state and the icon are
            // cleared.
            if (isCancelled()) {
                Log.d(TAG, "ExtractAsyncTask cancelled!");
                isDone = true;
                updateRefreshAnimation();
            } else {
                // If parsing has failed then display error
                if ((!isErrorPage && body == null) || (body != null && body.isEmpty())) {
                    // Display error message and notify the user
                    displayErrorMessage(getString(R.string.extract_page_error));
                } else if (body != null && !body.isEmpty()) {
                    // Update UI
                    boolean restartPlayer = false;

                    // Store Body to NewsArticle. Only if the page
                    // is not an error page and the body is changed.
                    if (!isErrorPage && newsHelper != null && artId >= 0 &&
                            currentBody != body && mArticle != null &&
                            mArticle instanceof NewsArticle) {
                        // Store Body to INewsArticle
                        NewsArticle art = (NewsArticle) mArticle;
                        // Replaces the article's paragraphs with the new body and restarts the
                        // player, because the text being read has changed.
                        art.clearParagraphs();
                        art.addParagraphs(body);
                        onArticleDataChanged();

                        // The body has changed so we restart the player
                        restartPlayer = true;
                    }

                    // The extracted text is drawn over the page only when the original-page view
                    // is off.
                    if (mArticleFragment != null && !appPrefs
                            .isToShowArticleOriginalPage()) {
                        isLoadingArticle = false;

                        // Display the extracted text unless the original page is to be shown
                        mArticleFragment.showGenericHTMLPage(mArticle.getTitle(), mArticle
                                .getPubDate(), mArticle.getImgURL(), body);
                    }

                    // Read the text loaded
                    readArticleText(body, restartPlayer);
                }

                // isDone is set before the icon update so that isLoadingArticle() now sees the
                // task as finished.
                isDone = true;
                updateRefreshAnimation();
            }
        }
    }

    /**
     * Keeps one task per article id; a new task starts only if none exists or the last one has
     * finished.
     */
    private void startMarkReadTask(INewsArticle art, boolean markAsRead) {
        MarkAsReadAsyncTask task = mapMarkAsReadTask.get(art.getId());
        // Avoid executing the same task more than once
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new MarkAsReadAsyncTask(getApplicationContext(), newsHelper);
            mapMarkAsReadTask.put(art.getId(), task);
            task.execute(art, markAsRead);
        }
    }

    /**
     * Cancels every read-mark task and empties the map, so no result reaches the activity after
     * onDestroy.
     */
    private void cancelAllMarkReadTasks() {
        for (int i = 0; i < mapMarkAsReadTask.size(); i++) {
            mapMarkAsReadTask.valueAt(i).cancel(true);
        }
        mapMarkAsReadTask.clear();
    }

    /**
     * Cancels the extraction and sets the field to null, so isLoadingArticle() and onFinish treat
     * it as absent.
     */
    private void cancelExtractTask() {
        if (extractAsyncTask != null) {
            extractAsyncTask.cancel(true);
            extractAsyncTask = null;
        }
    }

    /**
     * Returns the superclass result unless a command is handled here. For 6, an open article is
     * paused, hidden and cleared, and true is returned even with no article. For 10, the article
     * is reloaded with its body dropped, and true is returned only when an article and fragment
     * exist.
     */
    @Override
    public boolean onSpeechCommand(int command) {
        boolean returnValue = super.onSpeechCommand(command);

        switch (command) {
            case NewsPlayerService.VOICE_COMMAND_UP:
                // Check if we are currently playing some articles
                if (mArticle != null) {
                    // Hide player and stop it
                    pause(false);
                    showPlayerControllers(false);
                    displayArticle(null, null);
                }
                returnValue = true;
                break;
            case NewsPlayerService.VOICE_COMMAND_RELOAD:
                if (mArticle != null && mArticleFragment != null) {
                    reload(true);
                    returnValue = true;
                }
                break;
            default:
                break;
        }
        return returnValue;
    }
}
