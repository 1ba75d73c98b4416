/*
 * Turns a raw JSON response string into a user's profile fields. The friends, cards and decks
 * arrays are kept unparsed. The constructor never throws.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserObject {

    public String user_name;
    public String user_email;
    public int user_id;
    public String avatar;
    public String avatar_wide;
    /**
     * The three arrays stay as JSONArray; their elements are not turned into ProfileFriendsInfo,
     * CardInfo or DeckInfo here.
     */
    public JSONArray friends;
    public JSONArray cards;
    public JSONArray decks;

    public UserObject(String response) {

        // Fields are filled in order; parsing stops silently at the first missing one
        try {
            // Malformed text fails here, before any field is set. That leaves user_id at 0 and
            // every reference field null.
            JSONObject jsonObject = new JSONObject(response);

            this.user_id = jsonObject.getInt("user_id");
            this.user_name = jsonObject.getString("name");
            this.user_email = jsonObject.getString("email");
            this.avatar = jsonObject.getString("avatar");
            this.avatar_wide = jsonObject.getString("avatar_wide");

            this.friends = jsonObject.getJSONArray("friends");
            this.cards = jsonObject.getJSONArray("cards");
            this.decks = jsonObject.getJSONArray("decks");

        } catch (JSONException e) {
        }

    }

}
