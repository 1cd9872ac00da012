/*
 * Base activity that plays a list of PlayerItem entries through a bound player service and relays
 * media keys, playback commands and speech-recognition events between the user and that service.
 * Subclasses supply the service class and the voice-command ids, labels and icons. onCreate binds
 * the service; onServiceConnected stores it and calls onBind. onBind either replays a start
 * request kept in startAt/startAction or adopts the service's current playlist. Service callbacks
 * drive a noisy-audio receiver, the volume stream and the speech dialog held in mAlertDialog. A
 * Bluetooth receiver counts SCO devices in preferences and sets a flag that onStart consumes to
 * ask about headset use.
 */
package com.lanrelio.library.ttsplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanrelio.library.ttsplayer.PlayerService.PlayerItem;
import com.lanrelio.library.ttsplayer.PlayerService.State;
import com.lanrelio.library.ui.SpeechRecognitionDialog;
import com.lanrelio.library.ui.SpeechRecognitionDialog.Item;
import com.lanrelio.library.utils.AccessibilityManagerHelper;
import com.lanrelio.library.utils.Utils;
import com.lanrelio.library.utils.bluetooth.BluetoothDeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SpeechRecognitionPlayerFragmentActivity extends ActionBarActivity implements
        PlayerService.IPlayerCallback {

    private static final String TAG = "SpeechRecognitionPlayerFragmentActivity";
    /**
     * Default action passed to the service when a caller of readParagraphs names none.
     */
    private static final String ACTION_PLAY_HUB_NEWS = PlayerService.ACTION_PLAY;

    /**
     * Stays null until onServiceConnected, even though bindServicePlayer sets
     * newsServicePlayerBound at once, so every forwarding helper checks both the flag and the
     * reference.
     */
    protected PlayerService newsServicePlayer = null;
    protected boolean newsServicePlayerBound;
    /**
     * Playlist held by the activity; the same list object is handed to the service in
     * readParagraphs and refilled from the service in restorePlayer.
     */
    protected final List<PlayerItem> paragraphs = new ArrayList<PlayerItem>();

    /**
     * The one dialog this activity shows at a time; each method that opens a dialog dismisses the
     * previous one first, and onDestroy dismisses whatever is left.
     */
    protected AlertDialog mAlertDialog;
    private BroadcastReceiver mNoisyAudioReceiver;
    /**
     * Start position of the last read or play request; -1 means no request is pending, which makes
     * onBind fall back to restorePlayer.
     */
    private int startAt = -1;
    private String startAction = ACTION_PLAY_HUB_NEWS;
    protected boolean clearOnPlayerStop = false;
    protected boolean checkBlueetoothSettingsOnStart = false;
    protected AccessibilityManagerHelper mAccessibilityManagerHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts here, but the service reference arrives later in onServiceConnected, so
        // nothing can be played directly from onCreate.
        bindServicePlayer();
        // Hardware volume keys adjust media volume even before anything plays; onPlaying and
        // onPlayerStop change this later.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mAccessibilityManagerHelper = new AccessibilityManagerHelper(getApplicationContext());

        // Watches Bluetooth connections so the headset settings are checked on the next start.
        IntentFilter filterAclConnect = new IntentFilter( BluetoothDevice.ACTION_ACL_CONNECTED ) ;
        registerReceiver( mBluetoothReceiver , filterAclConnect ) ;

        IntentFilter filterAclDisconnect = new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECTED ) ;
        // The same receiver is registered under a second filter; the single unregisterReceiver
        // call in onDestroy removes both registrations.
        registerReceiver( mBluetoothReceiver , filterAclDisconnect ) ;

    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: stopping listening");
        super.onDestroy();
        if ( mAlertDialog != null ) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mNoisyAudioReceiver != null) {
            unregisterReceiver(mNoisyAudioReceiver);
            mNoisyAudioReceiver = null;
        }
        unregisterReceiver(mBluetoothReceiver);
        // unbindServicePlayer still needs mConnection, so it must run before the field is nulled.
        unbindServicePlayer();
        mConnection = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // MEDIA_PLAY is consumed only when the service reports a valid position; when
                // unbound the position is -1 and the key falls through to the superclass.
                int pos = getCurrentPlayingItemPosition();
                if (pos >= 0) {
                    play(pos);
                    handled = true;
                }
                break;
            // The remaining keys count as handled even when no service is bound, in which case the
            // helpers do nothing and the key is simply swallowed.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                handled = true;
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stop();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                next();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previous();
                handled = true;
                break;

        }
        if(!handled)
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set by the Bluetooth receiver and cleared after one check, so several
        // connect or disconnect events in a row lead to a single prompt.
        if(checkBlueetoothSettingsOnStart) {
            checkBluetoothSettings();
            checkBlueetoothSettingsOnStart = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a change in accessibility settings made while the activity was
        // hidden is picked up on return.
        checkAccessibilitySettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void checkAccessibilitySettings() {
        setHandsFreeModeEnabled(mAccessibilityManagerHelper.isHandsFreeComplatible());
    }

    /**
     * Empty hook; subclasses override it to switch hands-free behaviour on or off.
     */
    protected void setHandsFreeModeEnabled(boolean enable) {
        
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the player service: cast the IBinder to get the PlayerService instance
            Log.d(TAG, "Service Player binded!!");
            newsServicePlayer = ((PlayerService.LocalBinder) service).getService();
            // Runs after the reference is stored, so onBind and anything it calls can use the
            // service at once.
            SpeechRecognitionPlayerFragmentActivity.this.onBind();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service Player Unbinded!!");
            newsServicePlayer = null;
        }
    };

    protected void bindServicePlayer() {
        bindServicePlayer(getPlayerServiceClass());
    }

    protected void bindServicePlayer(Class<?> playerServiceClass) {
        Log.d(TAG, "Binding to the Service Player...");
        // BIND_AUTO_CREATE creates the service if it is not yet running; the bound flag is set
        // without checking the boolean bindService returns.
        bindService(new Intent(this, playerServiceClass), mConnection,
                Context.BIND_AUTO_CREATE);
        newsServicePlayerBound = true;
    }

    protected void unbindServicePlayer() {
        if (newsServicePlayerBound) {
            Log.d(TAG, "Unbinding to the Service Player...");
            if ( newsServicePlayer != null ) {
                // The callback is removed before unbinding so the service stops calling back into
                // this activity.
                newsServicePlayer.removeCallback(this);
            }
            // newsServicePlayer is not cleared here, because onServiceDisconnected is not called
            // on a normal unbind; the bound flag alone then keeps the helpers from using it.
            unbindService(mConnection);
            newsServicePlayerBound = false;
        }
    }

    protected void rebindServicePlayer() {
        // Unbinding first resets the bound flag, and the new binding ends in onBind, which replays
        // the stored start request.
        unbindServicePlayer();
        bindServicePlayer();
    }

    protected void readParagraphs(List<PlayerItem> items) {
        readParagraphs(items, 0);
    }

    protected void readParagraphs(List<PlayerItem> items, int startPlayingAtPos) {
        readParagraphs(items, startPlayingAtPos, ACTION_PLAY_HUB_NEWS);
    }

    protected void readParagraphs(List<PlayerItem> items, int startPlayingAtPos, String strAction) {
        // The list is replaced, not appended to; use appendItems to extend a running playlist.
        paragraphs.clear();
        paragraphs.addAll(items);
        readParagraphs(startPlayingAtPos, strAction);
    }

    void readParagraphs(int startPlayingAtPos, String strActionArg) {
        // The request is stored before any check, so if the service is not connected yet, onBind
        // can replay it once the connection arrives.
        startAt = startPlayingAtPos;
        startAction = strActionArg;
        if (paragraphs == null || paragraphs.isEmpty()) {
            return;
        }
        // Three outcomes: not bound, so rebind and let onBind retry; bound and connected, so start
        // now; bound but still connecting, so do nothing and wait for onBind.
        if (!newsServicePlayerBound) {
            rebindServicePlayer();
        } else if (newsServicePlayer != null) {

            AppPreferences appPrefs = new AppPreferences(getApplicationContext());
            // When speech output is turned off in preferences nothing is started, but startAt
            // keeps its value, so a later onBind will try again.
            if (!appPrefs.isTtsEnabled()) {
                Toast.makeText(getApplicationContext(), R.string.tts_disabled, Toast.LENGTH_SHORT).show();
                return;
            }

            newsServicePlayer.start(paragraphs, startPlayingAtPos, this, startAction);
        }
    }

    /**
     * Only the service's playlist grows; paragraphs is left unchanged.
     */
    protected void appendItems(List<PlayerItem> items) {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.appendItems(items);
        }
    }

    protected void play(int pos) {
        // Stored so that a rebind followed by onBind resumes at this position; example: play(3)
        // while unbound does not play, but a later onBind with a non-empty list starts at 3.
        startAt = pos;
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.play(pos);
        }

    }

    protected void pause() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.pause();
        }
    }

    protected void pause(boolean abandonAutofocus) {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.pause(abandonAutofocus);
        }
    }

    protected void togglePlayback() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.toggle();
        }
    }

    protected void stop() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.stop();
        }
    }

    protected void previous() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.previous();
        }
    }

    protected void next() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.next();
        }
    }

    protected boolean isPlaying() {
        return (newsServicePlayerBound && newsServicePlayer != null) ? newsServicePlayer.isPlaying() : false;
    }

    protected PlayerItem getCurrentPlayingItem() {
        return (newsServicePlayerBound && newsServicePlayer != null) ? newsServicePlayer.getCurrentPlayingItem() : null;
    }

    public int getCurrentPlayingItemPosition() {
        // Returns -1 when there is no service to ask; onKeyDown uses that value to decide whether
        // MEDIA_PLAY is handled.
        return (newsServicePlayerBound && newsServicePlayer != null) ? newsServicePlayer.getCurrentPos() : -1;
    }
    
    protected void startSpeechRecognition() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.startSpeechRecognition();
        }
    }

    void cancelSpeechRecognition() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            newsServicePlayer.cancelSpeechRecognition();
        }
    }

    @Override
    public void onStateChange(State state) {
        switch (state) {
            case Playing:

                // Pause playback when the audio output becomes noisy (e.g. headphones unplugged)
                if ( mNoisyAudioReceiver == null ) {
                    // The null check keeps repeated Playing notifications from registering a
                    // second receiver.
                    mNoisyAudioReceiver = new NoisyAudioStreamReceiver();
                    IntentFilter filterAudioNoisy = new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ;
                    registerReceiver( mNoisyAudioReceiver , filterAudioNoisy ) ;
                }

                break;
            case Paused:
                if (mNoisyAudioReceiver != null) {
                    unregisterReceiver(mNoisyAudioReceiver);
                    mNoisyAudioReceiver = null;
                }

                break;
            case Stopped:
                onPlayerStop();
                if (mNoisyAudioReceiver != null) {
                    unregisterReceiver(mNoisyAudioReceiver);
                    mNoisyAudioReceiver = null;
                }
                break;
            case Error:
                // On error the service is released first; onPlayerStop then skips clearing the
                // service and only clears the local list when clearOnPlayerStop is set.
                unbindServicePlayer();
                onPlayerStop();
                if (mNoisyAudioReceiver != null) {
                    unregisterReceiver(mNoisyAudioReceiver);
                    mNoisyAudioReceiver = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaying(PlayerItem playerItem, int streamType) {
        // Voice-call audio is paired with the stream from the existing comment; any other stream
        // replaces the current one only when it differs, so volume keys follow what is audible.
        if(streamType == AudioManager.STREAM_VOICE_CALL){
            // 6 is the Bluetooth SCO stream
            setVolumeControlStream(6);
        } else if(getVolumeControlStream() != streamType) {
            setVolumeControlStream(streamType);
        }
    }

    protected void onPlayerStop(){
        // Keeping the list lets a later onBind replay or restore it; clearing it drops both the
        // service queue and the local copy.
        if (clearOnPlayerStop) {
            if (newsServicePlayerBound && newsServicePlayer != null)
                newsServicePlayer.clear();
            paragraphs.clear();
        }

        // Restores the stream chosen in onCreate once playback ends.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The recognizer's language picks the locale for the command labels; a missing language
        // leads to the default locale in showSpeechRecognizationDialog.
        String strLang = params.getString(RecognizerIntent.EXTRA_LANGUAGE);
        showSpeechRecognizationDialog(true, strLang);
    }

    @Override
    public void onEndOfSpeech() {            
        // An open speech dialog is switched in place; any other dialog, or none, is replaced by a
        // new speech dialog opened in its results view.
        if ( mAlertDialog != null && mAlertDialog instanceof SpeechRecognitionDialog ) {
            ((SpeechRecognitionDialog)mAlertDialog).showProcessResultsView();
        } else {
            showSpeechRecognizationDialog( false, null );
        }
    }

    @Override
    public boolean onSpeechCommand(int cmdCode) {
        
        // Returns false in every case; subclasses override this to act on the command code after
        // the dialog closes.
        if ( mAlertDialog != null )
            mAlertDialog.dismiss();
        
        
        return false;

    }

    @Override
    public boolean onSpeechRecognitionFailed(int errorCode) {

        if ( mAlertDialog != null )
            mAlertDialog.dismiss();

        return false;
    }

    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only reacts to the becoming-noisy action, so playback pauses when the audio route
            // changes, for example when headphones are unplugged.
            if ( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals( intent.getAction() ) ) {
                pause();
            }
        }
    }

    /**
     * Both connect and disconnect count SCO devices and mark that settings need checking. The
     * check itself waits for onStart() so the dialog appears while the activity is visible.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context , Intent intent ) {
            String action = intent.getAction() ;
            if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ) {
                Log.d(TAG, "BluetoothReceiver receive a ACL_CONNECTED!");
                // Only the flag is set here; the check waits for onStart so the dialog appears
                // while the activity is visible.
                checkBlueetoothSettingsOnStart = true;
                countSCODevice(intent, 1);
            } else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) ) {
                Log.d(TAG, "BluetoothReceiver receive a ACL_DISCONNECTED!");
                checkBlueetoothSettingsOnStart = true;
                countSCODevice(intent, -1);
            }
        }
    };

    /**
     * Keeps PREF_PRIV_BLUETOOTH_CONNECTED as the number of connected SCO devices; other devices
     * are not counted and the count never goes below 0.
     */
    private void countSCODevice(Intent intent, int change) {
        // Non-SCO devices leave the count unchanged. Example: stored 1, connect gives 2; stored 0,
        // disconnect gives max(0, -1) = 0.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDeviceUtils.isSCODevice(device)) {
            AppPreferences appPrefs = new AppPreferences(getApplicationContext());
            int connected = appPrefs.getDefaultSharedPreferences().getInt(AppPreferences.PREF_PRIV_BLUETOOTH_CONNECTED, 0);
            appPrefs.add(AppPreferences.PREF_PRIV_BLUETOOTH_CONNECTED, Math.max(0, connected + change));
        }
    }

    protected void onBind() {
        // Replays a pending request only when there is something to play; otherwise the activity
        // takes over whatever the service already holds.
        if (startAt >= 0 && !paragraphs.isEmpty()) {
            readParagraphs(startAt, startAction);
        } else {
            restorePlayer();
        }

    }
    
    @SuppressLint("NewApi") protected void showPlayerControllers(boolean show) {
    }

    public void checkBluetoothSettings() {
        final AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        // Asks only when the headset option is off and an SCO device is counted. Yes stores true;
        // No stores nothing, so the question returns on the next check. With no SCO device the
        // option is reset to false, so a later connection asks again.
        if(!appPrefs.isBluetoothHeadsetEnabled() &&  appPrefs.isSCODeviceConnected()){
            if ( mAlertDialog != null )
                mAlertDialog.dismiss();
            OnClickListener dialogClickListener = new OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            appPrefs.add(AppPreferences.PREF_BLUETOOTH_HEADSET, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.bluetooth_enable_ask)).setPositiveButton(R.string.btn_yes, dialogClickListener)
                    .setNegativeButton(R.string.btn_no, dialogClickListener).setCancelable(true);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        } else if ( !appPrefs.isSCODeviceConnected() ) {
            appPrefs.add( AppPreferences.PREF_BLUETOOTH_HEADSET, false );
        }

    }

    protected boolean restorePlayer() {
        if (newsServicePlayerBound && newsServicePlayer != null) {
            // The service playlist is added to, not swapped into, paragraphs, and the activity
            // registers for callbacks so state changes reach onStateChange.
            paragraphs.addAll(newsServicePlayer.getPlayList());
            newsServicePlayer.addCallback(this);
            return true;
        } else
            return false;
    }
    
    void showSpeechRecognizationDialog(boolean showCommandsView, String commandsLang) {
        if ( mAlertDialog != null )
            mAlertDialog.dismiss();

        OnClickListener dialogClickListener = new OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        cancelSpeechRecognition();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }

            }
        };
        
        // Subclass-defined command ids; each becomes one dialog item in the order returned.
        final int[] currentCommands = getAvailableVoiceCommands();
        
        SpeechRecognitionDialog dialog = new SpeechRecognitionDialog(this);
        // Only a cancel button is set, and it stops recognition in the service; the positive and
        // neutral branches of the listener do nothing.
        dialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), dialogClickListener );

        mAlertDialog = dialog;
        
        if ( showCommandsView ) {

            Locale locale = null;
            if( commandsLang != null )
                locale = Utils.getLocale(commandsLang);
            else {
                locale = Locale.getDefault();
            }

            // Resources for the recognizer's locale, so labels appear in the language the user is
            // expected to speak; icons come from the activity's own context.
            Resources locResources = Utils.getLocaleResources(this, locale, new DisplayMetrics());

            List<Item> items = new ArrayList<Item>();
            for( int cmd: currentCommands) {
                Item item = new Item( getVoiceCommandText( locResources, cmd ), getVoiceCommandDrawable(this, cmd) );
                items.add(item);
            }
            dialog.showCommandsView(items);
        } else {
            // Without a language there are no commands to list, so the dialog opens directly in
            // its results view.
            dialog.showProcessResultsView();
        }

    }

    protected void displayErrorMessage( String errorMsg ) {
        if ( mAlertDialog != null )
            mAlertDialog.dismiss();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The single OK button cancels the dialog; it can also be dismissed by back because it is
        // cancelable.
        builder.setMessage( errorMsg ).setCancelable(true).setNeutralButton( R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Subclass contract: the service class bound in onCreate, and the list of command ids plus a
     * label and icon for each, used to build the speech dialog.
     */
    public abstract Class<?> getPlayerServiceClass();
    public abstract String getVoiceCommandText(Resources resources, int commandId);
    public abstract int getVoiceCommandDrawable(Context context, int commandId);
    public abstract int[] getAvailableVoiceCommands();
}
