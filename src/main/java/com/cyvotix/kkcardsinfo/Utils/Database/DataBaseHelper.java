package com.cyvotix.kkcardsinfo.Utils.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper{


    // Database Info
    private static final String DATABASE_NAME= "kkcardsStore.db";
    /**
     * Raising this number runs onUpgrade, which drops both tables and all their rows. Lowering it
     * makes opening the database fail, because onDowngrade is not overridden.
     */
    private static final int DATABASE_VERSION = 2;

    // Table Statements
    public static final String DATABASE_CREATE_CATAGORIES= "CREATE TABLE IF NOT EXISTS categories (\n" +
            "  category_id integer,\n" +
            "  category_name text,\n" +
            "  category_order integer,\n" +
            "  category_attributes text\n" +
            ");";

    /**
     * The column order must match the indexes 0 to 23 in cursorToCardObject, because rows are read
     * with SELECT * by position. card_id is the only key in either table.
     */
    public static final String DATABASE_CREATE_CARDS= "CREATE TABLE IF NOT EXISTS cards \n" +
            "(\n" +
            "  category_id integer,\n" +
            "  card_id integer PRIMARY KEY,\n" +
            "  card_identifier text,\n" +
            "  card_content_english text,\n" +
            "  card_content_thai text,\n" +
            "  card_forbidden integer,\n" +
            "  card_label text,\n" +
            "  card_attr_0 text,\n" +
            "  card_attr_1 text,\n" +
            "  card_attr_2 text,\n" +
            "  card_attr_3 text,\n" +
            "  card_attr_4 text,\n" +
            "  card_attr_5 text,\n" +
            "  card_attr_6 text,\n" +
            "  card_attr_7 text,\n" +
            "  card_attr_8 text,\n" +
            "  card_attr_9 text,\n" +
            "  card_attr_10 text,\n" +
            "  card_attr_11 text,\n" +
            "  card_attr_12 text,\n" +
            "  card_attr_13 text,\n" +
            "  card_attr_14 text,\n" +
            "  card_attr_15 text,\n" +
            "  card_updated integer\n" +
            ");";

    // Constructor
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // cleanUpBeforeLoad drops both tables and runs the same statements.
        database.execSQL(DATABASE_CREATE_CATAGORIES);
        database.execSQL(DATABASE_CREATE_CARDS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("KKAPP", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // There is no migration: every upgrade loses all stored categories and cards.
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS cards");
        onCreate(db);
    }

} // Class
