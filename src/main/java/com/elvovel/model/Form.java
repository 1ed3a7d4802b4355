/*
 * Holds a form id and title set by the caller and serializes them as Id and Title under a
 * "FormObject" wrapper.
 */
package com.elvovel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Form implements Serializable
{
	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String id;
	private String title;

	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			JSONObject formObject = new JSONObject();

			formObject.put("Id", id);
			formObject.put("Title", title);

			obj.put("FormObject", formObject);
		}
		catch (JSONException e)
		{
			// The JSONException is only printed, and the wrapper is returned as far as it was
			// filled.
			e.printStackTrace();
		}
		return obj;
	}
}
