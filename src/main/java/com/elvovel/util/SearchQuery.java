/*
 * Holds vehicle search criteria and paging, and turns them into two JSON shapes. toFilterJson
 * builds a nested "filter" with "where", "limit" and "order" plus an optional top-level "field".
 * toJson builds a flat "FilterObject" with different key names. resetFilter swaps in a fresh
 * Filter but carries specials over.
 */
package com.elvovel.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchQuery implements Serializable {
	public String field;
	public Filter filter = new Filter();
	/**
	 * -1 means no limit. limitTo is written only when limitFrom is set.
	 */
	public int limitFrom = -1;
	public int limitTo = -1;
	public String order;

	/**
	 * Clears every filter criterion except specials, which survive a reset.
	 */
	public void resetFilter(){
		String specials = filter.specials;
		filter = new Filter();
		filter.specials = specials;
	}
	/**
	 * This is an inner class, so each Filter belongs to its SearchQuery. Null strings and empty
	 * lists mean the criterion is unset.
	 */
	public class Filter implements Serializable{
		public String keyword;
		public String specials;
		public String condition;
		public List<String> makes = new ArrayList<String>();
		public List<String> models = new ArrayList<String>();
		public List<String> bodyStyles = new ArrayList<String>();
		public List<String> vehicleUids = new ArrayList<String>();
		public List<String> states = new ArrayList<String>();
		public String minYear;
		public String maxYear;
		public String minPrice;
		public String maxPrice;
		public Integer dealerId;
	}

	public JSONObject toFilterJson() {

		// The JSON is built as text with a comma after each entry. The replaceAll calls below then
		// strip the "{," and ",}" sequences this leaves.
		StringBuilder json = new StringBuilder();
		json.append("{\"filter\":{");
			json.append("\"where\":{");
				// Only the keyword goes through JSONObject.quote; the other string values are
				// placed between literal quotes.
				if (filter.keyword != null)	json.append("\"keyword\":"+JSONObject.quote(filter.keyword)+",");
				if (filter.specials != null) json.append("\"isspecial\":\""+filter.specials+"\",");
				if (filter.maxYear != null) json.append("\"year <=\":\""+filter.maxYear+"\",");
				if (filter.condition != null) json.append("\"NewUsed\":\""+filter.condition+"\",");
				// dealer_id is written as a bare number, while the other scalar criteria are
				// written as strings.
				if (filter.dealerId != null) json.append("\"dealer_id\":"+filter.dealerId+",");
				// Each non-empty list becomes an array of quoted strings; for example, makes Ford
				// and Kia give "make":["Ford","Kia"]. Empty lists are left out.
				if (filter.makes !=null && filter.makes.size()>0){
					json.append("\"make\":[");
					String commaGap = "";
					for (String item : filter.makes){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.minYear != null) json.append("\"year >=\":\""+filter.minYear+"\",");
				if (filter.bodyStyles !=null && filter.bodyStyles.size()>0){
					json.append("\"standardbody\":[");
					String commaGap = "";
					for (String item : filter.bodyStyles){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.models !=null && filter.models.size()>0){
					json.append("\"model\":[");
					String commaGap = "";
					for (String item : filter.models){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.states !=null && filter.states.size()>0){
					json.append("\"state\":[");
					String commaGap = "";
					for (String item : filter.states){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.vehicleUids !=null && filter.vehicleUids.size()>0){
					json.append("\"vuid\":[");
					String commaGap = "";
					for (String item : filter.vehicleUids){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.minPrice != null) json.append("\"SField_Price >=\":\""+filter.minPrice+"\",");
				// maxPrice comes last and adds no comma, and the cleanup also handles the trailing
				// comma when it is absent.
				if (filter.maxPrice != null) json.append("\"SField_Price <=\":\""+filter.maxPrice+"\"");
			json.append("},");

			// Both bounds are sent as strings; limitFrom 0 and limitTo 20 give "limit":["0","20"].
			if (limitFrom != -1) json.append("\"limit\":[\""+limitFrom+"\",\""+limitTo+"\"],");
			if (order != null) json.append("\"order\":[\""+order+"\"],");
		json.append("},");
		
		if (field != null) json.append("\"field\":\""+field+"\",");
		json.append("}");

		// With only condition "New" set, {"filter":{"where":{"NewUsed":"New",},},} becomes
		// {"filter":{"where":{"NewUsed":"New"}}}.
		String jsonString = json.toString()
		.replaceAll("\\{,","\\{")
		.replaceAll(",\\}","\\}");

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject filterData = new JSONObject();
			// org.json's put with a null value removes the key, so "t" is left out when no
			// condition is set.
			filterData.put("t", filter.condition);
			if (filter.minYear!=null) filterData.put("yearfrom", filter.minYear);
			if (filter.maxYear!=null) filterData.put("yearto", filter.maxYear);
			// The lists are wrapped in JSONArray. specials, dealerId, states and vehicleUids are
			// not written in this shape.
			if (filter.makes!=null && filter.makes.size()>0) filterData.put("make", new JSONArray(filter.makes));
			if (filter.models!=null && filter.models.size()>0) filterData.put("model", new JSONArray(filter.models));
			if (filter.bodyStyles!=null && filter.bodyStyles.size()>0) filterData.put("standardbody", new JSONArray(filter.bodyStyles));
			if (filter.minPrice!=null) filterData.put("pricefrom", filter.minPrice);
			if (filter.maxPrice!=null) filterData.put("priceto", filter.maxPrice);
			if (filter.keyword!=null) filterData.put("keyword", filter.keyword);
			
			json.put("FilterObject", filterData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}	

}
