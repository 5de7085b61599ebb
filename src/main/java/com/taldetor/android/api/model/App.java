package com.taldetor.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application known to the server, identified by its uid (the client id for the session's own
 * app). JSON keys: "uid", "name", "type".
 */
public class App {

	private String uid;

	private String name = null;

	private String type = null;

	public App(String uid) {
		this.uid = uid;
	}

	public App(JSONObject appJson) throws JSONException {
		this.uid = appJson.getString("uid");
		if (appJson.has("name")) {
			this.name = appJson.getString("name");
		}
		if (appJson.has("type")) {
			this.type = appJson.getString("type");
		}
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject appJson = new JSONObject();
		appJson.put("uid", getUid());
		appJson.put("name", getName());
		appJson.put("type", getType());
		return appJson;
	}
}
