package com.lanrelio.audionews.library;

import android.content.Intent;

/**
 * The news application: each flavour supplies the activities that the shared screens open.
 */
public abstract class MyApp extends com.lanrelio.library.ttsplayer.MyApp {

    public abstract Intent getSingleArticleActivityIntent();

    /**
     * The main screen, asked to tell the user why text-to-speech cannot speak.
     */
    @Override
    public Intent getTtsErrorIntent(int status) {
        Intent intent = getMainActivityIntent();
        intent.setAction(AudioNewsActivity.ACTION_TTS_UNAVAILABLE);
        intent.putExtra(AudioNewsActivity.EXTRA_TTS_UNAVAILABLE_ERROR, status);
        return intent;
    }
}
