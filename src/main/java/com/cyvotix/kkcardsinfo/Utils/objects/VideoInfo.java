/*
 * Holds one entry of the video list, which may be a single video or a playlist. The API key is
 * passed in by the caller rather than read from the entry. VideosActivity copies title, YouTube
 * id, api_key, isPlaylist and videos into Intent extras, and uses video_id to open a playlist
 * screen.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Serializable {

    public String video_title;
    public int video_id;
    public String video_youtube_id;
    public String video_description;
    public String video_image_small;
    public String video_image_medium;
    public String video_image_high;
    public String video_url;
    public boolean isPlaylist;
    /**
     * Kept as a raw JSONArray; the list screen passes it on as its toString() text.
     */
    public JSONArray videos;
    public String api_key;

    /**
     * Every key is required even for a single video, including isPlaylist and the videos array. A
     * missing one throws JSONException before any field is set.
     */
    public VideoInfo(JSONObject jsonObject, String api_key) throws JSONException {

        String video_title = jsonObject.getString("video_title");
        String video_youtube_id = jsonObject.getString("video_youtube_id");
        String video_description = jsonObject.getString("video_description");
        String video_image_small = jsonObject.getString("video_image_small");
        String video_image_medium = jsonObject.getString("video_image_medium");
        String video_image_high = jsonObject.getString("video_image_high");
        String video_url = jsonObject.getString("video_url");
        int video_id = jsonObject.getInt("video_id");
        // getBoolean also accepts the strings "true" and "false"; any other value throws.
        boolean isPlaylist = jsonObject.getBoolean("isPlaylist");
        JSONArray videos = jsonObject.getJSONArray("videos");

        this.video_title = video_title;
        this.video_description = video_description;
        this.video_image_small = video_image_small;
        this.video_image_medium = video_image_medium;
        this.video_image_high = video_image_high;
        this.video_youtube_id = video_youtube_id;
        this.video_url = video_url;
        this.video_id = video_id;
        this.api_key = api_key;
        this.isPlaylist = isPlaylist;
        this.videos = videos;

    }

}
