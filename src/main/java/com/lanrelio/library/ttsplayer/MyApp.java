/*
 * Abstract application base that lets each app supply its main-screen intent and an intent for a
 * given TTS error status.
 */
package com.lanrelio.library.ttsplayer;

import android.app.Application;
import android.content.Intent;

public abstract class MyApp extends Application {

    @Override
	public void onCreate() {
		super.onCreate();
	}

    public abstract Intent getMainActivityIntent();
    public abstract Intent getTtsErrorIntent(int status);
}
