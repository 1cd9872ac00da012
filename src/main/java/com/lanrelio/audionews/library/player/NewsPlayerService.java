/*
 * Defines numbered voice commands for the news player, maps each to a localized label and a theme
 * icon, chooses which ones to offer for the current item, and carries them out. The base service
 * asks getCurrentSpeechCmds which commands to offer, labels them through getVoiceCommandText, and
 * calls onSpeechCommandProceed when one is heard. onSpeechCommandProceed lets the base service
 * handle a command first and uses its own switch only when the base returns false. Commands that
 * need feed data are broadcast as actions when no callback is registered; otherwise playback just
 * moves on to the next item.
 */
package com.lanrelio.audionews.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.lanrelio.audionews.library.AudioNewsActivity;
import com.lanrelio.audionews.library.R;
import com.lanrelio.library.ttsplayer.PlayerService;
import com.lanrelio.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsPlayerService extends PlayerService {
  /**
   * Command ids; a new id needs a case in getVoiceCmdText, getVoiceCmdDrawable and
   * onSpeechCommandProceed to get a label, an icon and an action.
   */
  public static final int VOICE_COMMAND_STOP = 2;

  public static final int VOICE_COMMAND_NEXT = 4;
  public static final int VOICE_COMMAND_READ_MORE = 5;
  public static final int VOICE_COMMAND_UP = 6;
  public static final int VOICE_COMMAND_REPEAT = 7;
  public static final int VOICE_COMMAND_RESTART = 8;
  public static final int VOICE_COMMAND_SAVE = 9;
  public static final int VOICE_COMMAND_RELOAD = 10;

  public static String getVoiceCmdText(WindowManager windowManager, Context context, Locale locale, int cmd) {
    // The resources come from Utils.getLocaleResources for the requested locale, so the label is
    // in that language, not the device's.
    final Resources res = Utils.getLocaleResources(windowManager, context, locale);
    return getVoiceCmdText(res, cmd);
  }

  public static String getVoiceCmdText(Context context, Locale locale, int cmd) {
    // Empty DisplayMetrics are enough here because only strings are read from these resources.
    final Resources res = Utils.getLocaleResources(context, locale, new DisplayMetrics());
    return getVoiceCmdText(res, cmd);
  }

  /**
   * An id with no case returns null.
   */
  public static String getVoiceCmdText(Resources resources, int cmd) {
    String str = null;
    switch (cmd) {
      case NewsPlayerService.VOICE_COMMAND_STOP:
        str = resources.getString(R.string.voice_command_stop);
        break;
      case NewsPlayerService.VOICE_COMMAND_NEXT:
        str = resources.getString(R.string.voice_command_next);
        break;
      case NewsPlayerService.VOICE_COMMAND_READ_MORE:
        str = resources.getString(R.string.voice_command_read_more);
        break;
      case NewsPlayerService.VOICE_COMMAND_UP:
        str = resources.getString(R.string.voice_command_up);
        break;
      case NewsPlayerService.VOICE_COMMAND_REPEAT:
        str = resources.getString(R.string.voice_command_repeat);
        break;
      case NewsPlayerService.VOICE_COMMAND_RESTART:
        str = resources.getString(R.string.voice_command_restart);
        break;
      case NewsPlayerService.VOICE_COMMAND_SAVE:
        str = resources.getString(R.string.voice_command_save);
        break;
      case NewsPlayerService.VOICE_COMMAND_RELOAD:
        str = resources.getString(R.string.voice_command_reload);
        break;
    }
    return str;
  }

  /**
   * Resolves the command's icon attribute against the context's theme; an unknown id or an
   * unresolved attribute returns 0. NEXT uses the play icon and UP the previous-navigation icon.
   */
  public static int getVoiceCmdDrawable(Context ctx, int cmd) {
    int resourceId = 0;
    TypedValue typedValue = new TypedValue ();
    switch (cmd) {
      case NewsPlayerService.VOICE_COMMAND_STOP:
        // resolveRefs is true, so attribute references are followed to the final drawable id.
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_stop,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_NEXT:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_play,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_READ_MORE:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_read_full,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_UP:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_navigation_prev,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_REPEAT:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_repeat,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_RESTART:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_replay,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_SAVE:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_download,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
      case NewsPlayerService.VOICE_COMMAND_RELOAD:
        ctx.getTheme().resolveAttribute(R.attr.ic_menu_refresh,typedValue,true);
        resourceId = typedValue.resourceId;
        break;
    }
    return resourceId;
  }

  @Override
  public String getVoiceCommandText(Context context, Locale locale, int cmd) {
    return getVoiceCmdText(context, locale, cmd);
  }

  @Override
  public String getVoiceCommandText(Resources resources, int cmd) {
    return getVoiceCmdText(resources, cmd);
  }

  @Override
  public List<Integer> getCurrentSpeechCmds(PlayerItem current) {
    final List<Integer> lCommands = new ArrayList<Integer>();
    lCommands.add(NewsPlayerService.VOICE_COMMAND_NEXT);
    lCommands.add(NewsPlayerService.VOICE_COMMAND_REPEAT);
    lCommands.add(NewsPlayerService.VOICE_COMMAND_STOP);
    lCommands.add(NewsPlayerService.VOICE_COMMAND_RESTART);
    if (current != null && current.getFeedId() >= 0) {
      lCommands.add(NewsPlayerService.VOICE_COMMAND_READ_MORE);
      lCommands.add(NewsPlayerService.VOICE_COMMAND_SAVE);
    } else if (current != null) {
      lCommands.add(NewsPlayerService.VOICE_COMMAND_RELOAD);
      lCommands.add(NewsPlayerService.VOICE_COMMAND_UP);
    } else {
      // No current item: offer every command
      lCommands.add(NewsPlayerService.VOICE_COMMAND_READ_MORE);
      lCommands.add(NewsPlayerService.VOICE_COMMAND_SAVE);
      lCommands.add(NewsPlayerService.VOICE_COMMAND_RELOAD);
      lCommands.add(NewsPlayerService.VOICE_COMMAND_UP);
    }
    return lCommands;
  }

  @Override
  public boolean onSpeechCommandProceed(int cmd) {
    boolean handled = true;
    // handled stays true when the base service took the command, so only ids that neither side
    // knows return false.
    if (!super.onSpeechCommandProceed(cmd)) {
      switch (cmd) {
        case NewsPlayerService.VOICE_COMMAND_READ_MORE:
          // With no callback the action is broadcast for a listener elsewhere to act on; with a
          // callback playback only advances.
          if (getCallback() == null)
            broadcastSpeechCmd(AudioNewsActivity.ACTION_READ_MORE);
          else
            next();
          break;
        case NewsPlayerService.VOICE_COMMAND_UP:
          if (getCallback() == null)
            broadcastSpeechCmd(AudioNewsActivity.ACTION_UP);
          else
            next();
          break;
        case NewsPlayerService.VOICE_COMMAND_REPEAT:
          final int currentPos = getCurrentPos();
          // A negative position means there is no current item, so playback advances instead of
          // repeating.
          if (currentPos >= 0) {
            play(currentPos);
          } else
            next();
          break;
        case NewsPlayerService.VOICE_COMMAND_SAVE:
          if (getCallback() == null)
            broadcastSpeechCmd(AudioNewsActivity.ACTION_SAVE);
          else
            next();
          break;
        case NewsPlayerService.VOICE_COMMAND_RELOAD:
          if (getCallback() == null)
            broadcastSpeechCmd(AudioNewsActivity.ACTION_RELOAD);
          else
            next();
          break;
        case NewsPlayerService.VOICE_COMMAND_RESTART:
          // Restart plays from index 0, the start of the list.
          play(0);
          break;
        case NewsPlayerService.VOICE_COMMAND_STOP:
          stop();
          break;
        case NewsPlayerService.VOICE_COMMAND_NEXT:
          next();
          break;
        default:
          handled = false;
          break;
      }
    }
    return handled;
  }

  @Override
  public ComponentName getMediaButtonReceiverComponent() {
    // Media-button events go to NewsPlayerReceiver, which forwards them to this service.
    return new ComponentName(getApplicationContext(), NewsPlayerReceiver.class);
  }
}
