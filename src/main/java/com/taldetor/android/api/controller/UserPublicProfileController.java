/*
 * Requests another user's details by numeric id from the device-based details path.
 * loadUserProfile builds a GET request from the session device and the id, then resets the
 * controller and executes it. onRequestCompleted only logs the reply and stores nothing, so this
 * controller exposes no parsed result.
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

public class UserPublicProfileController extends RequestController {
	private static final String TAG = UserPublicProfileController.class.getSimpleName()+" - ";
	
	/**
	 * Filled by getUser on first call; loadUserProfile does not read it.
	 */
	User				user = null;
	
	public UserPublicProfileController(RequestControllerObserver observer) {
		super(Taldetor.getSession(), observer);		
	}
	
	@Override
	boolean needAuthentication() {
		return true;
	}

	@Override
	boolean onRequestCompleted(Request request, Response response)	throws Exception {
		L.d(TAG, "onRequestCompleted() - req:", request, " res:", response);
		
		return true;
	};

	public User getUser(){
		// Cached after the first lookup; if the session has no user, IllegalStateException is
		// thrown.
		if ( user == null){
			user = super.getSessionUser();
			
			if (user == null){
				throw new IllegalStateException("No session user assigned");
			}
		}
		return user;
	}
	
// Request
	public void loadUserProfile(int userId){
		Device device = Taldetor.getSession().getDevice();
		// The device id fills the path and getExt() repeats it as "device_id". The user asked about
		// is sent as "other_user".
		UserProfileRequest r = new UserProfileRequest(
				getRequestCompletionCallback(), 
				device, userId);
		// Reset runs after the request is built and before execute sends it.
		reset();
		execute(r);
	}
	
	/* 
	 * PRIVATE
	 */
	static private class UserProfileRequest extends Request {
		
		protected Device rDevice;
		protected int rUserId;

		@Override
		public String getAction() {
			return String.format("/service/user/%s/details", rDevice.getDeviceId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.GET;
		}

		@Override
		public JSONObject getData() {
			JSONObject jsonobject = new JSONObject();
			try {
				// Only the id is sent for the other user. For example, userId 42 gives
				// {"other_user":{"id":42}}.
				jsonobject.put("other_user", new JSONObject().put("id", rUserId));
			} catch (JSONException e) {
				// The checked JSONException is rethrown as an unchecked IllegalStateException.
				throw new IllegalStateException("Invalid user data");
			}
			return jsonobject;
		}

		@Override
		public JSONObject getExt() {
			JSONObject jsonobject = new JSONObject();			
			try {
				jsonobject.put("device_id", rDevice.getDeviceId());
			} catch (JSONException e) {
				throw new IllegalStateException("Invalid device data");
			}			
			return jsonobject;
		}
		
		public UserProfileRequest(RequestCompletionCallback callback,
									Device pDevice, int pUserId) {
			super(callback);
			
			rDevice = pDevice;
			// The id is a primitive int, so it always has a value, and 0 is sent as it is.
			rUserId = pUserId;
		}
	}
}
