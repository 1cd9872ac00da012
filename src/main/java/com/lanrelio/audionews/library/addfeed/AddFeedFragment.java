/*
 * Abstract list fragment that shows the feeds stored for one news topic and lets the user
 * subscribe or unsubscribe each feed by tapping its row, while the three reader-account rows
 * instead start a resync with a spinning button. A subclass's topic picker calls onItemSelected,
 * which retitles the action bar; the subclass then calls restartLoader with the topic in a Bundle.
 * onCreateLoader builds a SyncFeedsDBSQLiteCursorLoader for that topic, and onLoadFinished swaps
 * its cursor into FeedArrayAdapter. The add and remove helpers pass mDbLoader to the inherited
 * methods, so a loader must exist before a row is tapped. syncAnimView is shared state: while it
 * is non-null a resync is running, and onSyncFeedFinish or onSyncFeedError clears it.
 */
package com.lanrelio.audionews.library.addfeed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.ArticlesDB;
import com.lanrelio.audionews.library.db.DBUtils;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsFeed;

import java.util.Arrays;
import java.util.List;

public abstract class AddFeedFragment extends AbsFeedFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {

	public final static String EXTRA_TOPIC = "extra.topic";

	/**
	 * Loader id and Bundle key shared with FeedGalleryFragment; onCreateLoader reads the key and
	 * falls back to -1 when it is absent.
	 */
	static final int LOADER_TOPIC_ID = 0x0;
	static final String LOADER_TOPIC_KEY = "topic";

	private SQLiteCursorLoader mDbLoader = null;

	protected static final String TOPIC_IMAGE_CACHE_DIR = "topic_images";

	/**
	 * Order defines gallery positions: index 0 is TOPIC_USER_SEARCH and index 14 is
	 * TOPIC_NEWSBLUR, and the literal positions in FeedGalleryFragment.selectTopic rely on it.
	 */
	static final Integer[] TOPICS = new Integer[] { INewsFeed.TOPIC_USER_SEARCH, INewsFeed.TOPIC_SOCIAL,
		INewsFeed.TOPIC_MOST_POPULAR, INewsFeed.TOPIC_HEADLINES, INewsFeed.TOPIC_LOCAL, INewsFeed.TOPIC_WORLD,
		INewsFeed.TOPIC_BUSINESS, INewsFeed.TOPIC_POLITICS, INewsFeed.TOPIC_TECHNOLOGY, INewsFeed.TOPIC_HEALTH,
		INewsFeed.TOPIC_SPORTS, INewsFeed.TOPIC_ENTERTAINMENT,
		INewsFeed.TOPIC_FEEDLY, INewsFeed.TOPIC_DIGG, INewsFeed.TOPIC_NEWSBLUR };

	/**
	 * Parallel to TOPICS by index, so both arrays must keep the same length and order; the last
	 * three entries reuse cat_social.
	 */
	static final Integer[] TOPIC_IMAGES = new Integer[] {
		R.drawable.cat_user_search, R.drawable.cat_social,
		R.drawable.cat_most_popular, R.drawable.cat_headlines,
		R.drawable.cat_local, R.drawable.cat_world,
		R.drawable.cat_business, R.drawable.cat_politics,
		R.drawable.cat_technology, R.drawable.cat_health,
		R.drawable.cat_sports, R.drawable.cat_entertainment,
		R.drawable.cat_social, R.drawable.cat_social,
		R.drawable.cat_social };

	// The last three topics (third-party readers) are hidden.
	static Integer[] getVisibleTopics() {
		// With 15 entries this copies indices 0 to 11, ending at TOPIC_ENTERTAINMENT.
		return Arrays.copyOf(TOPICS,TOPICS.length-3);
	}

	static Integer[] getVisibleTopicImages() {
		return Arrays.copyOf(TOPIC_IMAGES,TOPIC_IMAGES.length-3);
	}

	static String[] getVisibleTopicNames(Context ctx) {
		// Names are built in TOPICS order, so index i lines up with getVisibleTopics()[i] and
		// getVisibleTopicImages()[i].
		String strs[] = new String[TOPICS.length - 3];
		for (int i = 0; i < strs.length; i++)
			strs[i] = getTopicName(ctx, TOPICS[i]);
		return strs;
	}

