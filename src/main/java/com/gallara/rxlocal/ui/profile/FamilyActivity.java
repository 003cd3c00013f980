/*
 * Shows the account's other patients. For each ID in the stored otherPatientIDs array it reads a
 * cached file named "Patient:" plus the ID, decrypts it with a key built from the salt, and takes
 * its Patient object. IDs with no file are skipped. members keeps the parsed patients in the same
 * order as the names, so a tapped position finds its patient.
 */
package com.gallara.rxlocal.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.CryptoSaltGenerator;
import com.gallara.util.SimpleCrypto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The account's other patients, read from their cached profiles. Tapping one opens their
 * profile as a family member.
 */
public class FamilyActivity extends ProfileListActivity implements AdapterView.OnItemClickListener {
    private static final String ENCRYPTION_KEY = "encryptionKey";
    private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";

    private final List<JSONObject> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list.setOnItemClickListener(this);
    }

    @Override
    protected List<String> loadItems() throws Exception {
        String salt = new CryptoSaltGenerator(this).getSalt();
        // The key is rebuilt on each load from the fixed seed and key name plus the salt from
        // CryptoSaltGenerator; the same salt goes to decrypt below.
        String key = SimpleCrypto.encrypt(ENCRYPTION_SEED, ENCRYPTION_KEY, salt);
        // A missing ID list makes the JSONArray constructor throw; loadItems declares Exception
        // for such failures.
        JSONArray ids = new JSONArray(RxLocalPrefs.getSharedPrefs(this).getOtherPatientIDs());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            File file = new File(getCacheDir(), "Patient:" + ids.getString(i));
            if (file.exists()) {
                BufferedReader input = new BufferedReader(new FileReader(file));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops the line breaks, so the lines join into one ciphertext string.
                while ((line = input.readLine()) != null) {
                    buffer.append(line);
                }
                input.close();
                JSONObject patient = new JSONObject(SimpleCrypto.decrypt(key, buffer.toString(), salt)).getJSONObject("Patient");
                members.add(patient);
                names.add(patient.getString("FirstName") + " " + patient.getString("LastName"));
            }
        }
        return names;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.family);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // CHANGED_MEMBER marks the profile as a family member's, and the patient is passed as its
        // JSON text.
        intent.putExtra(ProfileActivity.CHANGED_MEMBER, true);
        intent.putExtra(ProfileActivity.JSON_PATIENT, members.get(position).toString());
        startActivity(intent);
    }
}
