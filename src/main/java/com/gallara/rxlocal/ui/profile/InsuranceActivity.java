/*
 * Lists one insurance record: the patient-name extra comes first, then each field of the insurance
 * JSON object as "key: value", all under a title built from the first-name extra.
 */
package com.gallara.rxlocal.ui.profile;

import com.gallara.rxlocalmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The patient's insurance, one line a field.
 */
public class InsuranceActivity extends ProfileListActivity {
    public static final String JSON_INSURANCE = "JSONinsurance";
    public static final String ARG_PATIENT_NAME = "patientName";
    public static final String ARG_FIRST_NAME = "firstName";

    @Override
    protected List<String> loadItems() throws JSONException {
        JSONObject insurance = new JSONObject(getIntent().getStringExtra(JSON_INSURANCE));
        List<String> items = new ArrayList<>();
        // The name is added as the extra holds it, and always ahead of the fields.
        items.add(getIntent().getStringExtra(ARG_PATIENT_NAME));
        // Fields appear in whatever order JSONObject.keys() yields, and nested objects or arrays
        // print as their JSON text.
        for (Iterator<String> keys = insurance.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // get returns the stored value, so numbers and booleans print through toString and a
            // JSON null prints as "null".
            items.add(key + ": " + insurance.get(key));
        }
        return items;
    }

    @Override
    protected String getTitleText() {
        return getIntent().getStringExtra(ARG_FIRST_NAME) + "'s " + getString(R.string.insurance);
    }
}
