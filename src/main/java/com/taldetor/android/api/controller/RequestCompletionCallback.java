package com.taldetor.android.api.controller;

import com.taldetor.android.api.service.Request;

/**
 * Links the requests of one RequestController with it: Server tells it which request starts and
 * when a request is over; it then lets the controller read the response and tells the controller's
 * observer the outcome.
 */
public class RequestCompletionCallback {
    private final RequestController controller;

    private Request request = null;

    RequestCompletionCallback(RequestController controller) {
        this.controller = controller;
    }

    RequestController getController() {
        return controller;
    }

    /**
     * The request Server is now sending for the controller.
     */
    Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * A cancelled request is reported to nobody. A failed request, an exception from the
     * controller's onRequestCompleted, or a false result from it reaches the observer as
     * requestControllerDidFail; otherwise the observer gets requestControllerDidReceiveResponse.
     */
    public void onRequestCompleted(Request request) {
        if (request.getState() == Request.State.CANCELLED) {
            return;
        }
        if (request.getException() != null) {
            controller.onRequestFailed(request.getException());
            return;
        }

        boolean handled;
        try {
            handled = controller.onRequestCompleted(request, request.getResponse());
        } catch (Exception e) {
            controller.onRequestFailed(e);
            return;
        }

        if (handled) {
            controller.getRequestControllerObserver().requestControllerDidReceiveResponse(controller);
        } else {
            controller.onRequestFailed(new Exception("Request not handled: " + request));
        }
    }
}
