package com.taldetor.android.api.service;

import com.taldetor.android.api.controller.RequestCompletionCallback;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One call to the server. Subclasses give the action path, the method and the JSON they send;
 * Server moves the state along and hands the outcome back through the completion callback.
 */
public abstract class Request {

	public enum State {
		IDLE, ENQUEUED, EXECUTING, COMPLETED, FAILED, CANCELLED
	}

	private static final AtomicInteger nextRequestId = new AtomicInteger(1);

	private final int requestId = nextRequestId.getAndIncrement();

	private final RequestCompletionCallback requestCallback;

	private State state = State.IDLE;

	private JSONObject ext;

	private Response response;

	private Exception exception;

	public Request(RequestCompletionCallback requestCompletionCallback) {
		this.requestCallback = requestCompletionCallback;
	}

	public abstract String getAction();

	public abstract RequestMethod getRequestMethod();

	/**
	 * The request body; null when the request sends none.
	 */
	public JSONObject getData() {
		return null;
	}

	public JSONObject getExt() {
		return ext;
	}

	void setExt(JSONObject ext) {
		this.ext = ext;
	}

	public int getRequestId() {
		return requestId;
	}

	public RequestCompletionCallback getRequestCallback() {
		return requestCallback;
	}

	public State getState() {
		return state;
	}

	public Response getResponse() {
		return response;
	}

	public Exception getException() {
		return exception;
	}

	void setResponse(Response response) {
		this.response = response;
		state = State.COMPLETED;
	}

	void setException(Exception exception) {
		this.exception = exception;
		state = State.FAILED;
	}

	void setStateEnqueued() {
		state = State.ENQUEUED;
	}

	void setStateExecuting() {
		state = State.EXECUTING;
	}

	void doCancel() {
		state = State.CANCELLED;
	}

	boolean isDone() {
		return state == State.COMPLETED || state == State.FAILED || state == State.CANCELLED;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + requestId + ", state=" + state + "]";
	}
}
