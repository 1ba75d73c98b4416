/*
 * Robolectric tests of the profile tab's three segment lists, its logged-out state, the logout
 * confirmation and the touch request sent when a stored login opens the profile. Helpers imported
 * from ProfileLoginTest open the profile tab, log in through the auth screen and read the latest
 * dialog. Each test then checks what the views show, what SharedData's singleton holds and which
 * requests were recorded under a method name. Login finishes in a separate AuthActivity, so
 * loggedInProfile pauses and resumes MainActivity, as happens on returning from that screen,
 * before it waits for the user's name.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import static com.cyvotix.kkcardsinfo.Tab02_ProfileData.ProfileLoginTest.logIn;
import static com.cyvotix.kkcardsinfo.Tab02_ProfileData.ProfileLoginTest.popup;
import static com.cyvotix.kkcardsinfo.Tab02_ProfileData.ProfileLoginTest.profile;
import static com.cyvotix.kkcardsinfo.Tab02_ProfileData.ProfileLoginTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** On Robolectric's default 470dp-high screen the profile's header leaves the list no height. */
@Config(qualifiers = "w360dp-h640dp")
public class ProfileListsTest extends AppTestBase {

    /**
     * Gives MainActivity on the profile tab after a password login, once the header shows the
     * logged-in user's name; the list asserts depend on that user's friends, cards and decks.
     */
    private MainActivity loggedInProfile() throws Exception {
        final ActivityController<MainActivity> main = profile();
        logIn(main.get(), "alice@player.example", "secret1");
        // Pausing and resuming stands for coming back from AuthActivity, so the profile can reload
        // with the new login before the name is awaited.
        main.pause().resume();
        waitFor("the profile", () -> text(main.get(), R.id.tvUsername).equals("Alice Tester"));
        return main.get();
    }

    /** Taps a segment button and returns the titles the list then shows. */
    private static List<String> segment(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The count is read straight after the click, so the wait and the loop cover exactly the
        // rows the adapter holds at that moment.
        final int count = list.getAdapter().getItemCount();
        // A zero count needs no wait; otherwise the wait ends once the last row has a view holder,
        // because the loop reads one for each position and findViewHolderForAdapterPosition gives
        // null for rows that are not laid out.
        waitFor("the list", () -> count == 0 || list.findViewHolderForAdapterPosition(count - 1) != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Titles are collected in adapter order, so the asserts check the order of the rows as
            // well as their text.
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void segmentsListStoredUsersFriendsCardsAndDecks() throws Exception {
        MainActivity main = loggedInProfile();
        // Friends, card identifiers and deck names must each appear in the exact order shown.
        assertEquals(Arrays.asList("Bob Friend", "Carol Book"), segment(main, R.id.segmentButtonProfile));
        assertEquals(Arrays.asList("DR-001", "DR-010", "SP-005"), segment(main, R.id.segmentButtonCards));
        assertEquals(Arrays.asList("Fire Deck", "Sky Deck"), segment(main, R.id.segmentButtonDecks));
    }

    @Test
    public void loggedOutProfileShowsEmptyListsAndAsksForLogin() throws Exception {
        MainActivity main = profile().get();
        assertEquals("Not logged in", text(main, R.id.tvUsername));
        assertEquals("Login", text(main, R.id.btnLogin));
        for (int button : new int[] {R.id.segmentButtonProfile, R.id.segmentButtonCards, R.id.segmentButtonDecks}) {
            // Every segment is empty without a login, each one checked after its own tap.
            assertEquals(Collections.emptyList(), segment(main, button));
        }
        main.findViewById(R.id.btnAction).performClick();
        assertEquals(main.getString(R.string.must_be_loggedin), popup());
        // The action button only answers with the must-be-logged-in popup and sends no touch
        // request.
        assertTrue(requests("touch").isEmpty());
    }

    @Test
    public void logOutAfterConfirm() throws Exception {
        MainActivity main = loggedInProfile();
        SharedData data = SharedData.getSingletonInstance(app);
        main.findViewById(R.id.btnLogin).performClick();
        assertEquals("Logout", shown().getTitleView().getText().toString());
        // Cancelling the Logout dialog must leave the session in place.
        shown().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(data.isLoggedIn());
        main.findViewById(R.id.btnLogin).performClick();
        shown().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming clears the login flag, sets the user id to 0, resets the header and empties
        // the lists.
        assertFalse(data.isLoggedIn());
        assertEquals(0, data.getUserId());
        assertEquals("Not logged in", text(main, R.id.tvUsername));
        assertEquals("Login", text(main, R.id.btnLogin));
        assertEquals(Collections.emptyList(), segment(main, R.id.segmentButtonDecks));
    }

    @Test
    public void touchStoresReturnedUserBroadcastsAndProfileRedraws() throws Exception {
        final AtomicInteger events = new AtomicInteger();
        // Counts each touchNotificationEvent broadcast on the app's local broadcast manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.incrementAndGet();
            }
        }, new IntentFilter("touchNotificationEvent"));
        // Stores a login for user 1 with an old name and empty lists, so any new name or decks
        // shown later can only come from the server's touch answer.
        SharedData.getSingletonInstance(app).setLoggedin(true, "{\"user_id\":1,\"name\":\"Old Name\",\"email\":\"\",\"avatar\":\"\","
                + "\"avatar_wide\":\"\",\"friends\":[],\"cards\":[],\"decks\":[]}", 1);
        final MainActivity main = profile().get();
        // Waits for both the broadcast and the redrawn name, because the stored user and the
        // header are updated separately.
        waitFor("the touch", () -> events.get() > 0 && text(main, R.id.tvUsername).equals("Alice Tester"));
        // The touch request carries the stored id 1 and is sent over https.
        assertEquals("1", requests("touch").get(0).get("user_id"));
        assertEquals("https", requests("touch").get(0).get("scheme"));
        assertEquals("Alice Tester", SharedData.getSingletonInstance(app).getUser().user_name);
        assertEquals(Arrays.asList("Fire Deck", "Sky Deck"), segment(main, R.id.segmentButtonDecks));
    }
}
