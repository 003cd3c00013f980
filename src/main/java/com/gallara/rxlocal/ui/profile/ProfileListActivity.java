/*
 * Base for the profile list screens. onCreate inflates the shared list layout, asks the subclass
 * for its rows through loadItems and shows them as plain text rows. The action bar title comes
 * from getTitleText once the options menu is built. Any exception from loadItems is logged and
 * leaves the list empty rather than ending the screen. describe turns a JSON array of objects into
 * such rows for subclasses.
 */
package com.gallara.rxlocal.ui.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallara.rxlocal.ui.BaseSecureCustomActionMenuActivity;
import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A secure screen of the profile that shows a title and a plain list of what its extras carry.
 */
public abstract class ProfileListActivity extends BaseSecureCustomActionMenuActivity {
    /**
     * This field is protected so that subclasses can attach listeners once super.onCreate has set
     * it.
     */
    protected ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        list = (ListView) findViewById(R.id.list);
        // The list starts empty so that the adapter still gets a list when loadItems throws, for
        // example on malformed JSON.
        List<String> items = new ArrayList<>();
        try {
            items = loadItems();
        } catch (Exception e) {
            Log.d(TAG, "could not read the list: " + e);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    protected abstract List<String> loadItems() throws Exception;

    protected abstract String getTitleText();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setActionMenuActionTitleText(getTitleText());
        autoSizeActionMenuTitle(12);
        return true;
    }

    /** The items of a JSON array of objects, each shown as its values, one a line. */
    protected static List<String> describe(String jsonArray) throws JSONException {
        JSONArray array = new JSONArray(jsonArray);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            StringBuilder text = new StringBuilder();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                // The separator goes before every value except the first, so {"a":1,"b":2} becomes
                // "1\n2"; keys are dropped and only values show.
                text.append(text.length() > 0 ? "\n" : "").append(item.get(keys.next()));
            }
            items.add(text.toString());
        }
        return items;
    }
}
