/*
 * Coupon data read from server JSON and written back out in a different shape. fromJson fills the
 * fields from underscore-style keys, and toJson nests a subset under "CouponObject" using
 * camel-case keys.
 */
package com.elvovel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

public class Coupon extends JsonKeyReader implements JsonParser, Serializable {
	private String couponId;
	private String categoryName;
	private String offer;
	private String disclaimer;
	private String endDate;
	private Integer dealerId;
	private String categoryId;

	@Override
	public Object parse(JSONObject obj) {
		return fromJson(obj);
	}

	public String getCouponId() {
		return couponId;
	}

	/**
	 * Each call overwrites every field. The key "Disclaymer" is matched exactly as spelled.
	 */
	public Coupon fromJson(JSONObject obj) {
		categoryName = getFirstString(obj, "Category_Name");
		offer = getFirstString(obj, "Coupon_Offer");
		disclaimer = getFirstString(obj, "Disclaymer");
		endDate = getFirstString(obj, "End_Date");
		dealerId = getFirstInteger(obj, "Dealer_Id");
		couponId = getFirstString(obj, "Id");
		categoryId = getFirstString(obj, "Category_Id");

        return this;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getOffer() {
		return offer;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public String getEndDate() {
		return endDate;
	}

	public Integer getDealerId() {
		return dealerId;
	}

	/**
	 * Writes keys that differ from the ones fromJson reads, so the output does not round-trip
	 * through fromJson; dealerId is not written.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject couponObject = new JSONObject();
			couponObject.put("Id", couponId);
			couponObject.put("CategoryId", categoryId);
			couponObject.put("CategoryName", categoryName);
			couponObject.put("Offer", offer);
			couponObject.put("Disclaimer", disclaimer);
			couponObject.put("EndDate", endDate);
			obj.put("CouponObject", couponObject);
		} catch (JSONException e) {
			// The JSONException is only printed, and the caller still gets obj, possibly without
			// CouponObject.
			e.printStackTrace();
		}
		return obj;
	}
}
