/*
 * Turns the books JSON array into BookInfo objects, one per element and in array order. getData
 * gives an empty list to start with.
 */
package com.cyvotix.kkcardsinfo.Books;

import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.objects.BookInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksProvider {
    public List<BookInfo> getData() {
        return new ArrayList<>();
    }

    public List<BookInfo> getDataFromJson(JSONArray data_books) {
        Log.e("KKAPP", "Data Books is  " + data_books.toString());
        List<BookInfo> books = new ArrayList<>();
        // When this step throws a JSONException, the element is logged and skipped, so the result
        // can be shorter than the array.
        for (int index = 0; index < data_books.length(); index++) {
            try {
                JSONObject bookJSONObject = data_books.getJSONObject(index);
                books.add(new BookInfo(bookJSONObject));
                Log.e("KKAPP", "Adding BOOK  " + bookJSONObject.toString());
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return books;
    }
}
