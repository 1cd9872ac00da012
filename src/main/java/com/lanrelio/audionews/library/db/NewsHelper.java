/*
 * Gives the rest of the app one entry point to the feed and article store. Most methods forward to
 * ArticlesDB, turning its maps into lists and its affected-row counts into booleans. Adding or
 * reloading a feed fetches XML through DownloadHelper (or opens a local file), parses it with
 * FeedPullParser capped at a resource-defined article count, rebuilds NewsFeed and NewsArticle
 * objects and writes them back through ArticlesDB. Article text is split into lines with
 * PATTERN_LINE_SPLIT and filtered by NewsBodyExtractor. The context, database wrapper and
 * downloader are created once in the constructor and shared by every call.
 */
package com.lanrelio.audionews.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.extractor.NewsBodyExtractor;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.audionews.library.utils.feed.Feed;
import com.lanrelio.audionews.library.utils.feed.FeedItem;
import com.lanrelio.audionews.library.utils.feed.FeedPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParserException;

public class NewsHelper {

	private static final String TAG = "NewsHelper";

	/**
	 * Splits on newline, tab and carriage return whether they appear as real control characters or
	 * as two-character escape text such as a backslash followed by n, so body text that is still
	 * escaped is broken into lines too.
	 */
	public static final Pattern PATTERN_LINE_SPLIT = Pattern
			.compile("\\\\n|\\n|\n|\\\\t|\\t|\t|\\\\r|\\r|\r");

	private final Context mContext;
	private final ArticlesDB mArticlesDB;
	private final DownloadHelper downloadHelper;

	public NewsHelper(Context context) {
		mContext = context;
		mArticlesDB = new ArticlesDB(context);
		downloadHelper = new DownloadHelper(context);
	}

	public Context getContext() {
		return mContext;
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mArticlesDB.getSQLiteOpenHelper();
	}

	public List<INewsFeed> getFeedsByUsedFlag(boolean isUsed) {
		List<INewsFeed> result = new ArrayList<INewsFeed>();
		result.addAll(mArticlesDB.getFeedsByUsedFlag(isUsed).values());
		return result;
	}

	public List<INewsFeed> getFeedsByTopic(int topic) {
		List<INewsFeed> result = new ArrayList<INewsFeed>();
		result.addAll(mArticlesDB.getFeedsByTopic(topic).values());
		return result;
	}

	public Cursor getCursorFeedsByTopic(int topic) {
		return mArticlesDB.getFeedsCursorByTopic(topic);
	}

	public String getFeedsByTopicRawQuery(int topic) {
		return mArticlesDB.getFeedsByTopicRawQuery(topic);
	}

	public List<INewsFeed> searchFeedsByText(String strQuery) {
		List<INewsFeed> result = new ArrayList<INewsFeed>();
		result.addAll(mArticlesDB.searchFeedsByText(strQuery, null).values());
		return result;
	}

	public Cursor searchCursorFeedsByText(String strQuery) {
		// The default exclusion list of feed ids is passed unchanged to the database query; the
		// raw-query variant below uses the same list.
		return searchCursorFeedsByText(strQuery, new long[] { ArticlesDB.DIGG_READER_ID,
				ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID, ArticlesDB.FEEDLY_ID });
	}

	Cursor searchCursorFeedsByText(String strQuery, long[] excludeIds) {
		return mArticlesDB.searchCursorFeedsByText(strQuery, excludeIds);
	}

	public String[] searchCursorFeedsByTextRawQuery(String strQuery) {
		return mArticlesDB.searchCursorFeedsByTextRawQuery(strQuery, new long[] { ArticlesDB.DIGG_READER_ID,
				ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID, ArticlesDB.FEEDLY_ID });
	}

	public long getFeedsNrByTopic(int topic) {
		return mArticlesDB.getFeedsNrByTopic(topic);
	}

	public long getFeedsNrByUsedFlag(boolean isUsed) {
		return mArticlesDB.getFeedsNrByUsedFlag(isUsed);
	}

	public INewsFeed getFeed(long feedId) {
		return mArticlesDB.getFeed(feedId);
	}

	public INewsFeed getFeedByUrl(String strUrl, boolean allLoaded) {
		return mArticlesDB.getFeedByUrl(strUrl, allLoaded);
	}

	/**
	 * The id lookup signals "no used feed with this URL" with a negative value, and that sentinel
	 * is what this test relies on.
	 */
	public boolean isFeedAdded(String strUrl) {
		return getUsedFeedIdByUrl(strUrl) >= 0;
	}

