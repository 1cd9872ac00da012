/*
 * Runs a feed search against the local catalog and the Internet and shows the two result sets as
 * the children of a fixed two-row group list, with the catalog at position 0 and the Internet at
 * position 1. Group positions equal the loader ids, so each loader callback maps its id straight
 * to the group whose children cursor it replaces. A search stores the query in mQuery and starts
 * the catalog loader. When that load finishes, onLoadFinished starts or refreshes the Internet
 * loader, so the web search runs after the database one. Tapping a result toggles its checkbox and
 * adds or removes the feed through mDbLoader, the loader built by the last catalog search.
 */
package com.lanrelio.audionews.library.addfeed;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.loaderex.acl.AbstractCursorLoader;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.DBUtils;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.audionews.library.utils.feed.FeedUtils;
import com.lanrelio.library.utils.ArrayUtils;
import com.lanrelio.library.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Searches feeds in the local catalog and on the Internet, showing the
 * results in two expandable groups.
 */
public class SearchFeedFragment extends AbsFeedFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupExpandListener {

	public static final String TAG = "SearchFeedFragment";
	
	/**
	 * Bundle key under which the query string is passed to both loaders.
	 */
	private static final String LOADER_QUERY_KEY = "query";
	/**
	 * Loader ids double as group positions in the adapter, so they must stay 0 and 1 to match the
	 * rows added to the group cursor.
	 */
	private static final int LOADER_GALLERY_ID = 0;
	private static final int LOADER_INTERNET_ID = 1;

	private GroupsAdapter mAdapter;
	private ExpandableListView lv;

	/**
	 * Current search text. It is null when no search is active or the text was empty, and then
	 * getChildrenCursor starts no loader.
	 */
	private String mQuery;

	/**
	 * Catalog loader handed to addFeed and removeFeed. It is assigned in onCreateLoader and again
	 * in onLoadFinished, and stays null until the first catalog search.
	 */
	private SQLiteCursorLoader mDbLoader = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View v = inflater.inflate(R.layout.frag_search_feed, null);
		lv = (ExpandableListView) v.findViewById(android.R.id.list);
		mAdapter = new GroupsAdapter(getActivity(),
				R.layout.add_feed_group_item, R.layout.add_feed_item, this);
		lv.setAdapter(mAdapter);
		lv.setOnGroupExpandListener(this);

