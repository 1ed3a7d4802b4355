/*
 * A customer inquiry about a vehicle, filled from JSON by fromJson or through setters, and turned
 * into display text. fromJson reads the contact, vehicle and location fields, parses SentDate with
 * one shared date format, and collects image and video URLs. getVehicleTitle, getSummary and
 * getDetails each join only the non-empty fields, so missing data leaves no stray label or
 * separator.
 */
package com.elvovel.model;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.elvovel.util.AppUtils;
import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Serializable, so the parsed Date and the lists are part of the object's state. The shared date
 * format is static and not part of it.
 */
public class Inquiry extends JsonKeyReader implements JsonParser, Serializable {
    private String inquiryId;
    private String firstName;
    private String email;
    private String phone;
    private String make;
    private String year;
    private String trim;
    private String vin;
    private String miles;
    private String color;
    private String description;
    private String dealership;
    /**
     * Set only by fromJson, and only when SentDate parses.
     */
    private Date sentDate;

    private String address;
    private String city;
    private String state;
    private String zip;

    private ArrayList<String> images;
    private String video;

    @Override
    public Object parse(JSONObject source) {
        return fromJson(source);
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getVideo() {
        return video;
    }

    /**
     * Joins year, make and trim with spaces and skips empty ones, so "2015", "Roadster" and an
     * empty trim give "2015 Roadster".
     */
    public String getVehicleTitle() {
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(year)) {
            strings.add(year);
        }
        if (!TextUtils.isEmpty(make)) {
            strings.add(make);
        }
        if (!TextUtils.isEmpty(trim)) {
            strings.add(trim);
        }
        return TextUtils.join(" ", strings);
    }

    /**
     * Empty parts are left out. The date is shown relative to now, for example "Bob (Main St) - 3
     * days ago".
     */
    public String getSummary() {
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(firstName)) {
            strings.add(firstName);
        }
        if (!TextUtils.isEmpty(dealership)) {
            strings.add("(" + dealership + ")");
        }
        if (sentDate != null) {
            // getRelativeTimeSpanString measures from the current time, so this text changes each
            // time the summary is built.
            strings.add("- " + DateUtils.getRelativeTimeSpanString(sentDate.getTime()));
        }
        return TextUtils.join(" ", strings);
    }

    /**
     * Builds one "Label: value" line per non-empty field in a fixed order: contact, then vehicle,
     * then dealership and location. With only phone "555" and year "2015", the result is "Phone:
     * 555\nYear: 2015".
     */
    public String getDetails() {
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(firstName)) {
            strings.add("Name: " + firstName);
        }
        if (!TextUtils.isEmpty(phone)) {
            strings.add("Phone: " + phone);
        }
        if (!TextUtils.isEmpty(email)) {
            strings.add("Email: " + email);
        }

        if (!TextUtils.isEmpty(year)) {
            strings.add("Year: " + year);
        }
        if (!TextUtils.isEmpty(make)) {
            // The make field is shown under the label Make/Model.
            strings.add("Make/Model: " + make);
        }
        if (!TextUtils.isEmpty(trim)) {
            strings.add("Trim: " + trim);
        }
        if (!TextUtils.isEmpty(miles)) {
            strings.add("Miles: " + miles);
        }
        if (!TextUtils.isEmpty(vin)) {
            strings.add("Vin: " + vin);
        }
        if (!TextUtils.isEmpty(color)) {
            strings.add("Color: " + color);
        }
        if (!TextUtils.isEmpty(description)) {
            strings.add("Description: " + description);
        }

        if (!TextUtils.isEmpty(dealership)) {
            strings.add("Dealership: " + dealership);
        }
        if (!TextUtils.isEmpty(address)) {
            strings.add("Address: " + address);
        }
        if (!TextUtils.isEmpty(city)) {
            strings.add("City: " + city);
        }
        if (!TextUtils.isEmpty(state)) {
            strings.add("State: " + state);
        }
        if (!TextUtils.isEmpty(zip)) {
            strings.add("Zip: " + zip);
        }

        // Lines are joined with \n, so there is no trailing newline, and the result is empty when
        // every field is empty.
        return TextUtils.join("\n", strings);
    }

    /**
     * Most fields are reassigned on every call. sentDate and video change only when SentDate
     * parses or a non-empty videos array is found, so on a reused instance they can keep older
     * values.
     */
    public Inquiry fromJson(JSONObject obj) {
        inquiryId = getFirstString(obj, "Id");
        firstName = getFirstString(obj, "first_name");
        phone = getFirstString(obj, "phone");
        email = getFirstString(obj, "email");
        year = getFirstString(obj, "year");
        make = getFirstString(obj, "make");
        trim = getFirstString(obj, "trim");
        miles = getFirstString(obj, "miles");
        vin = getFirstString(obj, "vin");
        color = getFirstString(obj, "color");
        description = getFirstString(obj, "description");
        dealership = getFirstString(obj, "dealership");
        String dateStr = getFirstString(obj, "SentDate");
        // A missing SentDate skips parsing. A malformed one prints the ParseException and leaves
        // sentDate as it was.
        if (dateStr != null) {
            try {
                sentDate = getDateFormat().parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The cast requires toStringList to return an ArrayList or null; any other List type would
        // throw ClassCastException here.
        images = (ArrayList<String>) JsonParser.toStringList(getFirstJsonArray(obj, "images"));
        List<String> videos = JsonParser.toStringList(getFirstJsonArray(obj, "videos"));
        // Only the first video is kept; an empty list leaves video unset.
        if (videos != null && !videos.isEmpty()) {
            video = videos.get(0);  // video url
        }
        address = getFirstString(obj, "address");
        city = getFirstString(obj, "city");
        state = getFirstString(obj, "state");
        zip = getFirstString(obj, "zip");
        return this;
	}

    /**
     * Created lazily and shared by all Inquiry instances.
     */
    private static volatile SimpleDateFormat dateFormat;
    /**
     * Uses double-checked locking. The volatile field lets readers skip the lock once the format
     * is set, and the inner null check stops two threads that both saw null from each creating a
     * format.
     */
    public static SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            synchronized (Inquiry.class) {
                if (dateFormat == null) {
                    // The pattern expects a date, a 24-hour time and two time-zone fields,
                    // separated by spaces.
                    dateFormat = AppUtils.createDateFormat("yyyy-MM-dd HH:mm:ss zzz zzz");
                }
            }
        }
        return dateFormat;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDealership() {
        return dealership;
    }

    public void setDealership(String dealership) {
        this.dealership = dealership;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * inquiryId has no setter; only fromJson assigns it, from the Id key.
     */
    public String getInquiryId() {
        return inquiryId;
    }
}
