package com.taldetor.android.api.model;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's balance, carried in the user JSON under "ballance" as {"amount": number}.
 */
public class Money {

	private final BigDecimal amount;

	public Money(BigDecimal amount) {
		this.amount = amount;
	}

	public Money(JSONObject moneyJson) throws JSONException {
		this.amount = new BigDecimal(moneyJson.getString("amount"));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject moneyJson = new JSONObject();
		moneyJson.put("amount", amount);
		return moneyJson;
	}
}
