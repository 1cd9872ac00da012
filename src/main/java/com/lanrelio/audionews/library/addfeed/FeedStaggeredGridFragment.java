/*
 * Shows topic images in a staggered grid inside a ViewSwitcher, where child 0 is the grid and
 * child 1 lists the feeds of the chosen topic. Tapping a tile goes through onItemClick to
 * selectTopic, which stores the topic in defaultTopic, updates the action bar text, flips to child
 * 1 and restarts the topic loader. defaultTopic is shared state: onActivityCreated, reload and
 * onSyncFeedFinish read it to reselect or refresh, and onDetach clears it only while the grid is
 * showing. The inner adapter cycles through the topic arrays and gives each position a random
 * height ratio that it keeps for later rebinds.
 */
package com.lanrelio.audionews.library.addfeed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.etsy.android.grid.StaggeredGridView;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.library.utils.Utils;
import com.lanrelio.library.utils.image.ImageCache;
import com.lanrelio.library.utils.image.ImageFetcher;
import com.lanrelio.library.utils.image.ImageWorker;

import java.util.List;
import java.util.Random;

/**
 * A fragment which uses {@link StaggeredGridView} to display the list of topic images.
 */
public class FeedStaggeredGridFragment extends AddFeedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "FeedStaggeredGridFragment";

    private StaggeredGridView mStaggeredGridView;
    private ListAdapter mSGVAdapter; 
    private ViewSwitcher mViewSwitcher;
    /**
     * -1 means no topic is selected, and every check tests for a value >= 0.
     */
    private int defaultTopic = -1; // remembers the last selected topic

    /**
     * Forget the selected topic when detached while the grid of images is shown.
     */
    @Override
	public void onDetach() {
	    super.onDetach();
	    // If the feeds view is showing at detach, the topic is kept so that onActivityCreated
	    // reselects it when the view is rebuilt.
	    if(getDisplayedChild() == 0){
	    	defaultTopic = -1;
	    }	
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_add_feed_staggered_grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        final FragmentActivity act = getActivity();
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(TOPIC_IMAGE_CACHE_DIR);
        // The memory class is scaled to bytes and then halved, so a value of 64 gives
        // 1024*1024*64/2 = 33,554,432 bytes.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 2; // 1/2 of app memory        
        final ImageWorker mSGVImageWorker = new ImageFetcher(-1,-1, new DownloadHelper(act));
        mSGVImageWorker.setLoadingImage(null);
        mSGVImageWorker.setImageCache(com.lanrelio.audionews.library.utils.ImageCache.findOrCreateCache(act, cacheParams));
        
        final View view = getView();

        // get view switcher
        mViewSwitcher = (ViewSwitcher)view.findViewById(R.id.frag_add_feed_grid);
        
        // init grid view
        mStaggeredGridView = (StaggeredGridView)view.findViewById(R.id.staggered_grid_view);
        mStaggeredGridView.setContentDescription(null);
        
        // The adapter is built once per fragment instance and reused when the view is recreated,
        // so its stored height ratios survive. It gets a null worker, so tiles load their images
        // with setImageResource.
        if(mSGVAdapter == null) {
            mSGVAdapter = new GridImageAdapter(act, 
                                               R.layout.gallery_article_item, 
                                               R.id.gallery_art_title, 
                                               getVisibleTopics(), 
                                               getVisibleTopicImages(), 
											   getVisibleTopicNames(act),
                                               null);
		} 
        
        // Runs after mViewSwitcher is assigned, because selectTopic only switches views and
        // restarts the loader when the switcher exists.
        if(defaultTopic >= 0){
        	selectTopic(defaultTopic);
        }
        
        mStaggeredGridView.setAdapter(mSGVAdapter);
        mStaggeredGridView.setOnItemClickListener(this);
        mStaggeredGridView.setOnItemSelectedListener(this);
    }
    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);		
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid tiles pass their topic id as the id argument, so the cast gives the topic. Clicks
		// from other lists go to the superclass.
		if(parent == mStaggeredGridView)
			selectTopic((int)id);
		else
			super.onItemClick(parent, view, position, id);
	}
    
    @Override
    public void reload(){
        // With the feeds view showing and a topic known, an existing loader is told its content
        // changed, and a missing one is created with restartLoader. With the feeds view showing
        // but no topic, it falls back to the grid. While the grid is showing, nothing happens.
        if(getDisplayedChild() == 1 && defaultTopic >= 0){
               LoaderManager lManager = getSupportLManager();
               // A null LoaderManager makes this return without reloading.
               if(lManager == null){
            	   Log.w(TAG, "Cannot restart loader cause LoaderManager is null (Fragment still is attached?!?).");
            	   return;
               }
               Loader<Cursor> mLoader = lManager.getLoader(LOADER_TOPIC_ID);
               if(mLoader != null){
                     mLoader.onContentChanged();
               }else{
            	      restartLoader(defaultTopic);
               }
        }else if(getDisplayedChild() == 1){
            setDisplayedChild(0);
        }
    }
    
    /**
     * Go to the sub view where all feeds from the selected topic are presented.
     * @param topic
     */
    @Override
    void selectTopic(int topic) {
    	// The topic is stored before the switcher check, so a call made before the view exists is
    	// still applied later by onActivityCreated.
    	defaultTopic = topic;
    	changeActionBarText(topic);
        if(mViewSwitcher != null){
            setDisplayedChild(1);
            restartLoader(topic);
        }
    }
    
    @Override
    public int getSelectTopic(){
    	return defaultTopic;
    }
    
	@Override
	protected void onSyncFeedFinish(long feedId, List<INewsFeed> feeds) {
		super.onSyncFeedFinish(feedId, feeds);
		
		// auto-select topic attached to searched feeds 
		final int topic = getThirdPartyFeedTopic(feedId);
		// Reselects only for a known topic that equals the current one, or when the current one is
		// TOPIC_SOCIAL. Reselecting restarts the loader, so the list picks up the synced feeds.
		if(topic != INewsFeed.TOPIC_UNKNOWN && (defaultTopic == topic || defaultTopic == INewsFeed.TOPIC_SOCIAL)){
			selectTopic(topic);
		}
	}

    public void smoothScrollToView(View v) {
        // smoothScrollToPos skips a position of -1, so passing a view that is not in the grid
        // causes no scroll.
        int pos = mStaggeredGridView.getPositionForView(v);
        smoothScrollToPos(pos);
    }

    public void smoothScrollToPos(int pos) {
        if(pos != -1){
            mStaggeredGridView.smoothScrollToPosition(pos);
        }
    }

    public int getDisplayedChild() {
        // mViewSwitcher is assigned only in onActivityCreated, and onDetach and reload both branch
        // on this value.
        return mViewSwitcher.getDisplayedChild();
    }

    /**
     * Switch between the grid of images (0) and the feeds of the selected topic (1).
     */
    public void setDisplayedChild(int child) {
        mViewSwitcher.setDisplayedChild(child);
        // Returning to the grid also reports onNothingSelected with a null parent.
        if(child == 0){
            onNothingSelected(null);
        }
    }

	/**
	 * Stored as the tag of each inflated view so that recycled views skip the findViewById
	 * lookups.
	 */
	private static class GridAdapterViewHolder {
        TextView tvTitle;
        DynamicHeightImageView ivBackground;
    }
    
    private class GridImageAdapter extends ArrayAdapter<Integer> {
        private static final String TAG = "GridImageAdapter";
        private final Random mRandom;
        
        /**
         * Ratios are keyed by adapter position, so a tile keeps the same height when it is
         * recycled or rebound. A missing entry reads as 0.0.
         */
        private final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
        
        private final LayoutInflater mLayoutInflater;
        
        private final Integer[] mIds;
        private final Integer[] mImageIds;
        private final String[] mTopicNames;
        
        private ImageWorker mImageWorker;

        /**
         * Create a Adapter for the grid of topic images.
         *   
         * @param context Context
         * @param resource Layout XML resource
         * @param textViewResourceId Layout view resource
         * @param topicIds Topic ids (as int array).
         * @param topicImagesIds Image resources (as int array where each entry is a resource id).
         * @param topicTexts Topic text (as String array).
         * @param worker Provides the memory cached bitmaps.
         */
        public GridImageAdapter(Context context, int resource, int textViewResourceId, Integer[] topicIds, Integer[] topicImagesIds, String[] topicTexts, ImageWorker worker) {
            super(context, resource, textViewResourceId, topicIds);
            mLayoutInflater = LayoutInflater.from(context);
            mRandom = new Random();
            
            mIds = topicIds;
            mImageIds = topicImagesIds;
            mTopicNames = topicTexts;
            mImageWorker = worker;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GridAdapterViewHolder vh;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.add_feed_staggered_grid_item, parent, false);
                vh = new GridAdapterViewHolder();
                vh.tvTitle = (TextView)convertView.findViewById(R.id.staggered_grid_title);
                vh.ivBackground = (DynamicHeightImageView)convertView.findViewById(R.id.staggered_grid_background);
                convertView.setTag(vh);
            } else {
                vh = (GridAdapterViewHolder)convertView.getTag();
            }
            
            double positionHeight = getPositionRatio(position);
            // Wraps the position onto the topic arrays: with 5 topics, position 7 maps to index 2.
            // Positions below the length map to themselves, so this equals position % length.
            int backgroundIndex = position >= mIds.length ? position % mIds.length : position;
            
            String strName = mTopicNames[backgroundIndex];
            // A null name is shown as empty text, and the same value is used for the content
            // description below.
            vh.tvTitle.setText(strName != null?strName:"");
            vh.ivBackground.setHeightRatio(positionHeight);

            // Finally load the image asynchronously into the ImageView, this also takes care of
            // setting a placeholder image while the background is being fetched
            if(mImageWorker != null)
            	mImageWorker.loadImage(mImageIds[backgroundIndex], vh.ivBackground);
            else
            	vh.ivBackground.setImageResource(mImageIds[backgroundIndex]);
              
            convertView.setContentDescription((strName != null?strName:""));
            // Captured as final for the click listener, which passes it as the id so that
            // onItemClick receives the topic id rather than the position.
            final int topicId = mIds[backgroundIndex];
            convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onItemClick(mStaggeredGridView, v, position, topicId);
				}
			});
            
            return convertView;
        }

        private double getPositionRatio(final int position) {
            // 0 marks a position with no ratio yet. Generated ratios are always at least 1.0, so a
            // stored value never matches the sentinel.
            double ratio = sPositionHeightRatios.get(position, 0.0);
            // if not yet done generate and stash the columns height
            if (ratio == 0) {
                ratio = getRandomHeightRatio();
                sPositionHeightRatios.append(position, ratio);
                Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
            }
            return ratio;
        }

        private double getRandomHeightRatio() {
            // nextDouble is in [0, 1), so the result is in [1.0, 1.5); for example, 0.4 gives 1.2.
            return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5
                                                                           // the width
        }
    }

}
