/*
 * Stores news feeds, their topics and their articles in a local SQLite database and turns rows
 * into NewsFeed and NewsArticle objects. All work goes through one process-wide
 * ArticlesOpenHelper: reads use the private query helpers, and writes use the helper's
 * insertValues, update and delete, each of which closes the database after its call. Each feed row
 * is mirrored into the full-text table feed_fts. Feed inserts that succeed, feed updates and feed
 * deletes here also write that mirror, which they find by rowId. Reading a feed runs a second
 * query for its articles by feed_id, and updateFeed with an INewsFeed deletes a feed's articles
 * before inserting the new list.
 */
package com.lanrelio.audionews.library.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lanrelio.audionews.library.R;
import com.lanrelio.library.utils.ArrayUtils;
import com.lanrelio.library.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Public methods are synchronized on this instance, but every ArticlesDB shares the same helper
 * singleton, so two instances do not lock each other out.
 */
public class ArticlesDB {

    private static final String TAG = "ArticlesDB";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which keeps user
     * data only when the stored version is 3.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "articles.db";

    /**
     * fillTables seeds this table with the INewsFeed TOPIC constants as _id and a localized name
     * for each.
     */
    public abstract static class DBFeedTopic implements BaseColumns {
        public static final String TABLE_NAME = "feed_topic";
        public static final String COLUMN_NAME_NAME = "name";
    }

    /**
     * feed_fts holds every column of feed except used_changed, which is why the write methods drop
     * that key before touching the FTS table.
     */
    public abstract static class DBFeed implements BaseColumns {
        public static final String TABLE_NAME = "feed";
        public static final String FTS_TABLE_NAME = "feed_fts";

        public static final String COLUMN_NAME_TOPIC = "topic_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LANG = "lang";
        public static final String COLUMN_NAME_PUB_DATE = "pubdate";
        public static final String COLUMN_NAME_IMG_URL = "img_url";
        public static final String COLUMN_NAME_URL = "url";
        /**
         * The write methods store this as 0 or 1.
         */
        public static final String COLUMN_NAME_USED = "used";
        /**
         * Holds the current time in seconds (milliseconds divided by 1000), set by insertFeed and
         * the updateFeed overloads; getFeedsByUsedFlag sorts ascending on it, oldest first.
         */
        public static final String COLUMN_NAME_USED_FLAG_CHANGE = "used_changed";
    }

    public abstract static class DBArticle implements BaseColumns {
        public static final String TABLE_NAME = "article";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_PUB_DATE = "pubdate";
        public static final String COLUMN_NAME_IMG_URL = "img_url";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_PARAGRAPHS = "paragraphs";
        /**
         * mark_read and mark_play are stored as 0 or 1.
         */
        public static final String COLUMN_NAME_MARK_READ = "mark_read";
        public static final String COLUMN_NAME_MARK_PLAY = "mark_play";

        /**
         * Links an article to feed._id; getArticles, deleteArticles and updateFeedPlayMark filter
         * on it.
         */
        public static final String COLUMN_NAME_FEED_ID = "feed_id";
    }

    /**
     * The shared singleton from ArticlesOpenHelper.getInstance; every read and write of this class
     * goes through it.
     */
    private final ArticlesOpenHelper mDatabaseOpenHelper;


    /**
     * insertArticlesData and updateArticle write this after every stored paragraph, so a stored
     * value ends with it, e.g. ["A", "B"] becomes "A\nB\n".
     */
    static final String PARAGRAPHS_SEPARATOR = "\n";
    public static final int NEWS_BLUR_READER_PUBLIC_ID = 3;
    public static final int DIGG_READER_ID = 2;
    public static final int FEEDLY_ID = 1;

    /**
     * The context is used only to fetch the singleton, and the helper keeps the application
     * context, so passing an Activity here does not keep it alive.
     */
    public ArticlesDB(Context context) {
        mDatabaseOpenHelper = ArticlesOpenHelper.getInstance(context);
    }

