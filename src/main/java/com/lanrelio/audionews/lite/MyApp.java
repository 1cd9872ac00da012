/*
 * Supplies the intents that the shared application base uses to open this app's main screen and
 * its single-article screen.
 */
package com.lanrelio.audionews.lite;

import android.content.Intent;

public class MyApp extends com.lanrelio.audionews.library.MyApp {

    @Override
    public Intent getMainActivityIntent() {
        return new Intent(this, AudioNewsActivity.class);
    }

    @Override
    public Intent getSingleArticleActivityIntent() {
        return new Intent(this, SingleArticleActivity.class);
    }
}
