/*
 * Turns a JSON array of deck objects into a list of DeckInfo instances, while getData just returns
 * a new empty list.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDecksProvider {
    public List<DeckInfo> getData() {
        return new ArrayList<>();
    }

    public List<DeckInfo> getDataFromJson(JSONArray data_decks) {
        Log.e("KKAPP", "Data Decks is  " + data_decks.toString());
        List<DeckInfo> decks = new ArrayList<>();
        // Any element that throws a JSONException is logged and skipped, so the list can come out
        // shorter than the array. For example, three elements with a non-object second one yield
        // two decks.
        for (int index = 0; index < data_decks.length(); index++) {
            try {
                JSONObject deckJSONObject = data_decks.getJSONObject(index);
                decks.add(new DeckInfo(deckJSONObject));
                Log.e("KKAPP", "Adding DECK  " + deckJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return decks;
    }
}
