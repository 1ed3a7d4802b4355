/*
 * One dealership department parsed from JSON: its id, name, phone, email and, when present, its
 * opening hours.
 */
package com.elvovel.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

public class Department extends JsonKeyReader implements JsonParser, Serializable {
    private Integer departmentId;
    private String name;
    private String mainPhone;
    private String email;

    private List<OpeningHours> workingHours;

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public Department fromJson(JSONObject obj) {
        departmentId = getFirstInteger(obj, "Id");
        name = getFirstString(obj, "Department_Name");
        mainPhone = getFirstString(obj, "Main_Phone");
        email = getFirstString(obj, "Email");

        // The hours sit two levels down, under WorkingHours and then an inner key matched exactly,
        // including its embedded \0 characters. If either level is missing, workingHours keeps its
        // previous value.
        if (getFirstJsonObject(obj, "WorkingHours") != null) {
            JSONObject workingHoursJson = getFirstJsonObject(getFirstJsonObject(obj, "WorkingHours"), "\0Api_Object_WorkingHours\0_data");
            if (workingHoursJson != null) {
                // The inner object is handed to JsonParser.parseList with OpeningHours as the
                // element class.
                workingHours = JsonParser.parseList(workingHoursJson, OpeningHours.class);
            }
        }

        return this;
    }

    public String getName() {
        return name;
    }

    public String getMainPhone() {
        return mainPhone;
    }

    public String getEmail() {
        return email;
    }

    public List<OpeningHours> getWorkingHours() {
        return workingHours;
    }
}
