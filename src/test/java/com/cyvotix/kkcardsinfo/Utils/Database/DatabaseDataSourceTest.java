/*
 * Checks how DatabaseDataSource stores the API's cards and categories and what its list queries
 * return. Setup fetches every card over HTTP through api() and writes it into the shared
 * datasource, so each test starts from a stored catalogue. The tests then write cards again, count
 * the cursors a write opens, prune categories by an id list and apply search filters.
 */
package com.cyvotix.kkcardsinfo.Utils.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The rules the sync and the card lists rest on, over the stand-in's whole catalogue. */
public class DatabaseDataSourceTest extends AppTestBase {
    private DatabaseDataSource db;
    private JSONArray catalogue;

    @Before
    public void storeCatalogue() throws Exception {
        db = SharedData.datasource;
        // The server's fetch_offline_cards handler reads the three path segments as offset, page
        // size and last sync time. Offset 0 and sync 0 ask for every card; hasMore is not read, so
        // one page of 1000 must hold them all.
        catalogue = api("fetch_offline_cards/0/1000/0").getJSONArray("cards");
        db.insertOrUpdateCards(catalogue);
    }

    @Test
    public void cardPagesUpsertByCardId() throws Exception {
        db.insertOrUpdateCards(catalogue);
        // Parsing the printed copy gives an independent object, so the change leaves the catalogue
        // entry used by other writes untouched.
        JSONObject again = new JSONObject(catalogue.getJSONObject(9).toString()) // DR-010
                .put("card_content_english", "Reprinted").put("card_updated", 1800000000);
        // Two entries for one card arrive together: a bare object with only card_id 10, then the
        // changed DR-010. Neither may add a row, and the later, full entry's text is what the list
        // must return.
        db.insertOrUpdateCards(new JSONArray().put(new JSONObject().put("card_id", 10)).put(again));
        List<CardObject> cards = db.getAllCardsForCategory(1);
        assertEquals(330, cards.size());
        assertEquals("DR-010", cards.get(0).card_identifier);
        assertEquals("Reprinted", cards.get(0).card_content_english);
    }

    @Test
    public void upsertOfNewCardsClosesEveryCursor() throws Exception {
        List<Cursor> opened = new ArrayList<>();
        Field field = DatabaseDataSource.class.getDeclaredField("database");
        field.setAccessible(true);
        SQLiteDatabase plain = (SQLiteDatabase) field.get(db);
        // A second connection to the same file replaces the original. Its cursor factory records
        // every cursor it creates and passes its arguments straight to SQLiteCursor, so queries
        // behave as before.
        field.set(db, SQLiteDatabase.openDatabase(plain.getPath(), (database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            opened.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE));
        plain.close();
        db.cleanUpBeforeLoad();
        db.insertOrUpdateCards(catalogue);
        // Recording starts before cleanUpBeforeLoad, so the exact count covers that call's cursors
        // as well as the write's; a query added or dropped changes it.
        assertEquals(600, opened.size());
        for (Cursor cursor : opened) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void categoriesUpsertAndOnlyListedIdsStay() throws Exception {
        db.insertOrUpdateCategories(api("fetch_offline_categories").getJSONArray("categories"), "1,2,3");
        // org.json's parser accepts this literal's unquoted keys and single quotes. The new id
        // list drops 2 and has a space after its comma, and the expected names show category 2
        // gone, category 1 renamed and the other listed category kept.
        db.insertOrUpdateCategories(new JSONArray(
                "[{category_id:1,category_name:'Dragon Realm II',order:5,category_attributes:'[]'}]"), "1, 3");
        List<String> names = new ArrayList<>();
        for (CategoryObject c : db.getAllCategories()) {
            names.add(c.category_name);
        }
        assertEquals(Arrays.asList("Moon Festival", "Dragon Realm II"), names);
    }

    @Test
    public void searchFiltersAndTheirOrder() throws Exception {
        assertEquals(110, db.getAllCardsForCategory(1, false, "Artifact").size());

        AppPreference.saveString(app, "'red','blue'", "attr_2");
        assertEquals(Arrays.asList("DR-011", "DR-012", "DR-015", "DR-016", "DR-019"),
                identifiers(db.getAllCardsForCategory(1, false, "DR-01")));

        AppPreference.saveString(app, "", "attr_2");
        // With the flag true, an empty search gives only DR-002 then DR-001, while DR-00 gives the
        // same two cards in the other order. So both the set and the order depend on the flag and
        // the text.
        assertEquals(Arrays.asList("DR-002", "DR-001"), identifiers(db.getAllCardsForCategory(1, true, "")));
        assertEquals(Arrays.asList("DR-001", "DR-002"), identifiers(db.getAllCardsForCategory(1, true, "DR-00")));
    }

    private static List<String> identifiers(List<CardObject> cards) {
        List<String> ids = new ArrayList<>();
        for (CardObject c : cards) {
            ids.add(c.card_identifier);
        }
        return ids;
    }

    /**
     * Reads the whole body as one token through the \A delimiter. An error status makes
     * getInputStream throw IOException and an empty body makes Scanner.next throw, either of which
     * fails the caller.
     */
    private static JSONObject api(String call) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.appserver.example/index.php/api/" + call).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            c.disconnect();
        }
    }
}
