package com.lanrelio.audionews.lite;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanrelio.audionews.lite.ad.AdHelper;

/**
 * The launcher of the Lite flavour: the shared main screen with a banner ad below it.
 */
public class AudioNewsActivity extends com.lanrelio.audionews.library.AudioNewsActivity {

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        ((ViewGroup) findViewById(R.id.ad_container)).addView(adView);
        // A new request on each start, so the ad follows the night mode setting
        adView.loadAd(new AdHelper(appPrefs).getAdRequest());
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
