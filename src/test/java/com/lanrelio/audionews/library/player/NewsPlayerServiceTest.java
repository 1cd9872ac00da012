/*
 * Exercises the news player service on its own under Robolectric. Each test starts it through
 * Screen.startPlayer with a three-headline playlist and a callback that records every state change
 * and every item reported as playing. It then hands the service the start command that the shadow
 * application queued. Speech goes to the shadow text-to-speech engine, so running the main looper
 * lets utterances complete and the playlist advance. The broadcast helper plays the system's part:
 * it resolves the manifest receiver for an intent, runs it, then delivers the service start it
 * causes.
 */
package com.lanrelio.audionews.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanrelio.audionews.library.Screen;
import com.lanrelio.library.ttsplayer.PlayerService;
import com.lanrelio.library.ttsplayer.PlayerService.PlayerItem;
import com.lanrelio.library.ttsplayer.PlayerService.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsPlayerServiceTest {

    /**
     * Every state passed to onStateChange, in call order, so the last entry is the latest
     * transition.
     */
    private final List<State> states = new ArrayList<>();
    /**
     * Texts of the items reported through onPlaying, compared with what the engine actually spoke.
     */
    private final List<String> playing = new ArrayList<>();
    private NewsPlayerService service;
    private Application app;

    /**
     * Only the two playback hooks record anything; the speech-recognition hooks do nothing and
     * return false.
     */
    private final PlayerService.IPlayerCallback callback = new PlayerService.IPlayerCallback() {
        public void onStateChange(State state) { states.add(state); }
        public void onPlaying(PlayerItem item, int streamType) { playing.add(item.getText()); }
        public boolean onSpeechCommand(int cmd) { return false; }
        public boolean onSpeechRecognitionFailed(int errorCode) { return false; }
        public void onReadyForSpeech(Bundle params) { }
        public void onEndOfSpeech() { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Screen.startPlayer();
        List<PlayerItem> items = Arrays.asList(new PlayerItem(1, "First headline", "en", null, "Feed", 7),
                new PlayerItem(2, "Second headline", "en", null, "Feed", 7),
                new PlayerItem(3, "Third headline", "en", null, "Feed", 7));
        // Starts at index 0; start must queue a service start, or the assertNotNull in
        // deliverStartedService fails.
        service.start(items, 0, callback, PlayerService.ACTION_PLAY);
        deliverStartedService();
    }

    @Test
    public void speaksThePlaylistInOrderWithItsNotification() {
        // The looper has not run yet, but the service is already Playing and in the foreground
        // with the first headline as its text.
        assertEquals(State.Playing, service.getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("First headline", shadowOf(notification).getContentText());

        // Idling lets the shadow engine finish each utterance in turn, so all three items play and
        // the service stops after the last.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("First headline", "Second headline", "Third headline"), spoken());
        // The callback list must equal the spoken list exactly, so each spoken item was reported
        // once and in the same order.
        assertEquals(spoken(), playing);
        assertEquals(State.Stopped, service.getState());
        assertEquals(State.Stopped, states.get(states.size() - 1));
    }

    @Test
    public void pauseNextPreviousAndStopActOnThePlaylist() {
        // Paused before the looper ran, so after idling only the first headline has been spoken.
        service.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.Paused, service.getState());
        assertEquals(Arrays.asList("First headline"), spoken());

        // next and previous speak at once without idling, so the spoken list grows to three
        // entries.
        service.next();
        assertEquals("Second headline", service.getCurrentPlayingItem().getText());
        service.previous();
        assertEquals("First headline", service.getCurrentPlayingItem().getText());
        assertEquals(Arrays.asList("First headline", "Second headline", "First headline"), spoken());

        // stop clears the current item and drops the foreground notification.
        service.stop();
        assertEquals(State.Stopped, service.getState());
        assertNull(service.getCurrentPlayingItem());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aMediaButtonTogglesPlayback() throws Exception {
        // One ACTION_DOWN play/pause event; the same intent is sent twice to toggle from Playing
        // to Paused and back.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        broadcast(press);
        assertEquals(State.Paused, service.getState());

        broadcast(press);
        assertEquals(State.Playing, service.getState());
    }

    @Test
    public void unpluggedHeadphonesPauseThePlayer() throws Exception {
        // The becoming-noisy broadcast pauses the player and shows the headphones-disconnected
        // toast.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        assertEquals(State.Paused, service.getState());
        assertEquals(app.getString(com.lanrelio.audionews.library.R.string.on_headphones_disconnected),
                ShadowToast.getTextOfLatestToast());
    }

    /** The system's part: the receivers that the manifest names get the broadcast. */
    private void broadcast(Intent intent) throws Exception {
        // Exactly one manifest receiver must match. It is built by reflection through its
        // no-argument constructor and called with the application as context.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        deliverStartedService();
    }

    /** The system's part: a started service receives its start command (the looper is not run). */
    private void deliverStartedService() {
        // Takes the next intent from the shadow's queue of started services; null means nothing
        // was started and fails the test.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Passes the intent to the same service instance with flags 0 and start id 1, as the
        // system would.
        service.onStartCommand(started, 0, 1);
    }

    private List<String> spoken() {
        // Cumulative list of texts the most recently created shadow engine was asked to speak.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
