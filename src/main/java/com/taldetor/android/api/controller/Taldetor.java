package com.taldetor.android.api.controller;

import android.content.Context;

import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.AppExt;
import com.taldetor.android.api.model.Device;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Server;

import java.util.Properties;

/**
 * The session: one per process (getSession/setSession), set up by TaldetorManager.init. It holds
 * the Android context, the Server, the app, the device, the session user, the app's ext data and
 * the library properties, and the state of the user's authentication with the server (see
 * RequestController).
 */
public class Taldetor {

    public enum State {
        INITIAL, AUTHENTICATING, AUTHENTICATED, FAILED
    }

    private static Taldetor session = null;

    private final Context androidContext;

    private final Server server;

    private final Device device;

    private User user = new User();

    private App app = null;

    private final AppExt appExt = new AppExt();

    private Properties props = new Properties();

    private State state = State.INITIAL;

    /**
     * Appended to the app uid as "app_context_id" when set; no code sets one, so requests send the
     * bare uid.
     */
    private String sessionContext = null;

    public Taldetor(Context androidContext, Server server) {
        this.androidContext = androidContext;
        this.server = server;
        this.device = new Device();
        this.device.setAndroidContext(androidContext);
    }

    public static Taldetor getSession() {
        return session;
    }

    public static void setSession(Taldetor taldetor) {
        session = taldetor;
    }

    /**
     * Whether Java assertions are on for this library; the assertion checks in Server and the
     * controllers run only then.
     */
    public static boolean isAssertionEnabled() {
        return Taldetor.class.desiredAssertionStatus();
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    Server getServer() {
        return server;
    }

    public Device getDevice() {
        return device;
    }

    public User getUser() {
        return user;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public AppExt getAppExt() {
        return appExt;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    /**
     * Only the exact value "true" of "usePersistentSession" turns it on, as for "debugLogEnabled".
     */
    public boolean isUsingPersistentSession() {
        return props.getProperty(TaldetorManager.PROP_KEY_USE_PERSISTENT_SESSION, "false").equals("true");
    }

    public String getSessionContext() {
        return sessionContext;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isAuthenticated() {
        return state == State.AUTHENTICATED;
    }

    /**
     * Starts over with a new, anonymous user; the next request that needs authentication
     * authenticates it again.
     */
    public void setUserInitialState() {
        user = new User();
        state = State.INITIAL;
    }
}
