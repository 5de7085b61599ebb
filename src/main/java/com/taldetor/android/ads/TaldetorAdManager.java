package com.taldetor.android.ads;

import android.app.Activity;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.ads.TaldetorAdView.AdProviderPolicy;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Starts ad views and lets their refresh flag follow the activity that holds them.
 */
public class TaldetorAdManager {

    private static final String TAG = "TaldetorAdManager - ";

    /**
     * Key of a configuration item that names the provider to start in place of the given policy,
     * by its AdProviderPolicy name (e.g. "MOBCLIX_ALL"), as TaldetorAdView.provider holds it. A
     * name that matches no policy is ignored.
     */
    private static final String CONFIG_KEY_PROVIDER = "provider";

    /** Views given to prepare, held weakly so a finished activity is not kept alive. */
    private static final Set<TaldetorAdView> adViews = Collections.newSetFromMap(new WeakHashMap<TaldetorAdView, Boolean>());

    /**
     * Starts the view with the policy, or with the provider the configuration item names. The
     * start is posted to the handler, since a configuration may arrive off the UI thread.
     */
    public static void prepare(final TaldetorAdView adView, AdProviderPolicy policy, JSONObject config, Handler handler) {
        AdProviderPolicy provider = policy;

        String providerName = config.optString(CONFIG_KEY_PROVIDER, null);
        if (providerName != null) {
            for (AdProviderPolicy p : AdProviderPolicy.values()) {
                if (p.name().equals(providerName)) {
                    provider = p;
                }
            }
        }

        L.d(TAG, "prepare() - policy:", policy, " provider:", provider);

        synchronized (adViews) {
            adViews.add(adView);
        }

        final AdProviderPolicy startProvider = provider;
        handler.post(new Runnable() {
            public void run() {
                adView.start(startProvider);
            }
        });
    }

    /**
     * Turns refresh on for the ad views of the created activity.
     */
    public static void onCreate(Activity activity) {
        L.d(TAG, "onCreate() - activity:", activity);

        setRefreshEnabled(activity, true);
    }

    /**
     * Turns refresh off for the ad views of the stopped activity.
     */
    public static void onStop(Activity activity) {
        L.d(TAG, "onStop() - activity:", activity);

        setRefreshEnabled(activity, false);
    }

    private static void setRefreshEnabled(Activity activity, boolean enabled) {
        synchronized (adViews) {
            for (TaldetorAdView adView : adViews) {
                if (adView.getContext() == activity) {
                    adView.setRefreshEnabled(enabled);
                }
            }
        }
    }
}
