// Stand-in for the AdSense-for-mobile-apps class com.google.ads.GoogleAdView, which no registry
// serves: a view that loads and shows nothing. showAds only keeps the spec it was given.
package com.google.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GoogleAdView extends View {

    private AdSenseSpec adSenseSpec;

    public GoogleAdView(Context context) {
        super(context);
        // A banner's size, as the real fixed-size banners have: the whole width, 50dp high.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * getResources().getDisplayMetrics().density)));
    }

    public void showAds(AdSenseSpec adSenseSpec) {
        this.adSenseSpec = adSenseSpec;
    }
}
