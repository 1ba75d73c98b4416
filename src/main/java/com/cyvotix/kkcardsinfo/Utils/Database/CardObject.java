/*
 * Holds one row of the cards table as public fields, declared in the table's column order, and
 * builds two image addresses from category_id and card_identifier.
 */
package com.cyvotix.kkcardsinfo.Utils.Database;

public class CardObject {
    public int category_id;
    public int card_id;
    public String card_identifier;
    public String card_content_english;
    public String card_content_thai;
    public int card_forbidden;
    public String card_label;
    public String card_attr_0;
    public String card_attr_1;
    public String card_attr_2;
    public String card_attr_3;
    public String card_attr_4;
    public String card_attr_5;
    public String card_attr_6;
    public String card_attr_7;
    public String card_attr_8;
    public String card_attr_9;
    public String card_attr_10;
    public String card_attr_11;
    public String card_attr_12;
    public String card_attr_13;
    public String card_attr_14;
    public String card_attr_15;
    public int card_updated;

    /**
     * Builds the card image address from the category folder and card_identifier with a .JPG
     * ending; a null card_identifier appears in the address as the text null.
     */
    public String getImage(){
        return "http://www.cardgallery.example/assets/content/cards/" + category_id + "/" + card_identifier + ".JPG";
    }
    /**
     * Gives the same address as CategoryObject.getImage for this card's category_id.
     */
    public String getSeriesImage(){
        return "http://www.cardgallery.example/assets/content/groups/" + category_id + ".png";
    }
}
