/*
 * Reads the text-to-speech player's settings from the default shared preferences, returning a
 * fixed fallback for each key that has not been stored. Speech rate and pitch are kept as integer
 * percentages and turned into multipliers. When they are unset, the fallback comes from fraction
 * resources reached through the stored context. A stored Bluetooth connection count drives the SCO
 * check.
 */
package com.lanrelio.library.ttsplayer;

import android.content.Context;
import android.util.TypedValue;

public class AppPreferences extends com.lanrelio.library.utils.AppPreferences {

    public static final String PREF_TTS_STATUS = "tts_status";
    public static final String PREF_TTS_ENGINE = "tts_engine";
    public static final String PREF_TTS_LANG_AUTOMATIC = "set_lang_automatic";
    public static final String PREF_TTS_LANG = "tts_lang";
    public static final String PREF_TTS_SPEECH_RATE = "tts_speech_rate";
    public static final String PREF_TTS_PITCH = "tts_pitch";
    public static final String PREF_BLUETOOTH_HEADSET = "bluetooth_headset";
    public static final String PREF_SPEECH_RECOGNITION = "speech_recognition";
    public static final String PREF_SPEECH_RECOGNITION_LANG = "speech_recognition_lang";
    public static final String PREF_PRIV_BLUETOOTH_CONNECTED = "bluetooth_connected_nr";
    private static final String PREF_SPEECH_RECOGNITION_NO_MATCH_REPEAT = "speech_recognition_no_match_repeat";
    /**
     * Kept so the rate and pitch getters can reach the app resources for their default values.
     */
    protected final Context ctx;

    public AppPreferences(Context context) {
        super(context);
        ctx = context;
    }

    public boolean isTtsEnabled() {
        return getDefaultSharedPreferences().getBoolean(PREF_TTS_STATUS, true);
    }

    public String getTtsEngine() {
        // Returns null when no engine has been stored, so callers must handle an unset choice.
        return getDefaultSharedPreferences().getString(PREF_TTS_ENGINE, null);
    }
    public boolean isToSetLangAutomatically() {
        return getDefaultSharedPreferences().getBoolean(PREF_TTS_LANG_AUTOMATIC, true);
    }
    public String getTtsLang() {
        return getDefaultSharedPreferences().getString(PREF_TTS_LANG, null);
    }

    public float getTtsSpeechRate() {
        float multiplier;
        //The preference saves the rate as percentage, NORMAL is 50%
        int percentRate = getDefaultSharedPreferences().getInt(PREF_TTS_SPEECH_RATE, -1);
        if (percentRate==-1) {
            //use default value
            TypedValue outValue = new TypedValue();
            // Resolves references while reading the fraction resource, then uses its float value
            // directly as the multiplier.
            ctx.getResources().getValue(R.fraction.tts_rate_default_value, outValue, true);
            multiplier = outValue.getFloat();
        } else {
            // Doubles the percentage as a fraction: 50 gives 50*2/100 = 1.0, 25 gives 0.5 and 100
            // gives 2.0.
            multiplier = percentRate * 2f / 100f;
        }
        return multiplier;
    }

    public float getTtsPitch() {
        float multiplier;
        //The preference saves the pitch as percentage, NORMAL is 50%
        int percentRate = getDefaultSharedPreferences().getInt(PREF_TTS_PITCH, -1);
        if (percentRate==-1) {
            //use default value
            TypedValue outValue = new TypedValue();
            ctx.getResources().getValue(R.fraction.tts_pitch_default_value, outValue, true);
            multiplier = outValue.getFloat();
        } else {
            // Uses the same conversion as the speech rate, so a stored 75 yields a pitch
            // multiplier of 1.5.
            multiplier = percentRate * 2f / 100f;
        }
        return multiplier;
    }

    public boolean isBluetoothHeadsetEnabled() {
        return getDefaultSharedPreferences().getBoolean(PREF_BLUETOOTH_HEADSET, false);
    }

    /**
     * According to the Android documentation:
     * "Synchronous Connection Oriented (SCO) will be routed to the bluetooth
     * headset when in call."
     * @return true if a device with SCO connectivity is connected, false otherwise.
     */
    public boolean isSCODeviceConnected() {
        // Treats any positive stored count as connected; an absent key reads as 0 and so as not
        // connected.
        return getDefaultSharedPreferences().getInt(PREF_PRIV_BLUETOOTH_CONNECTED, 0)>0;
    }

    public boolean isSpeechRecognitionEnabled() {
        return getDefaultSharedPreferences().getBoolean(PREF_SPEECH_RECOGNITION, false);
    }

    public String getSpeechRecognitionLang() {
        return getDefaultSharedPreferences().getString(PREF_SPEECH_RECOGNITION_LANG, null);
    }

    public boolean isSpeechRecognitionRepeatOnNoMatch() {
        // Returns true when this key has never been stored.
        return getDefaultSharedPreferences().getBoolean(PREF_SPEECH_RECOGNITION_NO_MATCH_REPEAT, true);
    }

}
