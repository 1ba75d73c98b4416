/*
 * Parses the news JSON array into NewsInfo objects, one per element and in array order. getData
 * gives an empty list for use before data arrives.
 */
package com.cyvotix.kkcardsinfo.Tab04_NewsData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.NewsInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsProvider {
    public List<NewsInfo> getData() {
        return new ArrayList<>();
    }

    public List<NewsInfo> getDataFromJson(JSONArray data_news) {
        Log.e("KKAPP", "Data News is  " + data_news.toString());
        List<NewsInfo> news = new ArrayList<>();
        // When this step throws a JSONException, the item is logged and left out, so the list can
        // hold fewer items than the array.
        for (int index = 0; index < data_news.length(); index++) {
            try {
                JSONObject newsItemJSONObject = data_news.getJSONObject(index);
                news.add(new NewsInfo(newsItemJSONObject));
                Log.e("KKAPP", "Adding NEWS  " + newsItemJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return news;
    }
}
