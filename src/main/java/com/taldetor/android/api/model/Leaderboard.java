package com.taldetor.android.api.model;

import com.taldetor.android.api.Constants;

/**
 * Leaderboard of an app. FilterType selects which scores it lists; its text goes into the request
 * path and the "filter_by" field.
 */
public class Leaderboard {

	public enum FilterType {
		LIFETIME(Constants.SIN_LEADERBOARD_LIFETIME),
		WEEKLY(Constants.SIN_LEADERBOARD_WEEKLY),
		FRIENDS(Constants.SIN_LEADERBOARD_FRIENDS);

		private final String value;

		private FilterType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
