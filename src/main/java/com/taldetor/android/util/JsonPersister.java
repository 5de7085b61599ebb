/*
 * Keeps JSON values as text in one private SharedPreferences file. Each put stores the value's
 * toString() or, when given null, removes the key. Each get parses the stored text again into a
 * new object, and returns the given default when the key is missing or the text does not parse.
 * Objects and arrays share the same keys, so reading an array's key as an object gives the
 * default.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps JSON values by key in the application's SharedPreferences, as text. Storing null removes
 * the key.
 */
public class JsonPersister {

    /**
     * All keys from every instance live together in this one preference file.
     */
    private static final String PREFS_NAME = "json_persister";

    public JsonPersister() {
    }

    public void putJsonObjForKey(Context context, String key, JSONObject value) {
        put(context, key, value == null ? null : value.toString());
    }

    /** The object stored under key, or defaultValue when there is none. */
    public JSONObject getJsonObjForKey(Context context, String key, JSONObject defaultValue) {
        String text = prefs(context).getString(key, null);
        // A missing key returns the default without parsing anything.
        if (text == null) return defaultValue;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // For example, text "[1]" stored by putJsonArrayForKey and read here makes the
            // constructor throw, so the default comes back.
            L.w("JsonPersister - bad JSON object for ", key, " ", e);
            return defaultValue;
        }
    }

    public void putJsonArrayForKey(Context context, String key, JSONArray value) {
        put(context, key, value == null ? null : value.toString());
    }

    /** The array stored under key, or defaultValue when there is none. */
    public JSONArray getJsonArrayForKey(Context context, String key, JSONArray defaultValue) {
        String text = prefs(context).getString(key, null);
        if (text == null) return defaultValue;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            L.w("JsonPersister - bad JSON array for ", key, " ", e);
            return defaultValue;
        }
    }

    private static void put(Context context, String key, String text) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (text == null) {
            editor.remove(key);
        } else {
            editor.putString(key, text);
        }
        // commit writes to disk before returning, so a get right after sees the new value. It also
        // blocks the calling thread for that write.
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
