/*
 * Holds one book record read from a JSON object whose keys match the field names. The constructor
 * copies each key straight into its field. Because the class is Serializable, an instance can be
 * written out with Java serialization.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo implements Serializable {

    public String book_title;
    public String book_link;
    public String book_description;
    public String book_image;
    public String book_url;
    public int book_id;
    /**
     * This is a boxed Double, but the constructor fills it from getDouble, so it is set to a
     * number once construction succeeds.
     */
    public Double book_price;

    /**
     * Every key is required. A missing key makes getString, getInt or getDouble throw
     * JSONException, and because that happens before any field is assigned, no instance reaches
     * the caller.
     */
    public BookInfo(JSONObject jsonObject) throws JSONException {

        String book_title = jsonObject.getString("book_title");
        String book_link = jsonObject.getString("book_link");
        String book_description = jsonObject.getString("book_description");
        String book_image = jsonObject.getString("book_image");
        String book_url = jsonObject.getString("book_url");
        int book_id = jsonObject.getInt("book_id");
        Double book_price = jsonObject.getDouble("book_price");

        this.book_title = book_title;
        this.book_link = book_link;
        this.book_description = book_description;
        this.book_image = book_image;
        this.book_url = book_url;
        this.book_id = book_id;
        this.book_price = book_price;

    }

}
