/*
 * Holds a lead id and key set by the caller and serializes them as Id and Key under a "LeadObject"
 * wrapper; only the key can be read back.
 */
package com.elvovel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Lead implements Serializable {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject leadObject = new JSONObject();

            leadObject.put("Id", id);
            leadObject.put("Key", key);

            obj.put("LeadObject", leadObject);
        } catch (JSONException e) {
            // The error is only printed, and the possibly unfilled wrapper is still returned.
            e.printStackTrace();
        }
        return obj;
    }
}
