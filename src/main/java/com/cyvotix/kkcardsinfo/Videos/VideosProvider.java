/*
 * Turns a JSON array of video objects into VideoInfo objects in array order, handing each one the
 * same api_key. getData gives an empty list.
 */
package com.cyvotix.kkcardsinfo.Videos;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.VideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosProvider {
    public List<VideoInfo> getData() {
        return new ArrayList<>();
    }

    public List<VideoInfo> getDataFromJson(JSONArray data_videos, String api_key) {
        Log.e("KKAPP", "Data Videos is  " + data_videos.toString());
        List<VideoInfo> videos = new ArrayList<>();
        // When reading an element throws JSONException, the error is logged and that element is
        // skipped. An empty array gives an empty list.
        for (int index = 0; index < data_videos.length(); index++) {
            try {
                JSONObject videoJSONObject = data_videos.getJSONObject(index);
                videos.add(new VideoInfo(videoJSONObject, api_key));
                Log.e("KKAPP", "Adding VIDEO  " + videoJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return videos;
    }
}
