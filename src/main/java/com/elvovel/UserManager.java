package com.elvovel;

import java.util.ArrayList;
import java.util.List;

/**
 * This device's user: the uids of the vehicles in its garage and the text put before a shared
 * vehicle, both loaded with the settings.
 */
public class UserManager
{
	/**
	 * Starts empty, and the setter turns null into an empty list, so the getter never returns
	 * null.
	 */
	private List<String> garageVehicleIds = new ArrayList<String>();
	/**
	 * Null until set; loadSettings sets an empty string when the server sends none.
	 */
	private String shareMessagePrefix;

	public List<String> getGarageVehicleIds()
	{
		return garageVehicleIds;
	}

	public void setGarageVehicleIds(List<String> garageVehicleIds)
	{
		this.garageVehicleIds = garageVehicleIds != null ? garageVehicleIds : new ArrayList<String>();
	}

	public String getShareMessagePrefix()
	{
		return shareMessagePrefix;
	}

	public void setShareMessagePrefix(String shareMessagePrefix)
	{
		this.shareMessagePrefix = shareMessagePrefix;
	}
}
