/*
 * Reads the quote lead's id and key and the quote form's id and title out of nested JSON objects,
 * then passes the same object to DealerRepository's fromJson for the rest.
 */
package com.elvovel.model;

import org.json.JSONObject;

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
        // Both the id and the key come from their get_a_quote entries.
        JSONObject leadIds = getFirstJsonObject(json, "LeadIDs");
        JSONObject leadKeys = getFirstJsonObject(json, "LeadKeys");
        String leadId = getFirstString(leadIds, "get_a_quote");
        String leadKey = getFirstString(leadKeys, "get_a_quote");
        lead = new Lead();
        lead.setId(leadId);
        lead.setKey(leadKey);

        JSONObject forms = getFirstJsonObject(json, "FormObjects");
        JSONObject quoteForm = getFirstJsonObject(forms, "get_a_quote");
        // A new Lead and a new Form replace the old ones on every call, even when the JSON lacks
        // these entries.
        form = new Form();

        String id = getFirstString(quoteForm, "id");
        String title = getFirstString(quoteForm, "title");
        form.setId(id);
        form.setTitle(title);

        return super.fromJson(json);
    }
}
