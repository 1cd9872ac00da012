/*
 * Checks voice commands spoken after each headline, through the main screen and the player
 * service. setUp registers a recognition service, turns recognition on in settings with British
 * English and a speech rate, starts the app and presses play. After the first headline the player
 * pauses and the shadow SpeechRecognizer is driven with results or partial results. Each
 * recognised command is echoed by the speech engine before it is acted on, so tests assert on the
 * spoken list's indexes. The say helper delivers a single hypothesis and then idles the main
 * looper so the player's response runs.
 */
package com.lanrelio.audionews.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.article.ArticleFragment;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.audionews.lite.AudioNewsActivity;
import com.lanrelio.audionews.lite.SingleArticleActivity;
import com.lanrelio.library.ttsplayer.PlayerService.IPlayerCallback;
import com.lanrelio.library.ttsplayer.PlayerService.State;
import com.lanrelio.library.ui.SpeechRecognitionDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Voice commands: with them turned on in Settings, the recogniser listens after each headline.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {

    private FeedServer server;
    private NewsPlayerService player;
    private ActivityController<AudioNewsActivity> controller;
    private AudioNewsActivity activity;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        Application app = RuntimeEnvironment.getApplication();
        // The system's part: a speech recognition service is installed.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "com.example.recognizer.Service";
        // Registered before the app starts, so a recognition service can be resolved when the
        // player creates its recognizer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("speech_recognition")).setChecked(true);
        ((ListPreference) settings.findPreference("speech_recognition_lang")).setValue("en_GB");
        // Stored as an int, which the player reads whenever it speaks
        ((ListPreference) settings.findPreference("tts_speech_rate")).setValue("75");

        // The player is taken after startApp; pressing play and idling speaks the first headline
        // and starts listening.
        controller = Screen.startApp();
        player = Screen.player();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Screen.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Screen.idle();
        server.close();
    }

    @Test
    public void listensAfterAHeadlineAndActsOnNextRepeatStopOrAsksAgain() {
        // The first headline is spoken, then the player waits for a command.
        assertEquals(1, spoken().size());
        // The player waits for a command in the Paused state.
        assertEquals(State.Paused, player.getState());
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The recognizer intent carries the language chosen in settings.
        assertEquals("en_GB", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Ready-for-speech opens the dialog that lists the available commands.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognitionDialog dialog = (SpeechRecognitionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).containsAll(
                Arrays.asList("next", "repeat", "read more", "stop", "restart", "save")));

        // "next" closes the dialog. Index 1 is the echoed word and index 2 the second headline,
        // which starts with "Article 2.".
        say(recognizer, "next");
        assertFalse(dialog.isShowing());
        assertEquals("next", spoken().get(1));
        String second = spoken().get(2);
        assertTrue(second.startsWith("Article 2."));

        // An unknown word speaks the no-match prompt at index 3 and no headline, and recognition
        // stays alive for another try.
        say(recognizer, "banana");
        assertEquals(activity.getString(R.string.speech_recognizer_failed_no_match_repeat), spoken().get(3));
        assertEquals(4, spoken().size());
        assertTrue(player.isSpeechRecognitionAlive());

        // "repeat" echoes at index 4 and speaks the same second headline again at index 5.
        say(recognizer, "repeat");
        assertEquals(Arrays.asList("repeat", second), spoken().subList(4, 6));

        // "stop" echoes at index 6 and stops the player.
        say(recognizer, "stop");
        assertEquals("stop", spoken().get(6));
        assertEquals(State.Stopped, player.getState());
    }

    @Test
    public void readMoreOpensTheHeadlinesArticleAndSaveDownloadsIt() {
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // "read more" opens SingleArticleActivity for the currently playing item, passed under the
        // "article_index" extra.
        long first = player.getCurrentPlayingItem().getId();
        say(recognizer, "read more");
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(first, ((INewsArticle) article.getParcelableExtra("article_index")).getId());

        // Play again restarts the reading, so a headline is current again before "save".
        shadowOf(activity).clickMenuItem(R.id.menu_play_again);
        Screen.idle();
        long saved = player.getCurrentPlayingItem().getId();
        say(recognizer, "save");
        // The download of its body starts with the load of its page.
        ArticleFragment loading = (ArticleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UnattachableArticleFragment");
        // The fragment tagged UnattachableArticleFragment holds the article that was playing when
        // "save" was heard.
        assertEquals(saved, loading.getArticle().getId());

        // Sent as an intent, as the player does when no screen listens, "up" moves on only once.
        controller.newIntent(new Intent(AudioNewsActivity.ACTION_UP));
        // ACTION_UP moves to a different item. After a full stop, restart and resume the item is
        // unchanged, so the intent is not acted on again.
        long next = player.getCurrentPlayingItem().getId();
        assertTrue(next != saved);
        controller.pause().stop().restart().start().resume();
        assertEquals(next, player.getCurrentPlayingItem().getId());
    }

    @Test
    public void aPartialResultThatIsACommandIsActedOnWithoutAFailure() {
        // The proxy records each callback method name and forwards the call with its arguments to
        // the app's own callback.
        IPlayerCallback app = player.getCallback();
        List<String> told = new ArrayList<>();
        player.addCallback((IPlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPlayerCallback.class}, (proxy, method, args) -> {
                    told.add(method.getName());
                    return method.invoke(app, args);
                }));
        Bundle partial = new Bundle();
        // A partial result holding only "next" is echoed and acted on, calling onSpeechCommand and
        // never onSpeechRecognitionFailed.
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("next")));
        Shadow.<ShadowSpeechRecognizer>extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("next", spoken().get(1));
        assertTrue(told.contains("onSpeechCommand"));
        assertFalse(told.contains("onSpeechRecognitionFailed"));
    }

    /** The recogniser's part: it hears the words; the player echoes a command and acts on it. */
    private static void say(ShadowSpeechRecognizer recognizer, String words) {
        // One hypothesis under RESULTS_RECOGNITION, the key the recognizer's results bundle uses.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        recognizer.triggerOnResults(results);
        // Idling runs the player's echo and next utterance before the caller checks the spoken
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
