package com.taldetor.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's extra data for the app ("app_ext"): an update message, whether the update is
 * forced, and the market query that leads to it. JSON keys: "message", "force_update",
 * "market_query".
 */
public class AppExt {

	private String message = null;

	private boolean forceUpdate = false;

	private String marketQuery = null;

	public AppExt() {
	}

	/**
	 * Overwrites only the keys present, like User.init.
	 */
	public void init(JSONObject appExtJson) throws JSONException {
		if (appExtJson.has("message")) {
			this.message = appExtJson.getString("message");
		}
		if (appExtJson.has("force_update")) {
			this.forceUpdate = appExtJson.getBoolean("force_update");
		}
		if (appExtJson.has("market_query")) {
			this.marketQuery = appExtJson.getString("market_query");
		}
	}

	public String getMessage() {
		return message;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}

	public String getMarketQuery() {
		return marketQuery;
	}
}
