package com.lanrelio.audionews.library;

import android.content.Context;

/**
 * News reader settings on top of the player's. The defaults here match res/xml/preferences.xml,
 * which the main activity writes on its first start.
 */
public class AppPreferences extends com.lanrelio.library.ttsplayer.AppPreferences {

    public static final String PREF_NIGHT_MODE = "night_mode_selection";
    public static final String PREF_FIRST_TIME = "first_time";
    public static final String PREF_FEED_ITEM_CLICKED = "first_timefeed_item_clicked";
    public static final String PREF_ARTICLE_FONT_SIZE = "art_font_size";
    public static final String PREF_ARTICLE_ORIGINAL_PAGE = "art_view_original_format";
    public static final String PREF_DOWNLOAD_IMAGES = "download_images";
    public static final String PREF_TTS_INSTALL_DIALOG = "tts_dlg_install";
    public static final String PREF_HTTP_CACHE_SIZE = "http_cache_size";
    public static final String PREF_HTTP_CONNECT_TIMEOUT = "http_connect_timeout";
    public static final String PREF_HTTP_READ_TIMEOUT = "http_read_timeout";
    public static final String PREF_DATA_SYNC = "data_sync";
    public static final String PREF_DATA_SYNC_NETWORK = "data_sync_network";
    public static final String PREF_DATA_SYNC_INTERVAL = "data_sync_interval";
    public static final String PREF_READER_SIGNIN_URL = "reader_signin_url_";
    public static final String PREF_READER_EXPORT_URL = "reader_export_url_";
    public static final String PREF_SEARCH_FEED_URL = "search_feed_url";
    public static final String PREF_FEEDLY_TOKEN_URL = "feedly_token_url";

    public AppPreferences(Context context) {
        super(context);
    }

    public boolean isNightModeSelected() {
        return getBoolean(PREF_NIGHT_MODE, false);
    }

    public boolean isFirstTimeRun() {
        return getBoolean(PREF_FIRST_TIME, true);
    }

    public boolean isFeedItemClicked() {
        return getBoolean(PREF_FEED_ITEM_CLICKED, false);
    }

    public int getArticleFontSize(int defValue) {
        return getDefaultSharedPreferences().getInt(PREF_ARTICLE_FONT_SIZE, defValue);
    }

    public boolean isToShowArticleOriginalPage() {
        return getBoolean(PREF_ARTICLE_ORIGINAL_PAGE, false);
    }

    public boolean isToDownloadImages() {
        return getBoolean(PREF_DOWNLOAD_IMAGES, true);
    }

    public boolean isToShowTttsEngineInstallDlg() {
        return getBoolean(PREF_TTS_INSTALL_DIALOG, true);
    }

    /**
     * @return the HTTP cache size in bytes.
     */
    public int getHttpCacheSize() {
        return getInt(PREF_HTTP_CACHE_SIZE, 10 * 1024 * 1024);
    }

    /**
     * @return the connect timeout in milliseconds.
     */
    public int getHttpConnectTimeout() {
        return getInt(PREF_HTTP_CONNECT_TIMEOUT, 15000);
    }

    /**
     * @return the read timeout in milliseconds.
     */
    public int getHttpReadTimeout() {
        return getInt(PREF_HTTP_READ_TIMEOUT, 20000);
    }

    public boolean isToDataSyncOnBackground() {
        return getBoolean(PREF_DATA_SYNC, false);
    }

    /**
     * @return "any" or "wifi": the network the background sync may use.
     */
    public String getDataSyncNetwork() {
        return getDefaultSharedPreferences().getString(PREF_DATA_SYNC_NETWORK, "wifi");
    }

    /**
     * @return the hours between two background syncs.
     */
    public int getDataSyncInterval() {
        return getInt(PREF_DATA_SYNC_INTERVAL, 24);
    }

    /**
     * The sign-in page of a reader account (catalog feed ids 1 to 3).
     */
    public String getReaderSignInUrl(long feedId) {
        return getReaderUrl(PREF_READER_SIGNIN_URL, feedId, R.array.reader_signin_urls);
    }

    /**
     * Where a reader account with an access token exports its subscriptions as OPML.
     */
    public String getReaderExportUrl(long feedId) {
        return getReaderUrl(PREF_READER_EXPORT_URL, feedId, R.array.reader_export_urls);
    }

    /**
     * The Internet feed search (Feedly-style JSON), a format whose argument is the query.
     */
    public String getSearchFeedUrl() {
        return getDefaultSharedPreferences().getString(PREF_SEARCH_FEED_URL, ctx.getString(R.string.search_feed_url));
    }

    /**
     * Where Feedly exchanges the code of its sign-in for an access token (POST), for this code.
     */
    public String getFeedlyTokenUrl(String code) {
        return String.format(getDefaultSharedPreferences().getString(PREF_FEEDLY_TOKEN_URL,
                ctx.getString(R.string.feedly_authorization_url)), code);
    }

    /**
     * The setting "prefix" + feed id, by default the item of the array at the reader's index.
     */
    private String getReaderUrl(String prefix, long feedId, int defaultsRes) {
        String[] defaults = ctx.getResources().getStringArray(defaultsRes);
        return getDefaultSharedPreferences().getString(prefix + feedId, defaults[(int) feedId - 1]);
    }

    /**
     * List and text settings store their numbers as strings.
     */
    private int getInt(String key, int defValue) {
        String value = getDefaultSharedPreferences().getString(key, null);
        return value == null ? defValue : Integer.parseInt(value);
    }
}
