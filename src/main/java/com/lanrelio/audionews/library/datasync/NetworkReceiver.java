package com.lanrelio.audionews.library.datasync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.lanrelio.audionews.library.AppPreferences;

/**
 * <p>
 * This receiver listen for {@link ConnectivityManager} notifications. When a
 * notification is received then it enabled or disable the scheduled data
 * update according to the conectivity received data.
 * </p>
 * 
 * <p>
 * This receiver listen also for the reschedule and data sync actions.
 * </p>
 * 
 * @see android.net.ConnectivityManager
 * 
 */
public class NetworkReceiver extends BroadcastReceiver 
{	
	private static final String LOG_TAG = "NetworkReceiver";
	public static final String ACTION_SYNC_DATA = "com.lanrelio.audionews.library.datasync.NetworkReceiver.action.SYNC_DATA";
	public static final String ACTION_RESCHEDULE = "com.lanrelio.audionews.library.datasync.NetworkReceiver.action.RESCHEDULE";
		
	/**
	 * These flags are written by updateConnectedFlags before each read in the same onReceive call;
	 * no state is kept between broadcasts.
	 */
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;

	// This broadcast receiver is triggered when a network connectivity has been
	// changed or according to
	// application preferences to synchronize all the followed feeds
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Checks the user prefs and the network connection. 

		String strAction = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(strAction))
		{
			Log.d(LOG_TAG, "Action " + ConnectivityManager.CONNECTIVITY_ACTION + " receive");
			
			// A FAILOVER_CONNECTION is ignored; the next connectivity event is waited for instead.
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			// Failover broadcasts are skipped so the schedule is not changed while the network is
			// switching.
			if (isFailover) {
				Log.d(LOG_TAG, "Detected a FAILOVER_CONNECTION. DataSyncReceiver will ignore this event/action " + 
						" and will be waiting for the next one!");
			} else {
				checkSchedule(context, false, true);
			}			
		}
		else if (ACTION_RESCHEDULE.equals(strAction)) {
			Log.d(LOG_TAG, "Action " + ACTION_RESCHEDULE + " receive");
			checkSchedule(context, false, false);			
		}		
		else if (ACTION_SYNC_DATA.equals(strAction)) {
			Log.d(LOG_TAG, "Action " + ACTION_SYNC_DATA + " receive");
						
			final AppPreferences appPrefs = new AppPreferences(context);
			boolean refreshData = appPrefs.isToDataSyncOnBackground();
			
			if (refreshData) {
				// 1. check if background data settings are enabled (only when sdk version
				// is lower than API 14 because that method was deprecated in that version)
				final ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
								
				//if the app cannot get background data on API <14, then the feeds cannot be synchronized
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !connMgr.getBackgroundDataSetting()) {
					Log.i(LOG_TAG, "Feeds cannot be synchronized cause BackgroundDataSettings are disable!");
				} 
				else {
					
					// 2. Check if the network connection is present and fill the relevant boolean fields
					updateConnectedFlags(connMgr);

					// 3. Check the user preferences about to automatic update data in the background
					String sPref = appPrefs.getDataSyncNetwork();
					// "any" needs Wi-Fi or mobile, "wifi" needs Wi-Fi; any other preference value
					// never starts a sync.
					if ( (sPref.equals("any") && (wifiConnected || mobileConnected)) || 
						  sPref.equals("wifi") &&  wifiConnected ) 
					{
						//If all the condition are satisfied then start the Data Sync Intent Service Asynchronously
						Intent syncIntent = new Intent(context, DataSyncIntentService.class);
						syncIntent.setAction(DataSyncIntentService.ACTION_SYNC);
						context.startService(syncIntent);
					}
					
					//Resechedule the alarm in order to make the onReceive method to be executed (or not) in the next 
					//data synchronizable hour!
					checkSchedule(context, false, false);
				}				
			}
		}
	}		
	
	/**
	 * Initialize or update the Alarm Manager based on the user preference to schedule 
	 * a data synchronization task with the main the rss sources 'automatically'.
	 * 
	 * @param context The context in which the <code>DataSyncReceiver</code> is running
	 * @param keepArmed true to leave an alarm that is already armed as it is, so that frequent
	 *            connectivity changes do not keep postponing the sync
	 */
	private void checkSchedule(final Context context, boolean syncNow, boolean keepArmed) {
		final AppPreferences appPrefs = new AppPreferences(context);
		boolean refreshData = appPrefs.isToDataSyncOnBackground();
		
		if (refreshData) {
			updateConnectedFlags(context);
			
			// Check the user preferences about to automatic update data in the background
			String sPref = appPrefs.getDataSyncNetwork();
			// The alarm is kept only while the current network matches the preference, and is
			// cancelled otherwise, so a later connectivity change must re-arm it.
			if ((sPref.equals("any") && (wifiConnected || mobileConnected)) || 
			     sPref.equals("wifi") &&  wifiConnected ) 
			{
				// The alarm's pending intent exists from rescheduleSyncData until cancelSyncData.
				if (!keepArmed || getSyncPendingIntent(context, PendingIntent.FLAG_NO_CREATE) == null)
					rescheduleSyncData(context, appPrefs.getDataSyncInterval(), syncNow);
			} else {
				cancelSyncData(context);
			}
		} else {
			cancelSyncData(context);
		}
	}

	/**
	 * Replaces the repeating sync alarm with one firing every given number of hours.
	 */
	private void rescheduleSyncData(final Context context, final int hours, final boolean alsoSyncNow)
	{
		Log.d(LOG_TAG, "Rescheduling sync data");
		
		long repeatMillis;
		switch (hours)
		{
		case 1:
			repeatMillis = AlarmManager.INTERVAL_HOUR; 
			break;
		case 3:
			repeatMillis = AlarmManager.INTERVAL_HOUR * 3;
			break;
		case 6:
			repeatMillis = AlarmManager.INTERVAL_HOUR * 6;
			break;
		case 12:
			repeatMillis = AlarmManager.INTERVAL_HALF_DAY;
			break;
		case 24:
		default:
			repeatMillis = AlarmManager.INTERVAL_DAY;
			break;
		}					
		
		/** Changing the alarm in this way keep the current stored alarm in order to REPLACEING it completelly */
		PendingIntent pendingIntent = getSyncPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent); // cancel the last
		// With alsoSyncNow the first trigger is now; otherwise it is one interval ahead, for
		// example 3 hours after this call.
		if (alsoSyncNow)
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime 
				(), repeatMillis, pendingIntent);
		else 
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime
				() + repeatMillis, repeatMillis, pendingIntent);
	}
	

	/**
	 * @param context
	 *            The context in which the <code>DataSyncReceiver</code> is
	 *            running
	 */
	private void cancelSyncData(final Context context) 
	{
		//cancel the current alarm
		PendingIntent pendingIntent = getSyncPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);				
		// Cancelled too, so that checkSchedule no longer finds an armed alarm.
		pendingIntent.cancel();
	}
	
	/**
	 * The sync alarm's pending intent, the same one for arming, cancelling and finding the alarm.
	 */
	private static PendingIntent getSyncPendingIntent(final Context context, int flags) {
		Intent intent = new Intent(context, NetworkReceiver.class);
		intent.setAction(NetworkReceiver.ACTION_SYNC_DATA);
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	private void updateConnectedFlags(final Context context) {
		// 1. Check the network connection
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		updateConnectedFlags(connMgr);
	}

	private void updateConnectedFlags(final ConnectivityManager connMgr) {
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// A missing or disconnected network clears both flags; other network types, such as
		// Ethernet, also leave both false.
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;		
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}
}