		// The group cursor carries only one _ID row per group, 0 then 1, so a row's position is
		// also its loader id.
		MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID });
		c.addRow(new Object[] { Integer.valueOf(LOADER_GALLERY_ID) });
		c.addRow(new Object[] { Integer.valueOf(LOADER_INTERNET_ID) });

		mAdapter.setGroupCursor(c);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = null;
		if (mQuery != null) {
			b = new Bundle();
			b.putString(LOADER_QUERY_KEY, mQuery);
			customView.setText(mQuery);
		} else {
			customView.setText(getString(R.string.search_feed_hint));
		}

		// Only loaders already known to the activity's LoaderManager are reattached here; no new
		// search is started.
		LoaderManager lManager = getActivity().getSupportLoaderManager();
		Loader<Cursor> mLoader = lManager.getLoader(LOADER_GALLERY_ID);

		if (mLoader != null) {
			lManager.initLoader(LOADER_GALLERY_ID, b, this);
		}

		mLoader = lManager.getLoader(LOADER_INTERNET_ID);
		if (mLoader != null) {
			lManager.initLoader(LOADER_INTERNET_ID, b, this);
		}
		lv.setOnChildClickListener(this);

		// The Internet group starts collapsed, so expanding it is what triggers the web search
		// through onGroupExpand.
		lv.collapseGroup(1);
	}

	@Override
	public void onDestroy() {
		// Clearing the query keeps getChildrenCursor from starting loaders after the fragment is
		// destroyed.
		mQuery = null;
		super.onDestroy();
	}

	/**
	 * Adapter with no children cursors of its own: getChildrenCursor only kicks off loaders, and
	 * the results arrive later through setChildrenCursor from the fragment's loader callbacks.
	 */
	public class GroupsAdapter extends ResourceCursorTreeAdapter {

		private final FragmentActivity mActivity;
		private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks;

		public GroupsAdapter(FragmentActivity activity, int groupLayout,
				int childLayout, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
			super(activity, null, groupLayout, childLayout);
			mActivity = activity;
			mLoaderCallbacks = loaderCallbacks;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Ignore observers that were never registered
			try {
				super.unregisterDataSetObserver(observer);
			} catch (IllegalArgumentException iae) {
				Log.w(TAG, "unregisterDataSetObserver bug wrapper.", iae);
			}
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			TextView tvGroupTitle = (TextView) view
					.findViewById(R.id.add_feed_group_title);
			// The group row position equals the loader id and picks the branch. For example, the
			// catalog group with 3 children gets search_group_catalog formatted with 3, and its
			// collapse or expand content description is built from that title.
			int pos = cursor.getPosition();
			int nrOfFeeds = getChildrenCount(pos);
			String strText;

			switch (pos) {
			case LOADER_GALLERY_ID:
				strText = mActivity.getString(R.string.search_group_catalog,
						nrOfFeeds);
				tvGroupTitle.setText(strText);

				String contentDesc = null;
				if (isExpanded) {
					contentDesc = mActivity
							.getString(
									R.string.content_description_click_to_collapse,
									strText);
				} else {
					contentDesc = mActivity
							.getString(
									R.string.content_description_click_to_expand,
									strText);
				}
				tvGroupTitle.setContentDescription(contentDesc);

				// The icon is resolved from a theme attribute. If the theme does not define it,
				// getResourceId returns 0 and no left drawable is set.
				Theme theme = mActivity.getTheme();
				TypedArray ta = theme
						.obtainStyledAttributes(new int[] { R.attr.ic_menu_gallery });
				int iconGallery = ta.getResourceId(0, 0);
				ta.recycle();

				tvGroupTitle.setCompoundDrawablesWithIntrinsicBounds(
						iconGallery, 0, 0, 0);

				break;
			case LOADER_INTERNET_ID:
				strText = mActivity.getString(R.string.search_group_internet,
						nrOfFeeds);
				tvGroupTitle.setText(strText);
				tvGroupTitle
						.setContentDescription(isExpanded ? mActivity
								.getString(
										R.string.content_description_click_to_collapse,
										strText) : mActivity.getString(
								R.string.content_description_click_to_expand,
								strText));

				theme = mActivity.getTheme();
				ta = theme
						.obtainStyledAttributes(new int[] { R.attr.ic_menu_location_web_site });
				int iconInternet = ta.getResourceId(0, 0);
				ta.recycle();

				tvGroupTitle.setCompoundDrawablesWithIntrinsicBounds(
						iconInternet, 0, 0, 0);
				break;

			default:
				break;
			}
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Always returns null. When a query is present it starts or restarts the matching
			// loader instead, and the cursor is attached later in onLoadFinished.
			int pos = groupCursor.getPosition();

			if (mQuery != null && mLoaderCallbacks != null) {
				int loaderId;
				switch (pos) {
				case LOADER_GALLERY_ID:
					loaderId = LOADER_GALLERY_ID;
					break;
				default:
					loaderId = LOADER_INTERNET_ID;
					// Any position other than 0 is the Internet group. While that group is already
					// expanded, no new web search is started from here.
					if (SearchFeedFragment.this.lv.isGroupExpanded(pos)) {
						return null;
					}
					break;
				}
				LoaderManager lManager = mActivity.getSupportLoaderManager();
				Bundle b = new Bundle();
				b.putString(LOADER_QUERY_KEY, mQuery);
				Loader<Cursor> mLoader = lManager.getLoader(loaderId);

				// restartLoader is used when a live loader exists so that the new query bundle
				// takes effect; initLoader would keep the existing loader and its old arguments.
				if (mLoader != null && !mLoader.isReset()) {
					lManager.restartLoader(loaderId, b, mLoaderCallbacks);
				} else {
					lManager.initLoader(loaderId, b, mLoaderCallbacks);
				}
			}
			return null;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			FeedAdapterViewHolder holder;
			// The view holder is created once per view and stored in its tag, so findViewById runs
			// only for views that have not been bound before.
			if (view.getTag() == null) {
				holder = new FeedAdapterViewHolder();
				holder.tvTitle = (TextView) view
						.findViewById(R.id.add_feed_title);
				holder.ivFeed = (ImageView) view
						.findViewById(R.id.add_feed_icon);
				holder.vs = (ViewSwitcher) view
						.findViewById(R.id.add_feed_switcher);
				holder.chkToggle = (CheckBox) view
						.findViewById(R.id.add_feed_checkbox);
				view.setTag(holder);
			} else {
				holder = (FeedAdapterViewHolder) view.getTag();
			}
			INewsFeed feed = DBUtils.cursorToFeed(cursor);
			long feedId = feed.getId();

			TextView tvRSSTitle = holder.tvTitle;
			tvRSSTitle.setText(feed.getTitle());
			tvRSSTitle
					.setTextAppearance(
							mActivity,
							R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
			tvRSSTitle.setContentDescription(feed.getTitle());

			// Hide icon from accessibility services
			ImageView iv = holder.ivFeed;
			ViewCompat.setImportantForAccessibility(iv,
					ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			// A null image URL clears the icon, so a reused row does not keep a previous feed's
			// image.
			if (feed.getImgURL() != null) {
				mImageWorker.loadImage(feed.getImgURL(), iv);
			} else {
				iv.setImageDrawable(null);
			}

			// post check for updating current view
			ViewSwitcher vs = holder.vs;
			// Makes the CheckBox the visible child of the switcher, flipping back if another child
			// was left showing.
			if (!(vs.getCurrentView() instanceof CheckBox)) {
				vs.showPrevious();
			}

			CheckBox ck = holder.chkToggle;
			// The tag is null while the checked state is applied and holds the feed id afterwards,
			// so any code that reads the tag on a check change sees null during binding.
			ck.setTag(null);
			// post check for updating the model
			if (feed.isUsed()) {
				ck.setChecked(true);
			} else {
				ck.setChecked(false);
			}
			ck.setTag(Long.valueOf(feedId));
		}

		/**
		 * Holds the views of one child row. It is stored as the row's tag and read back in
		 * onChildClick.
		 */
		public final class FeedAdapterViewHolder {
			TextView tvTitle;
			ImageView ivFeed;
			ViewSwitcher vs;
			CheckBox chkToggle;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Both loaders take the query from the bundle built by the search methods; the query may
		// be null when the search text was empty.
		String query = bundle.getString(LOADER_QUERY_KEY);
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_GALLERY_ID:

			// Without an attached activity, no catalog loader is created and null is returned.
			final FragmentActivity act = getActivity();
			if (act != null) {
				// The helper returns the raw SQL at index 0. When more entries follow, the array
				// from ArrayUtils.remove(dbQuery, 1) is passed as the selection arguments;
				// otherwise none are passed.
				String[] dbQuery = newsHelper
						.searchCursorFeedsByTextRawQuery(query);

				mDbLoader = new SyncFeedsDBSQLiteCursorLoader(act,
						newsHelper.getSQLiteOpenHelper(), dbQuery[0],
						dbQuery.length > 1 ? ArrayUtils.remove(dbQuery, 1) : null);
				loader = mDbLoader;
			}

			break;
		case LOADER_INTERNET_ID:

			// The Internet loader does all its network work in buildCursor, and a null query makes
			// it deliver a null cursor.
			loader = new SearchInternetLoader(getActivity(), query);

			break;

		default:
			break;
		}
		return loader;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int groupPos;
		switch (loader.getId()) {
		case LOADER_GALLERY_ID:
			// custom check for enabling flags on update
			mDbLoader = (SQLiteCursorLoader) loader;
			groupPos = LOADER_GALLERY_ID;

			// custom check to perform the internet search only after the DB
			// search has finished
			LoaderManager lManager = getSupportLManager();
			// If the Internet loader exists, onContentChanged asks it to reload with its current
			// arguments; otherwise a new web search starts with mQuery.
			if (lManager != null) {
				Loader<Cursor> mLoader = lManager.getLoader(LOADER_INTERNET_ID);
				if (mLoader != null) {
					mLoader.onContentChanged();
				} else {
					searchByQueryStringOnInternet();
				}
			}

			break;
		default:
			groupPos = LOADER_INTERNET_ID;
			break;
		}
		// Replaces the children of group 0 or 1 with the new cursor. Any id other than the catalog
		// one maps to the Internet group.
		mAdapter.setChildrenCursor(groupPos, data);
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int groupPos;
		switch (loader.getId()) {
		case LOADER_GALLERY_ID:
			groupPos = LOADER_GALLERY_ID;
			break;
		default:
			groupPos = LOADER_INTERNET_ID;
			break;
		}
		// Detaches the group's children cursor so the adapter stops using a cursor the loader is
		// releasing.
		mAdapter.setChildrenCursor(groupPos, null);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Expanding the Internet group, whether by the user or by expandGroup(1), starts or
		// restarts the web search with mQuery.
		if (groupPosition == LOADER_INTERNET_ID) {
			searchByQueryStringOnInternet();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The tag holds the FeedAdapterViewHolder set in bindChildView.
		GroupsAdapter.FeedAdapterViewHolder holder = (GroupsAdapter.FeedAdapterViewHolder) v.getTag();

		Cursor c = mAdapter.getChild(groupPosition, childPosition);
		NewsFeed feed = DBUtils.cursorToFeed(c);

		boolean result;
		// The checkbox state decides the action: unchecked means add and checked means remove. A
		// non-negative id identifies a stored feed. Otherwise the feed itself is passed for an
		// add, or its URL for a removal, as for the search-engine row with id -1.
		if (feed != null && !holder.chkToggle.isChecked()) {
			if (feed.getId() >= 0) {
				addFeed(mDbLoader,feed.getId());
			} else {
				addFeed(mDbLoader,feed);
			}
			holder.chkToggle.setChecked(true);
			result = true;
		} else if (feed != null) {
			if (feed.getId() >= 0) {
				removeFeed(mDbLoader,feed.getId());
			} else {
				removeFeed(mDbLoader,feed.getURL());
			}
			holder.chkToggle.setChecked(false);
			result = true;
		} else {
			result = false;
		}
		// Returns false, leaving the click unhandled, when the row cannot be read as a feed.
		return result;
	}

	@Override
	protected void onSyncFeedFinish(long feedId, List<INewsFeed> feeds) {
		// Closes the hosting activity once a feed sync completes.
		getActivity().finish();
	}

	@Override
	protected void onSyncFeedError(long feedId) {
		// Do Nothing
	}

	/**
	 * Queries for News feeds by search query title.<br>
	 * First will query for feeds in DB, when finished then will query for feeds
	 * on the Internet source.
	 * 
	 * @param query
	 *            the search query string
	 * @param alsoSearchInInternet
	 *            true to search also on the INternet, false otherwise
	 */
	public void searchByQueryString(String query, boolean alsoSearchInInternet) {
		// Empty text is stored as null, yet the text view still shows the raw query, or an empty
		// string when the query is null.
		mQuery = TextUtils.isEmpty(query) ? null : query;
		customView.setText(query != null ? query : "");

		LoaderManager lManager = getSupportLManager();

		if (lManager == null) {
			Log.w(TAG,
					"Cannot restart loader cause LoaderManager is null (Fragment still is attached?!?).");
		} else {
			Bundle b = new Bundle();
			b.putString(LOADER_QUERY_KEY, mQuery);
			Loader<Cursor> mLoader = lManager.getLoader(LOADER_GALLERY_ID);
			if (mLoader != null && !mLoader.isReset()) {
				lManager.restartLoader(LOADER_GALLERY_ID, b, this);
			} else {
				lManager.initLoader(LOADER_GALLERY_ID, b, this);
			}
			// The catalog group is always expanded. The Internet group is searched and expanded
			// only on request, and expandGroup(1) on a collapsed group also reaches onGroupExpand.
			lv.expandGroup(0);
			if (alsoSearchInInternet) {
				searchByQueryStringOnInternet(mQuery, lManager, b);
				lv.expandGroup(1);
			} else {
				lv.collapseGroup(1);
			}
		}
	}

	/**
	 * Search the textual query in current Internet.
	 */
	void searchByQueryStringOnInternet() {
		searchByQueryStringOnInternet(mQuery);
	}

	/**
	 * Search the textual query in current Internet.
	 * 
	 * @param query
	 *            the query( not null)
	 */
	void searchByQueryStringOnInternet(String query) {
		LoaderManager lManager = getActivity().getSupportLoaderManager();

		Bundle b = new Bundle();
		b.putString(LOADER_QUERY_KEY, query);

		searchByQueryStringOnInternet(query, lManager, b);
	}

	/**
	 * Shared by all Internet search paths: it restarts a live Internet loader so the new arguments
	 * apply, and otherwise creates the loader.
	 */
	void searchByQueryStringOnInternet(final String query,
			LoaderManager lManager, Bundle loaderArgs) {

		Loader<Cursor> mLoader = lManager.getLoader(LOADER_INTERNET_ID);

		if (mLoader != null && !mLoader.isReset()) {
			lManager.restartLoader(LOADER_INTERNET_ID, loaderArgs, this);
		} else {
			lManager.initLoader(LOADER_INTERNET_ID, loaderArgs, this);
		}
	}

	/**
	 * Cancel any previous 2 loaders.
	 */
	void cancelLoaders() {
		FragmentActivity act = getActivity();
		if (act != null) {
			LoaderManager lManager = act.getSupportLoaderManager();

			if (lManager == null) {
				Log.w(TAG,
						"Cannot restart loader cause LoaderManager is null (Fragment still is attached?!?).");
			} else {
				// destroyLoader reports each started loader to onLoaderReset, which clears that
				// loader's group.
				lManager.destroyLoader(LOADER_GALLERY_ID);
				lManager.destroyLoader(LOADER_INTERNET_ID);
			}
		}
	}

	/**
	 * Cursor loader that queries a web feed search service in the background and returns the hits,
	 * each marked with whether the feed is already added, plus one extra search-engine row.
	 */
	private static final class SearchInternetLoader extends
			AbstractCursorLoader {

		private DownloadHelper dHelper;
		private NewsHelper newsHelper;

		/**
		 * @see {@link AppPreferences#getSearchFeedUrl()} template to build the search
		 *      query
		 */
		private String gAPISearchFeedURL;

		private final Context mContext;
		/**
		 * URL-encoded query. It stays null when the query is null, which makes buildCursor return
		 * null.
		 */
		private String searchFeedUrl;
		private String gNewsQueryUrl;
		private String gNewsQueryTitle;

		public SearchInternetLoader(Context context, String query) {
			super(context);
			this.mContext = context;
			if (query != null) {
				dHelper = new DownloadHelper(mContext);
				this.newsHelper = new NewsHelper(mContext);
				this.searchFeedUrl = Utils.encodeURL(query);
				gAPISearchFeedURL = new AppPreferences(mContext).getSearchFeedUrl();
				// URL and title of the extra row that stands for the search engine's own results
				// for the query.
				gNewsQueryUrl = mContext.getString(
						R.string.search_engine_default_value, searchFeedUrl);
				gNewsQueryTitle = mContext.getString(
						R.string.google_search_news_internet, query);
			}
		}

		@Override
		protected Cursor buildCursor() {
			Cursor cursor;
			if (searchFeedUrl == null) {
				cursor = null;
			} else {

				List<INewsFeed> feeds = new ArrayList<INewsFeed>();
				String webContent;

				// When Utils.getIPAddress returns null, no request is made and an empty cursor is
				// returned.
				String ipAddress = Utils.getIPAddress();
				if (ipAddress != null) {
					// The preference value is used as a String.format template that receives the
					// encoded query.
					String rssUrl = String.format(gAPISearchFeedURL,
							searchFeedUrl);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Referer", mContext.getString(R.string.app_site));
					try {
						webContent = dHelper.downloadWebContent(rssUrl, headers);

						List<NewsFeed> jSonFeeds = FeedUtils.parseFeedlyFeedSearch(webContent);

						// Each parsed feed is flagged as used if its URL is already in the
						// database, so its checkbox starts in the matching state.
						for (NewsFeed feed : jSonFeeds) {
							String url = feed.getURL();
							feed.setUsed(newsHelper.isFeedAdded(url));
						}

						feeds.addAll(jSonFeeds);

						// The extra search-engine row has id -1, which onChildClick treats as not
						// stored. It is added only after the download and parsing succeed.
						INewsFeed newsFeed = new NewsFeed(-1, INewsFeed.TOPIC_USER_SEARCH,
								gNewsQueryTitle, null, 0, null, gNewsQueryUrl,
								newsHelper.isFeedAdded(gNewsQueryUrl));
						feeds.add(newsFeed);
					} catch (IllegalStateException e) {
						Log.w(TAG, "Cannot search for feeds on the Internet.\n"
								+ e);
					} catch (IOException e) {
						Log.w(TAG, "Cannot search for feeds on the Internet.\n"
								+ e);
					} catch (JSONException e) {
						Log.w(TAG, "Cannot search for feeds on the Internet.\n"
								+ e);
					}
				}

				cursor = DBUtils.FeedsToCursor(feeds);
			}
			return cursor;
		}

	}

}
