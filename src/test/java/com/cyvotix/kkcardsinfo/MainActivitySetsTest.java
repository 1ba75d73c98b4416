/*
 * Exercises the sets and banned tabs of the main screen in Robolectric, using the catalogue that
 * syncCatalogue loads before each test. The tests navigate by tapping RecyclerView items and menu
 * items. They read results back through adapters, views and stored preferences. list() waits until
 * a RecyclerView shows exactly the expected item count with at least one laid-out child, which
 * also serves as the settling point after each navigation. Counts such as 3 sets, 330 cards in the
 * first set and 164 after the colour filter come from that synced data, so changing the catalogue
 * means changing them.
 */
package com.cyvotix.kkcardsinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_03CardDetail;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_04CardImage;
import com.cyvotix.kkcardsinfo.Tab03_BannedSetData.Tab03Fragment_02Cards;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardsAdapter;
import com.cyvotix.kkcardsinfo.Utils.adapters.SeriesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The sets tab of MainActivity on data from a real sync. */
public class MainActivitySetsTest extends AppTestBase {
    /**
     * Kept so that the rotation test can run configurationChange on the same activity it built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void syncAndOpen() throws Exception {
        syncCatalogue();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @Test
    public void browseSeriesCardsDetailAndImage() throws Exception {
        RecyclerView grid = list(R.id.rv_set, 3);
        List<String> titles = new ArrayList<>();
        // Reads the adapter's data instead of the views, so items outside the visible area count
        // too.
        for (int i = 0; i < 3; i++) titles.add(((SeriesAdapter) grid.getAdapter()).getObjectAtPosition(i).series_title);
        assertEquals(asList("Dragon Realm", "Moon Festival", "Sky Pirates"), titles);
        tapItem(grid, 0);
        // The unfiltered list starts DR-003, DR-330, DR-329, which is not the identifier order
        // that the search and filter results below are expected to follow.
        assertEquals(asList("DR-003", "DR-330", "DR-329"), ids(list(R.id.rv_card, 330), 3));
        tapItem(list(R.id.rv_card, 330), 0);
        assertTrue(top() instanceof Tab01Fragment_03CardDetail);
        assertEquals("Dragon Realm", text(R.id.tv_title));
        assertEquals("DR-003", text(R.id.tv_subtitle));
        assertEquals("อัศวินถ่านไฟ: การ์ดใหม่ล่าสุด", text(R.id.textViewDescription));
        assertEquals(View.GONE, main.findViewById(R.id.tv_ribbon).getVisibility());
        GridView attrs = (GridView) main.findViewById(R.id.gridView);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < attrs.getAdapter().getCount(); i++) {
            // Each cell comes from calling getView with no recycled view, so it is read even if
            // the GridView has not laid it out.
            View cell = attrs.getAdapter().getView(i, null, attrs);
            cells.add(((TextView) cell.findViewById(R.id.textViewName)).getText() + "=" + ((TextView) cell.findViewById(R.id.textViewValue)).getText());
        }
        assertEquals(asList("Type=Artifact", "Cost=4", "Colour=red", "Rarity=Uncommon", "Power=2000"), cells);
        main.findViewById(R.id.imageView).performClick();
        assertTrue(top() instanceof Tab01Fragment_04CardImage);
        // The home/up item must pop from the image back to the detail fragment, not leave the tab.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(top() instanceof Tab01Fragment_03CardDetail);
    }

    @Test
    public void eachTabKeepsItsStackAndBackLeavesFromTheFirstScreen() throws Exception {
        // The sets tab is left on a card list and the banned tab opens its third set; on return,
        // the sets tab must still show 330 cards, and two backs then go to the set list and finish
        // the activity.
        tapItem(list(R.id.rv_set, 3), 0);
        list(R.id.rv_card, 330);
        main.findViewById(R.id.tab_banned).performClick();
        tapItem(list(R.id.rv_set, 3), 2);
        assertTrue(top() instanceof Tab03Fragment_02Cards);
        main.findViewById(R.id.tab_sets).performClick();
        list(R.id.rv_card, 330);
        main.onBackPressed();
        list(R.id.rv_set, 3);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningThePhoneKeepsTheCardListWithLandscapeColumns() throws Exception {
        tapItem(list(R.id.rv_set, 3), 0);
        // Portrait gives 3 columns; after the +land qualifier and configurationChange, the same
        // activity instance must show 5, so the list is expected to change its span without the
        // activity being rebuilt.
        assertEquals(3, ((GridLayoutManager) list(R.id.rv_card, 330).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(main, controller.get());
        assertEquals(5, ((GridLayoutManager) list(R.id.rv_card, 330).getLayoutManager()).getSpanCount());
    }

    @Test
    public void searchNarrowsByIdentifierInIdentifierOrderThenClears() throws Exception {
        tapItem(list(R.id.rv_set, 3), 0);
        list(R.id.rv_card, 330);
        // The query "DR-01" matches the ten cards DR-010 to DR-019, which must come in identifier
        // order; an empty query brings back all 330, of which only the first two are checked.
        search().setQuery("DR-01", true);
        assertEquals(asList("DR-010", "DR-011", "DR-012", "DR-013", "DR-014", "DR-015", "DR-016", "DR-017", "DR-018", "DR-019"),
                ids(list(R.id.rv_card, 10), 10));
        search().setQuery("", false);
        assertEquals(asList("DR-003", "DR-330"), ids(list(R.id.rv_card, 330), 2));
    }

    @Test
    public void filterByValuesNarrowsInIdentifierOrderThenClears() throws Exception {
        final List<String> titles = new ArrayList<>();
        // Records the title extra of every filter broadcast, so the test can check that applying a
        // filter sends exactly one.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                titles.add(intent.getStringExtra("title"));
            }
        }, new IntentFilter("filterNotificationEvent"));
        tapItem(list(R.id.rv_set, 3), 0);
        list(R.id.rv_card, 330);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // The filter list has 6 rows; row 2 opens a multi-choice dialog of the set's colour
        // values.
        tapItem(list(R.id.rv_filter, 6), 2);
        MaterialDialog colours = dialog();
        assertEquals("[red, blue, green, white]", colours.getItems().toString());
        colours.setSelectedIndices(new Integer[]{0, 1});
        colours.getActionButton(DialogAction.POSITIVE).performClick();
        // The chosen values are stored as single-quoted strings joined by commas, keyed by the
        // attribute's row index.
        assertEquals("'red','blue'", AppPreference.getString(main, "attr_2"));
        // Tapping row 5 applies the stored choices, narrowing 330 cards to 164; tapping row 5
        // again after reopening the filter brings all 330 back.
        tapItem(list(R.id.rv_filter, 6), 5);
        assertEquals(1, titles.size());
        assertTrue(titles.get(0) != null);
        assertEquals(asList("DR-003", "DR-004", "DR-007", "DR-008"), ids(list(R.id.rv_card, 164), 4));
        shadowOf(main).clickMenuItem(R.id.action_filter);
        tapItem(list(R.id.rv_filter, 6), 5);
        assertEquals(asList("DR-003", "DR-330"), ids(list(R.id.rv_card, 330), 2));
    }

    @Test
    public void filterValueWithAQuoteIsStoredQuotedAndMatches() throws Exception {
        tapItem(list(R.id.rv_set, 3), 1);
        list(R.id.rv_card, 10);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        tapItem(list(R.id.rv_filter, 3), 0);
        MaterialDialog types = dialog();
        types.setSelectedIndices(new Integer[]{1});
        types.getActionButton(DialogAction.POSITIVE).performClick();
        // A quote inside a value is doubled within the quotes, as in an SQL string literal:
        // Spirit's Gift becomes 'Spirit''s Gift'.
        assertEquals("'Spirit''s Gift'", AppPreference.getString(main, "attr_0"));
        tapItem(list(R.id.rv_filter, 3), 0);
        // Reopening the dialog must preselect index 1 from the stored value; the negative button
        // closes it without changing anything.
        assertEquals("[1]", asList(dialog().getSelectedIndices()).toString());
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        tapItem(list(R.id.rv_filter, 3), 2);
        // In this three-row filter list, row 2 applies the choice and leaves 5 cards in identifier
        // order.
        assertEquals(asList("MF-02", "MF-04", "MF-06", "MF-08", "MF-10"), ids(list(R.id.rv_card, 5), 5));
    }

    @Test
    public void ribbonShowsTheLabelOrBanned() throws Exception {
        tapItem(list(R.id.rv_set, 3), 0);
        // Positions 329 and 328 are the last two cards, DR-001 and DR-002: the first shows a label
        // text in the ribbon and the second shows BANNED.
        tapItem(list(R.id.rv_card, 330), 329);
        assertEquals("DR-001", text(R.id.tv_subtitle));
        assertEquals("Banned from tournaments", text(R.id.tv_ribbon));
        main.onBackPressed();
        tapItem(list(R.id.rv_card, 330), 328);
        assertEquals("DR-002", text(R.id.tv_subtitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_ribbon).getVisibility());
        assertEquals("BANNED", text(R.id.tv_ribbon));
    }

    @Test
    public void reportWithAReason() throws Exception {
        openFirstCard();
        shadowOf(main).clickMenuItem(R.id.action_report);
        MaterialDialog ask = dialog();
        ask.getInputEditText().setText("Wrong cost");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the popup", () -> "Card has been reported.".equals(dialog().getContentView().getText().toString()));
        Map<String, String> r = requests("report_card").get(0);
        // The request must carry the card identifier, the set's category id 1 and the typed
        // reason.
        assertEquals("DR-003 1 Wrong cost", r.get("card_identifier") + " " + r.get("category_id") + " " + r.get("reason"));

        dialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.action_report);
        // Confirming without typing sends a default reason, which is checked on the second logged
        // report.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        leaveBeforeTheAnswer(main, "report_card", 2);
        assertEquals("The card information is incorrect.", requests("report_card").get(1).get("reason"));
    }

    @Test
    public void addCardLoggedOutAsksToLogIn() throws Exception {
        openFirstCard();
        shadowOf(main).clickMenuItem(R.id.action_card);
        // When logged out, the add-card action must stop at a Not logged in dialog and send no
        // add_card request.
        assertEquals("Not logged in", dialog().getTitleView().getText().toString());
        assertTrue(requests("add_card").isEmpty());
    }

    @Test
    public void addCardToMyCardsAndToADeckByName() throws Exception {
        SharedData data = SharedData.getSingletonInstance(main);
        // Logs in as user 1 with an empty JSON user, then waits for the touch to fill in the
        // user's decks, which the deck choice below lists.
        data.setLoggedin(true, "{}", 1);
        data.touch();
        waitFor("the user", () -> data.getUser().decks != null);
        openFirstCard();
        shadowOf(main).clickMenuItem(R.id.action_card);
        // Option 0 adds the card to the user's own cards; touch count 2 includes the earlier
        // data.touch(), so exactly one touch must follow add_card.
        choose(0);
        waitFor("add_card and touch", () -> requests("add_card").size() == 1 && requests("touch").size() == 2);
        assertEquals("1 DR-003", requests("add_card").get(0).get("user_id") + " " + requests("add_card").get(0).get("card_identifier"));
        waitFor("the popup", () -> "Action successful".equals(dialog().getContentView().getText().toString()));
        dialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.action_card);
        // Option 1 leads to the deck list, where deck 1 is Sky Deck, and then to a copies list
        // where index 2 is 3 Cards; this gives user 1, Sky Deck, card id 3 and 3 copies.
        choose(1);
        assertEquals("[Fire Deck, Sky Deck]", dialog().getItems().toString());
        choose(1);
        assertEquals("[1 Card, 2 Cards, 3 Cards, 4 Cards]", dialog().getItems().toString());
        choose(2);
        waitFor("add_card_to_deck_by_name and touch", () -> requests("add_card_to_deck_by_name").size() == 1 && requests("touch").size() == 3);
        Map<String, String> r = requests("add_card_to_deck_by_name").get(0);
        assertEquals("1 Sky Deck 3 3", r.get("user_id") + " " + r.get("deck_name") + " " + r.get("card_id") + " " + r.get("copies"));
    }

    private void openFirstCard() throws Exception {
        tapItem(list(R.id.rv_set, 3), 0);
        tapItem(list(R.id.rv_card, 330), 0);
        assertEquals("DR-003", text(R.id.tv_subtitle));
    }

    private void choose(int index) {
        MaterialDialog d = dialog();
        d.setSelectedIndex(index);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private Fragment top() throws Exception {
        // With an always-true condition this is only a pass through waitFor and not a wait on any
        // state, so the fragment is read after whatever that pass does.
        waitFor("the screen", () -> true);
        return shownFragment(main);
    }

    private String text(int id) throws Exception {
        // Runs the same pass as top() before reading, so the text comes from the screen after
        // navigation has settled.
        top();
        return text(main, id);
    }

    private RecyclerView list(int id, int count) throws Exception {
        // Both an exact count and at least one child are required, so the list is loaded and also
        // laid out; the view is looked up again on each check because navigation can replace the
        // fragment.
        waitFor(count + " items", () -> {
            RecyclerView rv = (RecyclerView) main.findViewById(id);
            return rv != null && rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0;
        });
        return (RecyclerView) main.findViewById(id);
    }

    private static List<String> ids(RecyclerView rv, int n) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) ids.add(((CardsAdapter) rv.getAdapter()).getObjectAtPosition(i).card_identifier);
        return ids;
    }

    private SearchView search() throws Exception {
        List<SearchView> found = new ArrayList<>();
        // Searches the whole decor view, so the SearchView is found wherever the action bar puts
        // it; the first match in depth-first order is used.
        waitFor("the search field", () -> find(main.getWindow().getDecorView(), found));
        return found.get(0);
    }

    private static boolean find(View view, List<SearchView> found) {
        // Only a shown SearchView counts, so a hidden one left in the hierarchy is skipped.
        if (view instanceof SearchView && view.isShown()) found.add((SearchView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
        // The list is shared across the recursion, so this returns true once any branch so far has
        // found one.
        return !found.isEmpty();
    }
}
