/*
 * Links or unlinks a Facebook account for the session user and refreshes the session user from the
 * server's reply. fbConnect and fbDisconnect each build a POST request from the session user and
 * device, reset the controller, and execute it. onRequestCompleted then records the HTTP status
 * and, in connect, which kind of request finished. On 200, 201 or 202 the reply's user object is
 * loaded into the session user and, for a persistent session, saved under SessionManager.USER_KEY.
 * The four result methods combine status with connect, so observers can tell which operation
 * succeeded or failed.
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

public class UserFBConnectController extends RequestController {
	private static final String TAG = UserFBConnectController.class.getSimpleName()+" - ";
	
	private User			user = null;
	/**
	 * Stays 300 until a response arrives, so none of the result methods report true before then.
	 */
	private int				status = HttpStatus.SC_MULTIPLE_CHOICES;
	/**
	 * True after a connect reply and false after a disconnect reply; it is read together with
	 * status.
	 */
	private boolean 		connect = false;
	
	public UserFBConnectController(RequestControllerObserver observer) {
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
		
		// The request type, not the reply, decides what status means. For example, a 205 after
		// UserFbDisconnectRequest makes isDisconnectFail true.
		if (request instanceof UserFbDisconnectRequest)
			connect = false;
		
		if (request instanceof UserFbConnectRequest)
			connect = true;
			
		switch (responseCode){
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
				// getJSONObject throws if a 2xx reply has no user object, and that exception
				// leaves onRequestCompleted.
				JSONObject userJson = responseObject.getJSONObject("user");
				// The session user is updated in place from the reply.
				Taldetor.getSession().getUser().init(userJson);
				
				// Saving only for persistent sessions keeps the stored copy in step with the
				// updated in-memory user.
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
	 * Only 200 counts as success here. A 201 or 202 still updates the user above, but leaves both
	 * success methods false.
	 */
	public boolean isConnectSuccess() {
		return status == HttpStatus.SC_OK && connect;
	}
	
	/**
	 * 205 is the only failure code checked; any other code besides 200 makes all four methods
	 * false.
	 */
	public boolean isConnectFail() {
		return status == HttpStatus.SC_RESET_CONTENT && connect;
	}
	
	public boolean isDisconnectSuccess() {
		return status == HttpStatus.SC_OK && !connect;
	}
	
	public boolean isDisconnectFail() {
		return status == HttpStatus.SC_RESET_CONTENT && !connect;
	}
	
// Request
	public void fbConnect(String fbId, String fbName, String fbEmail, String fbProfileUrl, String fbToken){
		Device device = Taldetor.getSession().getDevice();
		// Throws IllegalStateException before any request is built if there is no session user.
		User u = getUser();
		UserFbConnectRequest r = new UserFbConnectRequest(
														getRequestCompletionCallback(), 
														fbId,
														fbName, 
														fbEmail, 
														fbProfileUrl, 
														fbToken, 
														u, 
														device);
		// Reset runs after the request is built and before it is sent, so earlier state does not
		// carry into this call.
		reset();
		execute(r);
	}
	public void fbDisconnect(){
		Device device = Taldetor.getSession().getDevice();
		User u = getUser();
		UserFbDisconnectRequest r = new UserFbDisconnectRequest(
														getRequestCompletionCallback(), 
														u, 
														device);
		reset();
		execute(r);
	}
	
	/* 
	 * PRIVATE
	 */
	static private class UserFbConnectRequest extends Request {
		
		protected Device rDevice;
		protected User rUser;
		
		protected String rFbId;
		protected String rFbName;
		protected String rFbEmail;
		protected String rFbProfileUrl;
		protected String rFbToken;
		
		@Override
		public String getAction() {
			// The device id captured at construction fills the path and is repeated by getExt as
			// device_id.
			return String.format("/service/user/%s/updatefbconnection", rDevice.getDeviceId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.POST;
		}
		
		@Override
		public JSONObject getData() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// JSONObject.put removes the key when the value is null, so a missing Facebook
				// field is left out of the body rather than sent as null.
				jsonobject.put("fb_email", rFbEmail);
				jsonobject.put("fb_name", rFbName);
				jsonobject.put("fb_id", rFbId);
				jsonobject.put("fb_token", rFbToken);
				jsonobject.put("fb_profile_url", rFbProfileUrl);
				jsonobject.put("user", rUser.toJson());
			} catch (JSONException e) {
				// A JSONException, for example from rUser.toJson, is rethrown unchecked.
				throw new IllegalStateException("Invalid device data");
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
		
		public UserFbConnectRequest(RequestCompletionCallback callback, 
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
	
	static private class UserFbDisconnectRequest extends Request {
		
		protected Device rDevice;
		protected User rUser;
		
		@Override
		public String getAction() {
			// Same device-based path scheme as the connect request, with a different action
			// segment.
			return String.format("/service/user/%s/removefbconnection", rDevice.getDeviceId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.POST;
		}
		
		@Override
		public JSONObject getData() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// Only the session user is sent; no Facebook fields are needed to unlink.
				jsonobject.put("user", rUser.toJson());
			} catch (JSONException e) {
				throw new IllegalStateException("Invalid device data");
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
		
		public UserFbDisconnectRequest(RequestCompletionCallback callback, 
										User pUser, Device pDevice) {
			super(callback);
			
			rDevice = pDevice;
			rUser = pUser;
		}
	}
}
