package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.Response;
import com.taldetor.android.util.JsonPersister;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the controllers: sends their requests through the session's Server and reports the
 * outcome to a RequestControllerObserver.
 * <p>
 * A request of a controller that needs authentication is held back until the session has
 * authenticated its device user: the first such request starts an AppExtController request (which
 * itself needs no authentication); when it answers, the session user takes the device id, the
 * session becomes AUTHENTICATED and the held requests are sent. When it fails, the session becomes
 * FAILED and every held request is reported as failed; the next request tries again.
 */
public abstract class RequestController {
    private static final String LOG_TAG = RequestController.class.getSimpleName();

    private static final LinkedList<Request> requestsAwaitingAuthentication = new LinkedList<Request>();

    private final Taldetor session;

    private final RequestControllerObserver requestControllerObserver;

    private final RequestCompletionCallback requestCompletionCallback;

    /**
     * The failure of the controller's last request, until reset.
     */
    private Exception exception = null;

    RequestController(Taldetor session, RequestControllerObserver requestControllerObserver) {
        this.session = session;
        this.requestControllerObserver = requestControllerObserver;
        this.requestCompletionCallback = new RequestCompletionCallback(this);
    }

    abstract boolean needAuthentication();

    /**
     * Reads the response of a completed request. True reports it to the observer as received.
     */
    abstract boolean onRequestCompleted(Request request, Response response) throws Exception;

    Taldetor getSession() {
        return session;
    }

    RequestControllerObserver getRequestControllerObserver() {
        return requestControllerObserver;
    }

    RequestCompletionCallback getRequestCompletionCallback() {
        return requestCompletionCallback;
    }

    App getGame() {
        return session.getApp();
    }

    User getSessionUser() {
        return session.getUser();
    }

    static void setException(RequestController requestController, Exception exception) {
        requestController.exception = exception;
    }

    void reset() {
        exception = null;
    }

    void execute(Request request) {
        if (needAuthentication() && !session.isAuthenticated()) {
            L.d(LOG_TAG, "execute() - waiting for authentication: ", request);
            requestsAwaitingAuthentication.add(request);
            if (session.getState() != Taldetor.State.AUTHENTICATING) {
                AppExtController authenticationController = new AppExtController(session, new AuthenticationObserver());
                // pullAppExtData still sees a FAILED state, so a retry starts from an unknown device.
                authenticationController.pullAppExtData();
                session.setState(Taldetor.State.AUTHENTICATING);
            }
            return;
        }
        session.getServer().addRequest(request);
    }

    void onRequestFailed(Exception ex) {
        L.d(LOG_TAG, "onRequestFailed() - ", ex);
        exception = ex;
        requestControllerObserver.requestControllerDidFail(this, ex);
    }

    /**
     * Takes the session user from the "user" object of the response now being read, and stores it
     * under "si_user" for a persistent session.
     */
    void refreshSession() throws JSONException {
        JSONObject userJson = requestCompletionCallback.getRequest().getResponse().getResponseAsJsonObject().getJSONObject("user");
        session.getUser().init(userJson);
        if (session.isUsingPersistentSession()) {
            new JsonPersister().putJsonObjForKey(session.getAndroidContext(), SessionManager.USER_KEY, session.getUser().toJson());
        }
    }

    private static final class AuthenticationObserver implements RequestControllerObserver {

        @Override
        public void requestControllerDidReceiveResponse(RequestController requestController) {
            Taldetor taldetor = requestController.getSession();
            taldetor.getUser().setDeviceId(taldetor.getDevice().getDeviceId());
            taldetor.setState(Taldetor.State.AUTHENTICATED);

            Request request;
            while ((request = requestsAwaitingAuthentication.poll()) != null) {
                taldetor.getServer().addRequest(request);
            }
        }

        @Override
        public void requestControllerDidFail(RequestController requestController, Exception exception) {
            requestController.getSession().setState(Taldetor.State.FAILED);

            Request request;
            while ((request = requestsAwaitingAuthentication.poll()) != null) {
                request.getRequestCallback().getController().onRequestFailed(exception);
            }
        }
    }
}
