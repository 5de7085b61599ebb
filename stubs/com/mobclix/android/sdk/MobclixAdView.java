// Stand-in for the Mobclix SDK class com.mobclix.android.sdk.MobclixAdView, which no registry
// serves: a view that loads and shows nothing. It keeps the listeners it is given and never calls
// them, since no ad ever loads.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends View {

    private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

    MobclixAdView(Activity activity) {
        super(activity);
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.add(listener);
    }
}
