package com.taldetor.android.api.controller;

/**
 * Told, on the main thread, how the request of a RequestController ended.
 */
public interface RequestControllerObserver {

    void requestControllerDidFail(RequestController requestController, Exception exception);

    void requestControllerDidReceiveResponse(RequestController requestController);
}
