package com.lanrelio.audionews.library.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanrelio.audionews.library.R;

/**
 * The settings screen: every setting of R.xml.preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
