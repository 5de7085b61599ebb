// Stand-in for the Mobclix SDK interface com.mobclix.android.sdk.MobclixAdViewListener, which no
// registry serves: the callbacks a MobclixAdView would report through, and the keywords and query
// it would ask for. The stand-in views call them only when their answer is played (succeed, fail).
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

    void onSuccessfulLoad(MobclixAdView view);

    void onFailedLoad(MobclixAdView view, int errorCode);

    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

    void onAdClick(MobclixAdView view);

    void onCustomAdTouchThrough(MobclixAdView view, String string);

    String keywords();

    String query();
}
