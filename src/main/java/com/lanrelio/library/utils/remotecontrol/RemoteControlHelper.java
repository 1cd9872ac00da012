package com.lanrelio.library.utils.remotecontrol;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

/**
 * Registers a RemoteControlClientCompat with the AudioManager.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class RemoteControlHelper {

    private RemoteControlHelper() {
    }

    /**
     * The client's media button receiver should already be registered
     * (AudioManager.registerMediaButtonEventReceiver), or the remote controls stay hidden.
     */
    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
                                                     RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
