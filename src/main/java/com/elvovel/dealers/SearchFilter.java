/*
 * A serializable dealer query that travels between screens inside intents and becomes the JSON
 * request body. toJson builds a "where" object holding either the keyword alone or the structured
 * criteria, an "order" on dealer_name when orderBy is set, and an [offset, limit] pair only when
 * sortBy is null. toRequestJson wraps that object under "FilterObject", and this wrapped form is
 * also the analytics label for searches.
 */
package com.elvovel.dealers;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter implements Serializable
{
    public String keyword;
    public List<String> makes;
    public String sortBy;
    public String distanceMin;
    public String distanceMax;
    public String newUsed;
    public String orderBy;
    /**
     * offset and limit stay -1 until DealersActivity sets them for paging.
     */
    public int offset = -1;
    public int limit = -1;

    /**
     * newUsed, orderBy, offset and limit survive a clear.
     */
    public void clear() {
        keyword = null;
        makes = null;
        sortBy = null;
        distanceMin = null;
        distanceMax = null;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        
        try
        {
            JSONObject where = new JSONObject();
            
            // A keyword, even an empty one, replaces every other criterion in the where clause.
            if (keyword != null)
            {
                where.put("keyword", keyword);
            }
            else
            {
                if (newUsed != null)
                {
                    where.put("NewUsed", newUsed);
                }
                if (makes != null)
                {
                    JSONArray array = new JSONArray(makes);
                    where.put("make", array);
                }
                if (distanceMin != null)
                {
                    where.put("distanceMin", distanceMin);
                }
                if (distanceMax != null)
                {
                    where.put("distanceMax", distanceMax);
                }

                if (this.sortBy != null)
                {
                    // When the request asks for the list of makes, the current make choice is
                    // taken out so it does not narrow the values offered.
                    if (this.sortBy.equals("make")) {
                        where.remove("make");
                    }
                    if (this.sortBy.equals("distance")) {
                        where.remove("distance");
                    }
                }
            }
            
            json.put("where", where);

            if (orderBy != null)
            {
                JSONObject order = new JSONObject();
                order.put("dealer_name", orderBy);
                json.put("order", order);
            }

            // Example: offset 20 and limit 10 give "limit":[20,10], and value lookups, which set
            // sortBy, send no limit.
            if (this.sortBy == null)
            {
                JSONArray limit = new JSONArray();
                limit.put(offset);
                limit.put(this.limit);
                json.put("limit", limit);
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the trace is printed and the object built so far is still returned.
            e.printStackTrace();
        }
        
        return json;
    }
    
    public JSONObject toRequestJson() {
        JSONObject json = new JSONObject();
        
        try 
        {
            json.put("FilterObject", toJson());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return json;
    }
}
