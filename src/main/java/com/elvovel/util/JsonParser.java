package com.elvovel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations map one JSON object to one model instance; the static parsers build lists of
 * them from arrays and keyed objects.
 */
public interface JsonParser<T> {
	/**
	 * Parses the provided JSON object into an instance of T
	 * @param obj - JSON object to parse
	 * @return instance of T
	 */
	public T parse(JSONObject obj);

	/**
	 * Parses every object of the array with a new instance of the class; an element that is not
	 * an object rejects the whole array.
	 */
	public static <T> List<T> parseArray(JSONArray array, Class<? extends JsonParser> type) throws JSONException {
		List<T> items = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			items.add(JsonParser.<T>parseOne(array.getJSONObject(i), type));
		}
		return items;
	}

	/**
	 * Parses each object value of a keyed object, in key order; values that are not objects are
	 * skipped.
	 */
	public static <T> List<T> parseList(JSONObject json, Class<? extends JsonParser> type) {
		List<T> items = new ArrayList<T>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			JSONObject item = json.optJSONObject(keys.next());
			if (item != null) {
				items.add(JsonParser.<T>parseOne(item, type));
			}
		}
		return items;
	}

	/**
	 * Reads the given key of every object of the array, for example "value" of
	 * [{"value":"Ford"}] gives ["Ford"].
	 */
	public static String[] parseStringArray(JSONArray array, String key) {
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			JSONObject item = array.optJSONObject(i);
			values[i] = item != null ? item.optString(key, null) : array.optString(i, null);
		}
		return values;
	}

	/**
	 * Null for a null array, otherwise an ArrayList of its values as strings.
	 */
	public static List<String> toStringList(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.optString(i));
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static <T> T parseOne(JSONObject json, Class<? extends JsonParser> type) {
		try {
			return (T) type.newInstance().parse(json);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}
}
