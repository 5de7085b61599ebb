/*
 * Submits one score for the session's app and user as a POST request and reports the outcome
 * through the HTTP status. submitScore builds a ScoreRequest from the cached user, the session's
 * app and the session context, clears earlier results with reset, then hands the request to
 * execute. onRequestCompleted records the status code and any returned score, which the isScore
 * checks and getScore then read. A submission's results are visible only after its response has
 * been handled.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreController extends RequestController {
    private static final String LOG_TAG = ScoreController.class.getSimpleName();
    
    private User user = null; 
    /**
     * 300 means no answer yet: it matches none of 200, 201 or 202, so every outcome check reads
     * false until a response arrives.
     */
    private int status = 300;
    private Score score = null;
    
    public ScoreController(RequestControllerObserver aObserver) {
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
        
        // The status is stored before the body is parsed, so the outcome checks reflect this
        // response even if a later step throws.
        status = aResponse.getResponseCode();
        
        JSONObject res = aResponse.getResponseAsJsonObject();
        
        // Without a score key the field keeps its value, which is null after the reset in
        // submitScore.
        if (res.has("score")) {
            JSONObject json = res.getJSONObject("score");
            score = new Score(json);
        }
        
        return true;
    }
    
    /*
     * Accessors
     */
    
    public User getUser() {
        // The session user is looked up once and cached, so later calls return the same object
        // even if the session's user changes; with no session user this throws
        // IllegalStateException.
        if (user == null) {
            user = super.getSessionUser();
            
            if (user == null) {
                throw new IllegalStateException("No session user assigned");
            }
        }
        
        return user;
    }
    
    public Score getScore() {
        return score;
    }
    
    /*
     * User methods
     */
    
    public boolean isScoreSubmitSuccess() {
    	// Both 200 and 201 count as accepted: a 201 reply makes this and isScoreHighScore true,
    	// while 202 makes both false.
    	return status == 200 || status == 201;
    }
    
    public boolean isScoreHighScore() {
    	return status == 201;
    }
    
    public boolean isScoreSubmitFailBadScore() {
    	return status == 202;
    }
    
    @Override
    void reset() {
        // Restores the no-answer status and drops the last score so a new submission cannot report
        // the previous result.
        status = 300;
        score = null;
        
        super.reset();
    }
    
    public void submitScore(Score score) {
        
        User user = getUser();
        App app = getGame();
                
        // getUser runs before reset and execute, so a missing session user aborts the submission
        // before any state is cleared or anything is sent.
        ScoreRequest req = new ScoreRequest(getRequestCompletionCallback(), app, user, score, Taldetor.getSession().getSessionContext());
        
        reset();
        execute(req);
    }
        
    /*
     * Inner classes
     */

    private static class ScoreRequest extends Request {
    
        protected User rUser;
        protected App rApp;
        protected Score rScore;
        protected String rAppContext;
    
        public ScoreRequest(RequestCompletionCallback aCompletionCallback, App aApp, User aUser, Score aScore, String aAppContext) {
            super(aCompletionCallback);
            rUser = aUser;
            rApp = aApp;
            rScore = aScore;
            rAppContext = aAppContext;
        }
        
        @Override
        public String getAction() {
            return String.format("/service/score/%s/submit", rApp.getUid());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject data = new JSONObject();

            try {
                data.put("app", rApp.toJson());
                data.put("user", rUser.toJson());
                data.put("score", rScore.toJson());
                
                if (rAppContext != null) {
                    // The context is appended to the app uid with no separator, so uid 42 with
                    // context x gives 42x; without a context the bare uid is sent.
                    data.put("app_context_id", rApp.getUid() + rAppContext);
                } else {
                    data.put("app_context_id", rApp.getUid());
                }

            } catch (JSONException e) {
                // Any JSONException while building the body surfaces as IllegalStateException, so
                // no partially built body is returned.
                throw new IllegalStateException("Invalid device data");
            }

            return data;
        }
        
        @Override
        public JSONObject getExt() {
            // No extension fields are sent with a score submission.
            JSONObject data = new JSONObject();
            
            return data;
        }
    }
}
