/*
 * Carries one score between JSON, the local high-score store and callers. The JSON constructor
 * reads each key only when it is present, so a missing key keeps its default of 0 or null, and
 * toJson writes the values back under the same keys.
 */
package com.taldetor.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result for one level of one game mode, with extra info (a JSON string such as time and
 * moves). JSON keys: "app_mode", "app_level", "result", "ext".
 */
public class Score {

	private int appMode = 0;

	private int level = 0;

	private int result = 0;

	private String ext = null;

	public Score() {
	}

	/**
	 * A present key whose value is not a number, or a numeric string, makes getInt throw
	 * JSONException, and the whole Score is then lost.
	 */
	public Score(JSONObject scoreJson) throws JSONException {
		if (scoreJson.has("app_mode")) {
			this.appMode = scoreJson.getInt("app_mode");
		}
		if (scoreJson.has("app_level")) {
			this.level = scoreJson.getInt("app_level");
		}
		if (scoreJson.has("result")) {
			this.result = scoreJson.getInt("result");
		}
		if (scoreJson.has("ext")) {
			this.ext = scoreJson.getString("ext");
		}
	}

	public int getAppMode() {
		return appMode;
	}

	public void setAppMode(int appMode) {
		this.appMode = appMode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject scoreJson = new JSONObject();
		scoreJson.put("app_mode", getAppMode());
		scoreJson.put("app_level", getLevel());
		scoreJson.put("result", getResult());
		// When ext is null, org.json's put removes the key, so "ext" is then absent from the
		// output rather than null.
		scoreJson.put("ext", getExt());
		return scoreJson;
	}
}
