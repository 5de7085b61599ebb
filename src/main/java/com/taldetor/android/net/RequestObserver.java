package com.taldetor.android.net;

import org.json.JSONObject;

/**
 * Receives the outcome of an asynchronous request (NetUtils.getToJsonAsync) on the main thread.
 */
public interface RequestObserver {

    /** The reply parsed as a JSON object. */
    void onSuccess(JSONObject response);

    /** The request failed or its reply was not a JSON object; response is null then. */
    void onError(JSONObject response, Exception e);
}
