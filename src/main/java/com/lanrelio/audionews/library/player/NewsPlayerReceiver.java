/*
 * Routes the shared player receiver's broadcasts to NewsPlayerService and, when audio is becoming
 * noisy, for example when headphones are unplugged, shows a toast and sends the service a pause
 * action after the base handling.
 */
package com.lanrelio.audionews.library.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.lanrelio.audionews.library.R;
import com.lanrelio.library.ttsplayer.PlayerReceiver;
import com.lanrelio.library.ttsplayer.PlayerService;

public class NewsPlayerReceiver extends PlayerReceiver {

  @Override
  public Class<NewsPlayerService> getPlayerServiceClass() {
    return NewsPlayerService.class;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);

    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
      Toast.makeText(context, context.getString(R.string.on_headphones_disconnected), Toast.LENGTH_SHORT).show();
      context.startService(
          new Intent(PlayerService.ACTION_PAUSE, null, context, getPlayerServiceClass()));
    }
  }
}
