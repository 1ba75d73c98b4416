/*
 * Builds the lists of CardInfo items that feed the card grid. convertData copies database
 * CardObject rows into fresh CardInfo items with copies set to zero, and getDataFromJson builds
 * one CardInfo per JSON object. getData returns an empty list that the card fragment uses as the
 * adapter's first contents, before the real data arrives.
 */
package com.cyvotix.kkcardsinfo.Tab01_SetData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.Database.CardObject;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provider_02Card {

    public List<CardInfo> getData() {

        // A new, empty list, so an adapter built from it shows no items until it is replaced.
        return new ArrayList<>();
    }

    public List<CardInfo> convertData(List<CardObject> allCards) {

        List<CardInfo> listData = new ArrayList<>();
        for (CardObject item : allCards){
            CardInfo card = new CardInfo();

            card.card_id = item.card_id;
            card.card_identifier = item.card_identifier;
            card.series_image = item.getSeriesImage();
            card.card_img = item.getImage();
            card.card_label = item.card_label;
            card.card_forbidden = item.card_forbidden;

            card.category_id = item.category_id;
            card.card_content_thai = item.card_content_thai;
            card.card_content_english = item.card_content_english;

            // Converted cards always start with zero copies, because the database row passes no
            // count across.
            card.copies = 0;
            listData.add(card);
        }

        return listData;
    }

    public List<CardInfo> getDataFromJson(JSONArray jsonArray) {
        List<CardInfo> listData = new ArrayList<>();

        // The order of the array is kept, so the adapter shows cards in the same order as the
        // input.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                listData.add(new CardInfo(obj));
            } catch (JSONException e) {
                // An element that is not a JSON object, or that CardInfo rejects, is logged and
                // skipped. For example, an array of 5 with one bad element yields 4 cards.
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }

        return listData;
    }
}
