package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindUserController extends RequestController {
    private static final String LOG_TAG = FindUserController.class.getSimpleName();

    private User user = null;
    private ArrayList<User> friends = new ArrayList<User>();
    private int status = 300;
        
    /**
     * Creates a controller bound to the current session.
     */
    public FindUserController(RequestControllerObserver requestControllerObserver) {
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
        friends.clear();

        if (status == 200) {
            L.d(LOG_TAG, "responseObject:", response.getResponseAsJsonObject().toString(2));
            JSONObject json = response.getResponseAsJsonObject();

            if (json.has("users")) {
                JSONArray usersJson = json.getJSONArray("users");
                
                for (int i = 0; i < usersJson.length(); i++) {
                    friends.add(new User(usersJson.getJSONObject(i)));
                }
                
                return true;
            }
        }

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
     * Returns true if find user request passed.
     * 
     * @return true if find user request passed
     */
    public boolean isFindUserSuccess(){
        return status == 200;
    }
    
    /**
     * Returns true if too many results
     * 
     * @return true if  too many results
     */
    public boolean isFindUserFailTooManyResults() {
        return status == 201;
    }
    
    /**
     * Returns the users found by the last request
     * 
     * @return the users found by the last request
     */
    public ArrayList<User> getFriends() {
        return friends;
    }
    
    /**
     * Requests fetch for users matching query.
     * 
     * @param query
     *            the fetching query
     */
    public void fetchUser(String query) {
        User user = getUser();

        Request r = new FetchFriendsRequest(getRequestCompletionCallback(), user, query);
        reset();
        execute(r);
    }
    
    /**
     * Requests users matching fbIds list.
     * 
     * @param fbIds
     *            the facebook ids to look up
     * @param excludeFollowings
     *            whether users already followed are excluded
     */
    public void findUsersByFbIds(ArrayList<String> fbIds, boolean excludeFollowings) {
        User user = getUser();

        Request r = new FindUserByFbidsRequest(getRequestCompletionCallback(), user, fbIds, excludeFollowings);
        reset();
        execute(r);
    }
    
    private static class FetchFriendsRequest extends Request {
        protected User rUser;
        protected String rQuery;

        @Override
        public String getAction() {
            return String.format("/service/user/%s/find", rUser.getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("user", rUser.toJson());
                requestData.put("query", rQuery);
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
            
            return requestData;
        }
        
        @Override
        public JSONObject getExt() {
            JSONObject requestData = new JSONObject();
            return requestData;
        }

        public FetchFriendsRequest(RequestCompletionCallback requestCompletionCallback,
                User pUser, String pQuery) {
            super(requestCompletionCallback);
            rUser = pUser;
            rQuery = pQuery;
        }
    }
    
    private static class FindUserByFbidsRequest extends Request {
        protected User rUser;
        protected List<String> rFbIds;
        protected boolean rExcludeFollowings;

        @Override
        public String getAction() {
            return String.format("/service/user/%s/findbyfbid", rUser.getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("user", rUser.toJson());
                
                requestData.put("exclude_followings", rExcludeFollowings);
                
                JSONArray fbIds = new JSONArray();
                for (int i = 0; i < rFbIds.size(); i++) {
                    fbIds.put(rFbIds.get(i));
                }
                requestData.put("fb_ids", fbIds);
                
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
            
            return requestData;
        }
        
        @Override
        public JSONObject getExt() {
            JSONObject requestData = new JSONObject();
            return requestData;
        }

        public FindUserByFbidsRequest(RequestCompletionCallback requestCompletionCallback,
                User pUser, List<String> pFbIds, boolean pExcludeFollowings) {
         
            super(requestCompletionCallback);
            rUser = pUser;
            rFbIds = pFbIds;
            rExcludeFollowings = pExcludeFollowings;
        }
    }
}
