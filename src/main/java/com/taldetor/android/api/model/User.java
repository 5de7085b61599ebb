/*
 * Holds an account's profile and converts it to and from the server's JSON form. init copies only
 * the keys present in its input, so absent keys keep their defaults or earlier values and a second
 * call merges into the first; toJson writes every serialized field, creating a zero balance on the
 * way if none exists. Identity goes by id when both users have one, otherwise by login without
 * regard to case, and hashCode is built to follow the same rule. A static map from each state name
 * to its constant is filled once when the class loads.
 */
package com.taldetor.android.api.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public enum State {
		anonymous, device, registered, deleted, pending, suspended;
	}
	
	public enum Gender {
		FEMALE, MALE, UNKNOWN;
	}

	private Integer id = null;

	private String email = null;

	private String avatar = null;

	private String login = null;

	private String password = null;

	private String deviceId = null;

	private Gender gender = Gender.UNKNOWN;

	/**
	 * init sets this with valueOf, which is case-sensitive and throws IllegalArgumentException for
	 * a name not declared here, so the server must send the lowercase names exactly as written.
	 */
	private State state = State.anonymous;

	/**
	 * Starts as an empty object so toJson can serialize it before any init.
	 */
	private JSONObject userExt = new JSONObject();

	private Money balance = null;

	private String socialProvider = null;
	
	private String fbId = null;
	
	private String fbProfileUrl = null;
	
	private String fbToken = null;
	
	private String name = null;
	
	private boolean authenticated = false;
	
	/**
	 * Raw map filled in the static block below with the name of each of the six states as key and
	 * the constant as value.
	 */
	private static HashMap states = null;
	
	static {
		states = new HashMap();
		states.put(User.State.anonymous.toString(), User.State.anonymous);
		states.put(User.State.registered.toString(), User.State.registered);
		states.put(User.State.deleted.toString(), User.State.deleted);
		states.put(User.State.device.toString(), User.State.device);
		states.put(User.State.pending.toString(), User.State.pending);
		states.put(User.State.suspended.toString(), User.State.suspended);
	}

	public User() {
	}

	public User(JSONObject json) throws JSONException {
		init(json);
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getLogin() {
		return this.login;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setBalance(Money balance) {
		this.balance = balance;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isAuthenticated() {
		return this.authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public boolean isRegistered() {
		return State.registered.equals(state);
	}

	public boolean isAnonymous() {
		return State.anonymous.equals(state);
	}

	public boolean isDevice() {
		return State.device.equals(state);
	}

	public boolean isPending() {
		return State.pending.equals(state);
	}

	public String getSocialProvider() {
		return socialProvider;
	}

	public void setSocialProvider(String socialProvider) {
		this.socialProvider = socialProvider;
	}

	public JSONObject getUserExt() {
		return userExt;
	}

	public void setUserExt(JSONObject userExt) {
		this.userExt = userExt;
	}

	public User.State getState() {
		return state;
	}

	/**
	 * Lazily creates and stores a zero balance, so this getter changes the object and later calls
	 * return that same Money instance.
	 */
	public Money getBalance() {
		if (this.balance != null) {
			return this.balance;
		}
		else {
			this.balance = new Money(BigDecimal.ZERO);
			return this.balance;
		}
	}

	public String getFbId() {
		return fbId;
	}
	
	public void setFbId(String fbId) {
		this.fbId = fbId;
	}
	
	public String getFbProfileUrl() {
		// Maps null to an empty string, so toJson always writes a string for this key.
		return fbProfileUrl == null ? "" : fbProfileUrl;
	}
	
	public void setFbProfileUrl(String fbProfileUrl) {
		this.fbProfileUrl = fbProfileUrl;
	}
	
	public String getFbToken() {
		return fbToken;
	}
	
	public void setFbToken(String fbToken) {
		this.fbToken = fbToken;
	}
	
	public String getName() {
		// Falls back to the login when no name is set.
		return name == null ? login : name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void init(JSONObject userJson) throws JSONException {
		if (userJson.has("id")) {
			this.id = Integer.valueOf(userJson.getInt("id"));
		}
		if (userJson.has("email")) {
			this.email = userJson.getString("email");
		}
		if (userJson.has("login")) {
			this.login = userJson.getString("login");
		}
		if (userJson.has("device_id")) {
			this.deviceId = userJson.getString("device_id");
		}
		if (userJson.has("avatar")) {
			this.avatar = userJson.getString("avatar");
		}
		if (userJson.has("state")) {
			this.state = User.State.valueOf(userJson.getString("state"));
		}
		if (userJson.has("user_ext")) {
			// user_ext travels as a string holding JSON; it is parsed here and written back as a
			// string in toJson, so the round trip keeps that form.
			this.userExt = new JSONObject(userJson.getString("user_ext"));
		}
		if (userJson.has("social_provider")) {
			this.socialProvider = userJson.getString("social_provider");
		}
		if (userJson.has("fb_id")) {
			this.fbId = userJson.getString("fb_id");
		}
		if (userJson.has("fb_profile_url")) {
			this.fbProfileUrl = userJson.getString("fb_profile_url");
		}
		if (userJson.has("fb_token")) {
			this.fbToken = userJson.getString("fb_token");
		}
		if (userJson.has("name")) {
			this.name = userJson.getString("name");
		}
		
		// The key is spelled "ballance" both here and in toJson; the two must stay in step with
		// each other and with the server.
		if (userJson.has("ballance")) {
			this.balance = new Money(userJson.getJSONObject("ballance"));
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject userJson = new JSONObject();
		userJson.put("id", getId());
		userJson.put("email", getEmail());
		userJson.put("login", getLogin());
		userJson.put("device_id", getDeviceId());
		userJson.put("avatar", getAvatar());
		// The password and the authenticated flag are never written.
		userJson.put("state", state.toString());
		userJson.put("user_ext", userExt.toString());
		userJson.put("social_provider", getSocialProvider());
		userJson.put("ballance", getBalance().toJson());

		userJson.put("fb_id", getFbId());
		userJson.put("fb_profile_url", getFbProfileUrl());
		userJson.put("fb_token", getFbToken());
		// When no name is set, the login is written under "name", so a later init from this output
		// sets name to the login.
		userJson.put("name", getName());

		return userJson;
	}

	/**
	 * Example: id 7 gives 31 * 1 + 7 = 38, then 31 * 38 + 0 = 1178, since the login term is zero
	 * whenever an id is present.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.id == null ? 0 : this.id.hashCode());
		// Like equals: the login counts only when there is no id, and without regard to case.
		result = prime * result + (login == null || this.id != null ? 0 : login.toLowerCase(Locale.ROOT).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		User other = (User) obj;
		// Example: ids 5 and 5 are equal whatever the logins; if either id is null, logins "Bob"
		// and "bob" are equal; if either login is also null, the result is false, so two fresh
		// users are equal only as the same reference.
		if ((this.getId() != null) && (other.getId() != null)) {
			return this.getId().equals(other.getId());
		}
		String thisLogin = this.getLogin();
		String otherLogin = other.getLogin();
		if ((thisLogin != null) && (otherLogin != null)) {
			return thisLogin.equalsIgnoreCase(otherLogin);
		}
		return false;
	}

}
