package com.taldetor.android.api.service;

import android.os.Handler;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Server's worker: sends one request at a time through the HttpProcessor and posts the outcome to
 * Server's handler. what 1 carries the Response; what 2 an IOException (the exchange with the
 * server failed, or the request was aborted); what 3 any other Exception (e.g. a reply that is not
 * the expected JSON).
 */
class ServerThread extends Thread {

	static final int MSG_RESPONSE = 1;
	static final int MSG_IO_EXCEPTION = 2;
	static final int MSG_EXCEPTION = 3;

	private final Handler handler;

	private HttpProcessor httpProcessor;

	private Request request;

	private JSONObject json;

	ServerThread(Handler handler) {
		super("ServerThread");
		this.handler = handler;
		setDaemon(true);
	}

	void setHttpProcessor(HttpProcessor httpProcessor) {
		this.httpProcessor = httpProcessor;
	}

	/**
	 * JSON sent along with every following request (HttpProcessor puts it under "json").
	 */
	synchronized void setJson(JSONObject json) {
		this.json = json;
	}

	synchronized JSONObject getJson() {
		return json;
	}

	synchronized void startRequest(Request request) {
		this.request = request;
		notifyAll();
	}

	synchronized void wakeUp() {
		notifyAll();
	}

	/**
	 * Breaks off the exchange in progress; the worker then reports it as what 2, which Server drops
	 * for the cancelled request before it moves on to the next one.
	 */
	void abortCurrentRequest() {
		httpProcessor.abort();
	}

	@Override
	public void run() {
		while (true) {
			Request current;
			synchronized (this) {
				while (request == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				current = request;
				request = null;
			}

			int what;
			Object obj;
			try {
				obj = httpProcessor.process(current);
				what = MSG_RESPONSE;
			} catch (IOException e) {
				obj = e;
				what = MSG_IO_EXCEPTION;
			} catch (Exception e) {
				obj = e;
				what = MSG_EXCEPTION;
			}
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
