// Stand-in for the Mobclix SDK class com.mobclix.android.sdk.MobclixAdView, which no registry
// serves: a view that loads and shows nothing. It keeps the listeners it is given; it calls them
// only when a test plays the ad network's answer (succeed, fail) on it.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends View {

    private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

    MobclixAdView(Activity activity) {
        super(activity);
        // A banner's size, as the real fixed-size banners have: the whole width, 50dp high.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * getResources().getDisplayMetrics().density)));
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.add(listener);
    }

    /** Plays a successful ad load: each listener hears onSuccessfulLoad. */
    public void succeed() {
        for (MobclixAdViewListener listener : listeners) {
            listener.onSuccessfulLoad(this);
        }
    }

    /** Plays a failed ad load with the network's error code: each listener hears onFailedLoad. */
    public void fail(int errorCode) {
        for (MobclixAdViewListener listener : listeners) {
            listener.onFailedLoad(this, errorCode);
        }
    }
}
