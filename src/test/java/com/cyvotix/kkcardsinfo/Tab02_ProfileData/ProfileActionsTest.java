/*
 * Tests the profile tab of the main screen against the test server. Segment actions (invite, add
 * card, create or import deck) are covered, as are sharing and deleting, viewing cards and avatar
 * uploads. open() logs in by posting to the server's login method and storing the reply as the
 * current user, then shows the profile tab and waits for its initial touches. touched counts the
 * touch broadcasts that arrive and touches is the baseline from the last settled point. act() and
 * settle() compare those counters with the server's log to check two things: a touch goes out only
 * after a successful answer, and every touch has come back before the next step. The fixed screen
 * qualifier keeps the list rows that titles() reads on screen.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.objects.UserObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The profile tab's actions, friends, cards, decks and images, through MainActivity. */
@Config(qualifiers = "w360dp-h800dp")
public class ProfileActionsTest extends AppTestBase {
    private static final String ALICE = "alice@player.example";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Number of touch broadcasts received since the receiver was registered.
     */
    private int touched;
    /**
     * Snapshot of touched at the last settled point; a higher touch count in the server log means
     * a new touch went out.
     */
    private int touches;
    private final BroadcastReceiver onTouch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            touched++;
        }
    };

    @After
    public void close() {
        // controller is only assigned in open(), so every test must call open() before this
        // teardown runs.
        controller.pause().stop().destroy();
    }

    @Test
    public void actionsTouchAfterTheirAnswerAndTheListShowsTheChange() throws Exception {
        open(ALICE, "secret1");
        // A successful invite adds a third friend row, and the titles show new entries appended at
        // the end of each list.
        act(R.id.segmentButtonProfile, -1, "invite_friend_by_email", "email", "dave@player.example");
        assertEquals("Bob Friend;Carol Book;Dave Stranger;", titles(list()));
        act(R.id.segmentButtonCards, -1, "add_card", "card_identifier", "DR-020");
        assertEquals("DR-001;DR-010;SP-005;DR-020;", titles(list()));
        // In the decks segment, option 0 creates a deck by name and option 1 imports one by share
        // code.
        act(R.id.segmentButtonDecks, 0, "create_deck", "deck_name", "Water Deck");
        act(R.id.segmentButtonDecks, 1, "add_deck_from_share", "share_code", "BOBP-4242");
        assertEquals("Fire Deck;Sky Deck;Water Deck;Bob's Pirates;", titles(list()));
    }

    @Test
    public void refusalsAndNoNetworkShowTheirPopups() throws Exception {
        open(ALICE, "secret1");
        // A refused invite shows an Error popup whose content is the server's message naming the
        // address.
        assertEquals("Error", act(R.id.segmentButtonProfile, -1, "invite_friend_by_email", "email", "nobody@player.example"));
        assertEquals("No player uses the e-mail address nobody@player.example.", popup().getContentView().getText().toString());
        popup().dismiss();
        assertEquals("Error", act(R.id.segmentButtonCards, -1, "add_card", "card_identifier", "XX-999"));
        popup().dismiss();
        // Offline, creating a deck must show No Internet Connection and send no create_deck
        // request.
        setOnline(false);
        view(R.id.segmentButtonDecks).performClick();
        view(R.id.btnAction).performClick();
        clickDialogItem(popup(), 0);
        input("Offline Deck");
        assertEquals("No Internet Connection", title());
        assertEquals(0, count("create_deck"));
    }

    @Test
    public void loggedOutProfileAsksToLogIn() throws Exception {
        open(null, null);
        // All three controls must ask for a login, start no image picker and send no touch.
        for (int id : new int[] {R.id.btnAction, R.id.imageView, R.id.imageView_wide}) {
            view(id).performClick();
            assertEquals("Not logged in", title());
            popup().dismiss();
        }
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, count("touch"));
    }

    @Test
    public void shareDeckToFriend() throws Exception {
        open(ALICE, "secret1");
        tapItem(list(), 0);
        // Option 1 on a friend offers the user's decks; confirming the list as offered shares Sky
        // Deck with user 2.
        clickDialogItem(popup(), 1);
        popup().getActionButton(DialogAction.POSITIVE).performClick();
        settle("share_deck_to_friend", 1);
        Map<String, String> share = last("share_deck_to_friend");
        assertEquals("Sky Deck", share.get("deck_name"));
        assertEquals("2", share.get("user_to"));
        assertEquals("Success", answer());
    }

    @Test
    public void friendWithoutDecksToShare() throws Exception {
        // Sets up a friendship from user 4 with a direct post, then logs in as that user, who owns
        // no decks, so sharing stops at No decks.
        post("invite_friend_by_email", "user_id=4&email=" + ALICE);
        open("dave@player.example", "davepass");
        tapItem(list(), 0);
        assertEquals("No decks", title());
        assertEquals(0, count("share_deck_to_friend"));
    }

    @Test
    public void myCardRemoveAndView() throws Exception {
        open(ALICE, "secret1");
        view(R.id.segmentButtonCards).performClick();
        // Removing the second card sends card id 10 and leaves two rows.
        tapItem(list(), 1);
        clickDialogItem(popup(), 1);
        popup().getActionButton(DialogAction.POSITIVE).performClick();
        settle("delete_card", 1);
        assertEquals("10", last("delete_card").get("card_id"));
        assertEquals("Success", answer());
        assertEquals("DR-001;SP-005;", titles(list()));
        tapItem(list(), 0);
        clickDialogItem(popup(), 0);
        // Option 0 opens the card, which must be fetched as card id 1 before its image screen is
        // opened.
        showsCardThenImage("1", "DR-001");
    }

    @Test
    public void myDeckShareRemoveAndView() throws Exception {
        open(ALICE, "secret1");
        view(R.id.segmentButtonDecks).performClick();
        tapItem(list(), 0);
        // Option 2 on a deck shows its share code as the dialog title.
        clickDialogItem(popup(), 2);
        assertEquals("FIRE-1234", title());
        popup().dismiss();
        tapItem(list(), 1);
        clickDialogItem(popup(), 1);
        popup().getActionButton(DialogAction.POSITIVE).performClick();
        settle("delete_deck", 1);
        assertEquals("2", last("delete_deck").get("deck_id"));
        assertEquals("Success", answer());
        assertEquals("Fire Deck;", titles(list()));
        tapItem(list(), 0);
        clickDialogItem(popup(), 0);
        frame();
        RecyclerView cards = (RecyclerView) view(R.id.rv_card);
        // Deck rows show each card's identifier with its copy count.
        assertEquals("DR-003 (x3);DR-007 (x2);", titles(cards));
        tapItem(cards, 1);
        showsCardThenImage("7", "DR-007");
    }

    @Test
    public void profileImagesUpload() throws Exception {
        open(ALICE, "secret1");
        // A real 4x4 PNG in the cache directory gives the picker a file that can be read and
        // uploaded.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.imageView).performClick();
        // A content Uri that no provider serves must end in a Failed popup rather than an upload.
        pickImage(Uri.parse("content://nowhere/1"));
        assertEquals("Failed", title());
        popup().dismiss();
        // Pass 0 uses the square image with wide 0 and pass 1 uses the wide image with wide 1; the
        // save_avatar count rises to 1 and then 2.
        for (int wide = 0; wide < 2; wide++) {
            view(wide == 0 ? R.id.imageView : R.id.imageView_wide).performClick();
            pickImage(Uri.fromFile(file));
            settle("save_avatar", wide + 1);
            assertEquals(String.valueOf(wide), last("save_avatar").get("wide"));
            assertEquals("picked.png", last("save_avatar").get("userfile"));
        }
        // Newer Downloads providers give "raw:" and the path as the document id.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering a resolver entry for the documents provider interface lets the platform
        // treat this authority's Uri as a document Uri.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        view(R.id.imageView).performClick();
        pickImage(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + file.getPath()));
        settle("save_avatar", 3);
        assertEquals("picked.png", last("save_avatar").get("userfile"));
        UserObject user = SharedData.getSingletonInstance(app).getUser();
        // After the uploads, the stored user for user 1 must point at the new square and wide
        // avatar paths.
        assertTrue(user.avatar, user.avatar.contains("/uploads/avatar_1_"));
        assertTrue(user.avatar_wide, user.avatar_wide.contains("/uploads/avatar_1_wide_"));
    }

    /** Stores the user from the stand-in's login as AuthActivity does (none for a null e-mail), opens the profile tab. */
    private void open(String email, String password) throws Exception {
        if (email != null) {
            String user = post("login", "email=" + email + "&password=" + password);
            // The login reply is a JSON user whose user_id is stored as the logged-in id.
            SharedData.getSingletonInstance(app).setLoggedin(true, user, new JSONObject(user).getInt("user_id"));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(onTouch, new IntentFilter("touchNotificationEvent"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.tab_profile).performClick();
        // A logged-in open must see exactly two touch requests, both answered by broadcasts; a
        // logged-out open waits only for the fragment.
        waitFor("the profile", () -> shownFragment(main) instanceof Tab02Fragment_01Profile
                && (email == null || count("touch") == 2 && touched == 2));
        touches = touched;
    }

    /** Runs a segment's action: the option (or none), the typed text; a touch follows only a success's answer. */
    private String act(int segment, int option, String method, String key, String text) throws Exception {
        view(segment).performClick();
        view(R.id.btnAction).performClick();
        // A negative option means the action goes straight to the text input without an options
        // dialog.
        if (option >= 0) {
            clickDialogItem(popup(), option);
        }
        input(text);
        // The main looper is held here, so the answer is not handled yet and no touch may go out.
        awaitWithLooperHeld(method, 1);
        // The pause gives a touch that goes out too early time to reach the server log before it
        // is counted.
        Thread.sleep(300);
        assertEquals(touches, count("touch"));
        String title = answer();
        assertEquals(1, count(method));
        assertEquals(text, last(method).get(key));
        assertEquals("1", last(method).get("user_id"));
        // Every action request must carry user 1 and be logged with the https scheme.
        assertEquals("https", last(method).get("scheme"));
        // A touch follows only a success, so only then is there one to wait for and a baseline to
        // move.
        if (title.equals("Success")) {
            popup().dismiss();
            settle(method, 1);
        }
        return title;
    }

    /** Waits for the request, a touch after it, and every touch to have come back. */
    private void settle(String method, int requests) throws Exception {
        // Three conditions must hold together: exactly the expected number of requests, at least
        // one touch since the baseline, and as many broadcasts received as touches logged.
        waitFor(method, () -> count(method) == requests && count("touch") > touches && touched == count("touch"));
        touches = touched;
    }

    private void showsCardThenImage(String cardId, String identifier) throws Exception {
        waitFor("the card", () -> identifier.equals(((TextView) view(R.id.tv_subtitle)).getText().toString()));
        assertEquals(cardId, last("fetch_card").get("card_id"));
        view(R.id.imageView).performClick();
        frame();
        assertTrue(shownFragment(main) instanceof Tab02Fragment_04CardImage);
    }

    private void pickImage(Uri uri) {
        // Taking the started intent removes it from the shadow's queue; receiveResult then
        // delivers the picked Uri as an activity result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        frame();
    }

    private View view(int id) {
        // Ids are resolved inside the currently shown fragment's view, so an id that several
        // fragments use resolves to the visible one.
        return shownFragment(main).getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    private static void frame() {
        // Advances the main looper 50 ms so that posted work, layout and dialog changes are
        // handled before reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String titles(RecyclerView list) {
        frame();
        StringBuilder titles = new StringBuilder();
        // Only laid-out child rows are read, not the adapter, so a row scrolled off screen would
        // be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()).append(';');
        }
        return titles.toString();
    }

    private static MaterialDialog popup() {
        frame();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The title of the popup that the server's answer brings. */
    private static String answer() throws Exception {
        waitFor("the answer", () -> popup().isShowing());
        return title();
    }

    private static String title() {
        return popup().getTitleView().getText().toString();
    }

    private static void input(String text) {
        popup().getInputEditText().setText(text);
        popup().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static int count(String method) {
        return requests(method).size();
    }

    private static Map<String, String> last(String method) {
        List<Map<String, String>> found = requests(method);
        // Returns the most recently logged request for the method; an empty log makes get(-1)
        // throw.
        return found.get(found.size() - 1);
    }

    /** A call to the stand-in from the test itself. */
    private static String post(String method, String form) throws Exception {
        // The form is written as the request body and the whole reply is read back as one string,
        // with the same "\\A" delimiter as above.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.deckapp.example/index.php/api/" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