    /**
     * Returns the shared helper, so callers work on the same database file and version as this
     * class.
     */
    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mDatabaseOpenHelper;
    }

    /**
     * Loads every feed row together with its articles, running one article query per feed. The map
     * keeps cursor order and is empty when the table is empty or the cursor is null.
     */
    public synchronized LinkedHashMap<Long, INewsFeed> getFeeds() {
        LinkedHashMap<Long, INewsFeed> mapFeed = new LinkedHashMap<Long, INewsFeed>();

        // A null selection and null args mean no WHERE clause, so all rows come back.
        Cursor cursor = query(DBFeed.TABLE_NAME, null, null,
                DBUtils.FEED_COLUMNS);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    NewsFeed feed = DBUtils.cursorToFeed(cursor);

                    feed.addNewsArticle(getArticles(feed.getId()));

                    mapFeed.put(feed.getId(), feed);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return mapFeed;
    }

    /**
     * Works like getFeeds, but keeps only feeds whose used column equals the flag, ordered through
     * the private overload by used_changed, oldest first.
     */
    public synchronized LinkedHashMap<Long, INewsFeed> getFeedsByUsedFlag(boolean isUsed) {
        LinkedHashMap<Long, INewsFeed> mapFeed = new LinkedHashMap<>();

        // The boolean becomes a short 0 or 1, which the private overload binds as the text "0" or
        // "1".
        Cursor cursor = getFeedsByUsedFlag(((!isUsed) ? ((short) 0) : ((short) 1)),
                DBUtils.FEED_COLUMNS);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    NewsFeed feed = DBUtils.cursorToFeed(cursor);

                    feed.addNewsArticle(getArticles(feed.getId()));

                    mapFeed.put(feed.getId(), feed);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return mapFeed;
    }

    /**
     * Works like getFeeds, limited to rows whose topic_id equals topic.
     */
    public synchronized LinkedHashMap<Long, INewsFeed> getFeedsByTopic(int topic) {
        LinkedHashMap<Long, INewsFeed> mapFeed = new LinkedHashMap<Long, INewsFeed>();
        Cursor cursor = getFeedsCursorByTopic(topic);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    NewsFeed feed = DBUtils.cursorToFeed(cursor);

                    feed.addNewsArticle(getArticles(feed.getId()));

                    mapFeed.put(feed.getId(), feed);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return mapFeed;
    }

    /**
     * Returns an open cursor over DBUtils.FEED_COLUMNS that the caller must close.
     */
    public synchronized Cursor getFeedsCursorByTopic(int topic) {

        return getFeedsByTopic(topic,
                DBUtils.FEED_COLUMNS);
    }

    /**
     * Only builds SQL text and never touches the database. On Honeycomb and later the topic stays
     * a "?" placeholder, so the caller must bind String.valueOf(topic) itself.
     */
    public String getFeedsByTopicRawQuery(int topic) {

        return getFeedsByTopicRawQuery(topic,
                DBUtils.FEED_COLUMNS);
    }

    /**
     * Runs a full-text prefix search on feed titles, skipping any feed whose id is in excludeIds.
     * Results are built as in getFeeds, so each hit carries its articles.
     */
    public synchronized HashMap<Long, INewsFeed> searchFeedsByText(String query, long[] excludeIds) {
        LinkedHashMap<Long, INewsFeed> mapFeed = new LinkedHashMap<Long, INewsFeed>();

        Cursor cursor = searchCursorFeedsByText(query, excludeIds);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    NewsFeed feed = DBUtils.cursorToFeed(cursor);

                    feed.addNewsArticle(getArticles(feed.getId()));

                    mapFeed.put(feed.getId(), feed);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return mapFeed;
    }

    /**
     * Returns an open cursor on feed_fts; the caller closes it.
     */
    public synchronized Cursor searchCursorFeedsByText(String query, long[] excludeIds) {

        return searchFeedsByText(query,
                DBUtils.FEED_COLUMNS, excludeIds);
    }

    /**
     * Returns the SQL at index 0 and its bind arguments after it, e.g. query "news" with
     * excludeIds {7} gives [sql, "news*", "7"].
     */
    public String[] searchCursorFeedsByTextRawQuery(String query, long[] excludeIds) {

        return searchFeedsByTextRawQuery(query,
                DBUtils.FEED_COLUMNS, excludeIds);
    }

    /**
     * Counts rows without loading them; countFeedsByTopic and countFeedsByUsedFlag choose between
     * queryNumEntries and a raw count(*).
     */
    public synchronized long getFeedsNrByTopic(int topic) {

        return countFeedsByTopic(topic);
    }

    public synchronized long getFeedsNrByUsedFlag(boolean isUsed) {

        return countFeedsByUsedFlag(isUsed);
    }

    /**
     * Looks up one feed by primary key and attaches its articles, or returns null when no row has
     * that id. The cursor is closed before getArticles runs, so only one cursor is open at a time.
     */
    public synchronized INewsFeed getFeed(long feedId) {
        NewsFeed feed = null;

        Cursor cursor = getFeed(String.valueOf(feedId),
                DBUtils.FEED_COLUMNS);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feed = DBUtils.cursorToFeed(cursor);
                // make sure to close the cursor
                cursor.close();

                feed.addNewsArticle(getArticles(feedId));
            } else {
                cursor.close();
            }
        }

        return feed;
    }

    /**
     * Matches the url column exactly and uses only the first row returned. No article query runs
     * unless withArticles is true.
     */
    public synchronized INewsFeed getFeedByUrl(String strUrl, boolean withArticles) {
        NewsFeed feed = null;

        Cursor cursor = getFeedByURL(strUrl,
                DBUtils.FEED_COLUMNS);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feed = DBUtils.cursorToFeed(cursor);
                // make sure to close the cursor
                cursor.close();

                if(withArticles) {
                    feed.addNewsArticle(getArticles(feed.getId()));
                }
            } else {
                cursor.close();
            }
        }

        return feed;
    }

    /**
     * Returns the _id of the first feed with this exact URL whose used column is 1, or -1 when
     * there is none.
     */
    public synchronized long getUsedFeedIdByUrl(String strUrl) {
        long feedId = -1;
        Cursor cursor = getUsedFeedByURL(strUrl, new String[] {DBFeed._ID});
        if (cursor != null && cursor.moveToFirst()) {
            feedId = cursor.getLong(0);
        }
        cursor.close();

        return feedId;
    }

    /**
     * Upserts the feed row by URL, inserts the given articles under the resulting id, and returns
     * a new NewsFeed that carries the database ids. Existing articles of that feed are not deleted
     * here, so calling it twice with the same articles stores them twice.
     */
    public synchronized INewsFeed insertOrUpdateFeed(NewsFeed newsFeed) {

        long feedId = insertOrUpdateFeed(newsFeed.getTopic(), newsFeed.getTitle(), newsFeed.getLang(),
                newsFeed.getPubDate(), newsFeed.getImgURL(), newsFeed.getURL(), newsFeed.isUsed());
        // A negative id can only come from the insert branch, where SQLiteDatabase.insert returns
        // -1 on failure. The update branch returns the id it found.
        if (feedId < 0) {
            Log.w(TAG, "RSS insertion fail");
            return null;
        }

        List<INewsArticle> articles = insertArticles(feedId, newsFeed.getArticles());
        newsFeed = new NewsFeed(feedId, newsFeed.getTopic(), newsFeed.getTitle(), newsFeed.getLang(),
                newsFeed.getPubDate(), newsFeed.getImgURL(), newsFeed.getURL(), articles, newsFeed.isUsed());

        return newsFeed;
    }

    /**
     * URL is the lookup key: the first row with this URL gets every field overwritten, otherwise a
     * new row is inserted. Either way the row's id is returned.
     */
    public synchronized long insertOrUpdateFeed(int topic, String title, String lang, long pubDate,
            String imgURL, String url, boolean isUsed) {
        long feedId = -1;

        Cursor cursor = getFeedByURL(url, new String[]{DBFeed._ID});
        if (cursor != null && cursor.moveToFirst()) {
            feedId = cursor.getLong(0);
            cursor.close();

            updateFeed(feedId, topic, title, lang, pubDate, imgURL, url, isUsed);
        } else {
            if (cursor != null)
                cursor.close();

            feedId = insertFeed(topic, title, lang, pubDate, imgURL, url, isUsed);
        }

        return feedId;
    }

    /**
     * Unlike insertOrUpdateFeed, an existing row is returned as stored, without applying the
     * arguments and without loading articles. Only a URL with no row leads to an insert, and if
     * that insert fails the returned feed carries id -1.
     */
    public synchronized INewsFeed insertOrGetFeed(int topic, String title, String lang,
            long pubDate, String imgURL, String url, boolean isUsed) {
        NewsFeed feed = null;

        Cursor cursor = getFeedByURL(url,
                DBUtils.FEED_COLUMNS);
        if (cursor != null && cursor.moveToFirst()) {
            feed = DBUtils.cursorToFeed(cursor);
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();

            long feedId = insertFeed(topic, title, lang, pubDate, imgURL, url, isUsed);

            feed = new NewsFeed(feedId, topic, title, lang, pubDate, imgURL, url, isUsed);
        }

        return feed;
    }

    public synchronized long updateFeed(long feedId, boolean isUsed) {
        String where;
        String[] whereArgs;

        where = DBFeed._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        ContentValues values = new ContentValues();
        // Changes only the used flag plus its timestamp. The return value is the number of feed
        // rows changed, 0 when no feed has this id.
        values.put(DBFeed.COLUMN_NAME_USED, ((!isUsed)? 0 : 1));
        values.put(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE, Calendar.getInstance().
                getTimeInMillis() / 1000);

        long nrOfRowsAffected = mDatabaseOpenHelper.update(DBFeed.TABLE_NAME, values, where,
                whereArgs);

        where = "rowId = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        // feed_fts has no used_changed column and SQLite rejects an update that names a missing
        // column, so the key must go before this call; the FTS row then gets just the used value.
        values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
        mDatabaseOpenHelper.update(DBFeed.FTS_TABLE_NAME, values, where, whereArgs);

        return nrOfRowsAffected;
    }

    /**
     * Overwrites every column of the feed row and stamps used_changed, then copies the same values
     * except the timestamp into feed_fts. The returned count covers only the feed table.
     */
    public synchronized long updateFeed(long feedId, int topic, String title, String lang,
            long pubDate, String imgURL, String url, boolean isUsed) {
        String where;
        String[] whereArgs;

        where = DBFeed._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        ContentValues values = new ContentValues();
        values.put(DBFeed.COLUMN_NAME_TITLE, title);
        values.put(DBFeed.COLUMN_NAME_TOPIC, topic);
        values.put(DBFeed.COLUMN_NAME_LANG, lang);
        values.put(DBFeed.COLUMN_NAME_PUB_DATE, pubDate);
        values.put(DBFeed.COLUMN_NAME_IMG_URL, imgURL);
        values.put(DBFeed.COLUMN_NAME_URL, url);
        values.put(DBFeed.COLUMN_NAME_USED, ((isUsed)? 1 : 0));
        values.put(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE, Calendar.getInstance().
                getTimeInMillis() / 1000);

        long nrOfRowsAffected = mDatabaseOpenHelper.update(DBFeed.TABLE_NAME, values, where, whereArgs);

        where = "rowId = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
        mDatabaseOpenHelper.update(DBFeed.FTS_TABLE_NAME, values, where, whereArgs);

        return nrOfRowsAffected;
    }

    /**
     * Inserts a new feed row and its FTS mirror, returning the new id or -1 when the insert
     * failed.
     */
    public synchronized long insertFeed(int topic, String title, String lang, long pubDate,
            String imgURL, String url, boolean isUsed) {
        long feedId;

        ContentValues values = new ContentValues();
        values.put(DBFeed.COLUMN_NAME_TITLE, title);
        values.put(DBFeed.COLUMN_NAME_TOPIC, topic);
        values.put(DBFeed.COLUMN_NAME_LANG, lang);
        values.put(DBFeed.COLUMN_NAME_PUB_DATE, pubDate);
        values.put(DBFeed.COLUMN_NAME_IMG_URL, imgURL);
        values.put(DBFeed.COLUMN_NAME_URL, url);
        values.put(DBFeed.COLUMN_NAME_USED, ((isUsed) ? 1 : 0));
        values.put(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE, Calendar.getInstance().
                getTimeInMillis() / 1000);

        feedId = mDatabaseOpenHelper.insertValues(DBFeed.TABLE_NAME, values);

        // Only a successful insert is mirrored into feed_fts, and the FTS row is given the new
        // feed id as its _id column and its row id, so later "rowId = ?" updates and deletes
        // find it.
        if (feedId > -1) {
            values.put(DBFeed._ID, feedId);
            values.put("rowid", feedId);

            values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
            mDatabaseOpenHelper.insertValues(DBFeed.FTS_TABLE_NAME, values);
        }

        return feedId;
    }

    /**
     * Replaces a feed's stored content with iFeed. It deletes all the feed's articles, rewrites
     * the feed and FTS rows, then inserts iFeed's articles with fresh ids. used_changed is stamped
     * only when isUpdateUsedFlag is true.
     */
    public synchronized INewsFeed updateFeed(long feedId, INewsFeed iFeed, boolean isUpdateUsedFlag) {
        String where;
        String[] whereArgs;
        NewsFeed feed = null;

        // Articles go first, so their old ids are gone even if a later step throws.
        deleteArticles(feedId);

        where = DBFeed._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        ContentValues values = new ContentValues();
        values.put(DBFeed.COLUMN_NAME_TITLE, iFeed.getTitle());
        values.put(DBFeed.COLUMN_NAME_TOPIC, iFeed.getTopic());
        values.put(DBFeed.COLUMN_NAME_LANG, iFeed.getLang());
        values.put(DBFeed.COLUMN_NAME_PUB_DATE, iFeed.getPubDate());
        values.put(DBFeed.COLUMN_NAME_IMG_URL, iFeed.getImgURL());
        values.put(DBFeed.COLUMN_NAME_URL, iFeed.getURL());
        values.put(DBFeed.COLUMN_NAME_USED, ((iFeed.isUsed())? 1 : 0));
        if(isUpdateUsedFlag) {
            values.put(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE, Calendar.getInstance().
                    getTimeInMillis() / 1000);
        }

        int nrOfRowsAffected = mDatabaseOpenHelper.update(DBFeed.TABLE_NAME, values, where, whereArgs);

        where = "rowId = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        // The key is removed only when it was added, because feed_fts has no used_changed column.
        if(isUpdateUsedFlag) {
            values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
        }

        mDatabaseOpenHelper.update(DBFeed.FTS_TABLE_NAME, values, where, whereArgs);

        if (nrOfRowsAffected < 0) {
            feed = null;
        } else {
            List<INewsArticle> articles = insertArticles(feedId, iFeed.getArticles());

            feed = new NewsFeed(feedId, iFeed.getTopic(), iFeed.getTitle(), iFeed.getLang(),
                    iFeed.getPubDate(), iFeed.getImgURL(), iFeed.getURL(),
                    articles, iFeed.isUsed());
        }

        return feed;
    }

    /**
     * Deletes the feed row and its FTS mirror by rowId. The feed's articles stay in the article
     * table unless deleteArticles is also called.
     */
    public synchronized void deleteFeed(long feedId) {
        String where = DBFeed._ID + " = ? ";
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        mDatabaseOpenHelper.delete(DBFeed.TABLE_NAME, where, whereArgs);

        where = "rowId = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        mDatabaseOpenHelper.delete(DBFeed.FTS_TABLE_NAME, where, whereArgs);
    }

    /**
     * Loads all articles whose feed_id matches, in cursor order, skipping any row that
     * DBUtils.cursorToNewsArticle turns into null. The nine-column projection is the same one
     * getArticle and getArticleByURL use.
     */
    public synchronized List<INewsArticle> getArticles(long feedId) {
        List<INewsArticle> articles = new ArrayList<INewsArticle>();
        Cursor cursor = getArticles(String.valueOf(feedId),
                new String[]{"_id", "title", "description", "pubdate", "img_url", "url", "paragraphs", "mark_read",
                "mark_play"});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    INewsArticle art = DBUtils.cursorToNewsArticle(cursor);
                    if (art != null)
                        articles.add(art);

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return articles;
    }

    /**
     * Pairs each input article with the id at the same position.
     */
    public synchronized List<INewsArticle> insertArticles(long feedId, List<INewsArticle> articles) {
        List<INewsArticle> finalList = new ArrayList<INewsArticle>();

        List<Long> insertedIDs = insertArticlesData(feedId, articles);

        int pos = 0;
        // insertArticlesData appends one id per article in list order, so index pos holds this
        // article's id; e.g. three articles saved as 41, 42, 43 come back with those ids.
        for (INewsArticle art : articles) {
            finalList.add(new NewsArticle(insertedIDs.get(pos), art.getTitle(), art.getDescription(),
                    art.getPubDate(), art.getImgURL(), art.getURL(), art.getParagraphs(),
                    art.isMarkedAsRead(), art.isMarkedAsPlay()));

            pos++;
        }

        return finalList;
    }

    /**
     * Inserts all articles with one compiled statement inside one transaction. On any exception
     * the transaction is rolled back and the exception is thrown on to the caller.
     */
    public synchronized List<Long> insertArticlesData(long feedId, List<INewsArticle> articles) {

        List<Long> articlesIDs = new ArrayList<Long>();

        // When no writable database is returned, nothing is written and the id list stays empty.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        if (db != null) {
            // Bind positions 1 to 9 below follow this column list, so reordering it means changing
            // every bind index.
            final SQLiteStatement insertStatement = db.compileStatement(DBUtils
                    .createInsert(DBArticle.TABLE_NAME,
                            new String[]{"title", "description", "pubdate", "img_url", "url", "paragraphs",
                            "mark_read", "mark_play", "feed_id"}));

            // One transaction for the whole batch makes the rows commit together instead of one
            // commit per row.
            db.beginTransaction();
            try {
                for (INewsArticle art : articles) {
                    // clearBindings drops the previous article's values so none carry over to this
                    // row.
                    insertStatement.clearBindings();

                    // Empty paragraphs are skipped and each kept one is followed by the separator;
                    // e.g. ["Intro", "", "Body"] becomes "Intro\nBody\n", while a list with no
                    // non-empty paragraph stores NULL.
                    String strParagrapgs = "";
                    for (String phraze : art.getParagraphs()) {
                        if (phraze.length() > 0)
                            strParagrapgs += phraze + PARAGRAPHS_SEPARATOR;
                    }
                    if (strParagrapgs.length() == 0)
                        strParagrapgs = null;

                    if (art.getTitle() != null) {
                        insertStatement.bindString(1, art.getTitle());
                    } else {
                        insertStatement.bindNull(1);
                    }

                    if (art.getDescription() != null) {
                        insertStatement.bindString(2, art.getDescription());
                    } else {
                        insertStatement.bindNull(2);
                    }

                    insertStatement.bindLong(3, art.getPubDate());

                    if (art.getImgURL() != null) {
                        insertStatement.bindString(4, art.getImgURL());
                    } else {
                        insertStatement.bindNull(4);
                    }

                    if (art.getURL() != null) {
                        insertStatement.bindString(5, art.getURL());
                    } else {
                        insertStatement.bindNull(5);
                    }

                    if (strParagrapgs != null) {
                        insertStatement.bindString(6, strParagrapgs);
                    } else {
                        insertStatement.bindNull(6);
                    }

                    insertStatement.bindLong(7, ((art.isMarkedAsRead())? 1 : 0));
                    insertStatement.bindLong(8, ((art.isMarkedAsPlay())? 1 : 0));
                    insertStatement.bindLong(9, feedId);

                    // Ids are collected before commit. If a later row throws, the transaction
                    // rolls back and the exception propagates, so these ids never reach the
                    // caller.
                    long insertId = insertStatement.executeInsert();
                    articlesIDs.add(insertId);
                }

                // Without this call, endTransaction would roll back every insert.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.e(TAG, "Cannot insert articles", ex);
                throw ex;
            } finally {
                // Ends the transaction and releases the compiled statement on both success and
                // failure.
                db.endTransaction();
                insertStatement.close();
            }
        }

        return articlesIDs;
    }

    /**
     * Sets mark_read to 0 or 1 for one article and returns the rows changed, 0 for an unknown id.
     */
    public synchronized long updateArticleReadMark(long articleId, boolean isMarkedAsRead) {
        String where;
        String[] whereArgs;

        where = DBArticle._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(articleId);

        ContentValues values = new ContentValues();
        values.put(DBArticle.COLUMN_NAME_MARK_READ, ((!isMarkedAsRead)? 0 : 1));

        long nrOfRowsAffected = mDatabaseOpenHelper.update(DBArticle.TABLE_NAME, values, where,
                whereArgs);

        return nrOfRowsAffected;
    }

    /**
     * Sets mark_play to 0 or 1 for one article and returns the rows changed, 0 for an unknown id.
     */
    public synchronized long updateArticlePlayMark(long articleId, boolean isMarkedAsPlay) {
        String where;
        String[] whereArgs;

        where = DBArticle._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(articleId);

        ContentValues values = new ContentValues();
        values.put(DBArticle.COLUMN_NAME_MARK_PLAY, ((!isMarkedAsPlay)? 0 : 1));

        long nrOfRowsAffected = mDatabaseOpenHelper.update(DBArticle.TABLE_NAME, values, where,
                whereArgs);

        return nrOfRowsAffected;
    }

    /**
     * Sets mark_play on every article of the feed at once and returns how many article rows
     * changed.
     */
    public synchronized long updateFeedPlayMark(long feedId, boolean isMarkedAsPlay) {
        String where;
        String[] whereArgs;

        where = DBArticle.COLUMN_NAME_FEED_ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        ContentValues values = new ContentValues();
        values.put(DBArticle.COLUMN_NAME_MARK_PLAY, ((!isMarkedAsPlay)? 0 : 1));

        long nrOfRowsAffected = mDatabaseOpenHelper.update(DBArticle.TABLE_NAME, values, where,
                whereArgs);

        return nrOfRowsAffected;
    }

    /**
     * Removes all articles of a feed; the feed row itself stays.
     */
    public synchronized void deleteArticles(long feedId) {
        String where = DBArticle.COLUMN_NAME_FEED_ID + " = ? ";
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(feedId);

        mDatabaseOpenHelper.delete(DBArticle.TABLE_NAME, where, whereArgs);
    }

    /**
     * Rewrites the title and paragraphs of one article. Unlike insertArticlesData, empty
     * paragraphs are kept and an empty list stores "" rather than NULL; e.g. ["A", ""] stores
     * "A\n\n".
     */
    public synchronized int updateArticle(long articleId, String title, List<String> paragraphs) {
        String where;
        String[] whereArgs;

        where = DBArticle._ID + " = ? ";
        whereArgs = new String[1];
        whereArgs[0] = String.valueOf(articleId);

        String strParagrapgs = "";
        for (String phraze : paragraphs) {
            strParagrapgs += phraze + PARAGRAPHS_SEPARATOR;
        }

        ContentValues values = new ContentValues();
        values.put(DBArticle.COLUMN_NAME_TITLE, title);
        values.put(DBArticle.COLUMN_NAME_PARAGRAPHS, strParagrapgs);

        return mDatabaseOpenHelper.update(DBArticle.TABLE_NAME, values, where, whereArgs);
    }

    /**
     * Returns null when no article has this id; the cursor is closed on both paths.
     */
    public synchronized INewsArticle getArticle(long articleId) {
        INewsArticle article = null;
        Cursor cursor = getArticle(String.valueOf(articleId),
                new String[]{"_id", "title", "description", "pubdate", "img_url", "url", "paragraphs", "mark_read",
                "mark_play"});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                article = DBUtils.cursorToNewsArticle(cursor);
            }

            // make sure to close the cursor
            cursor.close();
        }

        return article;
    }

    /**
     * Matches both the feed id and the exact URL, so the same URL under another feed is not found;
     * returns null when absent.
     */
    public synchronized INewsArticle getArticleByURL(long feedId, String strUrl) {
        NewsArticle article = null;
        Cursor cursor = getArticleByURL(feedId, strUrl,
                new String[]{"_id", "title", "description", "pubdate", "img_url", "url", "paragraphs", "mark_read",
                "mark_play"});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                article = DBUtils.cursorToNewsArticle(cursor);

                // make sure to close the cursor
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return article;
    }

    /**
     * The bound text "0" or "1" is compared with the used column, whose numeric affinity lets it
     * match the stored integers. Rows are sorted by used_changed ascending.
     */
    private Cursor getFeedsByUsedFlag(short isUsed, String[] projection) {
        String selection = DBFeed.COLUMN_NAME_USED + " = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(isUsed);

        return query(DBFeed.TABLE_NAME, selection, selectionArgs, projection, null, null,
                DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
    }

    private Cursor getFeedsByTopic(int topic, String[] projection) {

        String selection = DBFeed.COLUMN_NAME_TOPIC + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = String.valueOf(topic);

        return query(DBFeed.TABLE_NAME, selection, selectionArgs, projection);
    }

    /**
     * Builds the topic query as SQL text without running it, for getFeedsByTopicRawQuery.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String getFeedsByTopicRawQuery(int topic, String[] projection) {
        String selection = DBFeed.COLUMN_NAME_TOPIC + " = ?" ;
        String[] selectionArgs = new String[]{String.valueOf(topic)};

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DBFeed.TABLE_NAME);

        // Honeycomb introduces new buildQuery method without selection arguments
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ? qb.buildQuery(projection, selection, null, null, null,  null)
                : qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);
    }

    /**
     * Builds the same selection as searchFeedsByText but returns text instead of a cursor.
     * Elements after index 0 are the values for the "?" placeholders, in order.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String[] searchFeedsByTextRawQuery(String query, String[] projection, long[] excludeIds) {
        String selection = DBFeed.COLUMN_NAME_TITLE + " MATCH ? ";
        String[] selectionArgs;

        // Process selection criteria
        // A null query becomes an empty term, whose "*" matches no feed.
        query = query != null ? DBUtils.removeInvalidQueryChars(query) : "";

        // Each excluded id adds its own NOT LIKE clause and argument; e.g. excludeIds {4, 9} gives
        // "title MATCH ?  AND _id NOT LIKE ?  AND _id NOT LIKE ? " with args ["term*", "4", "9"].
        if (excludeIds != null && excludeIds.length != 0)
        {
            selectionArgs = new String[1 + excludeIds.length];
            selectionArgs[0] = query + "*"; // SQLite FTS "prefix match*"

            for(int i=0; i<excludeIds.length; i++){
                selection += " AND " + DBFeed._ID + " NOT LIKE ? ";
                selectionArgs[i+1] = String.valueOf(excludeIds[i]);
            }
        } else {
            selectionArgs = new String[1];
            selectionArgs[0] = query + "*"; // SQLite FTS "prefix match*"
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DBFeed.FTS_TABLE_NAME);

        // Honeycomb introduces new buildQuery method without selection arguments
        String where = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ? qb.buildQuery(projection, selection, null, null, null,  null)
                : qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);

        // The SQL goes first and the arguments after it, so a caller can split them into a raw
        // query and its bind values.
        return ArrayUtils.concatenate(new String[]{where}, selectionArgs);
    }

    /**
     * Runs the MATCH selection on feed_fts and returns the cursor. A non-null term is first passed
     * through DBUtils.removeInvalidQueryChars, and "*" is appended for prefix matching.
     */
    private Cursor searchFeedsByText(String query, String[] projection, long[] excludeIds) {
        String selection = DBFeed.COLUMN_NAME_TITLE + " MATCH ? ";
        String[] selectionArgs;

        // Process selection criteria
        if (query != null) query = DBUtils.removeInvalidQueryChars(query);

        if (excludeIds != null && excludeIds.length != 0)
        {
            selectionArgs = new String[1 + excludeIds.length];
            selectionArgs[0] = query + "*"; // SQLite FTS "prefix match*"

            for(int i=0; i<excludeIds.length; i++){
                selection += " AND " + DBFeed._ID + " NOT LIKE ? ";
                selectionArgs[i+1] = String.valueOf(excludeIds[i]);
            }
        } else {
            selectionArgs = new String[1];
            selectionArgs[0] = query + "*"; // SQLite FTS "prefix match*"
        }

        return query(DBFeed.FTS_TABLE_NAME, selection, selectionArgs, projection);
    }

    /**
     * Counts with DatabaseUtils.queryNumEntries on Honeycomb and later, otherwise with an
     * equivalent raw count(*) query, and returns 0 when no readable database is returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private long countFeedsByTopic(int topic) {
        String selection = DBFeed.COLUMN_NAME_TOPIC + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = String.valueOf(topic);

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        // queryNumEntries with a selection is only available from Honeycomb
        return ((db != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                ? DatabaseUtils.queryNumEntries(db, DBFeed.TABLE_NAME, selection, selectionArgs)
                : ((db != null) ? DatabaseUtils.longForQuery(db, "select count(*) from "
                + DBFeed.TABLE_NAME + " where " + selection, selectionArgs) : 0);
    }

    /**
     * Same counting scheme as countFeedsByTopic, with the flag bound as "0" or "1".
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private long countFeedsByUsedFlag(boolean isUsed) {
        String selection = DBFeed.COLUMN_NAME_USED + " = ? " ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = String.valueOf(((!isUsed)? 0 : 1));

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        // queryNumEntries with a selection is only available from Honeycomb
        return ((db != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                ? DatabaseUtils.queryNumEntries(db, DBFeed.TABLE_NAME, selection, selectionArgs)
                : ((db != null) ? DatabaseUtils.longForQuery(db, "select count(*) from "
                + DBFeed.TABLE_NAME + " where " + selection, selectionArgs) : 0);
    }

    /**
     * Looks up by primary key, so the cursor holds at most one row.
     */
    private Cursor getFeed(String stringId, String[] projection) {

        String selection = DBFeed._ID + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = stringId;

        return query(DBFeed.TABLE_NAME, selection, selectionArgs, projection);
    }

    /**
     * The url column has no unique constraint, so several rows can match; the callers read only
     * the first.
     */
    private Cursor getFeedByURL(String strUrl, String[] projection) {

        String selection = DBFeed.COLUMN_NAME_URL + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = strUrl;

        return query(DBFeed.TABLE_NAME, selection, selectionArgs, projection);
    }

    /**
     * Adds used = "1" so that feeds not marked as used are ignored.
     */
    private Cursor getUsedFeedByURL(String strUrl, String[] projection) {

        String selection = DBFeed.COLUMN_NAME_URL + " = ? AND " + DBFeed.COLUMN_NAME_USED + " = ?" ;
        String[] selectionArgs = new String[2];

        // Process selection criteria
        selectionArgs[0] = strUrl;
        selectionArgs[1] = String.valueOf(1);

        return query(DBFeed.TABLE_NAME, selection, selectionArgs, projection);
    }

    private Cursor getArticleByURL(long feedId, String strUrl, String[] projection) {

        String selection = DBArticle.COLUMN_NAME_FEED_ID + " = ? AND " + DBArticle.COLUMN_NAME_URL
                + " = ?" ;
        String[] selectionArgs = new String[2];

        // Process selection criteria
        selectionArgs[0] = String.valueOf(feedId);
        selectionArgs[1] = strUrl;

        return query(DBArticle.TABLE_NAME, selection, selectionArgs, projection);
    }

    private Cursor getArticle(String stringId, String[] projection) {

        String selection = DBArticle._ID + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = stringId;

        return query(DBArticle.TABLE_NAME, selection, selectionArgs, projection);
    }

    private Cursor getArticles(String feedId, String[] projection) {
        String selection = DBArticle.COLUMN_NAME_FEED_ID + " = ?" ;
        String[] selectionArgs = new String[1];

        // Process selection criteria
        selectionArgs[0] = feedId;

        return query(DBArticle.TABLE_NAME, selection, selectionArgs, projection);
    }


    /**
     * Shortcut with no grouping and no sort order, so rows come in SQLite's default order.
     */
    private Cursor query(String table, String selection, String[] selectionArgs, String[] projection) {
        return query(table, selection, selectionArgs, projection, null, null, null);
    }

    /**
     * Every read uses a fresh SQLiteQueryBuilder on the readable database, and the returned cursor
     * stays open until the caller closes it.
     */
    private Cursor query(String table, String selection, String[] selectionArgs,
            String[] projection, String groupBy, String having, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        return qb.query(mDatabaseOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * Process-wide helper that creates, seeds and migrates articles.db. Its write helpers close
     * the database after each call.
     */
    private static class ArticlesOpenHelper extends SQLiteOpenHelper {

        /**
         * Application context, which fillTables uses to read string and raw resources.
         */
        private final Context mHelperContext;
        private static ArticlesOpenHelper mInstance = null;

        /**
         * Returns a singleton OpenHelper used to access the database
         *
         * @param ctx the Context within which to work
         * @return OpenHelper
         */
        public static synchronized ArticlesOpenHelper getInstance(Context ctx) {
            // Only the first call creates the helper; later calls return it whatever context they
            // pass.
            if (mInstance == null) {
                synchronized (ArticlesOpenHelper.class) {
                    if (mInstance == null)
                        mInstance = new ArticlesOpenHelper(ctx.getApplicationContext());
                }
            }

            return mInstance;
        }

        /**
         * Constructor should be private to prevent direct instantiation.
         * make call to static method "getInstance()" instead.
         */
        private ArticlesOpenHelper(Context context) {
            // The name and version decide when SQLiteOpenHelper runs onCreate, onUpgrade or
            // onDowngrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        /**
         * Runs when articles.db does not exist yet, or when onUpgrade calls it after dropping the
         * tables. It creates the four tables and then seeds them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS feed_topic (_id INTEGER PRIMARY KEY,name TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS feed (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "topic_id INTEGER,title TEXT,lang TEXT,pubdate LONG,img_url TEXT,url TEXT,"
                    + "used SHORT,used_changed LONG DEFAULT 0);");

            // Created without IF NOT EXISTS, so this statement needs feed_fts to be absent;
            // onUpgrade drops the table before calling onCreate.
            db.execSQL("CREATE VIRTUAL TABLE feed_fts USING fts3(_id INTEGER,topic_id INTEGER,"
                    + "title TEXT,lang TEXT,pubdate LONG,img_url TEXT,url TEXT,used SHORT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS article (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "feed_id INTEGER,title TEXT,description TEXT,pubdate LONG,img_url TEXT,url TEXT,"
                    + "paragraphs TEXT,mark_read SHORT,mark_play SHORT);");

            loadInitialData(db);
        }

        /**
         * Only an upgrade from version 3 migrates in place, by adding mark_play. From any other
         * version, e.g. 4 to 5 or 1 to 5, all four tables are dropped and recreated, and user data
         * is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            if(oldVersion == 3 && newVersion > 3) {
                db.execSQL("ALTER TABLE " + DBArticle.TABLE_NAME + " ADD COLUMN "
                        + DBArticle.COLUMN_NAME_MARK_PLAY + " SHORT");
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + DBArticle.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + DBFeed.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + DBFeed.FTS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + DBFeedTopic.TABLE_NAME);
                onCreate(db);
            }
        }

        /**
         * A downgrade always has an oldVersion above the current 5, so the version-3 branch never
         * applies and the database is rebuilt from scratch.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Returns the new row id, or -1 from SQLiteDatabase.insert on failure, and closes the
         * database before returning.
         */
        public long insertValues(String table, ContentValues values) {
            SQLiteDatabase db = this.getWritableDatabase();

            long returnVal = db.insert(table, null, values);

            db.close(); // Closing database connection

            return returnVal;
        }

        /**
         * Returns the number of rows deleted and closes the database before returning.
         */
        public long delete(String table, String where, String []whereArgs){
            SQLiteDatabase db = this.getWritableDatabase();

            long returnVal= db.delete(table, where, whereArgs);

            db.close(); // Closing database connection

            return returnVal;
        }

        /**
         * Returns the number of rows changed and closes the database before returning.
         */
        public int update(String table, ContentValues values, String where, String [] whereArgs){
            SQLiteDatabase db = this.getWritableDatabase();

            int returnVal = db.update(table, values, where, whereArgs);

            db.close(); // Closing database connection

            return returnVal;
        }

        /**
         * Binds the id to position 1 and the name to position 2, matching the _id,name statement
         * compiled in fillTables, and returns the row id from executeInsert.
         */
        public long insertTopic(SQLiteStatement insertStatement, int topic_id, String topic_name){
            insertStatement.clearBindings();

            insertStatement.bindLong(1, topic_id);

            if (topic_name != null) {
                insertStatement.bindString(2, topic_name);
            } else {
                insertStatement.bindNull(2);
            }

            return insertStatement.executeInsert();
        }

        /**
         * Passes a null id so the feed table assigns its own _id.
         */
        public long insertFeed(SQLiteStatement insertStatement, int topic, String title, String lang,
                long pubDate, String imgURL, String url, short isUsed){
            return insertFeed(insertStatement, null, topic, title, lang, pubDate, imgURL, url, isUsed);
        }

        /**
         * Positions 1 to 8 must follow DBUtils.FEED_COLUMNS, the list used to compile both seeding
         * statements. A non-null feedId puts the feed's id into the FTS row's _id column.
         */
        public long insertFeed(SQLiteStatement insertStatement, Long feedId, int topic, String title, String lang,
                long pubDate, String imgURL, String url, short isUsed){
            insertStatement.clearBindings();

            if (feedId != null) {
                insertStatement.bindLong(1, feedId);
            } else {
                insertStatement.bindNull(1);
            }

            insertStatement.bindLong(2, topic);

            if (title != null) {
                insertStatement.bindString(3, title);
            } else {
                insertStatement.bindNull(3);
            }

            if (lang != null) {
                insertStatement.bindString(4, lang);
            } else {
                insertStatement.bindNull(4);
            }

            insertStatement.bindLong(5, pubDate);

            if (imgURL != null) {
                insertStatement.bindString(6, imgURL);
            } else {
                insertStatement.bindNull(6);
            }

            if (url != null) {
                insertStatement.bindString(7, url);
            } else {
                insertStatement.bindNull(7);
            }

            insertStatement.bindLong(8, isUsed);

            return insertStatement.executeInsert();
        }

        /**
         * An IOException from fillTables, such as one from closing the reader, is only logged, so
         * database creation still finishes with whatever was committed.
         */
        private void loadInitialData(SQLiteDatabase db) {
            try {
                fillTables(db);
            } catch (IOException e) {
                Log.e(TAG, "Cannot Load Data Base Initial Data!!!", e);
            }
        }

        /**
         * Seeds topics and then feeds inside one transaction. Feeds come from the raw resource
         * databasev1_feeds as comma-separated lines, and each one is inserted into both feed and
         * feed_fts.
         */
        private void fillTables(SQLiteDatabase db) throws IOException {
            Log.d(TAG, "Loading database data...");

            Resources resources = mHelperContext.getResources();
            InputStream inputStream = null;
            BufferedReader reader = null;

            // The three statements are compiled once and reused for every row.
            final SQLiteStatement insertStatement = db.compileStatement(DBUtils
                    .createInsert(DBFeedTopic.TABLE_NAME, new String[]{"_id", "name"}));

            final SQLiteStatement insertFeedStatement = db.compileStatement(DBUtils
                    .createInsert(DBFeed.TABLE_NAME,
                            DBUtils.FEED_COLUMNS));

            final SQLiteStatement insertFeedFTSStatement = db.compileStatement(DBUtils
                    .createInsert(DBFeed.FTS_TABLE_NAME,
                            DBUtils.FEED_COLUMNS));

            long rowId = -1, rowId2 = -1;

            db.beginTransaction();
            try {

                // Initiation of basics Rows; rowId stays negative once any insertion has failed
                rowId = insertTopic(insertStatement, INewsFeed.TOPIC_HEADLINES,
                        resources.getString(R.string.topic_headlines));

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_LOCAL, resources.getString(R.string.topic_local));
                // Example: insert results 1, 2, -1, 4 leave rowId at 1, 2, -1, -1.
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_WORLD, resources.getString(R.string.topic_world));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_BUSINESS,
                        resources.getString(R.string.topic_business));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_TECHNOLOGY,
                        resources.getString(R.string.topic_technology));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_POLITICS,
                        resources.getString(R.string.topic_politics));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_ENTERTAINMENT,
                        resources.getString(R.string.topic_entertainment));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_SPORTS, resources.getString(R.string.topic_sports));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_HEALTH, resources.getString(R.string.topic_health));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_USER_SEARCH,
                        resources.getString(R.string.topic_user_search));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_UNKNOWN,
                        resources.getString(R.string.topic_unknown));
                rowId = (rowId >= 0) ? rowId2 : rowId;


                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_FEEDLY,
                        resources.getString(R.string.topic_feedly));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_DIGG, resources.getString(R.string.topic_digg));
                rowId = (rowId >= 0) ? rowId2 : rowId;

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_NEWSBLUR,
                        resources.getString(R.string.topic_newsblur));
                rowId = (rowId >= 0) ? rowId2 : rowId;


                insertTopic(insertStatement, INewsFeed.TOPIC_MOST_POPULAR,
                        resources.getString(R.string.topic_most_popular));

                rowId2 = insertTopic(insertStatement, INewsFeed.TOPIC_SOCIAL, resources.getString(R.string.topic_social));
                rowId = (rowId >= 0) ? rowId2 : rowId;


                // A failure is only logged; the transaction is still marked successful.
                if(rowId < 0) {
                    Log.e(TAG, "Unable to LOAD ALL FEED Types!!");
                }

                // The transaction is marked successful before the feed file is read, so
                // endTransaction commits the topics and every feed row inserted before any
                // exception instead of rolling them back.
                db.setTransactionSuccessful();

                long feedRowId = -1;

                // The raw resource is decoded as UTF-8, line by line.
                inputStream = resources.openRawResource(R.raw.databasev1_feeds);
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line;
                while ((line = reader.readLine()) != null){
                    // Each line needs at least seven fields in the order topic, title, lang,
                    // pubDate, imgURL, url, used, e.g. "2,Daily,en,0,img,src,1". Fields past the
                    // seventh are ignored, and a line with a non-numeric topic, pubDate or used is
                    // skipped.
                    String[] strings = TextUtils.split(line, ",");

                    if (strings.length < 7)
                        continue;

                    if(!Utils.isParsableToInt(strings[0].trim()))
                        continue;

                    if(!Utils.isParsableToLong(strings[3].trim()))
                        continue;

                    if(!Utils.isParsableToShort(strings[6].trim()))
                        continue;


                    feedRowId = insertFeed(insertFeedStatement, Integer.parseInt(strings[0].trim()),
                            strings[1].trim(), strings[2].trim(), Long.parseLong(strings[3].trim()),
                            strings[4].trim(), strings[5].trim(), Short.parseShort(strings[6].trim()));
                    // The FTS copy is written only when the feed insert succeeded, and it carries
                    // the feed's id in its _id column. feedRowId then holds the FTS insert result.
                    if (feedRowId >= 0) {
                        feedRowId = insertFeed(insertFeedFTSStatement, feedRowId,
                                Integer.parseInt(strings[0].trim()), strings[1].trim(), strings[2].trim(),
                                Long.parseLong(strings[3].trim()), strings[4].trim(), strings[5].trim(),
                                Short.parseShort(strings[6].trim()));
                    }

                    // Keeps rowId negative after any failed feed row, so the log below fires.
                    rowId = (rowId >= 0) ? feedRowId : rowId;
                }

                if(rowId < 0) {
                    Log.e(TAG, "Unable to LOAD ALL Initial FEED Sources!!");
                }

                Log.d(TAG, "DONE loading database data.");

            } catch (Exception ex) {
                // Any exception from the seeding steps is logged, not rethrown.
                Log.e(TAG, "Cannot fill DB properly!", ex);
            } finally {
                // Commits, because setTransactionSuccessful ran earlier; closing the reader also
                // closes the raw resource stream.
                db.endTransaction();

                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
}
