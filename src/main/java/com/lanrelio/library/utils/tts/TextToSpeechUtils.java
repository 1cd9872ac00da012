/*
 * Prepares text for the text-to-speech engine. Text under the length limit (or null) goes through
 * Utils.removeUrl, and longer text is cut to fit, with the limit depending on the platform level.
 */
package com.lanrelio.library.utils.tts;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.lanrelio.library.utils.Utils;

public class TextToSpeechUtils {

    private static final int MAX_SPEECH_ITEM_CHAR_LENGTH = 4000;

    /**
     * Limit of length of input string passed to the text-to-speech engine.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static int getMaxSpeechInputLength() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return TextToSpeech.getMaxSpeechInputLength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return MAX_SPEECH_ITEM_CHAR_LENGTH;
        } else {
            // Below Gingerbread there is no limit, so every non-null text counts as valid.
            return Integer.MAX_VALUE;
        }
    }

    private static boolean isValid(String text) {
        // The comparison is strict, so text whose length equals the limit counts as too long.
        return text != null && text.length() < getMaxSpeechInputLength();
    }

    public static String formatText(String text) {
        if (text == null || isValid(text)) {
            text = Utils.removeUrl(text);
        } else {
            // Keeps limit minus one characters, so the result passes isValid. For example, with
            // the 4000 limit a 5000-character text becomes 3999 characters. This branch does not
            // call removeUrl.
            text = text.substring(0, getMaxSpeechInputLength() - 1);
        }
        return text;
    }
}
