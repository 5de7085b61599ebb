// Stand-in for the legacy AdMob SDK class com.google.ads.AdView, which no registry serves: a view
// that loads and shows nothing. It keeps what it was built with and the listener it was given,
// and never calls that listener, since no ad ever loads.
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    private final AdSize adSize;
    private final String adUnitId;
    private AdListener adListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        // A banner's size, as the real fixed-size banners have: the whole width, 50dp high.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * getResources().getDisplayMetrics().density)));
        this.adSize = adSize;
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
