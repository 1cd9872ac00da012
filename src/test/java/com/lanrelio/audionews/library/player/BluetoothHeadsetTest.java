/*
 * Checks the player's headset handling. A connection broadcast from a headset is noted, and the
 * next return to the main activity asks whether to use it. Yes turns on the `bluetooth_headset`
 * setting, sends speech on the voice-call stream over SCO and points the volume keys at the SCO
 * stream. `acl` sends connect or disconnect broadcasts for a device of a given class, and
 * `restart` takes the activity through pause, stop, restart and resume. `play` starts playback
 * from the menu, delivers the started service and expects one utterance. The helpers idle the main
 * looper so that receivers and posted work finish before the checks.
 */
package com.lanrelio.audionews.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.lanrelio.audionews.library.FeedServer;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.Screen;
import com.lanrelio.audionews.library.preferences.PreferencesActivity;
import com.lanrelio.audionews.lite.AudioNewsActivity;
import com.lanrelio.library.utils.bluetooth.BluetoothHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Bluetooth headset: offered after it connects, then the speech goes over its SCO link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {

    /**
     * The second test connects a laptop under another address, so the two devices can be told
     * apart.
     */
    private static final String HEADSET = "00:11:22:33:44:55";

    private FeedServer server;
    private Application app;
    private AudioManager audio;
    private ActivityController<AudioNewsActivity> controller;
    private AudioNewsActivity activity;

    @Before
    public void setUp() throws Exception {
        FeedServer.resetDatabase();
        server = new FeedServer();
        Screen.serveUsedFeeds(server, "world.xml", "science.xml");
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The system's part: SCO audio can be used outside calls.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        controller = Screen.startApp();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is torn down first, and the feed server is closed last.
        controller.pause().stop().destroy();
        Screen.idle();
        server.close();
    }

    @Test
    public void aConnectedHeadsetIsOfferedOnTheNextStartAndYesSendsTheSpeechOverIt() {
        // The headset connects while the activity is showing. The question comes only on the next
        // return.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        restart();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.bluetooth_enable_ask), shadowOf(ask).getMessage());
        // The idle runs the work posted by the button's click handler.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new settings screen reads the stored preference, so its check mark shows that the yes
        // was saved.
        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) settings.findPreference("bluetooth_headset")).isChecked());

        play();
        // The speech parameters name STREAM_VOICE_CALL, the stream carried over SCO.
        assertEquals(AudioManager.STREAM_VOICE_CALL, streamOfTheSpeech());
        assertTrue(audio.isBluetoothScoOn());
        // The volume keys follow it (6: the Bluetooth SCO stream).
        assertEquals(6, activity.getVolumeControlStream());

        // Stopped at once, the link goes down and stays down; stopped, played and paused at once, it
        // stays up; stopped, it is no longer in use.
        Screen.player().stop();
        // The link's state changes through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isBluetoothScoOn());
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Screen.deliverStartedServices();
        Screen.player().stop();
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Screen.deliverStartedServices();
        Screen.player().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isBluetoothScoOn());
        // The system's report that SCO audio came up.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The player keeps its SCO helper in a private field, read here by reflection.
        BluetoothHelper2 sco = ReflectionHelpers.getField(Screen.player(), "bluetoothHelper");
        assertTrue(sco.isOnHeadsetSco());
        Screen.player().stop();
        // Stop drops the headset state at once, with no idle in between.
        assertFalse(sco.isOnHeadsetSco());
    }

    @Test
    public void onlyHeadsetsCountAndOnceTheyAreGoneTheSpeechUsesTheSpeaker() {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        // A laptop connects as well; it must not count as a headset.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:66", BluetoothClass.Device.COMPUTER_LAPTOP);
        restart();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The laptop is still connected, yet with the headset gone the setting is off and speech
        // uses the music stream.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, HEADSET, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        restart();
        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertFalse(((CheckBoxPreference) settings.findPreference("bluetooth_headset")).isChecked());
        play();
        assertEquals(AudioManager.STREAM_MUSIC, streamOfTheSpeech());
    }

    /** The system's part: a device of that class connects or disconnects. */
    private void acl(String action, String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The class is built by reflection from the device-class constant passed in.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        // The broadcast reaches the receivers registered for it, and the idle runs them.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the app and comes back to it. */
    private void restart() {
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() {
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Screen.deliverStartedServices();
        // Exactly one utterance has been spoken on the latest text-to-speech instance.
        assertEquals(1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
    }

    private static int streamOfTheSpeech() {
        // Gives -1 when the speech parameters carry no stream.
        return ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM, -1);
    }
}
