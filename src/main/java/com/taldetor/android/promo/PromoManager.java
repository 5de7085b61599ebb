/*
 * Keeps the list of other apps to promote in one process-wide instance created on first use.
 * getPromoApps fills the list from a persisted JSON array. If the network is up, it also starts a
 * thread that fetches a fresh array from the promo server, drops apps that are installed or are
 * this app, persists the result and swaps it in. Each fill is followed by a thread that downloads
 * every listed app's icon and screenshot into the PromoApp objects. getRandomApp hands one entry
 * of the current list to the promo screen.
 */
package com.taldetor.android.promo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.JsonPersister;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoManager
{
    /**
     * Shared instance, created by getContext on its first call.
     */
    private static PromoManager context;

    private final String MARKET_URL = "http://market.example/android/market";
    private final String SERVER_URL = "http://promo.example/android/promo/index.php";

    private final String PROMO_APPS_JSON_ARRAY_KEY = "promo_apps_response";

    /**
     * Volatile so that a list swapped in by the fetch thread is seen by other threads; readers
     * copy it to a local variable first and work on that copy.
     */
    private volatile ArrayList<PromoApp> promoApps = null;

    private Handler handler = null;

    private Context appContext = null;

    /**
     * Stores the filtered server array under PROMO_APPS_JSON_ARRAY_KEY between runs.
     */
    private JsonPersister jsonHolder = new JsonPersister();

    public PromoManager()
    {
        if (handler == null)
        {
            handler = new Handler();
        }
    }

    public static PromoManager getContext()
    {
        if (context == null)
        {
            context = new PromoManager();
        }
        return context;
    }

    public ArrayList<PromoApp> getPromoApps()
    {
        return promoApps;
    }

    /**
     * Returns at once and delivers results by replacing promoApps. appContext is kept for
     * isJSONValid and clearCache, so those need this method to have run first.
     */
    public void getPromoApps(final Context appContext, final String appType, final String configVersion, final String appId)
    {
        this.appContext = appContext;
        // The empty list becomes current immediately, so getRandomApp returns null until entries
        // arrive; cached entries are added to this same object below.
        final ArrayList<PromoApp> cachedApps = new ArrayList<PromoApp>();
        promoApps = cachedApps;
        JSONArray respJSON = jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
        L.d("Json from chache---- ", respJSON);
        try
        {
            if (NetUtils.isNetworkAvailable(appContext))
            {
                new Thread()
                {
                    public void run()
                    {
                        JSONArray tempArray = null;
                        JSONArray respJSON = null;
                        try
                        {
                            tempArray = NetUtils.getToJsonArray(SERVER_URL + "?appType=" + URLEncoder.encode(appType) + "&configVersion=" + URLEncoder.encode(configVersion)
                                    + "&appId=" + URLEncoder.encode(appId));
                            L.d("Json from request ---- ", tempArray);
                            // A null array or any fetch error ends the thread quietly, leaving the
                            // cached list in place.
                            if (tempArray == null)
                                return;
                            respJSON = new JSONArray();
                        } catch (Exception e)
                        {
                            return;
                        }

                        try
                        {
                            for (int i = 0; i < tempArray.length(); i++)
                            {
                                JSONObject tempObj = tempArray.getJSONObject(i);
                                // Keeps only apps whose package is neither installed nor this
                                // app's own; for example, of three entries with one installed, two
                                // are kept.
                                if (!Utils.isAppInstalled(appContext, tempObj.getString("package")) && !appContext.getPackageName().equals(tempObj.getString("package")))
                                {
                                    respJSON.put(tempObj);
                                }
                            }
                            // An empty filtered array is stored as null, which clears the cache,
                            // and isJSONValid then returns false.
                            jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, respJSON.length() == 0 ? null : respJSON);

                            // The fetched list replaces the one built from the cache, so no app is listed twice.
                            ArrayList<PromoApp> fetchedApps = new ArrayList<PromoApp>();
                            for (int i = 0; i < respJSON.length(); i++)
                            {
                                JSONObject j = respJSON.getJSONObject(i);
                                PromoApp app = jsonToApp(j);
                                fetchedApps.add(app);
                            }
                            // The new list is swapped in whole, so readers never see a half-built
                            // one.
                            promoApps = fetchedApps;
                            loadPromoAppResources();
                        }
                        catch (Exception es)
                        {

                        }
                    }
                }.start();
            }
            // With no cache there is nothing to add now; the finally block still starts resource
            // loading on the empty list.
            if (respJSON == null)
                return;
            for (int i = 0; i < respJSON.length(); i++)
            {
                JSONObject j = respJSON.getJSONObject(i);
                PromoApp app = jsonToApp(j);
                cachedApps.add(app);
            }
        }
        catch (JSONException e)
        {
            // A malformed cached entry stops the copy there; entries already added stay.
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, so images for cached apps start downloading while the fetch
            // thread may later start another load for its own list.
            loadPromoAppResources();
        }
    }

    public boolean isJSONValid()
    {
        JSONArray result = jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
        return result != null;
    }

    public void clearCache()
    {
        jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
    }

    /**
     * optString gives empty strings for missing keys. Image URLs come from the package; for
     * example, package com.a.b gives MARKET_URL/com.a.b/icon.png and
     * MARKET_URL/com.a.b/screenshot_promo.jpg.
     */
    private PromoApp jsonToApp(JSONObject json)
    {
        PromoApp app = new PromoApp();
        app.setAppName(json.optString("app_name"));
        app.setAppUid(json.optString("app_uid"));
        app.setAppPackage(json.optString("package"));
        app.setMessage(json.optString("message"));
        app.setIconUrl(MARKET_URL + "/" + app.getAppPackage() + "/icon.png");
        app.setScreenshotUrl(MARKET_URL + "/" + app.getAppPackage() + "/screenshot_promo.jpg");

        return app;
    }

    private void loadPromoAppResources()
    {
        new Thread()
        {
            public void run()
            {

                // Works on the list that is current when the thread starts; a later swap does not
                // affect this loop, and apps are handled one at a time, icon then screenshot.
                ArrayList<PromoApp> apps = promoApps;
                for (int i = 0; i < apps.size(); i++)
                {
                    PromoApp app = apps.get(i);
                    String iconUrl = app.getIconUrl(), scrUrl = null;
                    SinContext.getContext().getSigner();
                    scrUrl = app.getScreenshotUrl();

                    Drawable icon = NetUtils.downloadImage(iconUrl, true);
                    Drawable scr = NetUtils.downloadImage(scrUrl, true);
                    // Both drawables are stored as returned; the promo screen draws only those
                    // that are not null.
                    app.setIconDrawable(icon);
                    app.setScreenshotDrawable(scr);
                }
            };
        }.start();
    }

    public PromoApp getRandomApp()
    {
        ArrayList<PromoApp> apps = promoApps;
        // A null or empty list yields null; otherwise one element is chosen at random.
        if (apps == null || apps.size() == 0)
            return null;
        int randomAppIndex = getRandom(0, apps.size());
        return apps.get(randomAppIndex);
    }

    private static int getRandom(int min, int max)
    {
        // Math.random() is in [0,1), so with min 0 and max 3 the result is 0, 1 or 2; for example
        // 0.7 * 3 = 2.1 gives 2. The fallback to min applies only when min above 0 pushes the sum
        // past max.
        int randomNum = min + (int) (Math.random() * max);
        if (randomNum < 0 || randomNum > max)
            randomNum = min;
        return randomNum;
    }
}
