/*
 * Extends the dealer record with a logo, service text, contact details and a website. Both parse
 * and fromJson lead to parseProfile, which reads the profile fields first and then calls Dealer's
 * own fromJson for the shared fields.
 */
package com.elvovel.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class DealerProfile extends Dealer {
    private String logo;
    private String servicesDescription;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private String website;

    @Override
    public Dealer fromJson(JSONObject json) {
        return parseProfile(json);
    }

    @Override
    public Object parse(JSONObject json) {
        return parseProfile(json);
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getWebsite() {
        return website;
    }

    public String getLogo() {
        return logo;
    }

    public String getServicesDescription() {
        return servicesDescription;
    }

    public DealerProfile parseProfile(JSONObject json) {
        logo = getFirstString(json, "Dealer_Logo");
        servicesDescription = getFirstString(json, "Dealer_Services_Description");
        JSONObject contactJsonObject = getFirstJsonObject(json, "Dealer_Contact");
        // Without a Dealer_Contact object, the contact fields keep their previous values.
        if (contactJsonObject != null) {
            contactEmail = getFirstString(contactJsonObject, "Email");
            // A missing name part is left out of the name.
            String firstName = getFirstString(contactJsonObject, "FirstName");
            String lastName = getFirstString(contactJsonObject, "LastName");
            // FirstName "Ann" with no LastName gives "Ann", and both missing gives an empty name.
            contactName = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
            contactPhone = getFirstString(contactJsonObject, "Phone");
        }
        website = getFirstString(json, "Dealer_Website");
        if (!TextUtils.isEmpty(website) && !website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }
        // super.fromJson runs Dealer's body directly, not this override, so there is no recursion.
        // It returns this, which is a DealerProfile, so the cast holds.
        return (DealerProfile) super.fromJson(json);
    }
}
