/*
 * Sends changes to the session user's login name, email, password, display name and avatar URL as
 * POST requests, and uploads an avatar image over a separate multipart path. Each update method
 * builds one of the nested request types from the session device and the user returned by
 * getUser(), then calls reset() and execute(). The reply comes back through onRequestCompleted,
 * which stores the HTTP code in status for the is* predicates to test. When the reply carries a
 * "user" object, that method refreshes the session user from it and, with a persistent session,
 * writes it to storage under SessionManager.USER_KEY. The avatar upload runs on its own thread and
 * feeds a response built with code 211 into the same method on the UI thread.
 */
package com.taldetor.android.api.controller;

import android.app.Activity;

import com.taldetor.android.L;
import com.taldetor.android.api.model.Device;
import com.taldetor.android.api.model.ImageType;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;
import com.taldetor.android.net.HttpMultipartRequest;
import com.taldetor.android.util.JsonPersister;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one status and one suggestion list per instance, so each handled reply overwrites what the
 * previous request left.
 */
public class UserUpdateRequestController extends RequestController {

    /**
     * Prefix for log lines written through L.d, giving "UserUpdateRequestController - ".
     */
    private static final String TAG = UserUpdateRequestController.class.getSimpleName() + " - ";
    private User user = null;
    /**
     * Last reply code; the starting value 300 matches none of the is* predicates, so all of them
     * return false until a reply is handled.
     */
    private int status = 300;

    /**
     * Login names offered by the server; emptied at the start of each login update reply and each
     * 211 reply.
     */
    ArrayList<String> suggestedLogins = new ArrayList<String>();

    public UserUpdateRequestController(Taldetor session, RequestControllerObserver requestControllerObserver) {
        super(session, requestControllerObserver);
    }

    /**
     * Codes group by field: 200 to 202 login name, 220 to 223 email, 230 to 234 password, 240 and
     * 241 name, 250 and 251 avatar URL, with the lowest of each range meaning success. For
     * example, a reply with code 202 makes isLoginnameUpdateFailNotUnique true and every other
     * predicate false.
     */
    public boolean isLoginnameUpdateSuccess() {
        return status == 200;
    }

    public boolean isLoginnameUpdateFailNotRegistered() {
        return status == 201;
    }

    public boolean isLoginnameUpdateFailNotUnique() {
        return status == 202;
    }

    public boolean isEmailUpdateSuccess() {
        return status == 220;
    }

    public boolean isEmailUpdateFailNotUnique() {
        return status == 222;
    }

    public boolean isEmailUpdateFailNotRegistered() {
        return status == 221;
    }

    public boolean isEmailUpdateFailPasswordNotMatch() {
        return status == 223;
    }

    public boolean isPasswordChangeSuccess() {
        return status == 230;
    }

    public boolean isPasswordChangeFailNotRegistered() {
        return status == 231;
    }

    public boolean isPasswordChangeFailFormatNotValid() {
        return status == 232;
    }

    public boolean isPasswordChangeFailNewAndConfirmNotMatch() {
        return status == 233;
    }

    public boolean isPasswordChangeFailCurrentPasswordWrong() {
        return status == 234;
    }

    public boolean isNameUpdateSuccess() {
        return status == 240;
    }

    public boolean isNameUpdateFailNotRegistered() {
        return status == 241;
    }

    public boolean isAvatarUrlUpdateSuccess() {
        return status == 250;
    }

    public boolean isAvatarUrlUpdateFailNotRegistered() {
        return status == 251;
    }

    /**
     * Returns the field itself, not a copy, so its contents change when the next login update or
     * 211 reply is handled.
     */
    public ArrayList<String> getSuggestedLogins() {
        return suggestedLogins;
    }

    /**
     * Returns true for every request this controller sends.
     */
    @Override
    boolean needAuthentication() {
        return true;
    }

