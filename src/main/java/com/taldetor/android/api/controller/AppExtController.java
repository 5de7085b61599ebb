/*
 * Fetches the app's ext data from the server without requiring authentication. pullAppExtData
 * resets the shared device state when the session has failed, then sends a GET request for the
 * current app and session user. onRequestCompleted hands a successful response to SessionManager
 * and refreshes the session if the returned user's login or avatar differs from the session user.
 * The inner observer checks that the session is authenticating, then either marks it FAILED on
 * error or copies the device id onto the session user on success.
 */
package com.taldetor.android.api.controller;

import android.text.TextUtils;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Device;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExtController extends RequestController {
    private static final String LOG_TAG = AppExtController.class.getSimpleName();

    /**
     * Read once when the controller is built, so later changes to the global assertion setting do
     * not affect this instance's observer checks.
     */
    private boolean assertionEnabled = Taldetor.isAssertionEnabled();

    /**
     * Creates a controller bound to the current session.
     */
    public AppExtController(RequestControllerObserver requestControllerObserver) {
        super(Taldetor.getSession(), requestControllerObserver);
    }

    /**
     * Package-private constructor taking an explicit session instead of the current global one.
     */
    AppExtController(Taldetor session, RequestControllerObserver requestControllerObserver) {
        super(session, requestControllerObserver);
    }

    @Override
    boolean needAuthentication() {
        return false;
    }

    @Override
    boolean onRequestCompleted(Request request, Response response) throws Exception {
        int responseCode = response.getResponseCode();
        JSONObject responseJson = response.getResponseAsJsonObject();
        JSONObject appExtJson = responseJson.optJSONObject("app_ext");

        // Only codes 200 and 201 with an app_ext object are processed; any other response is
        // ignored and the method still returns true.
        if ((responseCode == 200 || responseCode == 201) && appExtJson != null) {
            SessionManager sessionManager = new SessionManager();
            // The whole response object, not just app_ext, is passed to readExtData.
            sessionManager.readExtData(responseJson);

            if (responseJson.has("user")) {
                User user = getSessionUser();

                // The response user is parsed into a fresh User so the session user stays
                // unchanged for the comparison; TextUtils.equals treats two nulls as equal, so a
                // login or avatar missing on both sides causes no refresh.
                User responseUser = new User();
                responseUser.init(responseJson.optJSONObject("user"));

                // refresh the session when the server reports changed login or avatar
                if (!TextUtils.equals(user.getLogin(), responseUser.getLogin()) || !TextUtils.equals(user.getAvatar(), responseUser.getAvatar())) {
                    refreshSession();
                }
            }
        }

        return true;
    }

    /**
     * Pulls app ext data from server.
     */
    public void pullAppExtData() {
        Taldetor taldetor = getSession();

        Device device = taldetor.getDevice();
        // A FAILED session resets the shared device's state to UNKNOWN before the request is
        // created.
        if (taldetor.getState() == Taldetor.State.FAILED) {
            device.setState(Device.State.UNKNOWN);
        }

        Request appExtRequest = new AppExtRequest(getRequestCompletionCallback(), getSession().getApp(), device, getSessionUser());
        execute(appExtRequest);
    }

    /**
     * Internal request for the application ext data.
     */
    private static class AppExtRequest extends Request {
        private final App rApp;
        private final Device rDevice;
        private final User rUser;

        @Override
        public String getAction() {
            // Path built from the app uid, e.g. uid abc gives /service/app/abc/ext.
            return String.format("/service/app/%s/ext", rApp.getUid());
        }

        @Override
        public RequestMethod getRequestMethod() {
            return RequestMethod.GET;
        }

        @Override
        public JSONObject getData() {
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("app_uid", rApp.getUid());

                // Unregistered users are left out, so the body then holds only app_uid.
                if (rUser.isRegistered()) {
                    jsonRequest.put("user", rUser.toJson());
                }

                return jsonRequest;
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid device data");
            }
        }

        public AppExtRequest(RequestCompletionCallback requestCompletionCallback, App app, Device device, User user) {
            super(requestCompletionCallback);
            this.rApp = app;
            this.rDevice = device;
            this.rUser = user;
        }
    }

    private final class AppExtRequestControllerObserver implements RequestControllerObserver {
        final AppExtController appRequestController = AppExtController.this;

        @Override
        public void requestControllerDidFail(RequestController requestController, Exception ex) {
            L.d(LOG_TAG, "requestControllerDidFail", ex.getMessage());

            Taldetor taldetor = appRequestController.getSession();
            if (assertionEnabled) {
                if (taldetor.getState() != Taldetor.State.AUTHENTICATING) {
                    throw new AssertionError();
                }
            }

            // Setting FAILED here makes the next pullAppExtData call reset the device state to
            // UNKNOWN.
            taldetor.setState(Taldetor.State.FAILED);
            appRequestController.onRequestFailed(ex);
            setException(appRequestController, null);
        }

        @Override
        public void requestControllerDidReceiveResponse(RequestController requestController) {
            L.d(LOG_TAG, "requestControllerDidReceiveResponse");

            Taldetor taldetor = appRequestController.getSession();
            if (assertionEnabled) {
                if (taldetor.getState() != Taldetor.State.AUTHENTICATING) {
                    throw new AssertionError();
                }
            }

            // The device id must be set by the time a response arrives; otherwise this throws
            // before the copy below.
            if (taldetor.getDevice().getDeviceId() == null) {
                throw new IllegalStateException();
            }

            taldetor.getUser().setDeviceId(taldetor.getDevice().getDeviceId());

            setException(appRequestController, null);
        }
    }

}
