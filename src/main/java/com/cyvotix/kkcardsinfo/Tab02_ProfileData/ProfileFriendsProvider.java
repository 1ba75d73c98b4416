/*
 * Parses the profile's friends JSON array into ProfileFriendsInfo objects, keeping array order.
 * getData gives an empty list for use before data arrives.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.ProfileFriendsInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFriendsProvider {
    public List<ProfileFriendsInfo> getData() {
        return new ArrayList<>();
    }

    /**
     * data_friends must not be null, because toString is called on it before the loop.
     */
    public List<ProfileFriendsInfo> getDataFromJson(JSONArray data_friends) {
        Log.e("KKAPP", "Data Friends is  " + data_friends.toString());
        List<ProfileFriendsInfo> friends = new ArrayList<>();
        // When this step throws a JSONException, the element is logged and skipped, so the list
        // can be shorter than the array.
        for (int index = 0; index < data_friends.length(); index++) {
            try {
                JSONObject friendJSONObject = data_friends.getJSONObject(index);
                friends.add(new ProfileFriendsInfo(friendJSONObject));
                Log.e("KKAPP", "Adding FRIEND  " + friendJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return friends;
    }
}
