/*
 * Fetches the score list for the session's app, filtered by an app mode and level, with a GET
 * request, and keeps the parsed scores for callers. fetchScores gathers the cached user, the
 * session's app and the session context into a ScoresRequest, resets the controller and executes
 * it. onRequestCompleted replaces the stored list when the reply is a JSON object carrying a
 * scores array. getScores exposes that same list object, so a caller holding it sees each later
 * refill.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoresController extends RequestController {
    
    private static final String LOG_TAG = ScoresController.class.getSimpleName();
    
    /**
     * Package-visible cache filled on the first getUser call.
     */
    User user = null; 
    
    /**
     * Starts empty and is never replaced, only cleared and refilled, so a reference obtained from
     * getScores stays current across fetches.
     */
    private ArrayList<Score> scores = new ArrayList<Score>();
    
    public ScoresController(RequestControllerObserver aObserver) {
        super(Taldetor.getSession(), aObserver);
    }
    
    /*
     * RequestController
     */
    
    @Override
    boolean needAuthentication() {
        return true;
    }
    
    
    @Override
    boolean onRequestCompleted(Request aRequest, Response aResponse) throws Exception {
        L.d(LOG_TAG, "onRequestCompleted() - req:", aRequest, " res:", aResponse);
        
        // A top-level array reply is only logged; the stored list is left as it was.
        if (aResponse.isResponseJsonArray()) {
            L.d(LOG_TAG, "responseArray:", aResponse.getResponseAsJsonArray().toString(2));
            
        } else {
            L.d(LOG_TAG, "responseObject:", aResponse.getResponseAsJsonObject().toString(2));
            
            JSONObject json = aResponse.getResponseAsJsonObject();
            
            // An object without a scores key also leaves the previous list in place, since nothing
            // in this class clears it otherwise.
            if (json.has("scores")) {
                JSONArray jsonScores = json.getJSONArray("scores");
                
                // Clearing first means the list holds exactly the reply's entries in reply order,
                // so three JSON objects give three Score instances at indexes 0 to 2.
                scores.clear();
                for (int i = 0; i < jsonScores.length(); i++) {
                    scores.add(new Score(jsonScores.getJSONObject(i)));
                }
            }
        }
        
        
        return true;
    }
        
    /*
     * Accessors
     */

    public User getUser() {
        // Looked up once from the session and cached; throws IllegalStateException when the
        // session has no user.
        if (user == null) {
            user = super.getSessionUser();
            
            if (user == null) {
                throw new IllegalStateException("No session user assigned");
            }
        }
        
        return user;
    }

    public ArrayList<Score> getScores() {
        return scores;
    }
    
    /*
     * Methods
     */
    
    public void fetchScores(int appMode, int appLevel) {
        
        User user = getUser();
        App app = getGame();
                
        // getUser runs first, so a missing session user aborts before reset or execute.
        ScoresRequest req = new ScoresRequest(getRequestCompletionCallback(), app, user, appMode, appLevel, Taldetor.getSession().getSessionContext());
        
        reset();
        execute(req);
    }    
    
    /*
     * Inner classes
     */

    private static class ScoresRequest extends Request {
        
        protected User rUser;
        protected App rApp;
    
        protected int rAppMode;
        protected int rAppLevel;
        
        protected String rAppContext;
    
        public ScoresRequest(RequestCompletionCallback aCompletionCallback, App aApp, User aUser, int aAppMode, int aAppLevel, String aAppContext) {
            super(aCompletionCallback);
            
            rUser = aUser;
            rApp = aApp;
            
            rAppMode = aAppMode;
            rAppLevel = aAppLevel;
            
            rAppContext = aAppContext;
        }
        
        @Override
        public String getAction() {
            return String.format("/service/scores/%s", rApp.getUid());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject data = new JSONObject();

            try {
                data.put("app", rApp.toJson());
                data.put("user", rUser.toJson());
                
                // Mode and level are sent as plain integers next to the app and user JSON.
                data.put("app_mode", rAppMode);
                data.put("app_level", rAppLevel);
                
                if (rAppContext != null) {
                    // The context is joined to the uid with no separator, so uid 42 with context x
                    // gives 42x, and no context gives 42.
                    data.put("app_context_id", rApp.getUid() + rAppContext);
                } else {
                    data.put("app_context_id", rApp.getUid());
                }
                
            } catch (JSONException e) {
                // JSON errors become IllegalStateException, so no incomplete body is returned.
                throw new IllegalStateException("Invalid device data");
            }

            return data;
        }
        
        @Override
        public JSONObject getExt() {
            // No extension fields accompany the fetch.
            JSONObject data = new JSONObject();
            
            return data;
        }
    }
}
