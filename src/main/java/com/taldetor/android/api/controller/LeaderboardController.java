/*
 * Fetches leaderboard scores for the session's app, either for a game mode or for a mode and
 * level. Both fetch methods take the cached session user, build a GET request with the app, user,
 * mode, filter and session context, and execute it. onRequestCompleted then replaces the leaders
 * list and the caller's own score from the response, which callers read through getLeaders and
 * getMyScore once the request completes. Both request classes share one path, so the level travels
 * only in the request body.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.LeaderboardScore;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardController extends RequestController {
    private static final String LOG_TAG = LeaderboardController.class.getSimpleName();

    /**
     * Filled on the first getUser call and not re-read afterwards, so a later change of session
     * user is not seen by this controller.
     */
    private User user = null;
    private LeaderboardScore myScore = null;
    private ArrayList<LeaderboardScore> leaders = new ArrayList<LeaderboardScore>();
    /**
     * Holds 300 until the first response stores the real HTTP code.
     */
    private int status = 300;
        
    /**
     * Creates a controller bound to the current session.
     */
    public LeaderboardController(RequestControllerObserver requestControllerObserver) {
        super(Taldetor.getSession(), requestControllerObserver);
    }
    
    @Override
    boolean needAuthentication() {
        return true;
    }

    @Override
    boolean onRequestCompleted(Request request, Response response) throws Exception {
        L.d(LOG_TAG, "onRequestCompleted() - req:", request, " res:", response);
        
        status = response.getResponseCode();
        JSONObject responseJson = response.getResponseAsJsonObject();
        // optJSONArray and optJSONObject return null for a missing or mistyped key instead of
        // throwing.
        JSONArray leadersJson = responseJson.optJSONArray("leaderboard");
        JSONObject leaderJson = responseJson.optJSONObject("myscore");
        
        // Cleared on every response, so a failed or empty reply leaves no leaders and a null score
        // rather than data from the previous request.
        leaders.clear();
        myScore = null;

        // Codes 200 and 201 are both accepted, and myscore is read only when the leaderboard array
        // exists: a 200 reply with myscore but no leaderboard leaves myScore null.
        if ((status == 200 || status == 201) && leadersJson != null) {
            for (int i = 0; i < leadersJson.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object; it propagates
                // out of this method, leaving leaders partly filled.
                leaders.add(new LeaderboardScore(leadersJson.getJSONObject(i)));
            }
            if (leaderJson != null) {
                myScore = new LeaderboardScore(leaderJson);
            }
            return true;
        }

        // Returns true on every path that does not throw, whatever the status code.
        return true;
    }
    
    /**
     * Returns user assigned to request controller.
     * <p>
     * If no user is cached yet, the session user is cached and returned.
     * 
     * @return cached {@link User} from this controller or session user 
     * @throws IllegalStateException if cached user is null and session user is also null
     */
    public User getUser() {
        if (user == null) {
            user = super.getSessionUser();
            if(user == null)
                throw new IllegalStateException("No session user assigned");
        }
        return user;
    }
    
    /**
     * Returns leaders list for the app
     * 
     * @return leaders list for the app
     */
    public ArrayList<LeaderboardScore> getLeaders() {
        // Returns the live internal list, which the next response clears and refills in place.
        return leaders;
    }
    
    /**
     * Returns your leader score for the app
     * 
     * @return your leader score for the app
     */
    public LeaderboardScore getMyScore() {
        // Null until a 200 or 201 response with both a leaderboard array and a myscore object
        // arrives.
        return myScore;
    }
    
    /**
     * Requests fetch leaderboard entries.
     * 
     * @param gameMode
     *            the gameMode for fetch
     * @param filter
     *            the filter for fetch
     */
    public void fetchLeaderboard(int gameMode, Leaderboard.FilterType filter) {
        // getUser throws IllegalStateException here when there is no session user, before any
        // request is built.
        User user = getUser();
        App game = getGame();

        // The session context is read at call time and stored in the request.
        Request r = new LeaderboardRequest(getRequestCompletionCallback(), game, user, gameMode, filter, Taldetor.getSession().getSessionContext());
        reset();
        execute(r);
    }
    
    /**
     * Requests fetch leaderboard entries for level.
     * 
     * @param gameMode
     *            the gameMode for fetch
     * @param gameLevel
     *            the gameLevel for fetch
     * @param filter
     *            the filter for fetch
     */
    public void fetchLeaderboardForLevel(int gameMode, int gameLevel, Leaderboard.FilterType filter) {
        User user = getUser();
        App game = getGame();

        Request r = new LevelLeaderboardRequest(getRequestCompletionCallback(), game, user, gameMode, gameLevel, filter, Taldetor.getSession().getSessionContext());
        reset();
        execute(r);
    }
    
    private static class LeaderboardRequest extends Request {
        protected User rUser;
        protected App rApp;
        protected int rAppMode;
        protected Leaderboard.FilterType rFilterType;
        protected String rAppContext;

        @Override
        public String getAction() {
            // The filter's toString() forms the last path segment, e.g. app uid 42 gives
            // /service/leaderboard/42/ followed by that text.
            return String.format("/service/leaderboard/%s/%s", rApp.getUid(), rFilterType.toString());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("app", rApp.toJson());
                requestData.put("user", rUser.toJson());
                requestData.put("app_mode", rAppMode);
                requestData.put("filter_by", rFilterType.toString());
                if (rAppContext != null) {
                    // The context is appended to the uid with no separator, e.g. uid 42 and
                    // context x give 42x; with a null context the uid is sent alone.
                    requestData.put("app_context_id", rApp.getUid() + rAppContext);
                } else {
                    requestData.put("app_context_id", rApp.getUid());
                }
                // Every leaderboard request sends the same fixed limit string; no parameter
                // changes it.
                requestData.put("limit", "0,50");
            } catch (JSONException e) {
                // A JSONException while building the body becomes an unchecked
                // IllegalStateException.
                throw new IllegalStateException("Invalid data");
            }
            
            return requestData;
        }
        
        @Override
        public JSONObject getExt() {
            // Returns a new empty object on each call.
            JSONObject requestData = new JSONObject();
            return requestData;
        }

        public LeaderboardRequest(RequestCompletionCallback requestCompletionCallback,
                App pApp, User pUser, int pAppMode, Leaderboard.FilterType pFilterType, String pAppContext) {

            super(requestCompletionCallback);
            rUser = pUser;
            rApp = pApp;
            rAppMode = pAppMode;
            rFilterType = pFilterType;
            rAppContext = pAppContext;
        }
    }
    
    /**
     * Same as LeaderboardRequest except that the body also carries app_level; the path does not
     * include the level.
     */
    private static class LevelLeaderboardRequest extends Request {
        protected User rUser;
        protected App rApp;
        protected int rAppMode;
        protected int rAppLevel;
        protected Leaderboard.FilterType rFilterType;
        protected String rAppContext;

        @Override
        public String getAction() {
            return String.format("/service/leaderboard/%s/%s", rApp.getUid(), rFilterType.toString());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("app", rApp.toJson());
                requestData.put("user", rUser.toJson());
                requestData.put("app_mode", rAppMode);
                requestData.put("app_level", rAppLevel);
                requestData.put("filter_by", rFilterType.toString());
                if (rAppContext != null) {
                    requestData.put("app_context_id", rApp.getUid() + rAppContext);
                } else {
                    requestData.put("app_context_id", rApp.getUid());
                }
                requestData.put("limit", "0,50");
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid data");
            }
            
            return requestData;
        }
        
        @Override
        public JSONObject getExt() {
            JSONObject requestData = new JSONObject();
            return requestData;
        }

        public LevelLeaderboardRequest(RequestCompletionCallback requestCompletionCallback,
                App pApp, User pUser, int pAppMode, int pAppLevel, Leaderboard.FilterType pFilterType, String pAppContext) {

            super(requestCompletionCallback);
            rUser = pUser;
            rApp = pApp;
            rAppMode = pAppMode;
            rAppLevel = pAppLevel;
            rFilterType = pFilterType;
            rAppContext = pAppContext;
        }
    }
}
