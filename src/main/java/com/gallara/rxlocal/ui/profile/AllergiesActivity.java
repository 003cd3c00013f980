/*
 * Lists the allergens that its starting Intent carries as JSON, passing them to the inherited
 * describe(). It titles the screen with the first name it was given.
 */
package com.gallara.rxlocal.ui.profile;

import com.gallara.rxlocalmobile.R;

import org.json.JSONException;

import java.util.List;

/**
 * The patient's allergies.
 */
public class AllergiesActivity extends ProfileListActivity {
    public static final String JSON_ALLERGENS = "JSONallergens";
    public static final String ARG_FIRST_NAME = "firstName";

    @Override
    protected List<String> loadItems() throws JSONException {
        return describe(getIntent().getStringExtra(JSON_ALLERGENS));
    }

    @Override
    protected String getTitleText() {
        // A missing name extra shows as "null's".
        return getIntent().getStringExtra(ARG_FIRST_NAME) + "'s " + getString(R.string.allergies);
    }
}
