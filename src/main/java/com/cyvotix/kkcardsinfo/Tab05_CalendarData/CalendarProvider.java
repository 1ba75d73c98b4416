/*
 * Turns a JSON array into CalendarInfo objects, one per element, keeping array order. getData
 * gives an empty list, and getDataFromJson logs the whole array before building its list.
 */
package com.cyvotix.kkcardsinfo.Tab05_CalendarData;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.CalendarInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarProvider {
    public List<CalendarInfo> getData() {
        return new ArrayList<>();
    }

    public List<CalendarInfo> getDataFromJson(JSONArray data_calendars) {
        Log.e("KKAPP", "Data Calendars is  " + data_calendars.toString());
        List<CalendarInfo> calendars = new ArrayList<>();
        // When reading an element throws JSONException, the error is logged and that element is
        // skipped, so the list can be shorter than the array. An empty array gives an empty list.
        for (int index = 0; index < data_calendars.length(); index++) {
            try {
                JSONObject calendarJSONObject = data_calendars.getJSONObject(index);
                calendars.add(new CalendarInfo(calendarJSONObject));
                Log.e("KKAPP", "Adding CALENDAR  " + calendarJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return calendars;
    }
}
