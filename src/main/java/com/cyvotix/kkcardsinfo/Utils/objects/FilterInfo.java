/*
 * Describes one filter: an attr key, a name, and the list of values read from JSON. A second
 * constructor makes an entry flagged as the search button, which leaves attr, name and values
 * null.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterInfo implements Serializable {

    public String attr;
    public String name;
    public String[] values;
    public boolean isSearchButton = false;

    public FilterInfo(JSONObject jsonObject) throws JSONException {

        String attr = jsonObject.getString("attr");
        String name = jsonObject.getString("name");
        JSONArray jsonArray = jsonObject.getJSONArray("values");

        this.attr = attr;
        this.name = name;

        // The array is sized from the JSON array first. An element that fails to read therefore
        // stays null at its own index instead of shifting later values down.
        this.values = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Get value for each JSON node.
                String value = jsonArray.getString(i);
                this.values[i] = value;

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
    }

    /**
     * Sets only the flag; attr, name and values stay null.
     */
    public FilterInfo(boolean isSearchButton) {
        this.isSearchButton = isSearchButton;
    }

}
