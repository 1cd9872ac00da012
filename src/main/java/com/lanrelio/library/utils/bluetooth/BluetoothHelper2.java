/*
 * Adapts the headset routing callbacks to an SCOListener and stops routing on either kind of
 * disconnect.
 */
package com.lanrelio.library.utils.bluetooth;

import android.content.Context;
import android.media.AudioManager;

/**
 * Forwards headset and SCO audio events to an {@link SCOListener}.
 *
 */
public class BluetoothHelper2 extends BluetoothHeadsetUtils {

    private SCOListener listener;

    /**
     * Without a listener, events only trigger stop() on disconnects.
     */
    public BluetoothHelper2(Context aContext) {
        super(aContext);
    }

    public BluetoothHelper2(Context aContext, AudioManager aAudioManager, SCOListener aListener) {
        super(aContext, aAudioManager);
        this.listener = aListener;
    }

    @Override
    public void onScoAudioDisconnected() {
        this.stop();
        if (this.listener != null) {
            this.listener.onDisconnected();
        }
    }

    @Override
    public void onScoAudioConnected() {
        if (this.listener != null) {
            this.listener.onConnected();
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        this.stop();
        if (this.listener != null) {
            this.listener.onDisconnected();
        }
    }

    /**
     * Headset connection is not reported; the listener hears onConnected only once SCO audio is
     * up.
     */
    @Override
    public void onHeadsetConnected() {
    }

}
