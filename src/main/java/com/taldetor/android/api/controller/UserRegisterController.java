/*
 * Registers an email and password for the session user and maps the server's status code to
 * specific validation outcomes. registerUser builds a POST request with both password entries, the
 * email, the session user and the device, then resets the controller and executes it.
 * onRequestCompleted stores the status. On 200 or 204, the reply's user object is loaded into the
 * session user and, for a persistent session, saved under SessionManager.USER_KEY. Each result
 * method tests for a single status code, so at most one of the failure checks is true at a time.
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

public class UserRegisterController extends RequestController {
	private static final String TAG = UserRegisterController.class.getSimpleName()+" - ";
	
	private User		user = null;
	/**
	 * Starts at 300, which matches none of the result methods, so all of them read false before a
	 * reply.
	 */
	private int			status = HttpStatus.SC_MULTIPLE_CHOICES;
	
	public UserRegisterController(RequestControllerObserver observer) {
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
			// 204 is handled like 200, so a 204 reply must still carry a user object or
			// getJSONObject throws.
			case HttpStatus.SC_NO_CONTENT:
				// get user and set it
				JSONObject userJson = responseObject.getJSONObject("user");
				Taldetor.getSession().getUser().init(userJson);
				
				// The updated user is saved only for persistent sessions.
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
	 * Matches exactly the two codes that updated the session user.
	 */
	public boolean isAccepted(){
		return 	status == HttpStatus.SC_OK || 
				status == HttpStatus.SC_NO_CONTENT;

	}
	/**
	 * Each validation problem arrives as its own 2xx code. For example, a 206 reply makes only
	 * isRegisterFailEmailAlreadyExist true.
	 */
	public boolean isPasswordsMatchInvalid() {
		return 	status == HttpStatus.SC_CREATED;
	}
	
	public boolean isPasswordLengthInvalid() {
		return 	status == HttpStatus.SC_ACCEPTED;
	}
	
	public boolean isEmailFormatInvalid() {
		return 	status == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION;
	}
	
	public boolean isProblemWithUser() {
		return 	status == HttpStatus.SC_RESET_CONTENT;
	}
	
	public boolean isRegisterFailEmailAlreadyExist() {
		return 	status == HttpStatus.SC_PARTIAL_CONTENT;
	}
	
// Request
	public void registerUser(String password, String confirmPassword, String email){
		Device device = Taldetor.getSession().getDevice();
		// Throws IllegalStateException before any request is built if there is no session user.
		User u = getUser();
		UserRegisterRequest r = new UserRegisterRequest(
														getRequestCompletionCallback(), 
														password, 
														confirmPassword, 
														email, 
														u, 
														device);
		// Reset runs after the request is built and before execute sends it.
		reset();
		execute(r);
	}
	
	/* 
	 * PRIVATE
	 */
	static private class UserRegisterRequest extends Request {
		
		protected Device rDevice;
		protected String rPassword;
		protected String rConfirmPassword;
		protected String rEmail;
		protected User rUser;

		@Override
		public String getAction() {
			return String.format("/service/user/%s/register", rDevice.getDeviceId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.POST;
		}
		
		@Override
		public JSONObject getData() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// This class does not compare the two entries or check their length; the outcome
				// comes back only as a status code.
				jsonobject.put("password", rPassword);
				jsonobject.put("password_confirm", rConfirmPassword);
				jsonobject.put("email", rEmail);
				jsonobject.put("user", rUser.toJson());
			} catch (JSONException e) {
				// A JSONException from put or toJson becomes an unchecked IllegalStateException.
				throw new IllegalStateException("Invalid device data");
			}
			
			return jsonobject;
		}
		
		@Override
		public JSONObject getExt() {
			JSONObject jsonobject = new JSONObject();
			
			try {
				// Repeats the path's device id as the device_id extra parameter.
				jsonobject.put("device_id", rDevice.getDeviceId());
			} catch (JSONException e) {
				throw new IllegalStateException("Invalid device data");
			}
			
			return jsonobject;
		}
		
		public UserRegisterRequest(RequestCompletionCallback callback, String pPassword,
									String pConfirmPassword, String pEmail,
									 User pUser, Device pDevice) {
			super(callback);
			
			rDevice = pDevice;
			rPassword = pPassword;
			rConfirmPassword = pConfirmPassword;
			rEmail = pEmail;
			rUser = pUser;

		}
	}
}
