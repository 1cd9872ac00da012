/*
 * Runs a whole background sync under Robolectric, from the alarm to the list on screen. Each test
 * starts from a reset database, with two feeds in use served by a local FeedServer and the main
 * activity running. The test arms the sync alarm through the connectivity receiver. `sync` then
 * plays the system's part: it fires the scheduled alarm's broadcast into the receiver, builds the
 * service that receiver started and drains the service's worker looper. A changed feed posts a
 * notification, and its tap intent is replayed into the running activity to check that the list
 * shows the new item.
 */
package com.lanrelio.audionews.library.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.lite.AudioNewsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataSyncIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private ActivityController<AudioNewsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before the feeds are served and the app starts, so the app opens on the database as
        // reset here.
        FeedServer.resetDatabase();
        server = new FeedServer();
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        controller = Screen.startApp();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theAlarmReloadsTheFeedsInUseAndNotifiesTheChangedOnesWhoseTapReloadsTheList() throws Exception {
        // Sync on, Wi-Fi only, every hour. With Wi-Fi active the receiver arms the alarm that
        // `sync` fires. Without it, `peekNextScheduledAlarm` would find nothing to fire.
        NetworkReceiverTest.syncSettings(true, "wifi", "1");
        NetworkReceiverTest.connect(ConnectivityManager.TYPE_WIFI);
        NetworkReceiverTest.receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Nothing changed on the servers: no notification.
        sync();
        // The first sync fetches the same content that was served at startup, so no feed counts as
        // changed.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // A new build date and a new item in world.xml make the next sync see a change in that
        // feed alone.
        server.put("/world.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>World Report</title><link>http://127.0.0.1/</link><language>en</language>"
                + "<lastBuildDate>Fri, 18 Dec 2026 08:00:00 GMT</lastBuildDate><item><title>Ferry strike ends</title>"
                + "<link>http://127.0.0.1/articles/ferry.html</link><description>The ferries run again.</description>"
                + "<pubDate>Fri, 18 Dec 2026 07:00:00 GMT</pubDate></item></channel></rss>");
        sync();
        Notification notification = notifications.getNotification(DataSyncIntentService.NOTIFICATION_ID);
        assertEquals("World Report refreshed", shadowOf(notification).getContentText());
        // The sync stores the new item, but the list already on screen does not show it until the
        // notification is tapped.
        assertFalse(Screen.texts(controller.get().getWindow().getDecorView()).contains("Ferry strike ends"));

        // `getSavedIntent` unwraps the PendingIntent, so the test can deliver the tap itself, as
        // the system would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioNewsActivity.class.getName(), tap.getComponent().getClassName());
        // `newIntent` hands the tap to the activity that is already running rather than starting a
        // new one. The idle lets the reload it triggers finish before the check.
        controller.newIntent(tap);
        Screen.idle();
        assertTrue(Screen.texts(controller.get().getWindow().getDecorView()).contains("Ferry strike ends"));
    }

    /**
     * The system's part: the alarm fires its broadcast, and the service that the receiver starts
     * gets its start command and works on its own thread.
     */
    private void sync() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing first makes `getNextStartedService` return the service this alarm started, not
        // one the app started earlier.
        shadowOf(app).clearStartedServices();
        // The alarm's PendingIntent holds a broadcast intent. It goes to the receiver that the
        // manifest resolves for it, as happens when the alarm fires.
        NetworkReceiverTest.receive(shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        // Fails here if the started intent matches no service declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        DataSyncIntentService service = Robolectric.buildService(DataSyncIntentService.class, started)
                .create().startCommand(0, 1).get();
        // Start commands are handled on a looper that the service keeps in a private field. Idling
        // that looper runs the queued work to the end, so the notification exists before `sync`
        // returns.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }
}