	static String getTopicName(Context ctx, int topic) {
		// Returns null for any value that is none of the fifteen constants, including the -1
		// loader default; changeActionBarText handles that null.
		return topic == INewsFeed.TOPIC_FEEDLY ? ctx.getString(R.string.topic_feedly) : topic == INewsFeed.TOPIC_DIGG ? ctx.getString(R.string.topic_digg) : topic == INewsFeed.TOPIC_NEWSBLUR ? ctx.getString(R.string.topic_newsblur) : topic == INewsFeed.TOPIC_MOST_POPULAR ? ctx.getString(R.string.topic_most_popular) : topic == INewsFeed.TOPIC_SOCIAL ? ctx.getString(R.string.topic_social) : topic == INewsFeed.TOPIC_HEADLINES ? ctx.getString(R.string.topic_headlines) : topic == INewsFeed.TOPIC_LOCAL ? ctx.getString(R.string.topic_local) : topic == INewsFeed.TOPIC_WORLD ? ctx.getString(R.string.topic_world) : topic == INewsFeed.TOPIC_BUSINESS ? ctx.getString(R.string.topic_business) : topic == INewsFeed.TOPIC_TECHNOLOGY ? ctx.getString(R.string.topic_technology) : topic == INewsFeed.TOPIC_POLITICS ? ctx.getString(R.string.topic_politics) : topic == INewsFeed.TOPIC_ENTERTAINMENT ? ctx.getString(R.string.topic_entertainment) : topic == INewsFeed.TOPIC_SPORTS ? ctx.getString(R.string.topic_sports) : topic == INewsFeed.TOPIC_HEALTH ? ctx.getString(R.string.topic_health) : topic == INewsFeed.TOPIC_USER_SEARCH ? ctx.getString(R.string.topic_recently_searched) : null;
	}

	private FeedArrayAdapter mFeedsAdapter;

	/**
	 * Built once per row in newView and stored as the row's tag, then read back in bindView and
	 * onItemClick. Inside vs, btnSync and chkToggle take turns being shown.
	 */
	private final class FeedAdapterViewHolder {
		TextView tvTitle;
		ImageView ivFeed;
		ViewSwitcher vs;
		ImageButton btnSync;
		CheckBox chkToggle;
	}

	/**
	 * The sync button currently spinning. A non-null value blocks a second resync until
	 * cancelAnimations(long) clears it.
	 */
	private View syncAnimView = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFeedsAdapter = new FeedArrayAdapter(getActivity());

