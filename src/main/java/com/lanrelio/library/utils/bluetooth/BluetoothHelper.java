/*
 * Turns Bluetooth SCO audio on or off on request and reports the outcome to an SCOListener.
 * setBluetoothOn changes the audio mode and SCO at once. An optional broadcast receiver then calls
 * the listener from the latest request and keeps the connected flag that isBluetoothOn returns.
 * Without the receiver, a request gets a callback only when SCO is already in the wanted state,
 * and isBluetoothOn stays false. destroy releases the receiver.
 */
package com.lanrelio.library.utils.bluetooth;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class BluetoothHelper {

    private final static String LOG_TAG = "BluetoothHelper";

    protected final Context context;

    protected final AudioManager audioManager;

    private BroadcastReceiver mReceiver;

    private SCOListener currentListener;

    private boolean isBluetoothConnected = false;

    /**
     * The SCO receiver is registered only when asked for, and the action depends on platform
     * level, because the updated action exists only from Ice Cream Sandwich on.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public BluetoothHelper(final Context aContext, final AudioManager aAudioManager, final boolean registerReceiver) {
        context = aContext;
        this.audioManager = aAudioManager;
        if (registerReceiver) {
            mReceiver = new BluetoothSCOBroadcastReceiver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                context.registerReceiver(mReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            } else {
                context.registerReceiver(mReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
        }
    }

    public BluetoothHelper(final Context aContext, final boolean registerReceiver) {
        this(aContext, (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE), registerReceiver);
    }

    /**
     * A failed unregister, for example from a second destroy, is logged rather than thrown.
     */
    public void destroy() {
        if (mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            }
            catch (final Exception e) {
                Log.w(LOG_TAG, "Failed to unregister media state receiver", e);
            }
        }
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    /**
     * The listener is replaced on every call, so only the latest caller hears later broadcasts.
     */
    public void setBluetoothOn(final boolean on, final SCOListener aListener) {
        currentListener = aListener;

        // Nothing is requested when SCO already matches; the listener is then called at once. For
        // example, setBluetoothOn(true, l) with SCO already on calls l.onConnected() directly.
        if (on != audioManager.isBluetoothScoOn()) {
            if (on) {
                Log.d(LOG_TAG, "BT on >>>");
                // In-call mode is set before SCO is requested; turning off reverses that order,
                // dropping SCO before normal mode is restored.
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else {
                Log.d(LOG_TAG, "BT off >>>");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else if (aListener != null && on) {
            aListener.onConnected();
        } else if (aListener != null && !on) {
            aListener.onDisconnected();
        }
    }

    /**
     * Mirrors the last SCO broadcast, not AudioManager, so it stays false until a connected
     * broadcast arrives.
     */
    public boolean isBluetoothOn() {
        return isBluetoothConnected;
    }

    private class BluetoothSCOBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, ">>> Bluetooth SCO state changed !!! ");

            // Both actions are accepted, whichever one was registered.
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action) || AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // -1 falls through to the final branch and is only logged.
                final int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.d(LOG_TAG, "Bluetooth sco state changed. Status: SCO_AUDIO_STATE_CONNECTED");
                    isBluetoothConnected = true;
                    audioManager.setMode(AudioManager.MODE_IN_CALL);

                    if (currentListener != null) {
                        currentListener.onConnected();
                    }
                } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.d(LOG_TAG, "Bluetooth sco state changed. Status: SCO_AUDIO_STATE_DISCONNECTED");
                    isBluetoothConnected = false;
                    if (currentListener != null) {
                        currentListener.onDisconnected();
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else if (status == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    Log.d(LOG_TAG, "Bluetooth sco state changed. Status: SCO_AUDIO_STATE_ERROR");
                    if (currentListener != null) {
                        currentListener.onError();
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    Log.d(LOG_TAG, "Bluetooth sco state changed. Status:" + status);
                }
            }
        }
    }

}
