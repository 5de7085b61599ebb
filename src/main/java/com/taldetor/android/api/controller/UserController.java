/*
 * Loads the user record for this device with a GET request keyed by the session's device id.
 * loadUser resets the controller and executes a UserRequest. onRequestCompleted only logs the
 * reply, so the user returned by getUser is taken from the session, not from this response.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.Device;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends RequestController {
    private static final String TAG = UserController.class.getSimpleName() + " - ";
    
    /**
     * Package-visible cache set by the first getUser call.
     */
    User user = null; 
    
    public UserController(RequestControllerObserver aObserver) {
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
        L.d(TAG, "onRequestCompleted() - req:", aRequest, " res:", aResponse);
        // The response body is neither parsed nor stored here.
        return true;
    }
    
    /*
     * Accessors
     */
    
    public User getUser() {
        // Looked up once and cached; throws IllegalStateException when no session user exists.
        if (user == null) {
            user = super.getSessionUser();
            
            if (user == null) {
                throw new IllegalStateException("No session user assigned");
            }
        }
        
        return user;
    }
    
    /*
     * User methods
     */
    
    public void loadUser() {
        // The device comes from the current session, so loadUser works only after init has
        // installed one.
        UserRequest req = new UserRequest(getRequestCompletionCallback(), Taldetor.getSession().getDevice());
        
        reset();
        execute(req);
    }
    
    /*
     * Inner classes
     */

    private static class UserRequest extends Request {
    
        protected Device rDevice;
    
        public UserRequest(RequestCompletionCallback aCompletionCallback, Device aDevice) {
            super(aCompletionCallback);
            rDevice = aDevice; 
        }
        
        @Override
        public String getAction() {
            // The device id appears both in the path and in the ext data built by getExt.
            return String.format("/service/user/%s", rDevice.getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }
        
        @Override
        public JSONObject getExt() {
            JSONObject data = new JSONObject();
            
            try {
                data.put("device_id", rDevice.getDeviceId());
                
            } catch (JSONException e) {
                // A JSON error while building the ext data surfaces as IllegalStateException.
                throw new IllegalStateException("Invalid device data");
            }
            
            return data;
        }
    }
    
}
