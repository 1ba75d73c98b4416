/*
 * Holds one card series. The empty constructor leaves every field unset. The JSON constructor maps
 * the keys id, name and img to series_id, series_title and series_img.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesInfo implements Serializable {

    public int series_id;
    public String series_title;
    public String series_img;
    /**
     * series_attributes is never read from JSON here and stays null unless assigned directly.
     */
    public String series_attributes;

    public SeriesInfo() {
    }

    public SeriesInfo(JSONObject jsonObject) throws JSONException {

        int series_id = jsonObject.getInt("id");
        String series_title = jsonObject.getString("name");
        String series_img = jsonObject.getString("img");

        this.series_id = series_id;
        this.series_title = series_title;
        this.series_img = series_img;

    }

}
