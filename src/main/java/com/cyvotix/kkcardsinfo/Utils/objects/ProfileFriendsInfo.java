/*
 * Holds one friend entry from JSON. The keys user_id, name, avatar and fb_id are all required.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFriendsInfo implements Serializable {

    public int user_id;
    public String name;
    public String avatar;
    /**
     * fb_id is read with getInt, so non-numeric text under that key throws JSONException and the
     * entry fails.
     */
    public int fb_id;

    public ProfileFriendsInfo(JSONObject jsonObject) throws JSONException {

        int user_id = jsonObject.getInt("user_id");
        String name = jsonObject.getString("name");
        String avatar = jsonObject.getString("avatar");
        int fb_id = jsonObject.getInt("fb_id");

        this.user_id = user_id;
        this.name = name;
        this.avatar = avatar;
        this.fb_id = fb_id;

    }

}
