/*
 * Covers the player's handling of text-to-speech failures through the real main screen. Each test
 * resets the database and serves the world and science feeds from a local FeedServer. It then
 * drives the shadow engine's init callback, or the package manager and settings, into a failing
 * case. The player's errors are read from the notification posted under
 * PlayerService.NOTIFICATION_ID, and the intent stored in that notification is replayed to check
 * where a tap leads. Every test must set controller, because tearDown destroys it before closing
 * the server.
 */
package com.lanrelio.audionews.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.audionews.lite.AudioNewsActivity;
import com.lanrelio.library.ttsplayer.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Text-to-speech problems: an engine that does not start, missing voice data, an unsupported
 * language.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsProblemsTest {

    private FeedServer server;
    private Application app;
    private NotificationManager notifications;
    private ActivityController<AudioNewsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The database is emptied before the server starts, so the feeds are fetched afresh.
        FeedServer.resetDatabase();
        server = new FeedServer();
        // Marks the two feed files as the feeds in use, served by this server.
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Runs the activity down to destroy and idles before the server closes, so no late fetch
        // reaches a closed server.
        controller.pause().stop().destroy();
        Screen.idle();
        server.close();
    }

    @Test
    public void anEngineThatFailsToStartPostsTheErrorWhoseTapOpensTheMainScreenAndPlayPostsItAgain() {
        // A player whose engine has not reported init yet; engine() is the last created engine,
        // taken here to be this player's.
        NewsPlayerService player = Screen.createPlayer();
        // The engine's part: it fails to start.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);

        // The error uses the same id as the player's notification and shows the tts_unavailable
        // text.
        Notification error = shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.tts_unavailable), shadowOf(error).getContentText());
        // The tap targets the lite main activity with ACTION_TTS_UNAVAILABLE.
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(AudioNewsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(AudioNewsActivity.ACTION_TTS_UNAVAILABLE, tap.getAction());

        // Opening the screen with that intent cancels the error notification.
        controller = Robolectric.buildActivity(AudioNewsActivity.class, tap).setup();
        Screen.idle();
        assertNull(shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID));

        // Play with the engine still failed posts the same error again; the player stays in Error
        // and speaks nothing.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_play);
        Screen.idle();
        error = shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.tts_unavailable), shadowOf(error).getContentText());
        assertEquals(PlayerService.State.Error, player.getState());
        assertTrue(engine().getSpokenTextList().isEmpty());
    }

    @Test
    public void aPlayMadeWhileTheEngineStartsWaitsAndPlaysOnceItIsReady() {
        // The engine has not called onInit yet, so the play request must wait rather than speak.
        Screen.createPlayer();
        controller = Screen.openApp();

        shadowOf(controller.get()).clickMenuItem(R.id.menu_play);
        Screen.idle();
        assertTrue(engine().getSpokenTextList().isEmpty());
        // The engine's part: it is ready.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screen.idle();
        // Five headlines from the two served feeds are spoken once init succeeds, the first
        // opening with the world feed's intro.
        assertEquals(5, engine().getSpokenTextList().size());
        assertTrue(engine().getSpokenTextList().get(0).startsWith("News from World Report."));
    }

    @Test
    public void missingVoiceDataAsksToInstallItUntilTheUserSaysNotToAskAgain() {
        // The system's part: the engine has an activity that checks its voice data.
        ResolveInfo check = new ResolveInfo();
        // Registering an activity for ACTION_CHECK_TTS_DATA makes the launched app start that
        // check for a result.
        check.activityInfo = new ActivityInfo();
        check.activityInfo.packageName = "com.example.tts";
        check.activityInfo.name = "com.example.tts.CheckVoiceData";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), check);
        AudioNewsActivity activity = launch();

        ShadowActivity.IntentForResult checking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, checking.intent.getAction());
        // The engine's part: the voice data is missing.
        shadowOf(activity).receiveResult(checking.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.tts_resources_missing_install), shadowOf(ask).getMessage());

        // The skip box is ticked before the positive button. Earlier started activities are
        // cleared, so the next one is the install request.
        ask.findViewById(R.id.dlg_checkbox_skip).performClick();
        shadowOf(activity).clearNextStartedActivities();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

        // A second failed check shows no new dialog: the latest dialog is still the first one.
        shadowOf(activity).receiveResult(checking.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnsupportedLanguageIsReportedAndItsTapOpensTheSettings() {
        // The system's part: a text-to-speech engine is installed.
        ResolveInfo engine = new ResolveInfo();
        // An engine service registered for INTENT_ACTION_TTS_SERVICE, whose label later appears in
        // the engine list in settings.
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        engine.serviceInfo.nonLocalizedLabel = "Example TTS";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Automatic language is turned off and fr_FR chosen, which the test expects the player to
        // report as unsupported.
        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("set_lang_automatic")).setChecked(false);
        ((ListPreference) settings.findPreference("tts_lang")).setValue("fr_FR");
        AudioNewsActivity activity = launch();

        // Play speaks nothing and posts the tts_lang_not_supported error.
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Screen.idle();
        assertTrue(engine().getSpokenTextList().isEmpty());
        Notification error = shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.tts_lang_not_supported), shadowOf(error).getContentText());

        // The tap intent is delivered to the running screen, which cancels the notification,
        // toasts the same message and opens PreferencesActivity.
        controller.newIntent(shadowOf(error.contentIntent).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID));
        assertEquals(app.getString(R.string.tts_lang_not_supported), ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());
        // There the engines installed can be chosen.
        settings = Robolectric.buildActivity(PreferencesActivity.class, opened).setup().get();
        // Settings opened with that intent list the registered engine's label as the first engine
        // entry.
        assertEquals("Example TTS", ((ListPreference) settings.findPreference("tts_engine")).getEntries()[0]);
    }

    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Keeps the controller so tearDown can destroy the activity.
     */
    private AudioNewsActivity launch() {
        controller = Screen.startApp();
        return controller.get();
    }
}
