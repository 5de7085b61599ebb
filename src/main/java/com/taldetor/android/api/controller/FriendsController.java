package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsController extends RequestController {
    private static final String LOG_TAG = FriendsController.class.getSimpleName();

    User user = null;
    private ArrayList<User> following = new ArrayList<User>();
    private ArrayList<User> followers = new ArrayList<User>();
    private int status = 300;
        
    /**
     * Creates a controller bound to the current session.
     */
    public FriendsController(RequestControllerObserver requestControllerObserver) {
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

        following.clear();
        followers.clear();
        
        if (status == 200) {
            L.d(LOG_TAG, "responseObject:", response.getResponseAsJsonObject().toString(2));
            JSONObject json = response.getResponseAsJsonObject();

            if (json.has("following")) {
                JSONArray usersJson = json.getJSONArray("following");
                
                following.clear();
                for (int i = 0; i < usersJson.length(); i++) {
                    following.add(new User(usersJson.getJSONObject(i)));
                }
            }
            
            if (json.has("followers")) {
                JSONArray usersJson = json.getJSONArray("followers");
                
                followers.clear();
                for (int i = 0; i < usersJson.length(); i++) {
                    followers.add(new User(usersJson.getJSONObject(i)));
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
     * Returns true if list friends request passed.
     * 
     * @return true if list friends request passed
     */
    public boolean isListFriendsSuccess(){
        return status == 200;
    }
    
    /**
     * Returns list of followings for the user
     * 
     * @return list of followings for the user
     */
    public ArrayList<User> getFollowings() {
        return following;
    }
    
    /**
     * Returns  list of followers for the user
     * 
     * @return  list of followers for the user
     */
    public ArrayList<User> getFollowers() {
        return followers;
    }
    
    
    /**
     * Requests the followings and followers of the user.
     */
    public void listFriends() {
        User user = getUser();
        App app = Taldetor.getSession().getApp();
        
        Request r = new FriendsRequest(getRequestCompletionCallback(), user, app);
        reset();
        execute(r);
    }
    
    private static class FriendsRequest extends Request {
        protected User rUser;
        protected App rApp;

        @Override
        public String getAction() {
            return String.format("/service/friend/%s/list", rApp.getUid());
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

        public FriendsRequest(RequestCompletionCallback requestCompletionCallback,
                User pUser, App pApp) {
            super(requestCompletionCallback);
            rUser = pUser;
            rApp = pApp;
        }
    }
}
