package com.lanrelio.audionews.library.addfeed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.ArticlesDB;
import com.lanrelio.audionews.library.db.ArticlesDB.DBFeed;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.openid.OpenIdAuthActivity;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.audionews.library.utils.ImageCache;
import com.lanrelio.audionews.library.utils.feed.OpmlUploaderTask;
import com.lanrelio.library.utils.image.ImageFetcher;
import com.lanrelio.library.utils.image.ImageWorker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Base of the catalog lists: follows and unfollows feeds through the list's loader (so the list
 * reloads), tells whether anything changed, and syncs the subscriptions of a reader account (the
 * catalog rows with feed ids 1 to 3).
 */
public abstract class AbsFeedFragment extends ListFragment {

	static final String EXTRA_SYNC_FEED_ID = "com.lanrelio.audionews.library.extra.sync_feed_id";
	private static final int REQUEST_SYNC_FEED = 1;

	protected NewsHelper newsHelper;
	/**
	 * The title of the action bar.
	 */
	protected TextView customView;
	/**
	 * Loads the feed icons.
	 */
	protected ImageWorker mImageWorker;

	private AppPreferences appPrefs;
	private boolean mDataChanged = false;
	private long mSyncFeedId = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		newsHelper = new NewsHelper(activity.getApplicationContext());
		appPrefs = new AppPreferences(activity.getApplicationContext());
		customView = (TextView) ((ActionBarActivity) activity).getSupportActionBar().getCustomView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity act = getActivity();
		ImageFetcher fetcher = new ImageFetcher(
				getResources().getDimensionPixelSize(R.dimen.image_feedicon_width),
				getResources().getDimensionPixelSize(R.dimen.image_feedicon_height),
				new DownloadHelper(act));
		fetcher.setLoadingImage(null);
		fetcher.setImageCache(ImageCache.findOrCreateCache(act, "feed_icons"));
		mImageWorker = fetcher;
	}

	/**
	 * The activity's loader manager, or null when the fragment is not attached.
	 */
	protected LoaderManager getSupportLManager() {
		FragmentActivity act = getActivity();
		return act != null ? act.getSupportLoaderManager() : null;
	}

	/**
	 * @return true once a feed has been followed or unfollowed here.
	 */
	public boolean dataChanged() {
		return mDataChanged;
	}

	/**
	 * The topic that a reader account's subscriptions are stored under.
	 */
	protected int getThirdPartyFeedTopic(long feedId) {
		return feedId == ArticlesDB.FEEDLY_ID ? INewsFeed.TOPIC_FEEDLY
				: feedId == ArticlesDB.DIGG_READER_ID ? INewsFeed.TOPIC_DIGG
				: feedId == ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID ? INewsFeed.TOPIC_NEWSBLUR
				: INewsFeed.TOPIC_UNKNOWN;
	}

	protected void addFeed(SQLiteCursorLoader loader, long feedId) {
		loader.update(DBFeed.TABLE_NAME, usedValues(true), DBFeed._ID + " = ?",
				new String[] { String.valueOf(feedId) });
		mDataChanged = true;
	}

	/**
	 * Follows a feed that is not in the catalog by id (a search result): the stored feed with its
	 * URL if there is one, else a new one.
	 */
	protected void addFeed(SQLiteCursorLoader loader, INewsFeed feed) {
		INewsFeed stored = newsHelper.getFeedByUrl(feed.getURL(), false);
		if (stored != null) {
			addFeed(loader, stored.getId());
		} else {
			ContentValues values = usedValues(true);
			values.put(DBFeed.COLUMN_NAME_TOPIC, feed.getTopic());
			values.put(DBFeed.COLUMN_NAME_TITLE, feed.getTitle());
			values.put(DBFeed.COLUMN_NAME_LANG, feed.getLang());
			values.put(DBFeed.COLUMN_NAME_PUB_DATE, feed.getPubDate());
			values.put(DBFeed.COLUMN_NAME_IMG_URL, feed.getImgURL());
			values.put(DBFeed.COLUMN_NAME_URL, feed.getURL());
			loader.insert(DBFeed.TABLE_NAME, null, values);
			mDataChanged = true;
		}
	}

	protected void removeFeed(SQLiteCursorLoader loader, long feedId) {
		loader.update(DBFeed.TABLE_NAME, usedValues(false), DBFeed._ID + " = ?",
				new String[] { String.valueOf(feedId) });
		mDataChanged = true;
	}

	protected void removeFeed(SQLiteCursorLoader loader, String url) {
		removeFeeds(loader, new String[] { url });
	}

	protected void removeFeeds(SQLiteCursorLoader loader, String[] urls) {
		String[] marks = new String[urls.length];
		Arrays.fill(marks, "?");
		loader.update(DBFeed.TABLE_NAME, usedValues(false),
				DBFeed.COLUMN_NAME_URL + " IN (" + TextUtils.join(",", marks) + ")", urls);
		mDataChanged = true;
	}

	private static ContentValues usedValues(boolean used) {
		ContentValues values = new ContentValues();
		values.put(DBFeed.COLUMN_NAME_USED, used ? 1 : 0);
		values.put(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE, Calendar.getInstance().getTimeInMillis() / 1000);
		return values;
	}

	/**
	 * Signs in to the reader account (feed ids 1 to 3), then imports its subscriptions under the
	 * reader's topic.
	 */
	protected void resyncFeed(long feedId) {
		mSyncFeedId = feedId;
		Intent intent = new Intent(getActivity(), OpenIdAuthActivity.class);
		intent.setData(Uri.parse(appPrefs.getReaderSignInUrl(feedId)));
		intent.putExtra(EXTRA_SYNC_FEED_ID, feedId);
		startActivityForResult(intent, REQUEST_SYNC_FEED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SYNC_FEED)
			return;
		final long feedId = data != null ? data.getLongExtra(EXTRA_SYNC_FEED_ID, mSyncFeedId) : mSyncFeedId;
		String token = data != null ? data.getStringExtra(OpenIdAuthActivity.EXTRA_TOKEN) : null;
		String url = data != null ? data.getStringExtra(OpenIdAuthActivity.EXTRA_URL) : null;
		String cookie = data != null ? data.getStringExtra(OpenIdAuthActivity.EXTRA_COOKIE) : null;
		String[] request;
		if (resultCode == Activity.RESULT_OK && token != null) {
			// The export of the account's subscriptions, with its access token
			request = new String[] { appPrefs.getReaderExportUrl(feedId), "Authorization", "OAuth " + token };
		} else if (resultCode == Activity.RESULT_OK && url != null && cookie != null) {
			// The export that the signed-in page started, with the session's cookie
			request = new String[] { url, "Cookie", cookie };
		} else {
			syncFailed(feedId, R.string.on_reader_sync_fail);
			return;
		}
		new OpmlUploaderTask(getActivity().getApplicationContext(), getThirdPartyFeedTopic(feedId)) {
			@Override
			protected void onPostExecute(List<INewsFeed> feeds) {
				if (!isAdded())
					return;
				if (errorStringRes != -1) {
					syncFailed(feedId, errorStringRes);
				} else {
					onSyncFeedFinish(feedId, feeds);
				}
			}
		}.execute(request);
	}

	private void syncFailed(long feedId, int errorStringRes) {
		Toast.makeText(getActivity(), errorStringRes, Toast.LENGTH_SHORT).show();
		onSyncFeedError(feedId);
	}

	/**
	 * The reader's subscriptions are stored.
	 */
	protected abstract void onSyncFeedFinish(long feedId, List<INewsFeed> feeds);

	protected abstract void onSyncFeedError(long feedId);
}
