package com.elvovel.util;

import org.json.JSONObject;

/**
 * Implementations map one JSON object to one model instance.
 */
public interface JsonParser<T> {
	/**
	 * Parses the provided JSON object into an instance of T
	 * @param obj - JSON object to parse
	 * @return instance of T
	 */
	public T parse(JSONObject obj);
}
