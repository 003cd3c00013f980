/*
 * Lists the patient's medications from two parallel string-list extras, one item per drug with its
 * name over its directions, and turns a tap into a refill request. The tapped position indexes the
 * separate prescriptions JSON array. The object at that position supplies the Rx number and drug
 * name for a one-item Prescription list, which goes to PickupOptionsActivity. The list extras and
 * the JSON array must therefore agree entry for entry.
 */
package com.gallara.rxlocal.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.ui.refill.PickupOptionsActivity;
import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's medications: each drug's name and directions. Tapping one opens its refill
 * options.
 */
public class MedicationsActivity extends ProfileListActivity implements AdapterView.OnItemClickListener {
    public static final String JSON_PRESCRIPTIONS = "JSONprescriptions";
    public static final String ARG_DRUG_NAME = "drugName";
    public static final String ARG_DRUG_DIRECTIONS = "drugDirections";
    public static final String ARG_PATIENT_NAME = "patientName";
    public static final String ARG_FIRST_NAME = "firstName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come after super.onCreate, because the base class assigns list there.
        list.setOnItemClickListener(this);
    }

    @Override
    protected List<String> loadItems() {
        List<String> names = getIntent().getStringArrayListExtra(ARG_DRUG_NAME);
        List<String> directions = getIntent().getStringArrayListExtra(ARG_DRUG_DIRECTIONS);
        List<String> items = new ArrayList<>();
        // The loop runs to the size of names, so directions must hold at least as many entries;
        // drug i becomes the two-line item "name\ndirections".
        for (int i = 0; i < names.size(); i++) {
            items.add(names.get(i) + "\n" + directions.get(i));
        }
        return items;
    }

    @Override
    protected String getTitleText() {
        return getIntent().getStringExtra(ARG_FIRST_NAME) + "'s " + getString(R.string.medications);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The JSON extra is parsed again on every tap, and index i must be the same drug as
            // row i of the list.
            JSONObject prescription = new JSONArray(getIntent().getStringExtra(JSON_PRESCRIPTIONS)).getJSONObject(position);
            ArrayList<Prescription> prescriptions = new ArrayList<>();
            prescriptions.add(new Prescription(prescription.getString("RxNumber"), prescription.getString("DrugName")));
            Intent intent = new Intent(this, PickupOptionsActivity.class);
            intent.putExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS, prescriptions);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