	public long getUsedFeedIdByUrl(String strUrl) {
		return mArticlesDB.getUsedFeedIdByUrl(strUrl);
	}

	public INewsFeed insertFeed(int topic, String strTitle,
			String strLang, long lastUpdate, String strImgURL, String strURL,
			boolean bUsed) {
		long rowid = mArticlesDB.insertOrUpdateFeed(topic,
				strTitle, strLang, lastUpdate, strImgURL, strURL, bUsed);
		INewsFeed nFeed;
		// A negative row id means the insert or update failed, and callers get null; on success
		// the returned NewsFeed is built from the arguments, not reread from the database.
		if (rowid < 0) {
			Log.w(TAG, "RSS insertion fail");
			nFeed = null;
		} else {
			nFeed = new NewsFeed(rowid, topic, strTitle,
					strLang, lastUpdate, strImgURL, strURL, bUsed);
		}
		return nFeed;
	}

	public INewsFeed insertOrGetFeed(int topic, String strTitle,
			String strLang, long lastUpdate, String strImgURL, String strURL,
			boolean bUsed) {
		return mArticlesDB.insertOrGetFeed(topic, strTitle, strLang,
				lastUpdate, strImgURL, strURL, bUsed);
	}

	/**
	 * True only when at least one row changed, so an unknown feedId gives false; the update
	 * methods below follow the same rule.
	 */
	public boolean updateFeed(long feedId, boolean used) {
		return mArticlesDB.updateFeed(feedId, used) > 0;
	}

	public void removeFeed(long feedId) {
		mArticlesDB.deleteFeed(feedId);
	}

	public INewsArticle getArticle(long artId) {
		return mArticlesDB.getArticle(artId);
	}

	public boolean updateArticle(long artId, String strTitle,
			List<String> paragraphs) {
		return mArticlesDB.updateArticle(artId, strTitle, paragraphs) > 0;
	}

	public boolean updateArticleReadMark(long atrId, boolean markAsRead) {
		return mArticlesDB.updateArticleReadMark(atrId, markAsRead) > 0;
	}

	public boolean updateArticlePlayMark(long atrId, boolean markAsPlay) {
		return mArticlesDB.updateArticlePlayMark(atrId, markAsPlay) > 0;
	}

	public boolean updateFeedPlayMark(long feedId, boolean markAsPlay) {
		return mArticlesDB.updateFeedPlayMark(feedId, markAsPlay) > 0;
	}

	public INewsFeed addFeed(int topicId, String strURL)
			throws IllegalStateException, IOException, XmlPullParserException {
		Feed mfeed;
		// Network URLs are downloaded; anything else is parsed as a URI and the file at its path
		// component is opened directly.
		if (URLUtil.isNetworkUrl(strURL)) {
			mfeed = downloadFeed(strURL, -1);
		} else {
			Uri uri = Uri.parse(strURL);
			InputStream is = new FileInputStream(uri.getPath());
			try {
				mfeed = parseFeed(is, -1);
			} finally {
				// Closed in finally so the file is released even when parsing throws.
				is.close();
			}
		}

		// Id -1 marks objects not yet stored; the new feed is marked used and every article starts
		// with both boolean flags false, and the stored feed comes back from insertOrUpdateFeed.
		NewsFeed newsFeed = new NewsFeed(-1, topicId,
				mfeed.getTitle(), mfeed.getLang(), mfeed.getPubDate(),
				mfeed.getImgURL(), strURL, true);
		for (FeedItem fItem : mfeed.getItems()) {
			NewsArticle newsArticle = new NewsArticle(
					-1, fItem.getTitle(),
					fItem.getDescription(), fItem.getPubDate(),
					fItem.getImgURL(), fItem.getLink(), false, false);
			newsFeed.addNewsArticle(newsArticle);
		}
		return mArticlesDB.insertOrUpdateFeed(newsFeed);
	}

	public INewsFeed reloadFeed(long feedId) throws IOException,
			XmlPullParserException {
		// Returns null when no feed has this id; otherwise always forces a full download and marks
		// the feed used.
		INewsFeed oldfeed = getFeed(feedId);
		return oldfeed == null ? null : reloadFeed(oldfeed, true, true);

	}

	public INewsFeed reloadFeed(INewsFeed oldfeed, boolean forceReload)
			throws IllegalStateException, IOException, XmlPullParserException {
		// Keeps the feed's current used flag.
		return reloadFeed(oldfeed, oldfeed.isUsed(), forceReload);
	}

