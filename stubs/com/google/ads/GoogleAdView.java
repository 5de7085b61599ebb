// Stand-in for the AdSense-for-mobile-apps class com.google.ads.GoogleAdView, which no registry
// serves: a view that loads and shows nothing. showAds only keeps the spec it was given.
package com.google.ads;

import android.content.Context;
import android.view.View;

public class GoogleAdView extends View {

    private AdSenseSpec adSenseSpec;

    public GoogleAdView(Context context) {
        super(context);
    }

    public void showAds(AdSenseSpec adSenseSpec) {
        this.adSenseSpec = adSenseSpec;
    }
}
