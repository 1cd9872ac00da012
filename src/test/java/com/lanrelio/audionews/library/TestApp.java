package com.lanrelio.audionews.library;

import android.content.Intent;

/**
 * Temporary, until lite.MyApp compiles (see README): the player's application with a main
 * screen intent.
 */
public class TestApp extends com.lanrelio.library.ttsplayer.MyApp {

    @Override
    public Intent getMainActivityIntent() {
        return new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
    }

    @Override
    public Intent getTtsErrorIntent(int status) {
        return getMainActivityIntent().setAction("com.lanrelio.audionews.library.action.tts_unavailable");
    }
}
