package com.taldetor.android.api.controller;

import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowshipRequestController extends RequestController {
    private static final String LOG_TAG = FollowshipRequestController.class.getSimpleName();

    User user = null;
    private int status = 300;
        
    /**
     * Creates a controller bound to the given session.
     */
    public FollowshipRequestController(Taldetor session, RequestControllerObserver requestControllerObserver) {
        super(session, requestControllerObserver);
    }
    
    @Override
    boolean needAuthentication() {
        return true;
    }

    @Override
    boolean onRequestCompleted(Request request, Response response) throws Exception {
        status = response.getResponseCode();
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
     * Returns true if request passed.
     * 
     * @return true if request passed
     */
    public boolean isRequestSuccess() {
        return status == 200;
    }
    
    /**
     * Returns true if the request was not permitted
     * 
     * @return true if the request was not permitted
     */
    public boolean isRequestFailNotPermitted() {
        return status == 201;
    }

    /**
     * Returns true if fail - user cant be friend of the self
     * 
     * @return true if fail - user cant be friend of the self
     */
    public boolean isRequestFailCannotAddSelf() {
        return status == 202;
    }
    
    /**
     * Returns true if fail - user already friends with other user
     * 
     * @return true if fail - user already friends with other user
     */
    public boolean isRequestFailAlreadyFriend() {
        return status == 203;
    }
    
    /**
     * Request to follow other user.
     * 
     * @param otherUser the user to follow
     */
    public void follow(User otherUser) {
        User user = getUser();

        Request r = new FollowUserRequest(getRequestCompletionCallback(), user, otherUser);
        reset();
        execute(r);
    }
    
    /**
     * Request to unfollow other user.
     * 
     * @param otherUser the user to unfollow
     */
    public void unfollow(User otherUser) {
        User user = getUser();

        Request r = new UnfollowUserRequest(getRequestCompletionCallback(), user, otherUser);
        reset();
        execute(r);
    }
    
    private static class FollowUserRequest extends Request {
        protected User rUser;
        protected User rOtherUser;

        @Override
        public String getAction() {
            return String.format("/service/friend/%s/follow", rUser.getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("user", rUser.toJson());
                requestData.put("user2", rOtherUser.toJson());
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

        public FollowUserRequest(RequestCompletionCallback requestCompletionCallback,
                User pUser, User pOtherUser) {
            super(requestCompletionCallback);
            rUser = pUser;
            rOtherUser = pOtherUser;
        }
    }
    
    private static class UnfollowUserRequest extends Request {
        protected User rUser;
        protected User rOtherUser;

        @Override
        public String getAction() {
            return String.format("/service/user/%s/unfollow", rUser.getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject requestData = new JSONObject();
            
            try {
                requestData.put("user", rUser.toJson());
                requestData.put("user2", rOtherUser.toJson());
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

        public UnfollowUserRequest(RequestCompletionCallback requestCompletionCallback,
                User pUser, User pOtherUser) {
            super(requestCompletionCallback);
            rUser = pUser;
            rOtherUser = pOtherUser;
        }
    }
}
