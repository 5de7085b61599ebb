/*
 * Fetches follow counts, follow flags and an app list for another user, and keeps the parsed
 * values for observers to read once the request finishes. loadUserDetails builds a GET request
 * carrying the session user and the other user, clears earlier results through reset, and hands
 * the request to execute. The RequestController base later passes the response to
 * onRequestCompleted. Only a 200 reply updates the fields; any other code just records the status,
 * which isUserAppsSuccess reports.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsController extends RequestController {
	private static final String LOG_TAG = UserDetailsController.class.getSimpleName();
	
	/**
	 * Starts at 300, so isUserAppsSuccess reads false until a response has arrived.
	 */
	private int 		status = HttpStatus.SC_MULTIPLE_CHOICES;
	
	/**
	 * Cached session user, filled on the first getUser call.
	 */
	User				user = null;
	
	private int			following = 0;
	private int			followers = 0;
	
	private boolean		followsYou = false;
	private boolean		youFollow = false;
	private ArrayList<App> apps = new ArrayList<App>();
		
	public UserDetailsController(RequestControllerObserver observer) {
		super(Taldetor.getSession(), observer);		
	}
	
	@Override
	boolean needAuthentication() {
		return true;
	}
	
	
	@Override
	boolean onRequestCompleted(Request request, Response response)	throws Exception {
		L.d(LOG_TAG, "onRequestCompleted() - req:", request, " res:", response);
		
		status = response.getResponseCode();
		// The list is emptied before the status check, so a non-200 reply leaves no apps from an
		// earlier request.
		apps.clear();
						
		if (status == HttpStatus.SC_OK){
			L.d(LOG_TAG,"responseObject:",response.getResponseAsJsonObject().toString(2));
			
			JSONObject json	= response.getResponseAsJsonObject();
			
			// parse follows data
			if (json.has("follows_you")) followsYou = json.getBoolean("follows_you");
			// Each of these keys is optional. An absent key keeps its current value, which is 0 or
			// false after reset.
			if (json.has("you_follow")) youFollow = json.getBoolean("you_follow");
			if (json.has("following")) following = json.getInt("following");
			if (json.has("followers")) followers = json.getInt("followers");
			
			// parse apps
			if (json.has("apps")){
				// getJSONArray throws JSONException if apps is not an array, and
				// onRequestCompleted lets that exception out.
				JSONArray appsJson = json.getJSONArray("apps");
				
				apps.clear();
				for (int i=0; i<appsJson.length(); i++){
					// Every array element must be a JSON object, which App parses through its
					// constructor.
					apps.add(new App(appsJson.getJSONObject(i)));
				}
			}

		}
		
		return true;
	};
		
	public User getUser(){
		// The session user is looked up once and then cached; if the session has none,
		// IllegalStateException is thrown.
		if ( user == null){
			user = super.getSessionUser();
			
			if (user == null){
				throw new IllegalStateException("No session user assigned");
			}
		}
		return user;
	}
	
	public ArrayList<App> getApps() {
		return apps;
	}

	public int getFollowing() {
		return following;
	}
	
	public boolean isFollowsYou() {
		return followsYou;
	}

	public boolean isYouFollow() {
		return youFollow;
	}

	public int getFollowers() {
		return followers;
	}

	public boolean isUserAppsSuccess(){
		return	status == HttpStatus.SC_OK;
	}
	
	
// request
	/**
	 * Sends user details request to get list of Users' apps
	 */
	public void loadUserDetails(User aUser){
		// Throws before any request is built if there is no session user.
		User user				= getUser();
		App app					= Taldetor.getSession().getApp();
		// aUser is sent as the other user. The session app is stored on the request but is not
		// written by getData.
		final UserDetailsRequest r = new UserDetailsRequest(getRequestCompletionCallback(),user,aUser,app);
		
		// Clearing first keeps the getters from showing the previous user's data while this
		// request is in flight.
		reset();
		execute(r);
	}
	
	/**
	 * Zeroes the parsed results, then lets the base class reset its own state; status keeps its
	 * last value.
	 */
	@Override
	void reset(){
		followers = 0;
		following = 0;
		followsYou = false;
		youFollow = false;
		apps.clear();
		
		super.reset();
	}

	/* 
	 * PRIVATE
	 */
	static private class UserDetailsRequest extends Request {
		
		protected User rUser;
		protected App rApp;
		protected User rOtherUser;
		
		@Override
		public String getAction() {
			// The device id is read from the session each time the action is built, not captured
			// in the constructor.
			return String.format("/service/user/%s/details", Taldetor.getSession().getDevice().getDeviceId());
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
				requestData.put("other_user", rOtherUser.toJson());
				
			} catch (JSONException e) {
				// Any JSONException from put or toJson becomes an unchecked IllegalStateException,
				// so callers of getData handle no checked exception.
				throw new IllegalStateException("Invalid device data");
			}
			
			return requestData;
		}
		
		@Override
		public JSONObject getExt() {
			// This request sends no extra parameters, only an empty object.
			JSONObject requestData = new JSONObject();
			
			return requestData;
		}
		
		public UserDetailsRequest(RequestCompletionCallback callback, User pUser, User pOtherUser, App pApp) {
			super(callback);
			
			rUser = pUser;
			rApp = pApp;
			rOtherUser = pOtherUser;
		}
	}
}
