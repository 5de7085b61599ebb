package com.taldetor.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One leaderboard entry: the position, the user and the score. JSON keys: "rank", "user" (a user
 * object as in User.init), "score" (a score object as in Score).
 */
public class LeaderboardScore {

	private int rank = 0;

	private User user = null;

	private Score score = null;

	public LeaderboardScore(JSONObject leaderboardScoreJson) throws JSONException {
		if (leaderboardScoreJson.has("rank")) {
			this.rank = leaderboardScoreJson.getInt("rank");
		}
		if (leaderboardScoreJson.has("user")) {
			this.user = new User(leaderboardScoreJson.getJSONObject("user"));
		}
		if (leaderboardScoreJson.has("score")) {
			this.score = new Score(leaderboardScoreJson.getJSONObject("score"));
		}
	}

	public int getRank() {
		return rank;
	}

	public User getUser() {
		return user;
	}

	public Score getScore() {
		return score;
	}
}
