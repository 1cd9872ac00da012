/*
 * Shows the subscribed news feeds as a list, and each row holds a horizontal gallery of that
 * feed's articles. The fragment keeps the feed list, a state per feed id (refresh, download,
 * playing), the id of the playing article and the set of checked articles. Row rendering reads all
 * of these. Feed rows are checked through the ListView's multiple-choice mode, and articles are
 * checked through the gallery into mapCabCheckedArticles; either kind of check opens a contextual
 * action mode. The two modes share one mMode slot, so starting one finishes the other. Menu
 * actions and clicks are reported to the host activity through OnHeadlineSelectedListener.
 */
package com.lanrelio.audionews.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsFeed;
import com.lanrelio.audionews.library.utils.ClickableGallery;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.library.ttsplayer.PlayerService;
import com.lanrelio.library.utils.Utils;
import com.lanrelio.library.utils.image.ImageCache;
import com.lanrelio.library.utils.image.ImageFetcher;
import com.lanrelio.library.utils.image.ImageResizer;
import com.lanrelio.library.utils.image.ImageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class HeadlinesFragment extends ListFragment implements
AdapterView.OnItemClickListener {
    /**
     * Callbacks to the host activity. onAttach casts the activity to this interface, so any host
     * that does not implement it fails with a ClassCastException.
     */
    public interface OnHeadlineSelectedListener {
        /**
         * playing_pos is the start index in listFeeds; the action mode always passes 0. force is
         * false for "play" and true for "play again".
         */
        public void onFeedPlay(List<INewsFeed> listFeeds, int playing_pos, boolean force);
        public void onFeedDownload(List<INewsFeed> listFeeds);
        public void onFeedRemoved(List<INewsFeed> listFeeds);
        public void onFeedRefresh(List<INewsFeed> listFeeds);
        public void onNewsArticleSelected(INewsFeed feed, int pos);
        public void onNewsArticleClicked(INewsFeed feed, int pos);

        public void onShowGallery();

        public void onNewsArticlesMarkedAsUnread(
                LongSparseArray<INewsArticle> checkedArticles);
        public void onNewsArticlesDownload(Map<INewsFeed, List<INewsArticle>> map);
    }

    private static final String TAG = "HeadlinesFragment";


    /**
     * Cached child views of one gallery cell, stored in the cell's tag so a recycled cell skips
     * findViewById.
     */
    private static class ArticleAdapterViewHolder {
        TextView tvTitle;
        ImageView ivBackground;
        ImageView ivDownload;
        ImageView ivMarkRead;
        ImageView ivMarkPlay;
    }

    /**
     * Binds one feed's articles to its gallery. The count and items are read from the feed itself,
     * not from the list handed to the ArrayAdapter constructor, so they follow the feed's own
     * article storage.
     */
    private class ArticleImageAdapter extends ArrayAdapter<INewsArticle> {

        private final INewsFeed feed;

        public ArticleImageAdapter(Context c, INewsFeed feed) {
            super(c, R.layout.gallery_article_item, feed.getArticles());
            this.feed = feed;
        }

        @Override
        public int getCount() {
            return feed.getArticleCount();
        }

        @Override
        public INewsArticle getItem(int position) {
            return feed.getArticle(position);
        }

        /**
         * The article id becomes the gallery item id. Gallery click callbacks receive it as id,
         * and it keys mapCabCheckedArticles.
         */
        @Override
        public long getItemId(int position) {
            return feed.getArticle(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            INewsArticle art = this.getItem(position);
            ArticleAdapterViewHolder holder;
            // A null convertView means a new cell: inflate it and build its holder. Otherwise the
            // holder is reused from the tag.
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                convertView = li.inflate(R.layout.gallery_article_item, parent, false);

                holder = new ArticleAdapterViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.gallery_art_title);
                holder.ivBackground = (ImageView) convertView.findViewById(R.id.gallery_art_img_background);
                holder.ivDownload = (ImageView) convertView.findViewById(R.id.gallery_art_img_downloaded);
                holder.ivMarkRead = (ImageView) convertView.findViewById(R.id.gallery_art_img_read_mark);
                holder.ivMarkPlay = (ImageView) convertView.findViewById(R.id.gallery_art_img_play_mark);

                convertView.setTag(holder);
            }else{
                holder = (ArticleAdapterViewHolder) convertView.getTag();
            }
            // Checked articles are found by id, so the highlight survives a new adapter or
            // recycled cells across every feed's gallery.
            if(mapCabCheckedArticles.get(art.getId()) != null){
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.playing_news_item_textColor)); //TODO setup based on theme light/dark
            }else{
                // Color 0 is fully transparent, which clears any highlight left on a recycled
                // cell.
                convertView.setBackgroundColor(0);
            }

            TextView tvTitle = holder.tvTitle;
            if(art.getTitle() != null){
                tvTitle.setText(art.getTitle());
                convertView.setContentDescription(art.getTitle());
            }
            // Only the article whose id equals currentPlayingArtId gets the playing text color;
            // with the default -1, no article does.
            if(currentPlayingArtId == art.getId() ){
                tvTitle.setTextColor(getContext().getResources().getColor(R.color.playing_news_item_textColor)); //TODO setup based on theme light/dark
            }else{
                tvTitle.setTextColor(getContext().getResources().getColor(R.color.default_item_textColor));//TODO setup based on theme light/dark
            }

            ImageView iv = holder.ivBackground;
            // Thumbnails load asynchronously through the thumbnail worker, sized by the thumbnail
            // dimensions read in onActivityCreated.
            if(art.getImgURL()!=null){
                HeadlinesFragment.this.mImageThumbWorker.loadImage(art.getImgURL(), iv);
            }else{
                // A recycled item drops the image of the article it showed before
                ImageWorker.cancelWork(iv);
                iv.setImageDrawable(null);
            }

            iv = holder.ivDownload;
            // The three badges show whether the article has a body, is marked read and is marked
            // played; GONE removes each one from layout when false.
            iv.setVisibility(art.hasBody() ? View.VISIBLE : View.GONE);

            iv = holder.ivMarkRead;
            iv.setVisibility(art.isMarkedAsRead() ? View.VISIBLE : View.GONE);

            iv = holder.ivMarkPlay;
            iv.setVisibility(art.isMarkedAsPlay() ? View.VISIBLE : View.GONE);

            return convertView;
        }

    };

    /**
     * Cached child views of one feed row; switcher child 0 is the feed icon and child 1 is the
     * refresh progress view.
     */
    private static class FeedAdapterViewHolder {
        TextView tvTitle;
        ClickableGallery gallery;
        View top;
        ViewSwitcher switcher;
        ImageView ivFeed;
    }

    /**
     * Adapter for the feed list with one extra trailing "add feed" row. Each feed row is drawn
     * from the feed, its FeedState, the ListView check state and currentPlayingArtId.
     */
    private class FeedArrayAdapter extends ArrayAdapter<INewsFeed> {
        private final float unselectedAlpha;

        public FeedArrayAdapter(Context context, int resourceId, List<INewsFeed> data) {
            super(context, resourceId, data);

            // Reads R.fraction.unselectedAlpha once as a raw float. It dims gallery items or whole
            // galleries in getView.
            TypedValue value = new TypedValue();
            getContext().getResources().getValue(R.fraction.unselectedAlpha, value,
                    true);
            this.unselectedAlpha = value.getFloat();
        }
        @Override
        public int getCount() {
            // With 3 feeds, getCount is 4: positions 0 to 2 are feeds and position 3 is the
            // add-feed row.
            return super.getCount() + 1; // add one for add feed pos
        }

        @Override
        public INewsFeed getItem(int position) {
            // Positions at or past the real count are the add-feed row and return null; getView
            // and the action-mode callbacks test for that null.
            return position < super.getCount() ? super.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            INewsFeed item = getItem(position);
            // The add-feed row has no feed, so it falls back to the ArrayAdapter id, which is its
            // position.
            return item != null ? item.getId() : super.getItemId(position);
        }

        @Override
        @SuppressLint("NewApi")
        // ignore newApi
        public View getView(final int pos, View inView, ViewGroup parent) {
            final INewsFeed feed = getItem(pos);
            // The add-feed row is inflated fresh on each call and has no holder. Its click goes to
            // the list with id -1, which onItemClick treats as "show gallery".
            if (feed == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inView = inflater.inflate(R.layout.headline_item_add_feed, null);
                inView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListView.performItemClick(v, pos, -1L);
                    }
                });
            } else {
                FeedAdapterViewHolder holder;
                // A recycled view may be an add-feed row whose tag is not a FeedAdapterViewHolder,
                // so the tag type is tested before reuse.
                if (inView == null || !(inView.getTag() instanceof FeedAdapterViewHolder)) {

                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inView = inflater.inflate(R.layout.headline_item, null);
                    holder = new FeedAdapterViewHolder();
                    holder.tvTitle = (TextView) inView.findViewById(R.id.feed_title);
                    holder.gallery = (ClickableGallery) inView
                            .findViewById(R.id.articles_gallery);

                    View emptyView = inView.findViewById(android.R.id.empty);
                    holder.gallery.setEmptyView(emptyView);
                    holder.top = inView.findViewById(R.id.feed_container);
                    holder.switcher=(ViewSwitcher)inView.findViewById(R.id.feed_icon_switcher);
                    holder.ivFeed=(ImageView)inView.findViewById(R.id.feed_icon);

                    inView.setTag(holder);

                } else {
                    holder = (FeedAdapterViewHolder) inView.getTag();
                }

                // Clicks on the row, its container, header and gallery are all sent to the list as
                // an item click with the feed id. onItemClick then runs and the ListView toggles
                // the row's check state.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // perform item click
                        HeadlinesFragment.this.getListView().performItemClick(v, pos,
                                feed.getId());
                    }
                };

                inView.setOnClickListener(listener);
                final View top = holder.top;
                top.setOnClickListener(listener);
                final View header = inView.findViewById(R.id.feed_container_header);
                header.setOnClickListener(listener);

                TextView tvRSSTitle = holder.tvTitle;
                tvRSSTitle.setText(feed.getTitle());
                header.setContentDescription(feed.getTitle());

                final ClickableGallery gallery = holder.gallery;

                // Each bind builds a new article adapter, so a recycled row never keeps another
                // feed's articles.
                gallery.setAdapter(new ArticleImageAdapter(getContext(), feed));
                gallery.setHeadlinesListener(mHeadlineSelectedListener, feed);
                gallery.setOnClickListener(listener);

                gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
                        // When the feed action mode is open, an article tap only closes it. When
                        // the article mode is open, a tap toggles the article. Otherwise the tap
                        // is reported as an article click.
                        if(mMode != null && mModeCallback != null && !(mModeCallback instanceof ArticleModeCallback) ){
                            mMode.finish();
                            // mMode is cleared right away so that a later check does not see the
                            // finished mode and skip starting a new one.
                            mMode = null; //clean the mode reference or we'll have two start
                        } else if(mMode != null && mModeCallback != null && mModeCallback instanceof ArticleModeCallback) {
                            toogleArticleChecked(gallery, parent, view, pos,
                                    id);
                        }else if (mHeadlineSelectedListener != null) {
                            mHeadlineSelectedListener.onNewsArticleClicked(feed, pos);
                        }
                    }

                });

                gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> av, View view,
                            int pos, long id) {

                        // A long press toggles the article's check, which opens the article action
                        // mode when it becomes the first checked article.
                        toogleArticleChecked(gallery, av, view, pos, id);

                        return false;
                    }

                });

                final ViewSwitcher switcher = holder.switcher;
                final ImageView imageView = holder.ivFeed;
                // Feeds with no entry in mapFeedState have a null state and fall through to the
                // default branch.
                final FeedState state = mapFeedState.get(feed.getId());

                // Icon priority: a checked row shows the done icon, then REFRESH, DOWNLOAD and
                // PLAYING, and otherwise the feed's own image. cancelWork stops a pending image
                // load from overwriting the fixed icon.
                if (mListView.isItemChecked(pos)) {
                    ImageResizer.cancelWork(imageView);

                    imageView.setImageResource(ic_cab_done_resouceID);

                    if (switcher.getDisplayedChild() != 0) {
                        switcher.setDisplayedChild(0);
                    }

                    header.setContentDescription(getContext().getString(
                            R.string.content_description_feed_selected, feed.getTitle()));

                } else if (state != null && state == FeedState.REFRESH) {
                    // progress animation
                    ImageResizer.cancelWork(imageView);
                    header.setContentDescription(getContext().getString(
                            R.string.content_description_feed_updating, feed.getTitle()));

                    // Child 1 of the switcher is the progress view shown while the feed refreshes;
                    // all other states show child 0, the icon.
                    if (switcher.getDisplayedChild() < 1) {
                        switcher.setDisplayedChild(1);
                    }

                } else if (state != null && state == FeedState.DOWNLOAD) {
                    // download feed icon animation TODO fix icon
                    ImageResizer.cancelWork(imageView);
                    imageView.setImageResource(ic_menu_download_resouceID);
                    header.setContentDescription(getContext().getString(
                            R.string.content_description_feed_download, feed.getTitle()));

                    if (switcher.getDisplayedChild() != 0) {
                        switcher.setDisplayedChild(0);
                    }

                } else if (state != null && state == FeedState.PLAYING) {
                    // play icon
                    imageView.setImageResource(ic_menu_play_resouceID);
                    if (switcher.getDisplayedChild() != 0) {
                        switcher.setDisplayedChild(0);
                    }
                } else {
                    if(feed.getImgURL() != null){
                        HeadlinesFragment.this.mImageFeedIconWorker.loadImage(feed.getImgURL(), imageView);
                    } else{
                        imageView.setImageDrawable(null);
                    }
                    header.setContentDescription(getContext().getString(
                            R.string.content_description_feed_other_status, feed.getTitle()));
                    if (switcher.getDisplayedChild() != 0) {
                        switcher.setDisplayedChild(0);
                    }
                }

                // The playing feed's gallery is opaque with its unselected items dimmed, and the
                // playing article is selected. When another feed is playing (id >= 0), this
                // gallery is dimmed as a whole; with nothing playing, all galleries are fully
                // opaque.
                if(state!=null && state == FeedState.PLAYING){
                    gallery.setAlpha(1.0f);
                    gallery.setUnselectedAlpha(unselectedAlpha);
                    // Scans every article so that the selection lands on the one matching
                    // currentPlayingArtId; for example, if article id 42 sits at index 3,
                    // setSelection(3) is called.
                    for(int i=0; i!=gallery.getAdapter().getCount(); ++i){
                        INewsArticle art = (INewsArticle)gallery.getAdapter().getItem(i);
                        if(art!=null && art.getId() == currentPlayingArtId){
                            Log.d(FeedArrayAdapter.class.getSimpleName(), "currentPlayingArtId:" + currentPlayingArtId + " at pos:" + i);
                            gallery.setSelection(i);
                        }
                    }
                }else{
                    if(currentPlayingArtId >= 0){
                        gallery.setUnselectedAlpha(1.0f);
                        gallery.setAlpha(unselectedAlpha);
                    }else{
                        gallery.setUnselectedAlpha(1.0f);
                        gallery.setAlpha(1.0f);
                    }
                }
            }

            return inView;
        }

        /**
         * Adds the article to mapCabCheckedArticles, or removes it if its id is already there. It
         * then redraws the gallery and re-evaluates the article action mode. id is the article id
         * from ArticleImageAdapter.getItemId.
         */
        private void toogleArticleChecked(final ClickableGallery gallery,
                AdapterView<?> av, View view, int pos, long id) {

            // The item is stored only if the gallery returns an INewsArticle at pos; otherwise
            // nothing is added.
            if (mapCabCheckedArticles.get(id) == null) {
                Object obj = gallery.getItemAtPosition(pos);
                if(obj instanceof INewsArticle){
                    mapCabCheckedArticles.put(id, (INewsArticle)obj);
                }
            } else {
                mapCabCheckedArticles.remove(id);
            }

            ArticleImageAdapter adapter=(ArticleImageAdapter)gallery.getAdapter();
            if (view != null) {
                view.invalidate();
            }
            // notifyDataSetChanged rebinds the gallery cells so that getView applies or clears the
            // checked background.
            adapter.notifyDataSetChanged();

            // Starts, retitles or finishes the article action mode to match the new checked count.
            checkArticlesActionMode();
        }
    }
    /**
     * Per-feed display state kept in mapFeedState; NONE reads the same as having no entry.
     */
    public static enum FeedState{
        NONE,
        REFRESH,DOWNLOAD,PLAYING
    }

    private OnHeadlineSelectedListener mHeadlineSelectedListener =null;

    /**
     * Checked articles keyed by article id, shared by all feed galleries. It is cleared when the
     * article action mode is destroyed.
     */
    private final LongSparseArray<INewsArticle> mapCabCheckedArticles = new LongSparseArray<INewsArticle>();
    private ListView mListView;

    private ArrayAdapter<INewsFeed> mRSSListAdapter;

    private final List<INewsFeed> mHeadlinesList = new ArrayList<INewsFeed>();

    /**
     * The single open contextual action mode and its callback. The callback's class tells whether
     * feeds or articles are being acted on.
     */
    private ActionMode mMode;
    private ActionMode.Callback mModeCallback;

    /**
     * Two image loaders with separate caches and target sizes: one for article thumbnails and one
     * for feed icons.
     */
    private ImageResizer mImageThumbWorker;
    private ImageResizer mImageFeedIconWorker;
    public static final String IMAGE_CACHE_DIR = PlayerService.IMAGE_CACHE_DIR;
    private AppPreferences appPrefs;
    private ShowcaseView scv;

    /**
     * Id of the article being played; -1 means none, and getView tests ">= 0" to decide whether to
     * dim idle galleries.
     */
    private long currentPlayingArtId=-1;
    /**
     * FeedState by feed id; removeRSS drops the entry together with the feed.
     */
    private final LongSparseArray<FeedState> mapFeedState=new LongSparseArray<FeedState>();

    /**
     * Default icons. onAttach replaces them with theme-specific ones on Honeycomb and above only.
     */
    private int ic_cab_done_resouceID=R.drawable.ic_menu_navigation_accept;
    private int ic_menu_download_resouceID=R.drawable.ic_menu_av_download;
    private int ic_menu_play_resouceID=R.drawable.ic_menu_av_play;

    /**
     * Looks the fragment up by TAG. If found, it is placed into the R.id.headlines container under
     * that tag. Otherwise it falls back to whatever fragment sits in R.id.headlines, which may be
     * null. The transaction is committed in both cases.
     */
    public static HeadlinesFragment findOrCreateRetainFragment(FragmentManager fm) {

        HeadlinesFragment fragment=(HeadlinesFragment)fm.findFragmentByTag(TAG);

        final FragmentTransaction ft = fm.beginTransaction();

        if (fragment == null) {
            fragment=(HeadlinesFragment)fm.findFragmentById(R.id.headlines);
        }else{
            ft.replace(R.id.headlines, fragment, TAG);
        }

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes preserves the feed list, feed states,
        // checked articles and playing id while the view and adapters are rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view is new, so a mode from before is not carried over; onResume rebuilds the feed
        // mode from the ListView's checked rows.
        this.mMode=null;

        this.mListView = getListView();
        this.mListView.setItemsCanFocus(true);
        // Set the list choice mode to allow multiple selections
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The fragment's onItemClick receives row clicks, including the ones that FeedArrayAdapter
        // forwards through performItemClick.
        this.mListView.setOnItemClickListener(this);

        this.setEmptyText(getString(R.string.empty_feeds_list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //TODO change width based on screen density
        int mImageThumbWidth=getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        int mImageThumbHeight=getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                IMAGE_CACHE_DIR);
        // The memory cache is half the app memory class; with a memory class of 64, that is
        // 1024*1024*64/2 = 32 MB.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(this.getActivity()) / 2;

        this.mImageThumbWorker = new ImageFetcher(mImageThumbWidth, mImageThumbHeight , new DownloadHelper(getActivity()));
        this.mImageThumbWorker.setLoadingImage(null); //TODO decide which image to show when no image is loaded
        this.mImageThumbWorker.setImageCache(com.lanrelio.audionews.library.utils.ImageCache
                .findOrCreateCache(this.getActivity(), cacheParams));

        int mImageFeedIconWidth=getResources().getDimensionPixelSize(R.dimen.image_feedicon_width);
        int mImageFeedIconHeight=getResources().getDimensionPixelSize(R.dimen.image_feedicon_height);
        //TODO change cache size based on screen width/height
        ImageCache.ImageCacheParams cacheParamsFeedIcon = new ImageCache.ImageCacheParams(
                "feed_icons");
        // Feed icons get one eighth of the memory class; with 64, that is 8 MB.
        cacheParamsFeedIcon.memCacheSize = 1024 * 1024 * Utils .getMemoryClass(this.getActivity()) / 8;

        this.mImageFeedIconWorker = new ImageFetcher(mImageFeedIconWidth, mImageFeedIconHeight , new DownloadHelper(getActivity()));
        this.mImageFeedIconWorker.setLoadingImage(null); //TODO decide which image to show when no image is loaded
        this.mImageFeedIconWorker.setImageCache(com.lanrelio.audionews.library.utils.ImageCache
                .findOrCreateCache(this.getActivity(), cacheParamsFeedIcon));

        // feed list adapter
        this.mRSSListAdapter = new FeedArrayAdapter(getActivity(),R.layout.headline_item, mHeadlinesList) ;
        // The adapter wraps mHeadlinesList itself, so every list change below is followed by
        // notifyDataSetChanged.
        this.setListAdapter(this.mRSSListAdapter);
    }

    /**
     * On attached to the activity, pick the icons for the theme and bind the
     * headline listener
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.appPrefs=new AppPreferences(activity);

        // Night mode picks the dark icon set and day mode the light one; below Honeycomb the
        // defaults stay in both cases.
        if(this.appPrefs.isNightModeSelected()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.ic_cab_done_resouceID=R.drawable.ic_action_navigation_accept_holo_dark;
                this.ic_menu_download_resouceID=R.drawable.ic_action_av_download_holo_dark;
                this.ic_menu_play_resouceID=R.drawable.ic_action_av_play_holo_dark;
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.ic_cab_done_resouceID=R.drawable.ic_action_navigation_accept_holo_light;
                this.ic_menu_download_resouceID=R.drawable.ic_action_av_download_holo_light;
                this.ic_menu_play_resouceID=R.drawable.ic_action_av_play_holo_light;
            }
        }

        try {
            // The host activity must implement OnHeadlineSelectedListener; otherwise attaching
            // fails with a ClassCastException.
            this.mHeadlineSelectedListener = (OnHeadlineSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }

    }

    /**
     * On detached from activity, drop the listener, finish the action mode and
     * stop the image workers
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, menu actions and article clicks report nothing until the next
        // attach.
        this.mHeadlineSelectedListener = null;

        if(this.mMode != null){
            this.mMode.finish();
            this.mMode = null;
        }

        // Asks both image workers to end their pending loads early once the fragment leaves its
        // activity.
        this.mImageThumbWorker.setExitTasksEarly(true);
        this.mImageFeedIconWorker.setExitTasksEarly(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        this.mImageThumbWorker.setExitTasksEarly(true);
        this.mImageFeedIconWorker.setExitTasksEarly(true);

        if(this.mMode != null){
            this.mMode.finish();
            this.mMode = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Restores the feed action mode when the ListView still holds checked rows, for example
        // after a rotation.
        this.checkFeedActionMode();

        // The showcase hint is shown until the first feed click records PREF_FEED_ITEM_CLICKED.
        if(this.appPrefs!=null && !this.appPrefs.isFeedItemClicked()){
            this.showSCV();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        // Any list click counts as the user having used the feed list, so the hint is not shown
        // again.
        if(this.appPrefs!=null){
            this.appPrefs.add(AppPreferences.PREF_FEED_ITEM_CLICKED, true);
        }
        cancelSCV();

        // -1 is the id that the add-feed row passes. The row is unchecked so it never counts
        // toward the feed action mode.
        if(id==-1L){
            //add feed position
            // TODO fix this hack
            this.mListView.setItemChecked(pos, false);
            if (this.mHeadlineSelectedListener != null) {
                this.mHeadlineSelectedListener.onShowGallery();
            }
        }else{
            // headline item
            this.checkFeedActionMode();

            // The ListView has already toggled the row's check before calling this method. The
            // rebind draws the done icon for checked rows and the feed icon for unchecked ones.
            this.mRSSListAdapter.notifyDataSetChanged();
        }
    }

    public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener listener) {
        this.mHeadlineSelectedListener = listener;
    }

    /**
     * Returns a copy, so callers cannot change the adapter's backing list.
     */
    public List<INewsFeed> getData() {
        return new ArrayList<INewsFeed>(this.mHeadlinesList);

    }

    public int getFeedsNr() {
        return this.mHeadlinesList.size();
    }

    public boolean isEmpty() {
        return this.mHeadlinesList.isEmpty();
    }

    /**
     * Linear scan by feed id; returns null when no feed matches.
     */
    public INewsFeed getFeed(long id) {
        for(INewsFeed feed : this.mHeadlinesList){
            if(feed.getId() == id){
                return feed;
            }
        }

        return null;
    }

    /**
     * Asks each feed in list order and returns the first article found with that id, or null.
     */
    public INewsArticle getArticle(long artId) {
        for(INewsFeed feed : this.mHeadlinesList){
            INewsArticle art = feed.getArticle(artId);

            if(art != null){
                return art;
            }
        }

        return null;
    }

    /**
     * Returns a clone, so changes by the caller do not touch the displayed states.
     */
    public LongSparseArray<FeedState> getFeedStates(){
        return this.mapFeedState.clone();
    }

    public long getCurrentPlayingItemId() {
        return this.currentPlayingArtId;
    }

    /**
     * A feed with no entry reads as NONE rather than null.
     */
    public FeedState getFeedState(long id) {
        FeedState out = this.mapFeedState.get(id);

        return out != null ? out : FeedState.NONE;
    }

    /**
     * Replaces the whole list. Feed states are kept, keyed by id, even for feeds that are no
     * longer listed.
     */
    public void loadData(List<INewsFeed> data){
        this.mHeadlinesList.clear();
        this.mHeadlinesList.addAll(data);
        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * A feed whose id is already listed is ignored, so ids stay unique.
     */
    public void addRSS(INewsFeed feed){
        if(!this.contains(feed.getId())){
            this.mHeadlinesList.add(feed);
            this.mRSSListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the first feed with the same id in place, keeping its list position; an unknown id
     * changes nothing.
     */
    public void updateRSS(INewsFeed rss){
        ListIterator<INewsFeed> iter=this.mHeadlinesList.listIterator();
        INewsFeed currentRSS=null;

        while (iter.hasNext()) {
            currentRSS = iter.next();
            if(currentRSS.getId() == rss.getId()){
                iter.set(rss);

                this.mRSSListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * rssId is unboxed in the comparison, so it must not be null. Only the first match is removed,
     * together with its state.
     */
    public void removeRSS(Long rssId){
        Iterator<INewsFeed> iter=this.mHeadlinesList.iterator();
        INewsFeed rss=null;

        while (iter.hasNext()) {
            rss = iter.next();
            if(rss.getId() == rssId){
                iter.remove();

                this.mapFeedState.remove(rssId);

                this.mRSSListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Only feeds of type NewsFeed can replace an article. The scan stops at the first feed whose
     * replaceNewsArticle returns true.
     */
    public void replaceArticle(INewsArticle art){
        Iterator<INewsFeed> iter=this.mHeadlinesList.iterator();

        while (iter.hasNext()) {
            INewsFeed feed = iter.next();
            
            if(feed instanceof NewsFeed){
                if(((NewsFeed)feed).replaceNewsArticle(art)){
                    this.mRSSListAdapter.notifyDataSetChanged();
                    break;
                }
                
            }
        }
    }

    /**
     * Records the state for the feed id and redraws the list.
     */
    public void changeFeedState(Long rssId, FeedState state){
        switch(state){
        case NONE:
            this.mapFeedState.remove(rssId);
            break;

        }
        this.mapFeedState.put(rssId, state);

        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Changes state only when the current entry equals oldState. A null oldState matches feeds
     * with no entry, and NONE does not match a missing entry.
     */
    public void changeFeedStateIfMatch(Long rssId, FeedState oldState, FeedState newState){
        FeedState currentState = this.mapFeedState.get(rssId);
        if(currentState == oldState){
            this.changeFeedState(rssId, newState);
        }
    }

    /**
     * Merges the given states into the map entry by entry; feeds not in states keep their state.
     */
    public void changeFeedsStates(LongSparseArray<FeedState> states){
        for(int i=0; i< states.size();i++){
            this.mapFeedState.put(states.keyAt(i), states.valueAt(i));
        }

        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the same state on every listed feed.
     */
    public void changeAllFeedsState(FeedState state){
        for(INewsFeed rss:  this.mHeadlinesList){
            this.mapFeedState.put(rss.getId(), state);
        }

        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Moves only listed feeds whose stored state equals oldState; feeds without an entry match
     * only when oldState is null.
     */
    public void changeAllFeedsState(FeedState oldState, FeedState newState){
        for(INewsFeed rss:  this.mHeadlinesList){
            FeedState state = this.mapFeedState.get(rss.getId());

            if(state == oldState){
                this.mapFeedState.put(rss.getId(), newState);
            }
        }

        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Pass -1 to mark that nothing is playing; the rebind moves each gallery's selection and
     * dimming.
     */
    public void selectArticle(long artId){
        this.currentPlayingArtId=artId;

        //TODO scroll to this item

        this.mRSSListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Scrolls only when the feed is found, because getFeedPosition returns INVALID_POSITION
     * otherwise.
     */
    public void smoothScrollToFeed(long feedId){
        int feedPos=this.getFeedPosition(feedId);
        
        if(feedPos>=0){
            this.mListView.smoothScrollToPosition(feedPos);
        }
    }
    public void notifyDataSetChanged(){
        this.mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Get Checked feeds count
     * @return number of checked feeds
     */
    @SuppressLint("NewApi")
    private int getCheckedFeedsCount() {
        int count=0;

        // Before Honeycomb, getCheckedItemPositions can hold false entries for rows that were
        // unchecked, so only true values are counted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            SparseBooleanArray checked = this.mListView.getCheckedItemPositions();

            if (checked != null) {

                for (int i = 0; i < checked.size(); ++i) {
                    if (checked.valueAt(i)) {
                        ++count;
                    }
                }
            }
        } else {
            // honeycomb or higher
            count = this.mListView.getCheckedItemCount();
        }

        return count;
    }

    /**
     * Check if this feed id is already in the list
     * @param rssId feed id
     * @return true if a feed with this id is in the list
     */
    private boolean contains(long rssId) {
        for(INewsFeed feed : this.mHeadlinesList){
            if(feed.getId() == rssId){
                return true;
            }
        }
        return false;
    }

    /**
     * Get list view position for the feed with specified id
     * @param rssId feed id
     * @return list position, or -1 if not found
     */
    private int getFeedPosition(long rssId){
        // The loop includes the add-feed row, whose id is its position.
        for(int i=0;i<this.mRSSListAdapter.getCount();++i){
            if(this.mRSSListAdapter.getItemId(i)==rssId)
                return i;
        }
        return ListView.INVALID_POSITION;
    }

    /**
     * After any selection of feed item, check for menu action mode activation
     * @return action  mode activated or not
     */
    private boolean checkFeedActionMode(){
        // Called after each feed row click and on resume. It starts the feed mode for the first
        // checked row, retitles it with the count, and ends it when no row stays checked.
        int nrCheckedElements = this.getCheckedFeedsCount();
        if (nrCheckedElements > 0) {
            // An open article mode is finished first, because both modes share mMode.
            if (this.mMode != null && this.mModeCallback != null && !(this.mModeCallback instanceof FeedModeCallback)) {
                this.mMode.finish();
                this.mMode = null; //clean the mode reference or we'll have two start
            }

            // A new mode is started only when none is open; otherwise the open feed mode is just
            // retitled.
            if (this.mMode == null) {

                this.mModeCallback=new FeedModeCallback();
                this.mMode = ((ActionBarActivity) this.getActivity())
                        .startSupportActionMode(this.mModeCallback);
            }

            // The title shows the checked count; with 2 rows checked, feed_context_title is
            // formatted with 2.
            this.mMode.setTitle(getString(R.string.feed_context_title,
                    nrCheckedElements));
            this.checkToolbarTitle();
            return true;
        } else {
            // Only a feed mode is finished here; an article mode open at zero checked feeds is
            // left alone.
            if (this.mMode != null && this.mModeCallback != null && (this.mModeCallback instanceof FeedModeCallback) ) {
                this.mMode.finish();
                this.mMode = null;

                this.checkToolbarTitle();
            }
        }

        return false;
    }

    private int getCheckedArticlesCount() {
        return this.mapCabCheckedArticles.size();
    }

    /**
     * Clears every checked article and redraws, so all galleries drop their highlight.
     */
    private void unheckedAllArticles() {
        this.mapCabCheckedArticles.clear();
        this.notifyDataSetChanged();
    }

    /**
     * After any selection of article or selection of menu action mode, check
     * for action mode activation
     * 
     * @return action mode activated or not
     */
    private boolean checkArticlesActionMode() {
        // Same logic as checkFeedActionMode, driven by the size of mapCabCheckedArticles and using
        // ArticleModeCallback.
        int nrCheckedElements = this.getCheckedArticlesCount();
        if (nrCheckedElements > 0) {
            if (this.mMode != null && this.mModeCallback != null && !(this.mModeCallback instanceof ArticleModeCallback)) {
                this.mMode.finish();
                this.mMode = null; //clean the mode reference or we'll have two start
            }

            if (this.mMode == null) {

                this.mModeCallback=new ArticleModeCallback();
                this.mMode = ((ActionBarActivity) this.getActivity())
                        .startSupportActionMode(this.mModeCallback);
            }

            this.mMode.setTitle(getString(R.string.feed_context_title,
                    nrCheckedElements));
            this.checkToolbarTitle();
            return true;
        } else {
            if (this.mMode != null && this.mModeCallback != null && (this.mModeCallback instanceof ArticleModeCallback)) {
                this.mMode.finish();
                this.mMode = null;
                this.checkToolbarTitle();
            }
        }

        return false;
    }

    /**
     * The action bar title is hidden while a contextual mode is open and shown when none is.
     */
    private void checkToolbarTitle() {
        this.showToolbarTitle(this.mMode == null);
    }

    /**
     * Show or not the ActionBar title
     * 
     * @param show whether the title is displayed
     */
    private void showToolbarTitle(boolean show) {
        // A detached fragment has no activity to reach the action bar through, so the call is
        // skipped.
        if (!this.isDetached()) {
            ((ActionBarActivity) this.getActivity()).getSupportActionBar()
                    .setDisplayShowTitleEnabled(show);
        }
    }

    /**
     * Feed action mode: inflates the feed menu, sends the checked feeds to the listener and
     * unchecks every row when destroyed.
     */
    private final class FeedModeCallback implements
            ActionMode.Callback {
        // menu
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = ((ActionBarActivity) getActivity())
                    .getMenuInflater();
            inflater.inflate(R.menu.feed_cab, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks every row, including the add-feed row, so the next checkFeedActionMode
            // counts zero.
            for (int i = 0; i < HeadlinesFragment.this.mListView.getAdapter()
                    .getCount(); ++i) {
                HeadlinesFragment.this.mListView.setItemChecked(i, false);
            }

            // mMode is cleared only when it is this mode, so a newer mode stored there is not
            // discarded.
            if (mode == HeadlinesFragment.this.mMode) {
                HeadlinesFragment.this.mMode.setTitle(HeadlinesFragment.this.getString(
                        R.string.feed_context_title, 0));
                HeadlinesFragment.this.mMode = null;
            }

            HeadlinesFragment.this.checkToolbarTitle();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // get selected feeds
            List<INewsFeed> feeds = new ArrayList<INewsFeed>();
            // Collects the feeds at checked positions and skips the add-feed row, whose item is
            // null.
            SparseBooleanArray checkedPositions = HeadlinesFragment.this.mListView
                    .getCheckedItemPositions();
            if (checkedPositions != null) {
                for (int i = 0; i < HeadlinesFragment.this.mRSSListAdapter.getCount(); ++i) {
                    if (checkedPositions.get(i) ) {
                        INewsFeed data = HeadlinesFragment.this.mRSSListAdapter	.getItem(i);
                        if(data!=null){
                            feeds.add(data);
                        }
                    }
                }
            }

            if (!feeds.isEmpty() && HeadlinesFragment.this.mHeadlineSelectedListener != null) {
                int id= item.getItemId();

                // Nothing is sent when no feed is checked or no listener is attached; the mode
                // still finishes below.
                if(id == R.id.feed_cab_action_play){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onFeedPlay(feeds, 0, false);

                }else if(id == R.id.feed_cab_action_play_again){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onFeedPlay(feeds, 0, true);

                }else if(id == R.id.feed_cab_action_refresh){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onFeedRefresh(feeds);

                }else if(id == R.id.feed_cab_action_delete){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onFeedRemoved(feeds);
                }else if(id == R.id.feed_cab_action_download){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onFeedDownload(feeds);
                }
            }

            // finish triggers onDestroyActionMode, which unchecks the rows and restores the
            // toolbar title.
            mode.finish();
            return true;
        }

    }

    /**
     * Article action mode: offers download and mark-unread for the checked articles, and clears
     * every article check when destroyed.
     */
    private final class ArticleModeCallback implements
            ActionMode.Callback {
        // menu
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = HeadlinesFragment.this.getActivity().getMenuInflater();
            inflater.inflate(R.menu.articles_cab, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checked articles here means any way of leaving the mode, whether a menu
            // action or back, drops the selection.
            HeadlinesFragment.this.unheckedAllArticles();

            if (mode == HeadlinesFragment.this.mMode) {
                HeadlinesFragment.this.mMode = null;
            }
            HeadlinesFragment.this.checkToolbarTitle();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The listener is called before mode.finish(). The finish runs onDestroyActionMode,
            // which clears mapCabCheckedArticles, the same array passed to
            // onNewsArticlesMarkedAsUnread.
            if (HeadlinesFragment.this.mapCabCheckedArticles.size()>0 && HeadlinesFragment.this.mHeadlineSelectedListener != null) {
                int id= item.getItemId();

                if(id == R.id.articles_cab_action_download){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onNewsArticlesDownload(getArticlesFeedMap(HeadlinesFragment.this.mapCabCheckedArticles));

                }else if(id == R.id.articles_cab_action_mark_unread){
                    HeadlinesFragment.this.mHeadlineSelectedListener
                    .onNewsArticlesMarkedAsUnread(HeadlinesFragment.this.mapCabCheckedArticles);
                }
            }

            mode.finish();
            return true;
        }

        /**
         * Groups the checked articles by the listed feed that contains them. Each article is
         * checked against every feed, and an article found in several feeds is added under each
         * one; an article in no listed feed is left out.
         */
        private Map<INewsFeed,List<INewsArticle>> getArticlesFeedMap(LongSparseArray<INewsArticle> mapArt){
            Map<INewsFeed,List<INewsArticle>> map=new HashMap<INewsFeed, List<INewsArticle>>();

            for(int i=0;i<mapArt.size();++i){
                INewsArticle art=mapArt.valueAt(i);

                //for each art, find it's own feed
                ListIterator<INewsFeed> iter=HeadlinesFragment.this.mHeadlinesList.listIterator();

                while (iter.hasNext()) {
                    INewsFeed feed=iter.next();

                    if(feed.getArticle(art.getId()) != null){
                        // The first article of a feed creates that feed's list, and later ones are
                        // appended to it.
                        List<INewsArticle> arts=map.get(feed);

                        if(arts!=null){
                            arts.add(art);
                        }else{
                            List<INewsArticle> newArts=new ArrayList<INewsArticle>();
                            newArts.add(art);
                            map.put(feed, newArts);
                        }
                    }
                }
            }

            return map;
        }
    }

    /**
     * The hint targets the header of the first visible row, or the whole row if it has no header.
     * When the list has no children yet, no hint is shown.
     */
    public void showSCV(){
        View target=null;
        if(this.mListView.getChildCount()>0){
            // first visible row is child 0
            View child=this.mListView.getChildAt(0);
            View childTarget=child.findViewById(R.id.feed_container_header);

            if(childTarget!=null) {
                target=childTarget;
            }else{
                target=child;
            }
        }

        if(target!=null){
            this.showSCV(target);
        }
    }

    private void showSCV(View target) {
        // Any showcase already on screen is removed first, so at most one is kept in scv.
        this.cancelSCV();

        Target viewTarget = new ViewTarget(target);
        this.scv=new ShowcaseView.Builder(this.getActivity(), false)
        .setTarget(viewTarget)
        .setContentTitle(R.string.get_started)
        .setContentText(R.string.press_feed_title)
        .build();

        this.scv.show();
    }

    /**
     * Hides the showcase if it is visible and drops the reference in both cases, so a later
     * showSCV starts fresh.
     */
    public void cancelSCV() {
        if(this.scv!=null && this.scv.isShown()){
            this.scv.hide();
        }
        this.scv=null;
    }

}
