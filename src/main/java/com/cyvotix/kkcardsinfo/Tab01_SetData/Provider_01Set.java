package com.cyvotix.kkcardsinfo.Tab01_SetData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.Database.CategoryObject;
import com.cyvotix.kkcardsinfo.Utils.objects.SeriesInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides SeriesInfo lists for the series grid, either from database CategoryObjects or from JSON.
 */
public class Provider_01Set {

    /**
     * Always returns a new empty list, used as the adapter's contents until real series are loaded.
     */
    public List<SeriesInfo> getData() {

        return new ArrayList<>();
    }

    /**
     * Maps each CategoryObject to one SeriesInfo in the same order. category_attributes is copied
     * into series_attributes, which the card list parses for its filter screen.
     */
    public List<SeriesInfo> convertData(List<CategoryObject> allSeries) {

        List<SeriesInfo> listData = new ArrayList<>();
        for (CategoryObject item : allSeries) {
            SeriesInfo serie = new SeriesInfo();

            serie.series_id = item.category_id;
            serie.series_title = item.category_name;
            serie.series_img = item.getImage();
            serie.series_attributes = item.category_attributes;

            listData.add(serie);
        }

        return listData;
    }

    public List<SeriesInfo> getDataFromJson(JSONArray jsonArray) {
        List<SeriesInfo> listData = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                listData.add(new SeriesInfo(obj));
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }

        return listData;
    }
}
