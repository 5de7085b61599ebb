package com.taldetor.android;

import android.content.Context;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.controller.TaldetorManager;
import com.taldetor.android.api.model.AppExt;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Signer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's context: one instance, created by the first getContext call that passes a real
 * Context. It starts the Taldetor library, loads the app's JSON configuration from the server in
 * the background and hands it to the registered activities on the main thread.
 */
public class SinContext {

    public static String serverUrl = Constants.serverUrl;

    public static String appsUrl = "http://games.example/android/apps/index.php";

    private static SinContext context = null;

    private Context appContext = null;

    private TaldetorManager taldetorManager = null;

    private Signer signer = new Signer("Taldetor");

    private JSONObject jsonConfig = null;

    private ArrayList<BaseActivity> listeners = new ArrayList<BaseActivity>();

    private boolean adsFree = false;

    private SinContext(Context aContext) {
        appContext = aContext.getApplicationContext();

        taldetorManager = new TaldetorManager();
        taldetorManager.init(appContext, appContext.getString(R.string.app_name_short), "");

        loadConfiguration();
    }

    /**
     * With a Context, creates the instance if there is none yet; with null, only returns the
     * existing one.
     */
    public static SinContext getContext(Context aContext) {
        if (context == null && aContext != null) {
            context = new SinContext(aContext);
        }
        return context;
    }

    public static SinContext getContext() {
        return context;
    }

    private void loadConfiguration() {
        String url = serverUrl + "?query=get_config&app_short_name=" + appContext.getString(R.string.app_name_short);
        L.d("SinContext.loadConfiguration() - url:", url);

        NetUtils.getToJsonAsync(url, new RequestObserver() {
            @Override
            public void onSuccess(JSONObject response) {
                L.d("SinContext.loadConfiguration() - config:", response);
                if (response != null) {
                    setJsonConfig(response);
                }
            }

            @Override
            public void onError(JSONObject response, Exception e) {
                L.d("SinContext.loadConfiguration() - failed:", response, " ", e);
            }
        });
    }

    /**
     * Runs on the main thread, where NetUtils delivers the reply.
     */
    private void setJsonConfig(JSONObject aJsonConfig) {
        jsonConfig = aJsonConfig;

        // A copy, so a listener may register or leave while the others are told.
        ArrayList<BaseActivity> current = new ArrayList<BaseActivity>(listeners);
        for (BaseActivity listener : current) {
            listener.onSinConfigurationChange(aJsonConfig);
        }
    }

    public JSONObject getJsonConfig() {
        return jsonConfig;
    }

    public void addListener(BaseActivity listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BaseActivity listener) {
        listeners.remove(listener);
    }

    public static void trackEvent(String aCategory, String aAction, String aLabel) {
        trackEvent(aCategory, aAction, aLabel, 0);
    }

    public static void trackEvent(String aCategory, String aAction, String aLabel, int aValue) {
        context.taldetorManager.trackEvent(aCategory, aAction, aLabel, aValue);
    }

    public static void trackPageView(String aPageUrl) {
        context.taldetorManager.trackPageView(aPageUrl);
    }

    public int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public String getUserName() {
        return SinPreferenceManager.accountName;
    }

    public String getUserAccount() {
        return SinPreferenceManager.accountName;
    }

    public void setAdsFree(boolean adsFree) {
        this.adsFree = adsFree;
    }

    public String getKeyWords() {
        return appContext.getString(R.string.adsence_keywords);
    }

    /**
     * The market query of the session's app extension when the server gave one, otherwise the
     * app's own.
     */
    public String getMarketQuery() {
        Taldetor session = Taldetor.getSession();
        if (session != null) {
            AppExt appExt = session.getAppExt();
            if (appExt != null && appExt.getMarketQuery() != null && !"".equals(appExt.getMarketQuery())) {
                return appExt.getMarketQuery();
            }
        }
        return appContext.getString(R.string.market_query);
    }

    public Signer getSigner() {
        return signer;
    }
}
