/*
 * Extends OpmlReaderTask so that each parsed feed is stored through NewsHelper.insertOrGetFeed
 * under the task's topic, and returns the stored records instead of the parsed ones.
 */
package com.lanrelio.audionews.library.utils.feed;

import android.content.Context;

import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class OpmlUploaderTask extends OpmlReaderTask {

    private final NewsHelper newsHelper;

    public OpmlUploaderTask(Context ctx, int topic) {
        super(ctx, topic);
        newsHelper = new NewsHelper(ctx);
    }

    @Override
    protected List<INewsFeed> doInBackground(String... args) {
        // The parent returns null on failure; the loop is then skipped and an empty list is
        // returned, while errorStringRes still holds the error.
        List<INewsFeed> feeds = super.doInBackground(args);
        List<INewsFeed> updatedFeeds = new ArrayList<INewsFeed>();
        if(feeds!=null) {
            for (INewsFeed feed : feeds) {
                // Stores each feed with a publication date of 0 and false as the last flag,
                // whatever the parsed values were.
                INewsFeed updatedFeed = newsHelper.insertOrGetFeed(
                        this.topic,
                        feed.getTitle(),
                        feed.getLang(),
                        0L,
                        feed.getImgURL(),
                        feed.getURL(), false);
                // Feeds for which the helper returns null are left out of the result.
                if (updatedFeed != null) {
                    updatedFeeds.add(updatedFeed);
                }
            }
        }
        return updatedFeeds;
    }
}
