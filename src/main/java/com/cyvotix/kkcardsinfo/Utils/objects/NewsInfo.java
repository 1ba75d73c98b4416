/*
 * Holds one news item read from JSON. Each of the six keys is required and copied into the field
 * of the same name. news_id is an int and the rest, including the date, are strings.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsInfo implements Serializable {

    public int news_id;
    public String news_title;
    public String news_date;
    public String news_content;
    /**
     * news_content and news_content_long are separate required keys, so both must exist even when
     * one is empty.
     */
    public String news_content_long;
    public String news_img;

    public NewsInfo(JSONObject jsonObject) throws JSONException {

        int news_id = jsonObject.getInt("news_id");
        String news_title = jsonObject.getString("news_title");
        String news_date = jsonObject.getString("news_date");
        String news_content = jsonObject.getString("news_content");
        String news_content_long = jsonObject.getString("news_content_long");
        String news_img = jsonObject.getString("news_img");

        this.news_id = news_id;
        this.news_title = news_title;
        this.news_date = news_date;
        this.news_content = news_content;
        this.news_content_long = news_content_long;
        this.news_img = news_img;

    }

}
