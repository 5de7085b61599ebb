// Stand-in for the Mobclix SDK class com.mobclix.android.sdk.MobclixMMABannerXLAdView, which no
// registry serves: a banner-sized MobclixAdView that loads and shows nothing.
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {

    public MobclixMMABannerXLAdView(Activity activity) {
        super(activity);
    }
}
