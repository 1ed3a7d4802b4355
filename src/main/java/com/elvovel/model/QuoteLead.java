package com.elvovel.model;

import org.json.JSONObject;

/**
 * Reads the "get_a_quote" lead id, key and form, then lets DealerRepository parse the rest.
 */
public class QuoteLead extends DealerRepository {

    private Lead lead;
    private Form form;

    @Override
    public Object parse(JSONObject json) {
        return fromJson(json);
    }

    public Lead getLead() {
        return lead;
    }

    public Form getForm() {
        return form;
    }

    @Override
    public DealerRepository fromJson(JSONObject json) {
        JSONObject leadIds = getFirstJsonObject(json, "LeadIDs");
        JSONObject leadKeys = getFirstJsonObject(json, "LeadKeys");
        // Assumes getFirstString and getFirstJsonObject accept a null object when a parent key is
        // missing. A Lead and a Form are always created, even if their fields end up null.
        String leadIdV = getFirstString(leadIds, "get_a_quote");
        String leadKeyV = getFirstString(leadKeys, "get_a_quote");
        lead = new Lead();
        lead.setId(leadIdV);
        lead.setKey(leadKeyV);

        JSONObject forms = getFirstJsonObject(json, "FormObjects");
        JSONObject get_a_quote = getFirstJsonObject(forms, "get_a_quote");
        form = new Form();

        String id = getFirstString(get_a_quote, "id");
        String title = getFirstString(get_a_quote, "title");
        form.setId(id);
        form.setTitle(title);

        return super.fromJson(json);
    }
}
