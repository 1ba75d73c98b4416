/*
 * Parses the profile's cards JSON array into CardInfo objects, keeping array order. getData gives
 * an empty list for use before data arrives.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCardsProvider {
    public List<CardInfo> getData() {
        return new ArrayList<>();
    }

    /**
     * data_cards must not be null, because toString is called on it before the loop.
     */
    public List<CardInfo> getDataFromJson(JSONArray data_cards) {
        Log.e("KKAPP", "Data Cards is  " + data_cards.toString());
        List<CardInfo> cards = new ArrayList<>();
        // When this step throws a JSONException, the element is logged and left out, so the list
        // can hold fewer cards than the array.
        for (int index = 0; index < data_cards.length(); index++) {
            try {
                JSONObject cardJSONObject = data_cards.getJSONObject(index);
                cards.add(new CardInfo(cardJSONObject));
                Log.e("KKAPP", "Adding CARD  " + cardJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return cards;
    }
}
