package com.lanrelio.audionews.library.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.lanrelio.audionews.library.db.ArticlesDB.DBArticle;
import com.lanrelio.audionews.library.db.ArticlesDB.DBFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps database rows to feeds and articles, and builds SQL.
 */
public class DBUtils {

	/**
	 * The feed columns, in the order ArticlesDB projects them.
	 */
	static final String[] FEED_COLUMNS = { DBFeed._ID, DBFeed.COLUMN_NAME_TOPIC,
			DBFeed.COLUMN_NAME_TITLE, DBFeed.COLUMN_NAME_LANG, DBFeed.COLUMN_NAME_PUB_DATE,
			DBFeed.COLUMN_NAME_IMG_URL, DBFeed.COLUMN_NAME_URL, DBFeed.COLUMN_NAME_USED };

	/**
	 * Reads the feed at the cursor's position, without its articles.
	 */
	public static NewsFeed cursorToFeed(Cursor cursor) {
		return new NewsFeed(
				cursor.getLong(cursor.getColumnIndexOrThrow(DBFeed._ID)),
				cursor.getInt(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_TOPIC)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_TITLE)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_LANG)),
				cursor.getLong(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_PUB_DATE)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_IMG_URL)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_URL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(DBFeed.COLUMN_NAME_USED)) != 0);
	}

	/**
	 * Reads the article at the cursor's position; its paragraphs column holds each paragraph
	 * followed by ArticlesDB.PARAGRAPHS_SEPARATOR.
	 */
	public static NewsArticle cursorToNewsArticle(Cursor cursor) {
		String strParagraphs = cursor.getString(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_PARAGRAPHS));
		List<String> paragraphs = new ArrayList<String>();
		if (strParagraphs != null && strParagraphs.length() > 0) {
			if (strParagraphs.endsWith(ArticlesDB.PARAGRAPHS_SEPARATOR))
				strParagraphs = strParagraphs.substring(0,
						strParagraphs.length() - ArticlesDB.PARAGRAPHS_SEPARATOR.length());
			paragraphs.addAll(Arrays.asList(strParagraphs.split(ArticlesDB.PARAGRAPHS_SEPARATOR, -1)));
		}
		return new NewsArticle(
				cursor.getLong(cursor.getColumnIndexOrThrow(DBArticle._ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_TITLE)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_DESCRIPTION)),
				cursor.getLong(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_PUB_DATE)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_IMG_URL)),
				cursor.getString(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_URL)),
				paragraphs,
				cursor.getInt(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_MARK_READ)) != 0,
				cursor.getInt(cursor.getColumnIndexOrThrow(DBArticle.COLUMN_NAME_MARK_PLAY)) != 0);
	}

	/**
	 * @return "INSERT INTO table (c1,c2) VALUES (?,?)", for a compiled statement.
	 */
	public static String createInsert(String table, String[] columns) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
			values.append(i == 0 ? "?" : ",?");
		return "INSERT INTO " + table + " (" + TextUtils.join(",", columns) + ") VALUES ("
				+ values + ")";
	}

	/**
	 * Keeps letters, digits and spaces, so the text is a plain full-text (MATCH) query.
	 */
	public static String removeInvalidQueryChars(String query) {
		return query.replaceAll("[^\\p{L}\\p{N}\\s]+", " ").trim().replaceAll("\\s+", " ");
	}

	/**
	 * A cursor over the feeds with the feed columns, as a feed query returns them.
	 */
	public static Cursor FeedsToCursor(List<INewsFeed> feeds) {
		MatrixCursor cursor = new MatrixCursor(FEED_COLUMNS, feeds.size());
		for (INewsFeed feed : feeds) {
			cursor.addRow(new Object[] { feed.getId(), feed.getTopic(), feed.getTitle(),
					feed.getLang(), feed.getPubDate(), feed.getImgURL(), feed.getURL(),
					feed.isUsed() ? 1 : 0 });
		}
		return cursor;
	}
}
