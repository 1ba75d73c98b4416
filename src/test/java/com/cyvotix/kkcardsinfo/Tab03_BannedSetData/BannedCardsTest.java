/*
 * Robolectric test of the banned tab, from the series list to that series' banned cards, a card's
 * detail and its full image, then reporting the card and opening a series with nothing banned. The
 * catalogue is synced first so the lists have data, and the test checks row order, detail texts
 * and the recorded report_card request.
 */
package com.cyvotix.kkcardsinfo.Tab03_BannedSetData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardsAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BannedCardsTest extends AppTestBase {

    @Test
    public void bannedTabListsOnlyTheSeriesBannedCardsThenDetailThenImage() throws Exception {
        syncCatalogue();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_banned).performClick();

        tapItem(list(main, R.id.rv_set), 0); // Dragon Realm: 330 cards, DR-001 and DR-002 banned
        RecyclerView cards = list(main, R.id.rv_card);
        CardsAdapter adapter = (CardsAdapter) cards.getAdapter();
        // Only the 2 banned cards of the series are listed, DR-002 first, so position 1 tapped
        // below is DR-001.
        assertEquals(2, adapter.getItemCount());
        assertEquals("DR-002", adapter.getObjectAtPosition(0).card_identifier);
        assertEquals("DR-001", adapter.getObjectAtPosition(1).card_identifier);

        tapItem(list(main, R.id.rv_card), 1);
        assertTrue(shownFragment(main) instanceof Tab03Fragment_03CardDetails);
        assertEquals("DR-001", text(main, R.id.tv_subtitle));
        // The detail marks the card with the banned ribbon.
        assertEquals("Banned from tournaments", text(main, R.id.tv_ribbon));
        main.findViewById(R.id.imageView).performClick();
        // Idling the main looper lets the image fragment's transaction run before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shownFragment(main) instanceof Tab03Fragment_04CardImage);

        // Back leaves the image for the detail, whose menu has the report action.
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_report);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        leaveBeforeTheAnswer(main, "report_card", 1);
        // The report names the card and category 1.
        assertEquals("DR-001 1", requests("report_card").get(0).get("card_identifier") + " " + requests("report_card").get(0).get("category_id"));
        // Back from the detail returns to the screen holding the series list.
        main.onBackPressed();
        tapItem(list(main, R.id.rv_set), 1); // Moon Festival: nothing banned
        assertEquals(0, list(main, R.id.rv_card).getAdapter().getItemCount());
        // An empty series shows the no-data image instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_nodata).getVisibility());
    }

    private static RecyclerView list(MainActivity main, int id) throws Exception {
        // Each list appears only after its fragment is shown, so the view is awaited before it is
        // cast.
        waitFor("the list", () -> main.findViewById(id) != null);
        return (RecyclerView) main.findViewById(id);
    }
}
