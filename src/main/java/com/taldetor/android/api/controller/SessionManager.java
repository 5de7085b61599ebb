package com.taldetor.android.api.controller;

import com.taldetor.android.api.model.App;
import com.taldetor.android.util.JsonPersister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the current session from stored or received data.
 */
public class SessionManager {
    /**
     * JsonPersister key of the session user, written by the controllers that change the user.
     */
    static final String USER_KEY = "si_user";

    public SessionManager() {
    }

    /**
     * Reads the user stored under "si_user" into the session user; nothing happens when none is
     * stored.
     */
    public void readFromCache() throws JSONException {
        Taldetor session = Taldetor.getSession();
        JSONObject userJson = new JsonPersister().getJsonObjForKey(session.getAndroidContext(), USER_KEY, null);
        if (userJson != null) {
            session.getUser().init(userJson);
        }
    }

    /**
     * Reads the "app_ext" object of an app ext reply into the session's AppExt, and the "app" the
     * server describes (name, type), when there is one, into the session's App.
     */
    public void readExtData(JSONObject responseJson) throws JSONException {
        Taldetor.getSession().getAppExt().init(responseJson.getJSONObject("app_ext"));
        if (responseJson.has("app")) {
            Taldetor.getSession().setApp(new App(responseJson.getJSONObject("app")));
        }
    }
}
