/*
 * Covers what the splash screen does at start-up. That includes the paged catalogue sync into the
 * local database, offline handling, error dialogs with retry, the camera permission request and
 * the one-time finish flag. Each test launches a fresh SplashActivity and usually waits until it
 * starts the section screen, then checks the stored data and the server's request log. paths()
 * collects the "path" field of every logged request for one method, in order.
 * StubServer.answerNext sets up one failing answer that the following request receives, which lets
 * a test trigger errors.
 */
package com.cyvotix.kkcardsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.Database.CategoryObject;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void onlineSyncStoresEveryPageAndOpensSections() throws Exception {
        waitForSections(launch());
        List<String> names = new ArrayList<>();
        int cards = 0;
        for (CategoryObject c : SharedData.datasource.getAllCategories()) {
            names.add(c.category_name);
            cards += SharedData.datasource.getAllCardsForCategory(c.category_id).size();
        }
        assertEquals(Arrays.asList("Dragon Realm", "Moon Festival", "Sky Pirates"), names);
        // The three sets hold 600 cards in all, of which 330 belong to category 1.
        assertEquals(600, cards);
        assertEquals(1700300000, AppPreference.getInt(app, "lastSync"));
        // Cards arrive in pages of 250 at offsets 0, 250 and 500, which together cover the 600
        // cards.
        assertEquals(Arrays.asList("0/250/0", "250/250/0", "500/250/0"), paths("fetch_offline_cards"));
        waitForSections(launch());
        // The second launch sends a single request from offset 0, with the stored lastSync as its
        // third path segment, and the 330 cards of category 1 must still be stored afterwards.
        assertEquals("0/250/1700300000", paths("fetch_offline_cards").get(3));
        assertEquals(330, SharedData.datasource.getAllCardsForCategory(1).size());
    }

    @Test
    public void offlineWithStoredCategoriesOpensSections() throws Exception {
        SharedData.datasource.insertOrUpdateCategories(
                new JSONArray("[{category_id:1,category_name:'Dragon Realm',order:1,category_attributes:'[]'}]"), "1");
        setOnline(false);
        waitForSections(launch());
        assertTrue(paths("fetch_offline_categories").isEmpty());
    }

    @Test
    public void offlineWithoutDataRetriesOnceOnline() throws Exception {
        setOnline(false);
        SplashActivity splash = launch();
        // Offline with an empty database, the splash screen shows No Connection; going online
        // before confirming makes the retry run the full three-page sync.
        MaterialDialog noConnection = dialog("No Connection");
        setOnline(true);
        noConnection.getActionButton(DialogAction.POSITIVE).performClick();
        waitForSections(splash);
        assertEquals(3, paths("fetch_offline_cards").size());
    }

    @Test
    public void badJsonAndServerErrorShowErrorWithRetry() throws Exception {
        // The first categories request gets broken JSON and the first cards page gets a 500; each
        // shows Error, and confirming restarts from the categories, so there are 3 categories
        // requests and cards pages 0, 0, 250, 500.
        StubServer.answerNext("fetch_offline_categories", 200, "{not json");
        StubServer.answerNext("fetch_offline_cards", 500, "<html><body>Internal Server Error</body></html>");
        SplashActivity splash = launch();
        dialog("Error").getActionButton(DialogAction.POSITIVE).performClick();
        dialog("Error").getActionButton(DialogAction.POSITIVE).performClick();
        waitForSections(splash);
        assertEquals(3, paths("fetch_offline_categories").size());
        assertEquals(Arrays.asList("0/250/0", "0/250/0", "250/250/0", "500/250/0"), paths("fetch_offline_cards"));
    }

    @Test
    public void permissionDeniedAsksAgainOrFinishes() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Request code 101 must match the code passed back to onRequestPermissionsResult below.
        assertEquals(101, asked.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        splash.onRequestPermissionsResult(101, asked.requestedPermissions, denied);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission", shadowOf(permission).getTitle().toString());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Compares request objects by identity and waits for a new one created by pressing the
        // positive button.
        waitFor("a second request", () -> shadowOf(splash).getLastRequestedPermission() != asked);
        splash.onRequestPermissionsResult(101, asked.requestedPermissions, denied);
        assertNotSame(permission, ShadowAlertDialog.getLatestAlertDialog());
        // After the second denial a new alert appears; its negative button must finish the splash
        // screen without any sync request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the splash to finish", splash::isFinishing);
        assertTrue(paths("fetch_offline_categories").isEmpty());
    }

    @Test
    public void finishFlagClosesOneLaunchOnly() throws Exception {
        // With the finish flag set, the launch finishes at once without syncing, and the next
        // launch proceeds, so the flag only affects one launch.
        AppPreference.saveBoolean(app, true, "finish");
        assertTrue(launch().isFinishing());
        assertTrue(paths("fetch_offline_categories").isEmpty());
        waitForSections(launch());
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void waitForSections(final SplashActivity splash) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so startedBy can still read it
        // afterwards.
        waitFor("the section screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(SelectSectionActivity.class.getName(), startedBy(splash).getComponent().getClassName());
    }

    private MaterialDialog dialog(final String title) throws Exception {
        waitFor("the dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requires the dialog to be showing and to have the exact title, so a dismissed dialog
            // with the same title, as between the two Error retries, is not returned.
            return d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString());
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> paths(String method) {
        List<String> paths = new ArrayList<>();
        for (Map<String, String> r : requests(method)) {
            paths.add(r.get("path"));
        }
        return paths;
    }
}
