package com.elvovel.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

/**
 * One day's opening and closing time of a department; day runs from 1 for Monday to 7 for
 * Sunday and the times are "HH:mm".
 */
public class OpeningHours extends JsonKeyReader implements JsonParser, Serializable {
    private int day;
    private String openTime;
    private String closeTime;

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public OpeningHours fromJson(JSONObject json) {
        // A missing or non-numeric day gives 0, which matches no weekday.
        Integer dayValue = getFirstInteger(json, "Day");
        // The times below are kept as the strings sent, null when missing; they are not parsed
        // here.
        day = dayValue != null ? dayValue : 0;
        openTime = getFirstString(json, "OpenTime");
        closeTime = getFirstString(json, "CloseTime");
        return this;
    }

    public int getDay() {
        return day;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }
}