		ListView lView = getListView();
		lView.setAdapter(mFeedsAdapter);
		lView.setItemsCanFocus(false);
		lView.setOnItemClickListener(this);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		FragmentActivity act = getActivity();
		// When the fragment is detached there is no context for the loader, so no loader is
		// created.
		if (act == null)
			return null;
		int topic = bundle.getInt(LOADER_TOPIC_KEY, -1);
		// The topic is passed twice: once to build the raw query and once as its only selection
		// argument.
		mDbLoader = new SyncFeedsDBSQLiteCursorLoader(act, newsHelper.getSQLiteOpenHelper(), newsHelper.getFeedsByTopicRawQuery(topic), new String[] { String.valueOf(topic) });
		return mDbLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Keeps mDbLoader in step with the loader that delivered data, even when initLoader reused
		// an existing loader and onCreateLoader was not called.
		mDbLoader = (SQLiteCursorLoader) loader;
		mFeedsAdapter.swapCursor(c);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter never reads one the loader is about to release.
		mFeedsAdapter.swapCursor(null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The picker's item id is treated as the topic constant.
		changeActionBarText((int) id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With nothing selected, the topic loader is torn down and the title falls back to the
		// generic add-feed text.
		cancelLoader();
		customView.setText(getString(R.string.menu_add_feed));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FeedAdapterViewHolder holder = (FeedAdapterViewHolder) view.getTag();
		// Feed ids 1, 2 and 3 are third-party reader accounts that get resynced.
		if (id == ArticlesDB.FEEDLY_ID
				|| id == ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID
				|| id == ArticlesDB.DIGG_READER_ID) {
			// Only one reader resync may run at a time; a tap while one is running shows the toast
			// instead.
			if (syncAnimView == null) {
				syncAnimView = holder.btnSync;
				Animation syncAnim = AnimationUtils.loadAnimation(
						getActivity(), R.anim.rotation);
				if (syncAnim != null)
					holder.btnSync.startAnimation(syncAnim);
				// TalkBack feedback
				syncAnimView
						.setContentDescription(getString(R.string.content_description_sync_feed_ongoing));
				// Completion comes back through onSyncFeedFinish or onSyncFeedError, and both stop
				// the animation.
				resyncFeed(id);
			} else {
				// TalkBack feedback
				Toast.makeText(
						getActivity(),
						getString(R.string.on_reader_sync_already_ongoing),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// getItem returns the adapter's cursor moved to this position, or null.
			Cursor c = (Cursor) mFeedsAdapter.getItem(position);
			if (c == null)
				return;

			// The checkbox's current state decides the action. A feed with a non-negative id is
			// added or removed by id. A feed with a negative id has no stored row, so it is added
			// as a whole object and removed by URL.
			NewsFeed feed = DBUtils.cursorToFeed(c);

			// toggle feed checkbox
			if (feed == null)
				return;
			else if (!holder.chkToggle.isChecked()) { // checkbox is unchecked
														// right now
				if (feed.getId() >= 0)
					addFeed(feed.getId());
				else
					addFeed(feed);
				// The checkbox is flipped right after the request, without waiting for the
				// database change to finish.
				holder.chkToggle.setChecked(true);
			} else {
				if (feed.getId() >= 0)
					removeFeed(feed.getId());
				else
					removeFeed(feed.getURL());
				holder.chkToggle.setChecked(false);
			}
		}
	}

	/**
	 * Unknown topics, for example -1, show the generic add-feed title.
	 */
	void changeActionBarText(int topic) {
		String strName = getTopicName(topic);
		if (strName != null)
			customView.setText(strName);
		else
			customView.setText(getString(R.string.menu_add_feed));
	}

	public String getTopicName(int topic) {
		return getTopicName(getActivity(), topic);
	}

	void restartLoader(int topic) {
		LoaderManager lManager = getSupportLManager();
		// Logs and does nothing when no LoaderManager is available.
		if (lManager == null) {
			Log.w("AbsFeedFragment",
					"Cannot restart loader cause LoaderManager is null (Fragment still is attached?!?).");
		} else {
			restartLoader(lManager, topic);
		}
	}

	void restartLoader(LoaderManager lManager, int topic) {
		Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TOPIC_KEY, topic);

		Loader<Cursor> mLoader = lManager.getLoader(LOADER_TOPIC_ID);
		// A live loader must be restarted to pick up the new topic; initLoader would keep the old
		// loader and ignore the new Bundle.
		if (mLoader != null && !mLoader.isReset()) {
			lManager.restartLoader(LOADER_TOPIC_ID, bundle, this);
		} else {
			lManager.initLoader(LOADER_TOPIC_ID, bundle, this);
		}

	}

	void cancelLoader() {
		LoaderManager lManager = getSupportLManager();
		if (lManager == null) {
			Log.w("AbsFeedFragment",
					"Cannot restart loader cause LoaderManager is null (Fragment still is attached?!?).");
		} else {
			lManager.destroyLoader(LOADER_TOPIC_ID);
		}
	}

	/**
	 * Re-queries the current topic.
	 */
	abstract void reload();

	/**
	 * Moves the subclass's picker to the given topic constant.
	 */
	abstract void selectTopic(int topic);

	/**
	 * Returns the topic currently selected in the picker.
	 */
	abstract int getSelectTopic();

	@Override
	protected void onSyncFeedError(long feedId) {
		// The one spinning button is stopped no matter which feed reported.
		cancelAnimations(feedId);
	}

	@Override
	protected void onSyncFeedFinish(long feedId, List<INewsFeed> feeds) {
		cancelAnimations(feedId);
	}

	void swapCursor(List<INewsFeed> feeds) {
		// Wraps an in-memory feed list in a cursor, bypassing the loader.
		Cursor c = DBUtils.FeedsToCursor(feeds);
		mFeedsAdapter.swapCursor(c);
		mFeedsAdapter.notifyDataSetChanged();
	}

	void cancelAnimations(long feedId) {
		// Clearing the field lets the next tap on a reader row start a new resync.
		cancelAnimations(syncAnimView);
		syncAnimView = null;
	}

	void cancelAnimations(View animView) {
		if (animView != null) {
			animView.clearAnimation();
			// TalkBack feedback
			animView.setContentDescription(getString(R.string.content_description_sync_feed_start));
		}
	}

	/**
	 * Each of these wrappers passes mDbLoader, which stays null until onCreateLoader or
	 * onLoadFinished has set it.
	 */
	void addFeed(long feedId) {
		addFeed(mDbLoader, feedId);
	}

	void removeFeed(long feedId) {
		removeFeed(mDbLoader, feedId);
	}

	void addFeed(INewsFeed feed) {
		addFeed(mDbLoader, feed);
	}

	void removeFeeds(String[] urls) {
		removeFeeds(mDbLoader, urls);
	}

	void removeFeed(String url) {
		removeFeed(mDbLoader, url);
	}

	final class FeedArrayAdapter extends CursorAdapter {
		public FeedArrayAdapter(Context context) {
			// Starts with no cursor; rows arrive through swapCursor.
			super(context, null, true);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {

			// Each bind rebuilds the feed from the cursor's current row, and its id selects the
			// row layout.
			INewsFeed feed = DBUtils.cursorToFeed(c);
			long feedId = feed.getId();

			FeedAdapterViewHolder holder = (FeedAdapterViewHolder) v.getTag();

			TextView tvRSSTitle = holder.tvTitle;
			tvRSSTitle.setText(feed.getTitle());
			// For TalkBack
			tvRSSTitle
					.setTextAppearance(context,
							R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
			tvRSSTitle.setContentDescription(feed.getTitle());

			ImageView imageView = holder.ivFeed;
			// For TalkBack
			ViewCompat.setImportantForAccessibility(imageView,
					ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

			if (feed.getImgURL() != null)
				mImageWorker.loadImage(feed.getImgURL(), imageView);
			else
				imageView.setImageDrawable(null);

			ViewSwitcher vs = holder.vs;

			// Rows are recycled, so every bind sets the switcher both ways. Reader rows show the
			// sync button, and other rows show the checkbox mirroring feed.isUsed().
			if (feedId == ArticlesDB.FEEDLY_ID
					|| feedId == ArticlesDB.NEWS_BLUR_READER_PUBLIC_ID
					|| feedId == ArticlesDB.DIGG_READER_ID) {
				if (!(vs.getCurrentView() instanceof ImageButton))
					vs.showNext();
			} else {
				if (!(vs.getCurrentView() instanceof CheckBox))
					vs.showPrevious();

				CheckBox ck = holder.chkToggle;
				ck.setTag(null); // we must set it null for avoiding a bug.
				if (feed.isUsed())
					ck.setChecked(true);
				else
					ck.setChecked(false);
				ck.setTag(feedId);
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup vGroup) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with the parent for layout params but not attached, because the adapter's
			// caller adds the row itself.
			View v = inflater.inflate(R.layout.add_feed_item, vGroup, false);
			FeedAdapterViewHolder holder = new FeedAdapterViewHolder();
			holder.tvTitle = (TextView) v.findViewById(R.id.add_feed_title);
			holder.ivFeed = (ImageView) v.findViewById(R.id.add_feed_icon);
			holder.vs = (ViewSwitcher) v.findViewById(R.id.add_feed_switcher);
			holder.btnSync = (ImageButton) v.findViewById(R.id.add_feed_btn);
			holder.chkToggle = (CheckBox) v.findViewById(R.id.add_feed_checkbox);
			v.setTag(holder);
			return v;
		}

	}

}
