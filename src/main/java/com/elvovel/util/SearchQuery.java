package com.elvovel.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search state kept across screens, serialized as a whole, including the inner Filter.
 */
public class SearchQuery implements Serializable {
	public String field;
	public Filter filter = new Filter();
	public int limitFrom = -1;
	public int limitTo = -1;
	public String order;

	/**
	 * Clears every filter criterion except isSpecial, which survives a reset.
	 */
	public void resetFilter(){
		String isSpecial = filter.isSpecial;
		filter = new Filter();
		filter.isSpecial = isSpecial;
	}
	/**
	 * Inner (non-static) class, so serializing a Filter also needs its enclosing SearchQuery to be
	 * Serializable.
	 */
	public class Filter implements Serializable{
		public String keyword;
		public String isSpecial;
		public String newUsed;
		public List<String> makes = new ArrayList<String>();
		public List<String> models = new ArrayList<String>();
		public List<String> standardBodies = new ArrayList<String>();
		public List<String> vuids = new ArrayList<String>();
		public List<String> states = new ArrayList<String>();
		public String yearFrom;
		public String yearTo;
		public String priceFrom;
		public String priceTo;
		public Integer dealerId;
	}

	/**
	 * Builds the request body by string concatenation: each entry ends in a comma and the stray
	 * ",}" and "{," pairs are stripped afterwards. Only keyword is quoted through
	 * JSONObject.quote, so other values containing a double quote break parsing and the method
	 * returns null.
	 */
	public JSONObject toFilterJson() {

		StringBuilder json = new StringBuilder();
		json.append("{\"filter\":{");
			json.append("\"where\":{");
				if (filter.keyword != null)	json.append("\"keyword\":"+JSONObject.quote(filter.keyword)+",");
				if (filter.isSpecial != null) json.append("\"isspecial\":\""+filter.isSpecial+"\",");
				if (filter.yearTo != null) json.append("\"year <=\":\""+filter.yearTo+"\",");
				if (filter.newUsed != null) json.append("\"NewUsed\":\""+filter.newUsed+"\",");
				if (filter.dealerId != null) json.append("\"dealer_id\":"+filter.dealerId+",");
				if (filter.makes !=null && filter.makes.size()>0){
					json.append("\"make\":[");
					String commaGap = "";
					for (String item : filter.makes){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.yearFrom != null) json.append("\"year >=\":\""+filter.yearFrom+"\",");
				if (filter.standardBodies !=null && filter.standardBodies.size()>0){
					json.append("\"standardbody\":[");
					String commaGap = "";
					for (String item : filter.standardBodies){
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
				if (filter.vuids !=null && filter.vuids.size()>0){
					json.append("\"vuid\":[");
					String commaGap = "";
					for (String item : filter.vuids){
						json.append(commaGap).append("\""+item+"\"");
						commaGap = ",";
					}
					json.append("],");
				}
				if (filter.priceFrom != null) json.append("\"SField_Price >=\":\""+filter.priceFrom+"\",");
				// Written without a trailing comma, so it must stay the last entry of "where".
				if (filter.priceTo != null) json.append("\"SField_Price <=\":\""+filter.priceTo+"\"");
			json.append("},");

			// limitTo is sent whenever limitFrom is set, even if it is still -1.
			if (limitFrom != -1) json.append("\"limit\":[\""+limitFrom+"\",\""+limitTo+"\"],");
			if (order != null) json.append("\"order\":[\""+order+"\"],");
		json.append("},");
		
		if (field != null) json.append("\"field\":\""+field+"\",");
		json.append("}");

		// Example: "{\"where\":{\"make\":[\"A\"],},}" becomes "{\"where\":{\"make\":[\"A\"]}}". An
		// empty "where" ends up as "{}".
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

	/**
	 * Second request shape with different key names; "t" is always put, and JSONObject.put with a
	 * null value removes the key rather than storing null.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject filterData = new JSONObject();
			filterData.put("t", filter.newUsed);
			if (filter.yearFrom!=null) filterData.put("yearfrom", filter.yearFrom);
			if (filter.yearTo!=null) filterData.put("yearto", filter.yearTo);
			if (filter.makes!=null && filter.makes.size()>0) filterData.put("make", new JSONArray(filter.makes));
			if (filter.models!=null && filter.models.size()>0) filterData.put("model", new JSONArray(filter.models));
			if (filter.standardBodies!=null && filter.standardBodies.size()>0) filterData.put("standardbody", new JSONArray(filter.standardBodies));
			if (filter.priceFrom!=null) filterData.put("pricefrom", filter.priceFrom);
			if (filter.priceTo!=null) filterData.put("priceto", filter.priceTo);
			if (filter.keyword!=null) filterData.put("keyword", filter.keyword);
			
			json.put("FilterObject", filterData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}	

}