    /**
     * Records the reply code, then chooses a branch by request type. Email, name and avatar URL
     * replies always refresh the user, login replies refresh it only on code 200 and also collect
     * suggestions, and any request that is not a login update with code 211 refreshes it too.
     * Every return gives true; a reply missing "user" where one is read makes getJSONObject throw,
     * and that exception leaves this method.
     */
    @Override
    boolean onRequestCompleted(Request pRequest, Response pResponse) throws Exception {
        L.d(TAG, "onRequestCompleted() - req:", pRequest, " res:", pResponse);
        int responseCode = pResponse.getResponseCode();
        JSONObject responseJson = pResponse.getResponseAsJsonObject();
        // Stored before any parsing, so the is* predicates reflect this reply even if a later step
        // throws.
        status = responseCode;
        if (pRequest instanceof UserEmailUpdateRequest) {
            // this is a simple email set, so retrieve user json
            final JSONObject userJson = responseJson.getJSONObject("user");
            // Updates the session's existing User object through init instead of replacing it.
            Taldetor.getSession().getUser().init(userJson);
            // Only a persistent session writes the refreshed user JSON to storage; otherwise the
            // change is held in memory only.
            if (Taldetor.getSession().isUsingPersistentSession()) {
                new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(), SessionManager.USER_KEY, Taldetor.getSession()
                        .getUser().toJson());
            }
        }
        if (pRequest instanceof UserNameUpdateRequest) {
            // this is a simple name set, so retrieve user json
            final JSONObject userJson = responseJson.getJSONObject("user");
            Taldetor.getSession().getUser().init(userJson);
            if (Taldetor.getSession().isUsingPersistentSession()) {
                new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(), SessionManager.USER_KEY, Taldetor.getSession()
                        .getUser().toJson());
            }
        }
        if (pRequest instanceof UserAvatarUrlUpdateRequest) {
            // this is a simple avatar url set, so retrieve user json
            final JSONObject userJson = responseJson.getJSONObject("user");
            Taldetor.getSession().getUser().init(userJson);
            if (Taldetor.getSession().isUsingPersistentSession()) {
                new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(), SessionManager.USER_KEY, Taldetor.getSession()
                        .getUser().toJson());
            }
        }
        // Codes 201 and 202 leave the session user as it was but still read any suggestions.
        if (pRequest instanceof UserLoginnameUpdateRequest) {
            if (isLoginnameUpdateSuccess()) {
                // this is a simple login name set, so retrieve user json
                final JSONObject userJson = responseJson.getJSONObject("user");
                Taldetor.getSession().getUser().init(userJson);
                if (Taldetor.getSession().isUsingPersistentSession()) {
                    new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(), SessionManager.USER_KEY, Taldetor.getSession()
                            .getUser().toJson());
                }
            }
            // Cleared first so names from an earlier attempt never mix with this reply; with no
            // "suggested_logins" key the list stays empty.
            suggestedLogins.clear();
            if (responseJson.has("suggested_logins")) {
                final JSONArray suggestedLoginsJsonArray = responseJson.optJSONArray("suggested_logins");
                // Copies each entry as a string in reply order, so ["user1","user2"] yields a
                // two-item list.
                for (int j = 0; j < suggestedLoginsJsonArray.length(); j++) {
                    suggestedLogins.add(suggestedLoginsJsonArray.getString(j));
                }
                return true;
            }
        }else if(responseCode == 211){//upload avatar
        	// Reached by the null request from updateAvatar, because instanceof is false for null;
        	// clearing here also drops suggestions left by an earlier login attempt.
        	suggestedLogins.clear();
        	final JSONObject userJson = responseJson.getJSONObject("user");
            Taldetor.getSession().getUser().init(userJson);
            if (Taldetor.getSession().isUsingPersistentSession()) {
                new JsonPersister().putJsonObjForKey(Taldetor.getSession().getAndroidContext(), SessionManager.USER_KEY, Taldetor.getSession()
                        .getUser().toJson());
            }
            return true;
        }
        return true;
    }

    /**
     * On the first call, takes the user from getSessionUser and keeps that reference for later
     * calls. Throws IllegalStateException when there is no session user, so each update method
     * fails before any request is built.
     */
    public User getUser() {
        if (user == null) {
            user = super.getSessionUser();
            if (user == null) throw new IllegalStateException("No session user assigned");
        }
        return user;
    }

    /**
     * Builds the request from the current session device and getUser(), then calls reset() and
     * execute(); once the reply is handled, the isLoginnameUpdate* predicates and
     * getSuggestedLogins can be read.
     */
    public void updateLoginname(String pNewLoginName) {
        Device device = Taldetor.getSession().getDevice();
        User user = getUser();
        UserLoginnameUpdateRequest loginnameUpdateRequest = new UserLoginnameUpdateRequest(
                getRequestCompletionCallback(), pNewLoginName, user, device);
        reset();
        execute(loginnameUpdateRequest);
    }

    /**
     * The password travels with the new address, and codes 220 to 223 give the outcome.
     */
    public void updateEmail(String pNewEmailAddress, String pPassword) {
        Device device = Taldetor.getSession().getDevice();
        User user = getUser();
        UserEmailUpdateRequest userEmailUpdateRequest = new UserEmailUpdateRequest(
                getRequestCompletionCallback(), pNewEmailAddress, pPassword, user, device);
        reset();
        execute(userEmailUpdateRequest);
    }

    /**
     * Arguments arrive as current, new, repeat, but the request constructor takes new,
     * confirmation, then current, so they are reordered in the call.
     */
    public void updatePassword(String oldPassword, String password, String repeatPassword) {
        Device device = Taldetor.getSession().getDevice();
        User user = getUser();
        UserPasswordUpdateRequest passwordUpdateRequest = new UserPasswordUpdateRequest(
                getRequestCompletionCallback(), password, repeatPassword, oldPassword, user, device);
        reset();
        execute(passwordUpdateRequest);
    }

    /**
     * Same pattern as the other updates; codes 240 and 241 give the outcome.
     */
    public void updateUserName(String name) {
    	Device device = Taldetor.getSession().getDevice();
        User user = getUser();
        UserNameUpdateRequest nameUpdateRequest = new UserNameUpdateRequest(
                getRequestCompletionCallback(), name, user, device);
        reset();
        execute(nameUpdateRequest);
    }
    
    /**
     * Sends only the URL string; no file is uploaded here, unlike updateAvatar.
     */
    public void updateAvatarUrl(String url) {
    	Device device = Taldetor.getSession().getDevice();
        User user = getUser();
        UserAvatarUrlUpdateRequest avatarUrlUpdateRequest = new UserAvatarUrlUpdateRequest(
                getRequestCompletionCallback(), url, user, device);
        reset();
        execute(avatarUrlUpdateRequest);
    }
    
    /**
     * The upload runs on a new background thread. Its reply is handed to onRequestCompleted on the
     * UI thread through pActivity, and a failed upload is reported there too.
     */
    public void updateAvatar(final Activity pActivity, final File pFile, final ImageType pImageType){
    		// Each call starts its own thread; the network work runs here and only the reply
    		// handling is posted back to the UI thread.
    		new Thread() {

    			@Override
    			public void run() {
    				HttpMultipartRequest multipartRequest = new HttpMultipartRequest();

    				try {
    					String serverUrl = "https://upload.example/api/uploadAvatar.php";
    					Hashtable<String, String> params = new Hashtable<String, String>();
    					// String concatenation turns each id into text, since params holds only
    					// strings.
    					params.put("device_id", ""
    							+ Taldetor.getSession().getDevice()
    							.getDeviceId());
    					params.put("user_id", ""
    							+ Taldetor.getSession().getUser().getId());
    					// Any exception here, including a missing file, reaches the observer as a
    					// failure on the UI thread.
    					Object res = multipartRequest
    							.doUpload(new FileInputStream(pFile),
    									serverUrl, params, "uploadedfile",
    									"avatar." + pImageType,
    									"image/" + pImageType);
    					// Only a JSONArray result is used; any other type leaves this null and is
    					// treated as a failure.
    					JSONArray responseJSON = null;
    					if (res instanceof JSONArray) {
    						responseJSON = (JSONArray) res;
    					}

    					// Exactly one element is required; an empty array or a longer one goes to
    					// the else branch, whose exception is caught below.
    					if (responseJSON != null && responseJSON.length() == 1) {
    						// Copied to a final local so the anonymous Runnable can capture it.
    						final JSONArray responseJSONF = responseJSON;
    						pActivity.runOnUiThread(new Runnable() {
    							
    							@Override
    							public void run() {
    								try {
    									JSONObject obj = responseJSONF.getJSONObject(0);
    				
    									// A reply element without "data" is reported as a failure.
    									if(obj != null && obj.has("data")){
    										// The 211 passed here matches the avatar-upload branch
    										// in onRequestCompleted, which reads a "user" object
    										// from inside "data".
    										Response rsp = new Response(obj.getJSONObject("data"), null, 211, 1);
    										
    										// Called with a null request, so none of the
    										// instanceof branches match.
    										final boolean result = UserUpdateRequestController.this.onRequestCompleted(null, rsp);
    										// The outcome goes straight to the observer from the
    										// UI thread.
    										if (result) {
    											getRequestControllerObserver().requestControllerDidReceiveResponse(UserUpdateRequestController.this);
    										} else {
    											getRequestControllerObserver().requestControllerDidFail(UserUpdateRequestController.this, new Exception("faile upload avatar"));
    										}	
    									} else {
    										onRequestFailed(new Exception("faile upload avatar"));
    									}
    								} catch (JSONException e) {
    									// Parse or callback errors on the UI thread are printed and
    									// reported as a failure.
    									e.printStackTrace();
    									onRequestFailed(e);
    								} catch (Exception e) {
    									e.printStackTrace();
    									onRequestFailed(e);
    								}
    							}
    						});
						}else{
							// Thrown into the surrounding catch so a bad reply shape follows the
							// same path as a network or file error.
							throw new Exception("faile upload avatar");
						}

    				} catch (final Exception e) {
    					e.printStackTrace();
    					// This catch runs on the background thread, so the failure is posted to
    					// the UI thread before onRequestFailed is called.
    					pActivity.runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							onRequestFailed(e);
    						}
    					});
    				}

    			}

    		}.start();
    }

    /**
     * Posts a new avatar URL with the user's JSON; the path embeds the device id, so device id abc
     * gives /service/user/abc/updateavatarurl.
     */
    private static class UserAvatarUrlUpdateRequest extends Request {
        protected Device rDevice;
        protected String rAvatarUrl;
        protected User rUser;

        public UserAvatarUrlUpdateRequest(RequestCompletionCallback requestCompletionCallback, String pAvatarUrl, User pUser, Device pDevice) {
            super(requestCompletionCallback);
            rDevice = pDevice;
            rUser = pUser;
            rAvatarUrl = pAvatarUrl;
        }

        @Override
        public String getAction() {
            return String.format("/service/user/%s/updateavatarurl", rDevice
                    .getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject json = new JSONObject();
            try {
                json.put("avatar_url", rAvatarUrl);
                json.put("user", rUser.toJson());
                return json;
            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked, so it surfaces as
                // IllegalStateException when the request body is built.
                throw new IllegalStateException("Invalid device data");
            }
        }

        /**
         * Extra payload holding only the device id, the same value used in the path.
         */
        @Override
        public JSONObject getExt() {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", rDevice.getDeviceId());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }
    }

    /**
     * Posts a new display name as "new_name" with the user's JSON to the updatename path for this
     * device.
     */
    private static class UserNameUpdateRequest extends Request {
        protected Device rDevice;
        protected String rNewName;
        protected User rUser;

        public UserNameUpdateRequest(RequestCompletionCallback requestCompletionCallback, String pNewName, User pUser, Device pDevice) {
            super(requestCompletionCallback);
            rDevice = pDevice;
            rNewName = pNewName;
            rUser = pUser;
        }

        @Override
        public String getAction() {
            return String.format("/service/user/%s/updatename", rDevice
                    .getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject json = new JSONObject();
            try {
                json.put("new_name", rNewName);
                json.put("user", rUser.toJson());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }

        @Override
        public JSONObject getExt() {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", rDevice.getDeviceId());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }
    }

    /**
     * Posts a new login name as "new_login" with the user's JSON; the reply may carry
     * "suggested_logins" for onRequestCompleted to collect.
     */
    private static class UserLoginnameUpdateRequest extends Request {
        protected Device rDevice;
        protected String rNewLoginName;
        protected User rUser;

        public UserLoginnameUpdateRequest(RequestCompletionCallback requestCompletionCallback, String pNewLoginName, User pUser, Device pDevice) {
            super(requestCompletionCallback);
            rDevice = pDevice;
            rNewLoginName = pNewLoginName;
            rUser = pUser;
        }

        @Override
        public String getAction() {
            return String.format("/service/user/%s/updatelogin", rDevice
                    .getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject json = new JSONObject();
            try {
                json.put("new_login", rNewLoginName);
                json.put("user", rUser.toJson());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }

        @Override
        public JSONObject getExt() {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", rDevice.getDeviceId());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }
    }

    /**
     * Posts the new address as "new_email" together with "password" and the user's JSON to the
     * updateemail path.
     */
    private static class UserEmailUpdateRequest extends Request {
        protected Device rDevice;
        protected String rNewEmail;
        protected String rPassword;
        protected User rUser;

        public UserEmailUpdateRequest(RequestCompletionCallback requestCompletionCallback, String pNewEmail, String pPassword, User pUser,
                Device pDevice) {
            super(requestCompletionCallback);
            rDevice = pDevice;
            rNewEmail = pNewEmail;
            rUser = pUser;
            rPassword = pPassword;
        }

        @Override
        public String getAction() {
            return String.format("/service/user/%s/updateemail", rDevice
                    .getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject json = new JSONObject();
            try {
                json.put("new_email", rNewEmail);
                json.put("password", rPassword);
                json.put("user", rUser.toJson());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }

        @Override
        public JSONObject getExt() {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", rDevice.getDeviceId());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }
    }

    /**
     * Posts the new, confirmation and current passwords with the user's JSON to the updatepass
     * path.
     */
    private static class UserPasswordUpdateRequest extends Request {
        protected Device rDevice;
        protected String rNewPassword;
        protected String rConfirmNewPassword;
        protected String rPassword;
        protected User rUser;

        public UserPasswordUpdateRequest(RequestCompletionCallback requestCompletionCallback, String pNewPassword, String pConfirmNewPassword,
                String pPassword, User pUser, Device pDevice) {
            super(requestCompletionCallback);
            rDevice = pDevice;
            rNewPassword = pNewPassword;
            rConfirmNewPassword = pConfirmNewPassword;
            rUser = pUser;
            rPassword = pPassword;
        }

        @Override
        public String getAction() {
            return String.format("/service/user/%s/updatepass", rDevice
                    .getDeviceId());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.POST;
        }

        @Override
        public JSONObject getData() {
            JSONObject json = new JSONObject();
            try {
                // All three passwords go as given; no check that new and confirmation match is
                // made here, and the outcome comes back through codes 230 to 234.
                json.put("new_password", rNewPassword);
                json.put("confirm_new_password", rConfirmNewPassword);
                json.put("current_password", rPassword);
                json.put("user", rUser.toJson());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }

        @Override
        public JSONObject getExt() {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", rDevice.getDeviceId());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }
    }

}
