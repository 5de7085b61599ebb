package com.taldetor.android.api.factory;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.model.Gift;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds gifts from the gallery server's JSON: {"id": int, "image": file name under
 * Constants.giftUrl, "category", "description", "fromProfileId", "fromProfileName",
 * "toProfileId", "toProfileName"}. "id" and "image" are required; missing others give "" or 0.
 */
public class GiftFactory {

	public static Gift createGift(JSONObject giftJson) throws JSONException {
		return new Gift(giftJson.getInt("id"),
				Constants.giftUrl + giftJson.getString("image"),
				giftJson.optString("category"),
				giftJson.optString("description"),
				giftJson.optInt("fromProfileId"),
				giftJson.optString("fromProfileName"),
				giftJson.optInt("toProfileId"),
				giftJson.optString("toProfileName"));
	}
}
