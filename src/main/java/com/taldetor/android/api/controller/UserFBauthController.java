/*
 * Signs the session user in with Facebook credentials and copies the user the server returns into
 * the session. fbAuth builds a POST request from the Facebook fields, the session user and the
 * device, then resets the controller and executes it. onRequestCompleted stores the HTTP status. A
 * 200, 201 or 202 reply carries a user object that is loaded into the session user and, for a
 * persistent session, saved under SessionManager.USER_KEY. The result methods map those codes,
 * plus 203, to outcomes for the observer.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.Device;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;
import com.taldetor.android.util.JsonPersister;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFBauthController extends RequestController {
	private static final String TAG = UserFBauthController.class.getSimpleName()+" - ";
	
	private User		user = null;
	/**
	 * Stays 300 until a reply arrives, so every result method reads false before then.
	 */
	private int			status = HttpStatus.SC_MULTIPLE_CHOICES;
	
	public UserFBauthController(RequestControllerObserver observer) {
		super(Taldetor.getSession(), observer);		
	}
	
	@Override
	boolean needAuthentication() {
		return true;
	}

	@Override
	boolean onRequestCompleted(Request request, Response response)	throws Exception {
		L.d(TAG, "onRequestCompleted() - req:", request, " res:", response);
		
		int responseCode = response.getResponseCode();
		JSONObject responseObject = response.getResponseAsJsonObject();
				
		status = responseCode;
		
		switch (responseCode){
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				// getJSONObject throws when a 2xx reply lacks a user object, and the exception
				// leaves onRequestCompleted.
				JSONObject userJson = responseObject.getJSONObject("user");
				Taldetor.getSession().getUser().init(userJson);
				
				// The saved copy is written only for persistent sessions, right after the
				// in-memory user changes.
				if (Taldetor.getSession().isUsingPersistentSession()) {
					new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(),
							 SessionManager.USER_KEY,  Taldetor.getSession().getUser().toJson());
				}
				break;
		}
		
		return true;
	};

	public User getUser(){
		if ( user == null){
			user = super.getSessionUser();
			
			if (user == null){
				throw new IllegalStateException("No session user assigned");
			}
		}
		return user;
	}

	/**
	 * True for exactly the three codes that updated the session user; the next three methods tell
	 * them apart.
	 */
	public boolean isFbAuthSuccess() {
		return 	status == HttpStatus.SC_OK || 
				status == HttpStatus.SC_CREATED || 
				status == HttpStatus.SC_ACCEPTED;
	}
	
	public boolean isFbAuthSuccessTaldetorUserExists() {
		return 	status == HttpStatus.SC_OK;
	}
	
	public boolean isFbAuthSuccessFbUserExists() {
		return 	status == HttpStatus.SC_CREATED;
	}
	
	public boolean isFbAuthSuccessNewUserCreated() {
		return 	status == HttpStatus.SC_ACCEPTED;
	}
	
	/**
	 * 203 is outside the switch above, so this outcome leaves the session user unchanged.
	 */
	public boolean isFbAuthFailNoUser() {
		return 	status == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION;
	}
	
// Request
	public void fbAuth(String fbId, String fbName, String fbEmail, String fbProfileUrl, String fbToken){
		Device device = Taldetor.getSession().getDevice();
		// Throws IllegalStateException before any request is built if there is no session user.
		User u = getUser();
		UserFbAuthRequest r = new UserFbAuthRequest(
														getRequestCompletionCallback(), 
														fbId,
														fbName, 
														fbEmail, 
														fbProfileUrl, 
														fbToken, 
														u, 
														device);
		// Reset runs after the request is built and before it is sent.
		reset();
		execute(r);
	}
	
	/* 
	 * PRIVATE
	 */
	static private class UserFbAuthRequest extends Request {
		
		protected Device rDevice;
		protected User rUser;
		
		protected String rFbId;
		protected String rFbName;
		protected String rFbEmail;
		protected String rFbProfileUrl;
		protected String rFbToken;
		
		@Override
		public String getAction() {
			// The path embeds the device id captured when the request was built.
			return String.format("/service/user/%s/fbauth", rDevice.getDeviceId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.POST;
		}
		
		@Override
		public JSONObject getData() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// A null value makes put drop the key, so absent Facebook fields are omitted from
				// the body.
				jsonobject.put("fb_email", rFbEmail);
				jsonobject.put("fb_name", rFbName);
				jsonobject.put("fb_id", rFbId);
				jsonobject.put("fb_token", rFbToken);
				jsonobject.put("fb_profile_url", rFbProfileUrl);
				jsonobject.put("user", rUser.toJson());
			} catch (JSONException e) {
				// JSONException from put or toJson becomes an unchecked IllegalStateException.
				throw new IllegalStateException("Invalid device data");
			}
			
			return jsonobject;
		}
		
		@Override
		public JSONObject getExt() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// Repeats the device id from the path as a device_id extra parameter.
				jsonobject.put("device_id", rDevice.getDeviceId());
			} catch (JSONException e) {
				throw new IllegalStateException("Invalid device data");
			}
			
			return jsonobject;
		}
		
		public UserFbAuthRequest(RequestCompletionCallback callback, 
									String pFbId, String pFbName, String pFbEmail,
									String pFbProfileUrl, String pFbToken, 
									User pUser, Device pDevice) {
			super(callback);
			
			rDevice = pDevice;
			rUser = pUser;
			rFbId = pFbId;
			rFbName = pFbName;
			rFbEmail = pFbEmail;
			rFbProfileUrl = pFbProfileUrl;
			rFbToken = pFbToken;
		}
	}
	
}
