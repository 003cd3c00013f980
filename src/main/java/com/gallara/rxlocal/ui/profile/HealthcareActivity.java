/*
 * Shows the patient's prescribers as a list: describe turns each object of the healthcare JSON
 * array extra into one item of its values, one per line, and the title joins the first-name extra
 * to the healthcare label.
 */
package com.gallara.rxlocal.ui.profile;

import com.gallara.rxlocalmobile.R;

import org.json.JSONException;

import java.util.List;

/**
 * The patient's healthcare providers: the prescribers.
 */
public class HealthcareActivity extends ProfileListActivity {
    public static final String JSON_HEALTHCARE = "JSONhealthcare";
    public static final String ARG_FIRST_NAME = "firstName";

    @Override
    protected List<String> loadItems() throws JSONException {
        return describe(getIntent().getStringExtra(JSON_HEALTHCARE));
    }

    @Override
    protected String getTitleText() {
        return getIntent().getStringExtra(ARG_FIRST_NAME) + "'s " + getString(R.string.healthcare);
    }
}
