/*
 * Turns media-button broadcasts into player commands by mapping each supported key code to a
 * PlayerService action and starting the service class that the subclass supplies. Other broadcast
 * actions and unlisted key codes are ignored.
 */
package com.lanrelio.library.ttsplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class PlayerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other broadcast action falls through with nothing done.
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            Bundle extras = intent.getExtras();
            KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            // Acts only on the key-down event, so a press that also delivers a key-up does not
            // send the command twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                // The headset hook button and the play/pause key both toggle playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.startService(new Intent(PlayerService.ACTION_TOGGLE_PLAYBACK, null, context, getPlayerServiceClass()));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    context.startService(new Intent(PlayerService.ACTION_PLAY, null, context, getPlayerServiceClass()));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    context.startService(new Intent(PlayerService.ACTION_PAUSE, null, context, getPlayerServiceClass()));
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    context.startService(new Intent(PlayerService.ACTION_STOP, null, context, getPlayerServiceClass()));
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    context.startService(new Intent(PlayerService.ACTION_NEXT, null, context, getPlayerServiceClass()));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    context.startService(new Intent(PlayerService.ACTION_PREV, null, context, getPlayerServiceClass()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each subclass names the service that receives the actions, which keeps this receiver
     * independent of a concrete player.
     */
    public abstract Class<?> getPlayerServiceClass();
}
