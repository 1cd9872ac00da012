/*
 * Cover-flow topic picker built on AddFeedFragment. Each selection retitles the action bar at once
 * but restarts the feed loader only after mHandlerDelay milliseconds, so a fling across many
 * topics loads just the last one. selectTopic maps a topic constant to its fixed gallery position.
 * A topic chosen before the gallery exists is kept in defaultTopic and applied in
 * onActivityCreated. When a reader sync finishes, the gallery jumps to that reader's topic if the
 * user is on it or on the social topic.
 */
package com.lanrelio.audionews.library.addfeed;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsFeed;

import java.util.List;

import pl.polidea.coverflow.CoverFlow;
import pl.polidea.coverflow.CoverFlowImageAdapter;

public class FeedGalleryFragment extends AddFeedFragment {

	public static final String TAG = "FeedGalleryFragment";

	private CoverFlow gallery;

	/**
	 * Milliseconds, read from resources, as postDelayed expects.
	 */
	private int mHandlerDelay;

	private final Handler mHandler = new Handler();
	/**
	 * The single pending loader restart; each new selection replaces it.
	 */
	private Runnable mNotifyTimeTask;

	/**
	 * Last requested topic; the gallery jumps to it once created, and onSyncFeedFinish compares
	 * against it.
	 */
	private int defaultTopic = INewsFeed.TOPIC_MOST_POPULAR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Delay before the feeds of a newly selected topic are loaded
		mHandlerDelay =  getResources().getInteger(R.integer.on_feeds_gallery_load_delay);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_add_feed_gallery, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity act = getActivity();
		View view = getView();

		gallery = (CoverFlow) view.findViewById(R.id.coverflow);
		CoverFlowImageAdapter coverImageAdapter = new CoverFlowImageAdapter(
				act, getVisibleTopicImages(), getVisibleTopics());
		gallery.setAdapter(coverImageAdapter);

		// A negative value skips the initial selection.
		if (defaultTopic >= 0)
			selectTopic(defaultTopic);

		// With callbacks during a fling, onItemSelected fires for every item passed, which is why
		// loading is debounced.
		gallery.setCallbackDuringFling(true);
		gallery.setOnItemSelectedListener(this);

		LoaderManager lManager = act
				.getSupportLoaderManager();
		Loader<Cursor> loader = lManager.getLoader(LOADER_TOPIC_ID);
		// Reattaches to a loader that already exists, using the current selection. When none
		// exists nothing starts here, and loading waits for a selection.
		if (loader != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(LOADER_TOPIC_KEY, (int) gallery.getSelectedItemId());
			lManager.initLoader(LOADER_TOPIC_ID, bundle, this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drop any pending delayed loader restart.
		if (mNotifyTimeTask != null)
			mHandler.removeCallbacks(mNotifyTimeTask);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			final long id) {
		super.onItemSelected(parent, view, position, id);
		// Cancelling the earlier task means three selections within the delay lead to one restart,
		// for the last topic.
		if (mNotifyTimeTask != null)
			mHandler.removeCallbacks(mNotifyTimeTask);
		mNotifyTimeTask = new Runnable() {
			@Override
			public void run() {
				restartLoader((int) id);
			}
		};
		mHandler.postDelayed(mNotifyTimeTask, mHandlerDelay);
	}

	@Override
	public void reload() {
		restartLoader((int) gallery.getSelectedItemId());
	}

	@Override
	void selectTopic(int topic) {
		// Before onActivityCreated there is no gallery, so the topic is only remembered.
		if (gallery == null) {
			defaultTopic = topic; // Keep future id change action on
									// onActivityCreated method
		} else {
			defaultTopic = topic; // The topic last picked, which onSyncFeedFinish checks
			// Positions match the index order of AddFeedFragment.TOPICS; any other value leaves
			// the selection unchanged.
			switch (topic) {
			case INewsFeed.TOPIC_HEADLINES:
				gallery.setSelection(3);
				break;
			case INewsFeed.TOPIC_LOCAL:
				gallery.setSelection(4);
				break;
			case INewsFeed.TOPIC_WORLD:
				gallery.setSelection(5);
				break;
			case INewsFeed.TOPIC_BUSINESS:
				gallery.setSelection(6);
				break;
			case INewsFeed.TOPIC_TECHNOLOGY:
				gallery.setSelection(8);
				break;
			case INewsFeed.TOPIC_POLITICS:
				gallery.setSelection(7);
				break;
			case INewsFeed.TOPIC_ENTERTAINMENT:
				gallery.setSelection(11);
				break;
			case INewsFeed.TOPIC_SPORTS:
				gallery.setSelection(10);
				break;
			case INewsFeed.TOPIC_HEALTH:
				gallery.setSelection(9);
				break;
			case INewsFeed.TOPIC_USER_SEARCH:
				gallery.setSelection(0);
				break;
			case INewsFeed.TOPIC_MOST_POPULAR:
				gallery.setSelection(2);
				break;
			case INewsFeed.TOPIC_SOCIAL:
				gallery.setSelection(1);
				break;
			case INewsFeed.TOPIC_FEEDLY:
				gallery.setSelection(12);
				break;
			case INewsFeed.TOPIC_DIGG:
				gallery.setSelection(13);
				break;
			case INewsFeed.TOPIC_NEWSBLUR:
				gallery.setSelection(14);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public int getSelectTopic() {
		// Casts the selected item id to a topic constant; this requires onActivityCreated to have
		// run.
		return (int) gallery.getSelectedItemId();
	}

	@Override
	public void cancelLoader() {
		// Removes any pending restart so a delayed task cannot recreate the loader just destroyed.
		if ((mHandler != null) && mNotifyTimeTask != null)
			mHandler.removeCallbacks(mNotifyTimeTask);
		super.cancelLoader();
	}

	@Override
	protected void onSyncFeedFinish(long feedId, List<INewsFeed> feeds) {
		super.onSyncFeedFinish(feedId, feeds);
		// Finished syncs from feeds with no reader topic come back as TOPIC_UNKNOWN and change
		// nothing.
		int topic = getThirdPartyFeedTopic(feedId);
		// For example, a finished reader sync moves the gallery to that reader's topic only if the
		// user is already there or on the social topic.
		if (topic != INewsFeed.TOPIC_UNKNOWN
				&& (defaultTopic == topic || defaultTopic == INewsFeed.TOPIC_SOCIAL)) {
			selectTopic(topic);
		}
	}

}
