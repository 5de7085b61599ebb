package com.taldetor.android.api.service;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one request to the server URL as a JSON body and reads the JSON reply.
 * <p>
 * Sent: POST, Content-Type application/json, "Authorization: Basic base64(userName:password)"
 * with the two values exactly as Server gave them, and the body
 * {"id": request id, "action": ..., "method": "GET"|"POST", "data": {...}, "ext": {...},
 * "json": {...}} ("data" and "json" only when present).
 * <p>
 * Expected: HTTP 200 with the body {"id": request id, "status": int, "data": {...} or [...],
 * "message": optional string}.
 */
class HttpProcessor {

	private final URL url;

	private final ServerThread serverThread;

	private String password;

	private String userName;

	private volatile HttpURLConnection connection;

	/**
	 * @param key Server passes null; nothing uses it.
	 */
	HttpProcessor(URL url, ServerThread serverThread, byte[] key) {
		this.url = url;
		this.serverThread = serverThread;
	}

	void setPassword(String password) {
		this.password = password;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}

	Response process(Request request) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("id", request.getRequestId());
		body.put("action", request.getAction());
		// Sent here as well as in "ext", since most requests hand out a new ext on every call and
		// the one Server wrote "method" into is then gone.
		body.put("method", request.getRequestMethod().toString());
		body.put("data", request.getData());
		body.put("ext", request.getExt());
		body.put("json", serverThread.getJson());
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		connection = conn;
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int httpStatus = conn.getResponseCode();
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + httpStatus);
			}
			JSONObject reply = new JSONObject(read(conn.getInputStream()));
			Integer requestId = reply.has("id") ? Integer.valueOf(reply.getInt("id")) : null;
			String message = reply.has("message") ? reply.getString("message") : null;
			return new Response(reply.opt("data"), message, reply.getInt("status"), requestId);
		} finally {
			connection = null;
			conn.disconnect();
		}
	}

	void abort() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
