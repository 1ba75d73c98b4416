/*
 * Holds one shop record from JSON. All eight keys are required and stored as strings, including
 * the id, the distance and the coordinates. Unlike most of the other record classes here, it is
 * not Serializable, so it cannot be put into an Intent as a Serializable extra.
 */
package com.cyvotix.kkcardsinfo.Utils.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo {

    public String shop_name;
    public String shop_address;
    public String shop_distance;
    /**
     * shop_id is text, so compare it with equals rather than ==. A numeric JSON id of 12 arrives
     * as "12".
     */
    public String shop_id;
    public String shop_lat;
    public String shop_lng;
    public String shop_email;
    public String shop_phone;

    public ShopInfo(JSONObject jsonObject) throws JSONException {

        String shop_name = jsonObject.getString("shop_name");
        String shop_address = jsonObject.getString("shop_address");
        String shop_distance = jsonObject.getString("shop_distance");
        String shop_id = jsonObject.getString("shop_id");
        String shop_lat = jsonObject.getString("shop_lat");
        String shop_lng = jsonObject.getString("shop_lng");
        String shop_email = jsonObject.getString("shop_email");
        String shop_phone = jsonObject.getString("shop_phone");

        this.shop_name = shop_name;
        this.shop_address = shop_address;
        this.shop_distance = shop_distance;
        this.shop_id = shop_id;
        this.shop_lat = shop_lat;
        this.shop_lng = shop_lng;
        this.shop_email = shop_email;
        this.shop_phone = shop_phone;

    }

}
