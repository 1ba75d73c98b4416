/*
 * Represents one card, built either empty or from a JSON object. The JSON constructor requires the
 * keys id, card_forbidden, identifier, img and card_label, which map to fields with different
 * names. It falls back to defaults when series_image or copies is absent. category_id and the two
 * content fields are not read here and stay 0 or null unless assigned by the caller.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInfo implements Serializable {

    public int card_id;
    public int card_forbidden;
    public int category_id;
    public String series_image;
    public String card_content_english;
    public String card_content_thai;
    public String card_identifier;
    public String card_label;
    public String card_img;
    public int copies;

    /**
     * Leaves every field at its default, so copies is 0 here rather than the 1 the JSON path uses.
     */
    public CardInfo() {
    }

    public CardInfo(JSONObject jsonObject) throws JSONException {

        int card_id = jsonObject.getInt("id");
        int card_forbidden = jsonObject.getInt("card_forbidden");
        String card_identifier = jsonObject.getString("identifier");
        String card_img = jsonObject.getString("img");
        String card_label = jsonObject.getString("card_label");

        String series_image;
        // When series_image is missing, the card's own img value stands in for it.
        if (jsonObject.has("series_image")) {
            series_image = jsonObject.getString("series_image");
        } else {
            series_image = jsonObject.getString("img");
        }

        int copies;
        // A card with no copies key counts as a single copy; {"id":5, ...} without copies gives
        // copies = 1.
        if (jsonObject.has("copies")) {
            copies = jsonObject.getInt("copies");
        } else {
            copies = 1;
        }

        this.card_id = card_id;
        this.card_forbidden = card_forbidden;
        this.card_identifier = card_identifier;
        this.card_label = card_label;
        this.card_img = card_img;
        this.series_image = series_image;
        this.copies = copies;

    }

}
