/*
 * Reads and writes the categories and cards tables through one SQLiteDatabase that open() gets
 * from DataBaseHelper, so open() must come before every other call and close() after. Loads arrive
 * as JSON arrays and are upserted one element at a time: each row is looked up by id, then
 * inserted or updated, inside one transaction per array. Reads run raw SELECT * queries and map
 * cursor columns by position onto CategoryObject and CardObject. Card lists combine a category
 * filter with optional filters taken from AppPreference values and a search text.
 */
package com.cyvotix.kkcardsinfo.Utils.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cyvotix.kkcardsinfo.Utils.AppPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    /**
     * Used only to read the attr_ filter preferences in getAllCardsForCategory.
     */
    private Context mContext;

   public DatabaseDataSource(Context context) {
        this.mContext = context;
        dbHelper = new DataBaseHelper(context);
    }

    /**
     * getWritableDatabase creates the tables or runs onUpgrade when needed; every other method
     * uses the database field, which is set only here.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        database.close();
    }

    /**
     * Deletes all stored rows by dropping both tables, then recreates them empty, so the next load
     * finds no existing ids and every row becomes an insert.
     */
    public void cleanUpBeforeLoad() {
        database.execSQL("DROP TABLE IF EXISTS categories");
        database.execSQL("DROP TABLE IF EXISTS cards");

        database.execSQL(DataBaseHelper.DATABASE_CREATE_CATAGORIES);
        database.execSQL(DataBaseHelper.DATABASE_CREATE_CARDS);
    }

    /****************************************************
     * Catagories
     ****************************************************/
    // Get All Categories
    public List<CategoryObject> getAllCategories() {
        List<CategoryObject> objects = new ArrayList<CategoryObject>();

        // Categories come back in ascending category_order, the order field from the loaded JSON.
        Cursor cursor = database.rawQuery("SELECT * FROM categories ORDER BY category_order ASC", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
        // zero times and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CategoryObject object = cursorToCategoryObject(cursor);
            objects.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return objects;
    }

    // Get All
    public List<CardObject> getAllCardsForCategory(int category_id){
        // An empty search and no banned filter, but any stored attr_ preference filters still apply.
        return getAllCardsForCategory(category_id, false, "");
    }

    /**
     * Builds the WHERE clause from parts joined with AND. selectionArgs must list values in the
     * same order as their ? placeholders appear in whereClauses. searchText must not be null.
     */
    public List<CardObject> getAllCardsForCategory(int category_id, boolean onlyBanned, String searchText) {
        List<CardObject> objects = new ArrayList<CardObject>();

        List<String> whereClauses = new ArrayList<String>();
        List<String> selectionArgs = new ArrayList<String>();
        // The category filter is always the first clause; the int is written into the SQL directly
        // rather than bound.
        whereClauses.add("category_id=" + category_id);

        if (onlyBanned) {
            whereClauses.add("card_forbidden=1");
        }

        // Checks preferences attr_0 through attr_50; each non-empty value is a comma list that
        // becomes an IN filter with one placeholder per item. For example, attr_2 stored as 'A',
        // 'B' gives card_attr_2 IN (?,?) with args A and B.
        for (int i = 0; i <= 50; i++) {
            String list = AppPreference.getString(mContext, "attr_" + i);
            if (list != null && !list.isEmpty()) {
                List<String> values = splitList(list);
                whereClauses.add("card_attr_" + i + " IN (" + placeholders(values.size()) + ")");
                selectionArgs.addAll(values);
            }
        }

        // For searchText dra, each of the seven LIKE placeholders gets %dra%, so a card matches
        // when the text appears anywhere in its identifier or in attributes 0 to 5.
        if (searchText.length() > 0) {
            whereClauses.add(
                    "(" +
                            "card_identifier LIKE ? OR " +
                            " card_attr_0 LIKE ? OR " +
                            " card_attr_1 LIKE ? OR " +
                            " card_attr_2 LIKE ? OR " +
                            " card_attr_3 LIKE ? OR " +
                            " card_attr_4 LIKE ? OR " +
                            " card_attr_5 LIKE ?" +
                            ")");
            // One bound pattern per LIKE placeholder above
            for (int i = 0; i < 7; i++) {
                selectionArgs.add("%" + searchText + "%");
            }
        }


        String orderBy = "";
        // Newest first when nothing narrows the category beyond the banned flag. Otherwise cards are
        // sorted by identifier. For example, size 2 without onlyBanned means one attr or search
        // filter is present, so identifier order is used.
        if (whereClauses.size() == 1 || (whereClauses.size() == 2 && onlyBanned)) {
            // Size 1 means only the category clause; size 2 with onlyBanned means the second
            // clause is the banned flag.
            orderBy = "card_updated DESC";
        }
        else {
            orderBy = "card_identifier ASC";
        }

        // Logs the clause list and sort order on every call, at error level.
        Log.e("KKAPP", whereClauses.toString());
        Log.e("KKAPP", orderBy);


        // whereClauses is never empty because the category filter is always added first.
        String selectQuery = "SELECT * FROM cards WHERE " + TextUtils.join(" AND ", whereClauses) + " ORDER BY " + orderBy;
        // Args are bound in list order: attr values in ascending index order first, then the seven
        // search patterns, matching the placeholder order in the joined clauses.
        Cursor cursor = database.rawQuery(selectQuery, selectionArgs.toArray(new String[selectionArgs.size()]));


        // Each row is turned into a CardObject by column position; an empty result gives an empty
        // list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CardObject object = cursorToCardObject(cursor);
            objects.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return objects;
    }


    /**
     * Upserts every category in the array, then deletes each stored category whose id is absent
     * from selectedCategoryIDs, all in one transaction. An element that is not a JSON object is
     * logged and skipped. For example, selectedCategoryIDs 3,5 runs DELETE ... NOT IN (?,?) bound
     * to 3 and 5, keeping only those two categories.
     */
    public void insertOrUpdateCategories(JSONArray categories, String selectedCategoryIDs) {

        database.beginTransaction();

        for (int i = 0; i < categories.length(); i++) {
            try {
                JSONObject category = categories.getJSONObject(i);
                insertOrUpdateCategory(category);
            } catch (JSONException e) {
                Log.e("KKAPP", "JSONException " + e.getLocalizedMessage());
            }
        }

        // Parsed with the same quoting rules as the attr_ filters; each id is bound as a string
        // argument.
        List<String> ids = splitList(selectedCategoryIDs);
        String deleteQuery = "DELETE FROM categories WHERE category_id NOT IN (" + placeholders(ids.size()) + ")";
        database.execSQL(deleteQuery, ids.toArray(new Object[ids.size()]));

        // Marking the transaction successful before endTransaction makes all inserts, updates and
        // the delete commit together.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Splits on commas, trims each item, and removes one pair of matching outer single or double
     * quotes, turning a doubled inner quote back into one. For example, 'O''Neil' becomes O'Neil
     * and 7 stays 7. Null gives an empty list; an empty string gives a list with one empty item,
     * because split returns the whole string when there is no comma.
     */
    private static List<String> splitList(String list) {
        List<String> values = new ArrayList<String>();
        if (list == null) {
            return values;
        }
        for (String item : list.split(",")) {
            String value = item.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            } else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
            }
            values.add(value);
        }
        return values;
    }

    /**
     * Returns count question marks joined by commas: 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Reads all four keys before writing anything, so a missing or non-numeric key throws
     * JSONException, is logged, and leaves the table unchanged. The JSON key order is stored in
     * the category_order column.
     */
    public void insertOrUpdateCategory(JSONObject category) {

        try {
            int category_id = category.getInt("category_id");
            String category_name = category.getString("category_name");
            int category_order = category.getInt("order");
            String category_attributes = category.getString("category_attributes");

            ContentValues values = new ContentValues();
            values.put( "category_id", category_id);
            values.put( "category_name", category_name);
            values.put( "category_order", category_order);
            values.put( "category_attributes", category_attributes);

            // The lookup by id decides between insert and update; an update rewrites all four
            // columns of rows with that id.
            CategoryObject row = getCategory(category_id);
            if (row == null) {
                database.insert("categories", null, values);
            } else {
                database.update("categories", values,  "category_id=" + category_id, null);
            }
        } catch (JSONException e) {
            Log.e("KKAPP", "JSONException " + e.getLocalizedMessage());
        }
    }

    // Get Single
    public CategoryObject getCategory(int category_id) {
        // Returns the first row with this id, or null when none exists or when any exception is
        // thrown during the query.
        try {
            Cursor c = database.rawQuery("SELECT * FROM categories WHERE category_id = " + category_id, null);

            if (c.moveToFirst()) {
                c.moveToFirst();
                CategoryObject object = cursorToCategoryObject(c);
                if (c != null) {
                    c.close();
                }
                return object;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SELECT * returns columns in CREATE TABLE order, so index 0 is category_id, 1 name, 2 order
     * and 3 attributes; reordering the table's columns changes this mapping.
     */
    private CategoryObject cursorToCategoryObject(Cursor cursor) {
        CategoryObject object = new CategoryObject();

        object.category_id = cursor.getInt(0);
        object.category_name = cursor.getString(1);
        object.category_order = cursor.getInt(2);
        object.category_attributes = cursor.getString(3);

        return object;
    }


    /**
     * Upserts every card in one transaction; elements that are not JSON objects are skipped
     * without logging. No cards are deleted here, so stored cards missing from the array remain.
     */
    public void insertOrUpdateCards(JSONArray cards) {

        database.beginTransaction();

        for (int i = 0; i < cards.length(); i++) {

            try {
                JSONObject card = cards.getJSONObject(i);
                insertOrUpdateCard(card);
            } catch (JSONException e) {

            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns card_id after a successful insert or update, and 0 when any of the 24 keys is
     * missing or not convertible, in which case nothing is written.
     */
    public int insertOrUpdateCard(JSONObject card) {
        int return_id = 0;
        try {
            int category_id = card.getInt("category_id");
            int card_id = card.getInt("card_id");
            String card_identifier = card.getString("card_identifier");
            String card_content_english = card.getString("card_content_english");
            String card_content_thai = card.getString("card_content_thai");
            int card_forbidden = card.getInt("card_forbidden");
            String card_label = card.getString("card_label");
            String card_attr_0 = card.getString("card_attr_0");
            String card_attr_1 = card.getString("card_attr_1");
            String card_attr_2 = card.getString("card_attr_2");
            String card_attr_3 = card.getString("card_attr_3");
            String card_attr_4 = card.getString("card_attr_4");
            String card_attr_5 = card.getString("card_attr_5");
            String card_attr_6 = card.getString("card_attr_6");
            String card_attr_7 = card.getString("card_attr_7");
            String card_attr_8 = card.getString("card_attr_8");
            String card_attr_9 = card.getString("card_attr_9");
            String card_attr_10 = card.getString("card_attr_10");
            String card_attr_11 = card.getString("card_attr_11");
            String card_attr_12 = card.getString("card_attr_12");
            String card_attr_13 = card.getString("card_attr_13");
            String card_attr_14 = card.getString("card_attr_14");
            String card_attr_15 = card.getString("card_attr_15");
            int card_updated = card.getInt("card_updated");

            ContentValues values = new ContentValues();
            values.put( "category_id", category_id);
            values.put( "card_id", card_id);
            values.put( "card_identifier", card_identifier);
            values.put( "card_content_english", card_content_english);
            values.put( "card_content_thai", card_content_thai);
            values.put( "card_forbidden", card_forbidden);
            values.put( "card_label", card_label);
            values.put( "card_attr_0", card_attr_0);
            values.put( "card_attr_1", card_attr_1);
            values.put( "card_attr_2", card_attr_2);
            values.put( "card_attr_3", card_attr_3);
            values.put( "card_attr_4", card_attr_4);
            values.put( "card_attr_5", card_attr_5);
            values.put( "card_attr_6", card_attr_6);
            values.put( "card_attr_7", card_attr_7);
            values.put( "card_attr_8", card_attr_8);
            values.put( "card_attr_9", card_attr_9);
            values.put( "card_attr_10", card_attr_10);
            values.put( "card_attr_11", card_attr_11);
            values.put( "card_attr_12", card_attr_12);
            values.put( "card_attr_13", card_attr_13);
            values.put( "card_attr_14", card_attr_14);
            values.put( "card_attr_15", card_attr_15);
            values.put( "card_updated", card_updated);

            // card_id is the primary key, so at most one row matches; its presence picks update
            // over insert.
            CardObject row = getCard(card_id);
            if (row == null) {
                database.insert("cards", null, values);
            } else {
                database.update("cards", values,  "card_id=" + card_id, null);
            }

            return_id = card_id;

        } catch (JSONException e) {
        }
        return return_id;
    }

    // Get Single
    public CardObject getCard(int card_id) {

        try {
            Cursor c = database.rawQuery("SELECT * FROM cards WHERE card_id = " + card_id, null);

            if (c.moveToFirst()) {
                c.moveToFirst();
                CardObject object = cursorToCardObject(c);
                if (c != null) {
                    c.close();
                }
                return object;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Indexes 0 to 23 follow the column order of DATABASE_CREATE_CARDS; inserting a column in the
     * middle of that statement shifts every later index here.
     */
    private CardObject cursorToCardObject(Cursor cursor) {
        CardObject object = new CardObject();

        object.category_id = cursor.getInt(0);
        object.card_id = cursor.getInt(1);
        object.card_identifier = cursor.getString(2);
        object.card_content_english = cursor.getString(3);
        object.card_content_thai = cursor.getString(4);
        object.card_forbidden = cursor.getInt(5);
        object.card_label = cursor.getString(6);
        object.card_attr_0 = cursor.getString(7);
        object.card_attr_1 = cursor.getString(8);
        object.card_attr_2 = cursor.getString(9);
        object.card_attr_3 = cursor.getString(10);
        object.card_attr_4 = cursor.getString(11);
        object.card_attr_5 = cursor.getString(12);
        object.card_attr_6 = cursor.getString(13);
        object.card_attr_7 = cursor.getString(14);
        object.card_attr_8 = cursor.getString(15);
        object.card_attr_9 = cursor.getString(16);
        object.card_attr_10 = cursor.getString(17);
        object.card_attr_11 = cursor.getString(18);
        object.card_attr_12 = cursor.getString(19);
        object.card_attr_13 = cursor.getString(20);
        object.card_attr_14 = cursor.getString(21);
        object.card_attr_15 = cursor.getString(22);
        object.card_updated = cursor.getInt(23);

        return object;
    }

} // Class
