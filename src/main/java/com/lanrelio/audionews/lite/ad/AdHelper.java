/*
 * Builds AdMob ad requests, adding hex color extras for the ad's background, top, border, link,
 * text and URL only when night mode is off.
 */
package com.lanrelio.audionews.lite.ad;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.lanrelio.audionews.library.AppPreferences;

public class AdHelper {

    private final AppPreferences appPrefs;

    public AdHelper(AppPreferences appPrefs) {
        this.appPrefs = appPrefs;
    }

    public AdRequest getAdRequest() {
        // Stays null in night mode, which is what makes the builder below leave out network
        // extras.
        AdMobExtras adMobExtras = null;
        // In night mode, no extra is passed to AdMob
        if (!appPrefs.isNightModeSelected()) {
            Bundle extras = new Bundle();
            extras.putString("color_bg", "FFFFFF");		//top and bottom
            extras.putString("color_bg_top", "FFFFFF");	//top
            extras.putString("color_border", "0000FF");	//border
            extras.putString("color_link", "000080");	//link
            extras.putString("color_text", "000000");	//text
            extras.putString("color_url", "000080");	//url
            adMobExtras = new AdMobExtras(extras);
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // Only the day-mode branch sets the extras, so a night-mode request is built with the
        // builder's defaults alone.
        if (adMobExtras!=null) {
            builder.addNetworkExtras(adMobExtras);
        }
        return builder.build();
    }
}
