/*
 * Returns the value of the first listed key that is present in the object; missing keys are
 * skipped. The search stops at that first present key even when its value has the wrong type.
 */
package com.elvovel.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonKeyReader {

	public String getFirstString(JSONObject json, String... possibleKeys) {
		String result = null;
		for (String key : possibleKeys) {
			if (!json.has(key)) continue;
			try {
				result = json.getString(key);
			} catch (JSONException e) {
				// A String mismatch gives null, the same as when no key is present.
				result = null;
			}
			break;
		}
		return result;
	}

	public Integer getFirstInteger(JSONObject json, String... possibleKeys) {
		Integer result = null;
		for (String key : possibleKeys) {
			if (!json.has(key)) continue;
			try {
				result = json.getInt(key);
			} catch (JSONException e) {
				// An Integer mismatch gives 0, while a missing key still gives null, so callers
				// can tell the two cases apart.
				result = 0;
			}
			break;
		}
		return result;
	}

	public JSONObject getFirstJsonObject(JSONObject json, String... possibleKeys) {
		JSONObject result = null;
		for (String key : possibleKeys) {
			if (!json.has(key)) continue;
			try {
				result = json.getJSONObject(key);
			} catch (JSONException e) {
			}
			// A present key whose value is not an object still ends the search, and the result
			// stays null.
			break;
		}
		return result;
	}

	public JSONArray getFirstJsonArray(JSONObject json, String... possibleKeys) {
		JSONArray result = null;
		for (String key : possibleKeys) {
			if (!json.has(key)) continue;
			try {
				result = json.getJSONArray(key);
			} catch (JSONException e) {
			}
			// A present key whose value is not an array likewise stops the search and returns
			// null.
			break;
		}
		return result;
	}


}
