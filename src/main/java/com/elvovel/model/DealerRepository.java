/*
 * Holds the settings reply: the site key, the dealer name, the dealers, and one Lead and one Form
 * for each of four form names. fromJson fills everything and then marks the repository loaded. The
 * getters read the maps by fixed names, and the buy figure pair is reached through getLeadSettings
 * and getFormInfo. parse delegates to fromJson so that the JsonParser helpers can build this type
 * like any model.
 */
package com.elvovel.model;

import com.elvovel.util.JsonKeyReader;
import com.elvovel.util.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings the app loads at start: its own dealers, the buy figure api key, the dealer name
 * and each form's Lead (from "LeadIDs" and "LeadKeys") and Form (from "FormObjects").
 */
public class DealerRepository extends JsonKeyReader implements JsonParser, Serializable {
    private boolean loaded;
    private String apiKey;
    private String dealerName;
    private List<Dealer> dealers = new ArrayList<Dealer>();
    /**
     * Empty until fromJson runs, so each lead and form getter returns null before the settings
     * load. A later load replaces the entries under the same names.
     */
    private final Map<String, Lead> leads = new HashMap<String, Lead>();
    private final Map<String, Form> forms = new HashMap<String, Form>();

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public DealerRepository fromJson(JSONObject json) {
        apiKey = getFirstString(json, "ApiKey");
        dealerName = getFirstString(json, "DealerName");
        JSONArray dealersJson = getFirstJsonArray(json, "Dealers");
        try {
            // A missing "Dealers" array gives an empty list rather than null.
            dealers = dealersJson != null ? JsonParser.<Dealer>parseArray(dealersJson, Dealer.class) : new ArrayList<Dealer>();
        } catch (JSONException e) {
            // A dealer that is not an object leaves the app with no dealers, as when none are sent.
            dealers = new ArrayList<Dealer>();
        }
        JSONObject leadIds = getFirstJsonObject(json, "LeadIDs");
        JSONObject leadKeys = getFirstJsonObject(json, "LeadKeys");
        JSONObject formObjects = getFirstJsonObject(json, "FormObjects");
        // Each of the four names gets a Lead and a Form even when the JSON lacks it. For example,
        // LeadKeys {"service":"k1"} with no LeadIDs gives the service lead key "k1" and id null,
        // and the other three leads get null keys.
        for (String name : new String[] {"contact_us", "email_to_friend", "service", "buy_figure"}) {
            Lead lead = new Lead();
            lead.setId(leadIds != null ? getFirstString(leadIds, name) : null);
            lead.setKey(leadKeys != null ? getFirstString(leadKeys, name) : null);
            leads.put(name, lead);

            JSONObject formJson = formObjects != null ? getFirstJsonObject(formObjects, name) : null;
            Form form = new Form();
            // A name absent from "FormObjects" still gets a Form, with no id or title set.
            if (formJson != null) {
                form.setId(getFirstString(formJson, "id"));
                form.setTitle(getFirstString(formJson, "title"));
            }
            forms.put(name, form);
        }
        // Set only after both maps are filled. Because a bad dealer array is caught above, a
        // settings object reaches this line even when its dealers fail to parse.
        loaded = true;
        return this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDealerName() {
        return dealerName;
    }

    public List<Dealer> getDealers() {
        return dealers;
    }

    public Lead getContactUsLead() {
        return leads.get("contact_us");
    }

    public Form getContactUsForm() {
        return forms.get("contact_us");
    }

    public Lead getEmailToFriendLead() {
        return leads.get("email_to_friend");
    }

    public Form getEmailToFriendForm() {
        return forms.get("email_to_friend");
    }

    public Lead getServiceLead() {
        return leads.get("service");
    }

    public Form getServiceForm() {
        return forms.get("service");
    }

    /** The buy figure lead. */
    public Lead getLeadSettings() {
        return leads.get("buy_figure");
    }

    /** The buy figure form. */
    public Form getFormInfo() {
        return forms.get("buy_figure");
    }
}
