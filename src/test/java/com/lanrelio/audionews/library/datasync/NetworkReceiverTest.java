/*
 * Checks how the receiver declared in the manifest arms or cancels the repeating sync alarm, using
 * the sync preferences and the active network. Its static helpers are shared with the other tests
 * of this package. `syncSettings` writes the three sync preferences, `connect` sets the network
 * that Robolectric reports as active, and `receive` delivers a broadcast to the manifest receiver.
 * Order matters: preferences and network are set first, then the broadcast makes the receiver read
 * them.
 */
package com.lanrelio.audionews.library.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.lanrelio.audionews.library.AppPreferences;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void connectivityChangeArmsTheSyncAlarmForTheSetIntervalAndNetworkOrCancelsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        syncSettings(true, "wifi", "3");
        connect(ConnectivityManager.TYPE_WIFI);
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sync is Wi-Fi only and Wi-Fi is active, so exactly one alarm is set. The interval string
        // "3" gives 3 × INTERVAL_HOUR between runs.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());
        // A later change between matching networks keeps the armed alarm instead of postponing it.
        long firstSync = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The clock moves on an hour before the second broadcast. If the receiver armed the alarm
        // again, the trigger time would move an hour later, so an equal time shows the alarm was
        // kept.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(firstSync, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Wi-Fi only: a mobile network cancels the alarm, any network arms it again.
        connect(ConnectivityManager.TYPE_MOBILE);
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The mobile network is still active. With "any" the alarm comes back, and "12" hours
        // equals INTERVAL_HALF_DAY.
        syncSettings(true, "any", "12");
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        // With sync off, the broadcast cancels the alarm even though a network is up.
        syncSettings(false, "any", "12");
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * The interval is stored as a string, like the network choice. `commit` writes at once, so the
     * very next broadcast reads the new values.
     */
    static void syncSettings(boolean on, String network, String hours) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.PREF_DATA_SYNC, on)
                .putString(AppPreferences.PREF_DATA_SYNC_NETWORK, network)
                .putString(AppPreferences.PREF_DATA_SYNC_INTERVAL, hours).commit();
    }

    static void connect(int type) {
        ConnectivityManager connMgr = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, network type, subtype, whether the network is
        // available and the state. The network is reported as both connected and available.
        shadowOf(connMgr).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system's part: the receiver that the manifest names gets the broadcast. */
    static void receive(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The receiver is found through the manifest, so this fails if no receiver, or more than
        // one, is declared for the action.
        assertEquals(1, receivers.size());
        // Built by reflection the way the system builds it, so the receiver class needs a
        // no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        // `onReceive` runs on the test's thread. Anything it posts to a looper is not run here.
        receiver.onReceive(app, intent);
    }
}
