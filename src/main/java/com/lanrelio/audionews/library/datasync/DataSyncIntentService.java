/*
 * Reloads every feed flagged as used when it receives the sync action, collects the feeds whose
 * reloaded publication date is newer than the stored one, and posts a single notification naming
 * them. onCreate builds the NewsHelper and NotificationManager that onHandleIntent and notify then
 * rely on. IntentService runs each request on its worker thread, one at a time, so a whole sync
 * pass finishes before the next intent is handled.
 */
package com.lanrelio.audionews.library.datasync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanrelio.audionews.library.AudioNewsActivity;
import com.lanrelio.audionews.library.MyApp;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class DataSyncIntentService extends IntentService {
	/**
	 * The id stays fixed, so each new sync notification replaces the previous one instead of
	 * adding another.
	 */
	static public final int NOTIFICATION_ID = 2;

	private static final String LOG_TAG = "DataSyncService";	
	public static final String ACTION_SYNC = "com.lanrelio.audionews.library.datasync.DataSyncService.action.SYNC";

	private NotificationManager mNotificationManager;
	private NewsHelper newsHelper;

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate();
		
		// Created here because onHandleIntent uses it and runs only after onCreate.
		newsHelper = new NewsHelper(getApplicationContext());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	public DataSyncIntentService() {
		super("DataSyncIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "onHandleIntent");
		// Intents with any other action, or with no action, fall through and do nothing.
		final String action = intent.getAction();
		// if the intent is not specified then do nothing
		if (ACTION_SYNC.equals(action)) {
			final List<INewsFeed> listUsedFeeds = newsHelper.getFeedsByUsedFlag(true);
			final List<INewsFeed> updatedFeedList = new ArrayList<INewsFeed>();
			
			for (INewsFeed currFeed : listUsedFeeds) {
					// A failure on one feed is logged and skipped, so the remaining feeds are
					// still reloaded.
					try {
					INewsFeed reloadedFeed = newsHelper.reloadFeed(currFeed, false);
					// Only a strictly newer date counts: a stored date of 1000 and a reloaded date
					// of 1000 means no update.
					if (reloadedFeed.getPubDate() > currFeed.getPubDate())
						updatedFeedList.add(reloadedFeed);
					} catch (IOException ex) {
						Log.w(LOG_TAG, "I/O error while reloading RSS source: " + currFeed.getURL(), ex);
					} catch (Exception ex) {
						Log.w(LOG_TAG, "Exception error while reloading RSS source: " + currFeed.getURL(), ex);
					}					
			}
			
			final int nrOfUpdatedFeeds = updatedFeedList.size();			
			// No notification is posted when nothing changed.
			if (nrOfUpdatedFeeds > 0) 
			{
				String strFeedsText = "";
				
				// Titles are joined with a comma after each one, and the trailing comma is then
				// cut off, so titles "A" and "B" give "A,B".
				for (INewsFeed currFeed : updatedFeedList) { 						
					strFeedsText += currFeed.getTitle() + ","; 
				}
				
				if (strFeedsText.endsWith(","))
					strFeedsText = strFeedsText.substring(0, strFeedsText.length()-1);
				// The joined titles fill the placeholder of the on_rss_refreshed string.
				strFeedsText = getString(R.string.on_rss_refreshed, strFeedsText);					
				
				notify(strFeedsText, nrOfUpdatedFeeds);
			}
		}
	}
	
	private void notify(String strText, int nrOfUpdatedFeeds) {
		
		Intent notificationIntent = ((MyApp) getApplication()).getMainActivityIntent();
		// Tapping the notification opens the main activity with the reload-feeds action.
		notificationIntent.setAction(AudioNewsActivity.ACTION_RELOAD_FEEDS);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(strText);
		builder.setSmallIcon(R.drawable.ic_launcher);        
		// The count of updated feeds is shown as the notification's number.
		builder.setNumber(nrOfUpdatedFeeds);	        
		builder.setContentIntent(pi);        
		        
		Notification mNotification = builder.getNotification();
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);			
	}
}
