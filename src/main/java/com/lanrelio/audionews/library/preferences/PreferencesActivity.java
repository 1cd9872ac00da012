package com.lanrelio.audionews.library.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.library.utils.tts.TtsEngineUtils;

import java.util.List;

/**
 * The settings screen: every setting of R.xml.preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The engines installed on the device are the choices of the text-to-speech engine
        List<TtsEngineUtils.TtsEngineInfo> engines = TtsEngineUtils.getEngines(this);
        CharSequence[] labels = new CharSequence[engines.size()];
        CharSequence[] names = new CharSequence[engines.size()];
        for (int i = 0; i < engines.size(); i++) {
            labels[i] = engines.get(i).label;
            names[i] = engines.get(i).name;
        }
        ListPreference engine = (ListPreference) findPreference(AppPreferences.PREF_TTS_ENGINE);
        engine.setEntries(labels);
        engine.setEntryValues(names);
    }
}