	INewsFeed reloadFeed(INewsFeed oldfeed, boolean used, boolean forceReload)
			throws IllegalStateException, IOException, XmlPullParserException {
		// If forceReload we want to update ever the feed
		long lastDownloadedPubDate = forceReload ? -1 : oldfeed.getPubDate();
		// When not forced, the stored pub date is handed to the parser as the last date already
		// seen.
		Feed mfeed = downloadFeed(oldfeed.getURL(), lastDownloadedPubDate);

		// Feed not changed
		if (!forceReload && mfeed.getPubDate() > 0 && mfeed.getPubDate() <= oldfeed.getPubDate()) {
			return oldfeed;
		}

		// Stored title, language and image URL win when non-empty; the pub date always comes from
		// the download, and id, topic and URL from the stored feed.
		NewsFeed newsFeed = new NewsFeed(oldfeed.getId(),
				oldfeed.getTopic(),
				!StringUtils.isEmpty(oldfeed.getTitle()) ? oldfeed.getTitle()
						: mfeed.getTitle(),
				!StringUtils.isEmpty(oldfeed.getLang()) ? oldfeed.getLang() : mfeed.getLang(),
				mfeed.getPubDate(),
				!StringUtils.isEmpty(oldfeed.getImgURL()) ? oldfeed.getImgURL()
						: mfeed.getImgURL(), oldfeed.getURL(), used);

		for (FeedItem fItem : mfeed.getItems()) {
			NewsArticle newsArticle = new NewsArticle(
					-1, fItem.getTitle(),
					fItem.getDescription(), fItem.getPubDate(),
					fItem.getImgURL(), fItem.getLink(), false, false);
			//Preserve previous paragraph if exists
			if (fItem.getLink() != null) {
				// Matching is by link, so an article whose URL is unchanged keeps its already
				// extracted paragraphs even though its id is reset to -1.
				INewsArticle oldNewsArticle = oldfeed.getArticleByURL(fItem.getLink());
				if (oldNewsArticle != null) {
					newsArticle.addParagraphs(oldNewsArticle.getParagraphs());
				}
			}
			newsFeed.addNewsArticle(newsArticle);
		}

		// The last argument is true only when the requested used flag differs from the stored one,
		// for example used=true on a feed stored as unused.
		return mArticlesDB.updateFeed(oldfeed.getId(), newsFeed,
				used ^ oldfeed.isUsed());
	}

	Feed downloadFeed(String strUrl, long lastDownloadedPubDate)
			throws IllegalStateException, IOException, XmlPullParserException {
		InputStream is = null;
		try {
			is = downloadHelper.downloadURL(strUrl, null);
			return parseFeed(is, lastDownloadedPubDate);
		} finally {
			// is stays null when downloadURL throws, hence the check before closing.
			if (is != null) {
				is.close();
			}
		}
	}

	Feed parseFeed(InputStream is, long lastDownloadedPubDate)
			throws IllegalStateException, IOException, XmlPullParserException {
		// The per-feed article cap comes from an app resource, so it can differ per build
		// configuration without code changes.
		int maxArtPerFeed = mContext.getResources().getInteger(
				R.integer.max_arts_per_feed);
		return parseFeed(is, maxArtPerFeed, lastDownloadedPubDate);
	}

	Feed parseFeed(InputStream is, int maxArtPerFeed, long lastDownloadedPubDate)
			throws IllegalStateException, IOException, XmlPullParserException {
		FeedPullParser parser = new FeedPullParser();
		return parser.parse(is, maxArtPerFeed, lastDownloadedPubDate);
	}

	public List<String> extractNewsArticleBody(String strBody, boolean filterParagraph,
			String strTitle, String ttsLang) {

		String bodyJSON;
		// From KitKat on, Java-style escapes are decoded first, turning escape text into real
		// control characters; on older versions the escape-text alternatives of PATTERN_LINE_SPLIT
		// split the same text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bodyJSON = StringEscapeUtils.unescapeJava(strBody);
		} else {
			bodyJSON = strBody;
		}

		List<String> body = new ArrayList<String>();
		// Empty pieces between adjacent separators are dropped later by the extractor.
		Collections.addAll(body,
				TextUtils.split(bodyJSON, PATTERN_LINE_SPLIT));

		return extractNewsArticleBody(body, strTitle, ttsLang, filterParagraph);
	}

	public List<String> extractNewsArticleBody(List<String> body,
			String strTitle, String ttsLang, boolean filterParagraph) {
		return NewsBodyExtractor
				.extract(body, strTitle, ttsLang, filterParagraph);
	}
}
