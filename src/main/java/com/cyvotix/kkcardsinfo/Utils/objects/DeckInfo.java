/*
 * Builds a deck from a JSON object. Four required header keys go into fields, then each element of
 * the optional cards array becomes a CardInfo. A card that throws JSONException is logged and left
 * out, so cards can end up shorter than the JSON array. A missing header key, by contrast, aborts
 * the whole deck.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckInfo implements Serializable {

    public int deck_id;
    public String deck_name;
    public String deck_image;
    public String deck_code;
    public List<CardInfo> cards;

    public DeckInfo(JSONObject jsonObject) throws JSONException {

        int deck_id = jsonObject.getInt("deck_id");
        String deck_name = jsonObject.getString("deck_name");
        // The JSON key is deck_img while the field is named deck_image.
        String deck_image = jsonObject.getString("deck_img");
        String deck_code = jsonObject.getString("deck_code");

        this.deck_id = deck_id;
        this.deck_name = deck_name;
        this.deck_image = deck_image;
        this.deck_code = deck_code;

        // cards is always a non-null list. It is empty when the key is absent or when every card
        // fails.
        cards = new ArrayList<>();

        // Parse the deck's cards, skipping any that fail to parse
        if (jsonObject.has("cards")) {
            // If "cards" exists but is not an array, getJSONArray throws outside the per-card try,
            // and the whole constructor fails.
            JSONArray jsonArray = jsonObject.getJSONArray("cards");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Get Object for each JSON node.
                    JSONObject jo_card = jsonArray.getJSONObject(i);
                    CardInfo card = new CardInfo(jo_card);
                    cards.add(card);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
            }
        }

    }

}
