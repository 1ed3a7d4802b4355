/*
 * Dealer record parsed from server JSON, with helpers that turn its raw fields into display text
 * and map positions. fromJson fills the scalar fields and, when a departments object is present,
 * builds one Department per key; getServiceDepartment searches that list. The coordinate string
 * stored by fromJson is split by parseLatLng, which getLocation wraps into an Android Location.
 * toJson sends back only the id and the name.
 */
package com.elvovel.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

public class Dealer extends JsonKeyReader implements JsonParser, Serializable {
	private Integer dealerId;
	private String name;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String email;
	private String mainPhone;
	private String latLng;
    /**
     * Stays null until a JSON object with a departments entry is parsed.
     */
    private ArrayList<Department> departments;

	@Override
	public Object parse(JSONObject json) {
		return fromJson(json);
	}

	/**
	 * Returns this. DealerProfile reaches this body through super.fromJson after filling its own
	 * fields.
	 */
	public Dealer fromJson(JSONObject json) {
		dealerId = getFirstInteger(json, "Id");
		name = getFirstString(json, "Dealer_Name");
		address = getFirstString(json, "Dealer_Address");
		city = getFirstString(json, "Dealer_City");
		state = getFirstString(json, "Dealer_State");
		mainPhone = getFirstString(json, "Dealer_Main_Phone");
        latLng = getFirstString(json, "Dealer_Latlng");

		email = getFirstString(json, "Dealer_General_Email");
		zip = getFirstString(json, "Dealer_Zip");
		// make sure object exists since the object is not always present

        if (getFirstJsonObject(json, "departments") != null) {
            JSONObject departmentsJsonObject = getFirstJsonObject(json, "departments");
            ArrayList<Department> deps = new ArrayList<Department>();
            JSONObject obj;
            // Every key of departments must map to a JSON array, and only the first object of each
            // array becomes a Department.
            Iterator<?> keysIterator = departmentsJsonObject.keys();
            while (keysIterator.hasNext()) {
                try {
                    JSONArray jsonArray = departmentsJsonObject.getJSONArray(keysIterator.next().toString());
                    obj = jsonArray.getJSONObject(0);
                    deps.add(new Department().fromJson(obj));
                } catch (JSONException e) {
                    // A value that is not an array, or an empty array, is printed and skipped, so
                    // the other departments are still kept.
                    e.printStackTrace();
                }
            }
            // Replaces any earlier list wholesale. Without a departments object, the old value is
            // kept.
            departments = deps;
        }

        return this;
    }

	/**
	 * Joins city and state with ", " and appends the zip after a space, so "Austin", "TX" and
	 * "78701" give "Austin, TX 78701". Null parts are left out, and the street address is not
	 * used.
	 */
	public String getFullAddress() {
		List<String> strings = new ArrayList<String>();
		if (getCity() != null)
			strings.add(getCity());
		if (getState() != null)
			strings.add(getState());

		String fullAddress = TextUtils.join(", ", strings);
		if (getZip() != null)
			fullAddress = fullAddress + " " + getZip();

		return fullAddress;
	}

	public String getZip() {
		return zip;
	}

	public Integer getDealerId() {
		return dealerId;
	}

	public String getName() {
		return name;
	}

    /**
     * Returns the first department named "Service", ignoring case, or null. A department with no
     * name is skipped.
     */
    public Department getServiceDepartment() {
		if (departments != null) {
			for (int i = 0; i < departments.size(); i++) {
                Department department = departments.get(i);
				if ("Service".equalsIgnoreCase(department.getName())) {
					return department;
				}
			}
		}
		return null;
    }

    public Location getLocation() {
        Location dealerLocation = null;
        // Null when parseLatLng cannot read the stored coordinates, in which case no Location is
        // built.
        LatLng latLng = parseLatLng();
        if (latLng != null) {
            dealerLocation = new Location("");
            dealerLocation.setLatitude(latLng.latitude);
            dealerLocation.setLongitude(latLng.longitude);
        }
        return dealerLocation;
    }

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getEmail() {
		return email;
	}

    public String getLatLng() {
        return latLng;
	}

	public String getMainPhone() {
		return mainPhone;
	}

    public ArrayList<Department> getDepartments() {
        return departments;
    }

    /**
     * Expects "lat,lng", so "40.0,-75.5" gives 40.0 and -75.5. A null string, a missing comma or a
     * non-number throws inside the try and yields null.
     */
    public LatLng parseLatLng() {
        LatLng latLng = null;
        try {
            double lat = Double.parseDouble(getLatLng().split(",")[0]);
            double lng = Double.parseDouble(getLatLng().split(",")[1]);
            latLng = new LatLng(lat, lng);
        } catch (Throwable e) {

        }
        return latLng;
    }

	/**
	 * Writes only the id and name, under the keys "ID" and "name" inside "DealerObject".
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject dealerObject = new JSONObject();
			dealerObject.put("ID", dealerId);
			dealerObject.put("name", name);
			obj.put("DealerObject", dealerObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
