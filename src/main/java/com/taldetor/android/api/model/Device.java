/*
 * Collects identifying and telephony facts about the running handset from an Android Context and
 * serializes them, together with an id and a state set by the caller, into a JSONObject. Every
 * query method except getPhoneType throws IllegalStateException until setAndroidContext has been
 * called, and toJson calls all of them, so the context must be set before serializing. getDeviceId
 * builds a composite id from the Wi-Fi MAC and the system serial, then falls back to the telephony
 * device id and the secure android_id. Operator, manufacturer and model strings come back
 * URL-encoded as UTF-8.
 */
package com.taldetor.android.api.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taldetor.android.util.ReflectionUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	public enum State {
		CREATED, FREED, UNKNOWN, VERIFIED
	};

	private String id;

	/**
	 * Stays UNKNOWN until setState is called, so toJson always has a non-null state to write
	 * unless null is set explicitly.
	 */
	private State state = State.UNKNOWN;

	private Context androidContext;

	public Device() {
	}

	public String getDeviceId() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		// Seed kept when the Wi-Fi permission is missing; the serial step then appends to it,
		// giving "0-0-0-<serial>", which matches none of the fallback checks below.
		String finalID = "0-0-0";
		PackageManager localPackageManager = this.androidContext.getPackageManager();
		// The MAC is read only with ACCESS_WIFI_STATE granted; a null MAC becomes "0" so a later
		// check can tell nothing was found.
		if (localPackageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", this.androidContext.getPackageName())== PackageManager.PERMISSION_GRANTED) {
				WifiManager wm = (WifiManager)androidContext.getSystemService(Context.WIFI_SERVICE);
				String wifiMac = wm.getConnectionInfo().getMacAddress();
				if (wifiMac == null)
					wifiMac = "0";
				finalID = wifiMac;			
		}
		
		String serial = null;
		// SystemProperties is reached by reflection and its static get is invoked; any failure is
		// swallowed and leaves finalID with no serial suffix.
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
	        Method get = c.getMethod("get", String.class);
	        serial = (String) get.invoke(c, "ro.serialno");
	        // Example: MAC "aa:bb:cc:dd:ee:ff" and serial "X1" give "aa:bb:cc:dd:ee:ff-X1"; a null
	        // MAC and an empty serial give "0-0", which triggers the fallbacks.
	        finalID = finalID  + (serial== null || "".equals(serial)? "-0" : "-"+serial);
		} catch (Exception e){
			//ignore
		}
		
		// Falls back only when no MAC or serial was found, and only with READ_PHONE_STATE granted.
		if (finalID.equals("0") || finalID.equals("0-") || finalID.equals("0-0")) {
			if (localPackageManager.checkPermission("android.permission.READ_PHONE_STATE", this.androidContext.getPackageName())== PackageManager.PERMISSION_GRANTED) {
					TelephonyManager telephonyManager = (TelephonyManager) androidContext.getSystemService(Context.TELEPHONY_SERVICE);
					String deviceID = telephonyManager.getDeviceId();
					if (deviceID == null) {
						deviceID = "0";
					}
					
					// Replaces the whole value rather than appending, so a telephony id stands
					// alone.
					finalID = deviceID;			
			}
		}

		// Reached when the telephony step was skipped or gave "0". Example: "0-0" without the
		// phone permission becomes "0-0-<android_id>"; "0" from a null telephony id becomes
		// "0-<android_id>".
		if (finalID.equals("0") || finalID.equals("0-") || finalID.equals("0-0")) {
			finalID += "-" + Settings.Secure.getString(this.androidContext.getContentResolver(), "android_id");
		}
		
		return finalID;
	}

	public String getNetworkCountry() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkCountryIso();
	}

	public String getNetworkOperator() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = null;
		try {
			// If encoding throws, the empty catch leaves null as the result.
			networkOperator = URLEncoder.encode(telephonyManager.getNetworkOperatorName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return networkOperator;
	}

	public String getSimCountry() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimCountryIso();
	}

	public String getSimOperator() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = null;
		try {
			simOperator = URLEncoder.encode(telephonyManager.getSimOperatorName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return simOperator;
	}

	public Integer getApiLevel() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		// SDK_INT is read through ReflectionUtils rather than directly.
		return ReflectionUtils.getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
	}

	/**
	 * A constant, so unlike its siblings it needs no context.
	 */
	public String getPhoneType() {
		return "android";
	}

	public String getPhoneManufacturer() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		String manufacturer;
		try {
			manufacturer = URLEncoder.encode(ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			manufacturer = null;
		}
		return manufacturer;
	}

	public String getPhoneModel() {
		if (androidContext == null){
			throw new IllegalStateException("please use setAndroidContext before calling this method");
		}
		String model;
		try {
			model = URLEncoder.encode(ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			model = null;
		}
		return model;
	}

	public void setAndroidContext(Context context) {
		this.androidContext = context;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}
	
	/**
	 * Calls every getter, so it throws IllegalStateException when no context is set; the id may be
	 * null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject deviceJson = new JSONObject();
		deviceJson.put("id", this.getId());
		deviceJson.put("device_id", this.getDeviceId());
		deviceJson.put("network_country", this.getNetworkCountry());
		deviceJson.put("network_operator", this.getNetworkOperator());
		deviceJson.put("sim_country", this.getSimCountry());
		deviceJson.put("sim_operator", this.getSimOperator());
		deviceJson.put("api_level", this.getApiLevel());
		deviceJson.put("type", this.getPhoneType());
		deviceJson.put("manufacturer", this.getPhoneManufacturer());
		deviceJson.put("model", this.getPhoneModel());
		deviceJson.put("state", this.getState().toString());		
		return deviceJson;
	}

}
