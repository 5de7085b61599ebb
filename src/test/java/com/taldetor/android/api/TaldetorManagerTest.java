/*
 * Robolectric tests of how the library starts up. Starting MainMenuActivity, or calling Api.init
 * with a context, sets up the Taldetor session and reads taldetor.properties from that context's
 * assets. It also records whether this is a first or updated install, based on the package version
 * code, and can restore a kept user. Api.init() runs before each test, and the install test treats
 * that call as the first start. L.debugLogEnabled is static, so it is switched off after each test
 * to keep it from leaking into the next one. initWith builds a context whose assets hold only the
 * given properties text, so one test can try several property sets in turn.
 */
package com.taldetor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.MainMenuActivity;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.controller.TaldetorManager;
import com.taldetor.android.api.controller.UserController;
import com.taldetor.android.api.controller.UserRegisterController;
import com.taldetor.android.api.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaldetorManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The assertions read what the library recorded from this instance. Its lists keep growing
     * across calls, so checks look at the last entry or compare sizes.
     */
    private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

    @Before
    public void freshServer() throws Exception {
        Api.init();
    }

    @After
    public void quietLog() {
        L.debugLogEnabled = false;
    }

    @Test
    public void theAppsStartInitsTheLibraryAndItsTrackingGoesThroughIt() throws Exception {
        // Clears SinContext's static context by reflection and drops the session. The session the
        // assertion reads can then only come from the activity's own start, not from the @Before
        // init.
        Field context = SinContext.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        Taldetor.setSession(null);

        Robolectric.buildActivity(MainMenuActivity.class).setup();

        // The session's app uid comes from the app_name_short string resource.
        assertEquals(app.getString(R.string.app_name_short), Taldetor.getSession().getApp().getUid());
        SinContext.trackEvent("game", "start", "menu");
        SinContext.trackPageView("/menu");
        // Events are recorded as category/action/label/value. SinContext.trackEvent passes no
        // value, so the record ends in 0.
        assertEquals("game/start/menu/0", last(tracker.getEvents()));
        assertEquals("/menu", last(tracker.getPageViews()));
    }

    @Test
    public void propertiesFollowTheirRules() throws Exception {
        // Any googleAnalytics value, even "false", turns tracking on; debug log needs exact "true".
        TaldetorManager manager = initWith("debugLogEnabled=TRUE\ngoogleAnalytics=false\n");
        // The value is uppercase "TRUE", so debug logging stays off.
        assertFalse(L.debugLogEnabled);
        manager.trackEvent("c", "a", "on", 1);
        assertEquals("c/a/on/1", last(tracker.getEvents()));

        manager = initWith("debugLogEnabled=true\n");
        assertTrue(L.debugLogEnabled);
        // With googleAnalytics absent, the list sizes taken here must not change after tracking
        // calls, which shows tracking is off.
        int events = tracker.getEvents().size(), pages = tracker.getPageViews().size();
        manager.trackEvent("c", "a", "off", 1);
        manager.trackPageView("/off");
        assertEquals(events, tracker.getEvents().size());
        assertEquals(pages, tracker.getPageViews().size());
    }

    @Test
    public void installIsFreshThenTheSameThenAnUpdateByVersionCode() throws Exception {
        // The @Before init was the first start for this test's app, so only the fresh flag is set.
        assertTrue(TaldetorManager.freshInstall);
        assertFalse(TaldetorManager.updateInstall);

        // A second start with the same version code sets neither flag.
        Api.init(app);
        assertFalse(TaldetorManager.freshInstall);
        assertFalse(TaldetorManager.updateInstall);

        // Raises the version code in the package manager's record. The next init then reports an
        // update and stores the new code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Api.init(app);
        assertFalse(TaldetorManager.freshInstall);
        assertTrue(TaldetorManager.updateInstall);
        assertEquals(2, TaldetorManager.versionCode);
    }

    @Test
    public void aPersistentSessionRestoresTheKeptUserWhoThenSignsInAgain() throws Exception {
        Api.Observer registered = new Api.Observer();
        UserRegisterController register = new UserRegisterController(registered);
        // Registering first gives the next init a registered user to bring back.
        registered.call(() -> register.registerUser("secret1", "secret1", "ann@example.com"));

        Api.init(app);
        User kept = Taldetor.getSession().getUser();
        assertEquals("ann", kept.getLogin());
        assertTrue(kept.isRegistered());
        Api.Observer observer = new Api.Observer();
        UserController users = new UserController(observer);
        // The restored user signs in again through loadUser. One delivery is expected, and the
        // session ends up authenticated.
        observer.call(users::loadUser);
        assertEquals(1, observer.received);
        assertTrue(Taldetor.getSession().isAuthenticated());

        // With usePersistentSession=yes, the restarted session's user has no login, so the kept
        // user is not restored for that value.
        initWith("usePersistentSession=yes\n");
        assertNull(Taldetor.getSession().getUser().getLogin());
    }

    private static String last(List<String> list) {
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return list.get(list.size() - 1);
    }

    /** Starts the library on a context whose taldetor.properties holds the given text. */
    private TaldetorManager initWith(String properties) throws Exception {
        // A temporary zip laid out like an APK. The file is removed when the JVM exits.
        File apk = File.createTempFile("taldetor", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // The assets/ prefix makes AssetManager expose the entry as the asset
            // taldetor.properties.
            out.putNextEntry(new ZipEntry("assets/taldetor.properties"));
            out.write(properties.getBytes("UTF-8"));
        }
        // This AssetManager sees only the temporary archive, so no other asset can be found
        // through it.
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden. Preferences, the package manager and everything else still
        // come from the application.
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        return Api.init(context);
    }
}
