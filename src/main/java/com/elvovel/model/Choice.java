/*
 * Reads an id and a title from a JSON object into this same instance; parse and fromJson both fill
 * it and return it.
 */
package com.elvovel.model;

import org.json.JSONObject;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

public class Choice extends JsonKeyReader implements JsonParser {

    Integer id;
    String title;

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Overwrites both fields on every call.
     */
    public Choice fromJson(JSONObject json) {
        id = getFirstInteger(json, "Id");
        title = getFirstString(json, "Title");
        return this;
    }
}
