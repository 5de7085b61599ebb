/*
 * Sets up the shared Taldetor session at startup and offers property lookup and optional analytics
 * tracking. init must run first. It picks the server address, loads taldetor.properties from the
 * app's assets and configures logging from them. It then installs a new session holding an App for
 * the client id and records install or update state in the static flags. When the session uses
 * persistent storage, it restores that session through SessionManager. getProperty, trackEvent and
 * trackPageView later read the properties loaded there.
 */
package com.taldetor.android.api.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.service.Server;
import com.taldetor.android.util.Signer;
import com.taldetor.android.util.StringEncrypter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class TaldetorManager {
    public static final String PROP_KEY_GOOGLE_ANALYTICS = "googleAnalytics";
    public static final String PROP_KEY_CACHE_ROOT = "cacheRootPath";
    public static final String PROP_KEY_USE_PERSISTENT_SESSION = "usePersistentSession";
    public static final String PROP_KEY_USE_DEBUG_LOG = "debugLogEnabled";
    
    private static final String LOG_TAG = TaldetorManager.class.getSimpleName() + " - ";

    private static final String PREFERENCE_FILE_PREFIX = "sinPref";

    /**
     * Empty until init loads it, so getProperty returns null and analytics stay off before init.
     */
    private Properties props = new Properties();

    private Signer signer = new Signer("Taldetor");
    private StringEncrypter encrypter = new StringEncrypter("Taldetor");
    
    /**
     * Static flags set by checkAppVersion during init and shared by the whole process; each init
     * overwrites them.
     */
    public static boolean freshInstall = false;
    public static boolean updateInstall = false;
    public static int versionCode = 0;

    public void init(Context aAppContext, String aClientId, String aClientSecret) {
        
        Server server;
        try {
            // The setting taldetor.serverUrl may point the API at another address.
            server = new Server(new URL(System.getProperty("taldetor.serverUrl", "https://api.example/api/index.php")));
        } catch (MalformedURLException e1) {
            // A malformed address stops init before any property or session is touched.
            throw new IllegalStateException(e1);
        }
        
        // Properties are replaced on every init; a missing taldetor.properties asset aborts init
        // before any session exists.
        props = new Properties();
        
        try (InputStream in = aAppContext.getAssets().open("taldetor.properties")) {
            props.load(in);
            
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        
        L.LOGTAG = aClientId;
        // Only the exact string true enables debug logging; a missing key, TRUE or yes all leave
        // it off.
        L.debugLogEnabled = props.getProperty(PROP_KEY_USE_DEBUG_LOG, "false").equals("true");
        
        L.i(LOG_TAG, "logDebugEnabled:", Boolean.valueOf(L.debugLogEnabled));
        
        //setup taldetor singleton 
        
        Taldetor session = new Taldetor(aAppContext, server);
        App app = new App(aClientId);
        
        // The new session is installed first because the following steps reach it only through
        // Taldetor.getSession(), so they act on this instance.
        Taldetor.setSession(session);
        Taldetor.getSession().setApp(app);
        Taldetor.getSession().setProps(props);
        
        checkAppVersion(aAppContext, aClientId);
        
        if (Taldetor.getSession().isUsingPersistentSession()) {
            try {
                SessionManager sessionManager = new SessionManager();
                // Any failure while restoring the cached session is rethrown as
                // IllegalStateException, ending init.
                sessionManager.readFromCache();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
    
    public static void clearUserState() {
        // Does nothing while the session is not authenticated.
        if (Taldetor.getSession().isAuthenticated()) Taldetor.getSession().setUserInitialState();
    }
    
    public boolean isUsingGoogleAnalytics() {
        // Only the presence of the key matters: googleAnalytics=false still turns tracking on,
        // while omitting the key turns it off.
        return props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, null) != null;
    }
    
    public String getProperty(String aKey) {
        return props.getProperty(aKey);
    }
    
    public void trackEvent(String aCategory, String aAction, String aLabel, int aValue) {
        if (isUsingGoogleAnalytics()) {
            try {
                GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                tracker.trackEvent(aCategory, aAction, aLabel, aValue);
                // dispatch sends the queued hit right away; any exception from the tracker is
                // printed and swallowed so tracking never fails the caller.
                tracker.dispatch();
                
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }

    public void trackPageView(String aPageUrl) {
        if (isUsingGoogleAnalytics()) {
            try {                 
                GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                tracker.trackPageView(aPageUrl);
                tracker.dispatch();
                
            } catch (Exception e) {
                // As with events, tracker errors are printed and do not reach the caller.
                e.printStackTrace();
            } 
        }
    } 
    
    private void checkAppVersion(Context context, String appUID) {
        // Preferences are kept per client id, and a stored versionCode of 0, or none at all, marks
        // a first launch.
        SharedPreferences preferences = context.getSharedPreferences(appUID, Context.MODE_PRIVATE);
        int storeVersionCode = preferences.getInt("versionCode", 0);
        PackageManager pm = context.getPackageManager();
        
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A stored 0 gives a fresh install and no update; stored 5 with installed 7 gives an
            // update; stored 7 with installed 7 gives neither.
            freshInstall = storeVersionCode == 0;
            versionCode = pInfo.versionCode;
            updateInstall = pInfo.versionCode > storeVersionCode && !freshInstall;
            
            L.i(LOG_TAG, "checkAppVersion() - versionCode:" + pInfo.versionCode + " storeVersionCode:" + storeVersionCode + " freshInstall:" + freshInstall + " updateInstall:" + updateInstall);
            
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, the flags and versionCode keep their earlier values,
            // and that versionCode is written back below.
            e1.printStackTrace();
        }
        
        // Storing the current code makes the next launch of the same version report neither fresh
        // nor updated.
        preferences.edit().putInt("versionCode", versionCode).commit();
        
    }
  
}
