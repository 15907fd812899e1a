/*
 * Shows the ad held in AdCache as a title and a body text, and closes at once when nothing is
 * cached.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.fenlerel.msdict.viewer.R;

public class FacebookAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeAd ad = AdCache.getInstance().getNativeAd();
        // Nothing to show without a cached ad.
        if (ad == null) {
            finish();
            return;
        }
        // The layout is set only after the null check, so an empty cache finishes the activity
        // without inflating the screen.
        setContentView(R.layout.activity_facebook_ad);
        ((TextView) findViewById(R.id.ad_title)).setText(ad.f());
        ((TextView) findViewById(R.id.ad_body)).setText(ad.g());
    }
}
