/*
 * Holds one calendar entry parsed from a JSON object. The constructor reads thirteen keys, all of
 * them required, and stores each one in the field of the same name. Only calendar_id and
 * calendar_category_id are ints. Date, time, day, month and the coordinates are kept as the text
 * the JSON gives.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarInfo implements Serializable {

    public int calendar_id;
    public String calendar_title;
    public String calendar_content;
    public String calendar_date;
    public String calendar_time;
    /**
     * getString turns a JSON number into its text form, so a latitude of 13.75 arrives here as the
     * string "13.75"; calendar_lon works the same way.
     */
    public String calendar_lat;
    public String calendar_lon;
    public String calendar_location;
    public String calendar_img;
    public String calendar_day;
    public String category;
    public String calendar_month;
    public int calendar_category_id;

    /**
     * Every key is read into a local before any field is assigned. A missing key therefore throws
     * JSONException out of the constructor before this object holds any data, and the caller never
     * gets a partly filled entry.
     */
    public CalendarInfo(JSONObject jsonObject) throws JSONException {

        String calendar_title = jsonObject.getString("calendar_title");
        String calendar_content = jsonObject.getString("calendar_content");
        String calendar_date = jsonObject.getString("calendar_date");
        String calendar_img = jsonObject.getString("calendar_img");
        String calendar_time = jsonObject.getString("calendar_time");
        String calendar_lat = jsonObject.getString("calendar_lat");
        String calendar_lon = jsonObject.getString("calendar_lon");
        String calendar_location = jsonObject.getString("calendar_location");
        String calendar_day = jsonObject.getString("calendar_day");
        String category = jsonObject.getString("category");
        String calendar_month = jsonObject.getString("calendar_month");
        int calendar_category_id = jsonObject.getInt("calendar_category_id");
        int calendar_id = jsonObject.getInt("calendar_id");

        this.calendar_id = calendar_id;
        this.calendar_title = calendar_title;
        this.calendar_month = calendar_month;
        this.category = category;
        this.calendar_content = calendar_content;
        this.calendar_date = calendar_date;
        this.calendar_time = calendar_time;
        this.calendar_lat = calendar_lat;
        this.calendar_lon = calendar_lon;
        this.calendar_location = calendar_location;
        this.calendar_img = calendar_img;
        this.calendar_day = calendar_day;
        this.calendar_category_id = calendar_category_id;

    }

}
