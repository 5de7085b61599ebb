package com.taldetor.android.api.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to one request: the id of the request it answers, a status code and the
 * body, which is a JSONObject or a JSONArray.
 */
public class Response {

	private final Object data;

	private final String message;

	private final int responseCode;

	private final Integer requestId;

	public Response(Object data, String message, int responseCode, Integer requestId) {
		this.data = data;
		this.message = message;
		this.responseCode = responseCode;
		this.requestId = requestId;
	}

	public Integer getRequestId() {
		return requestId;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean isResponseJsonArray() {
		return data instanceof JSONArray;
	}

	public JSONArray getResponseAsJsonArray() {
		return (JSONArray) data;
	}

	public JSONObject getResponseAsJsonObject() {
		return (JSONObject) data;
	}

	@Override
	public String toString() {
		return "Response[id=" + requestId + ", status=" + responseCode + ", message=" + message + ", data=" + data + "]";
	}
}
