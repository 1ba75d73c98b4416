/*
 * Holds one categories row as public fields and builds its image address from category_id alone.
 */
package com.cyvotix.kkcardsinfo.Utils.Database;

public class CategoryObject {
    public int category_id;
    public String category_name;
    public int category_order;
    public String category_attributes;

    public String getImage(){
        return "http://www.cardgallery.example/assets/content/groups/" + category_id + ".png";
    }

}
