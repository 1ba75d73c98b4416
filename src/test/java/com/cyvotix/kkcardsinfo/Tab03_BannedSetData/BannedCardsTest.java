package com.cyvotix.kkcardsinfo.Tab03_BannedSetData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.SplashActivity;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardsAdapter;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BannedCardsTest extends AppTestBase {

    @Before
    public void facebook() {
        FacebookSdk.sdkInitialize(app); // the manifest's FacebookInitProvider does not run under Robolectric
    }

    @Test
    public void bannedTabListsOnlyTheSeriesBannedCardsThenDetailThenImage() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the sync", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_banned).performClick();

        tap(main, R.id.rv_set, 0); // Dragon Realm: 330 cards, DR-001 and DR-002 banned
        RecyclerView cards = list(main, R.id.rv_card);
        CardsAdapter adapter = (CardsAdapter) cards.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("DR-002", adapter.getObjectAtPosition(0).card_identifier);
        assertEquals("DR-001", adapter.getObjectAtPosition(1).card_identifier);

        tap(main, R.id.rv_card, 1);
        assertTrue(top(main) instanceof Tab03Fragment_03CardDetails);
        assertEquals("DR-001", text(main, R.id.tv_subtitle));
        assertEquals("Banned from tournaments", text(main, R.id.tv_ribbon));
        main.findViewById(R.id.imageView).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof Tab03Fragment_04CardImage);

        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        tap(main, R.id.rv_set, 1); // Moon Festival: nothing banned
        assertEquals(0, list(main, R.id.rv_card).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_nodata).getVisibility());
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(MainActivity main, int id) throws Exception {
        waitFor("the list", () -> main.findViewById(id) != null);
        return (RecyclerView) main.findViewById(id);
    }

    static void tap(MainActivity main, int listId, int position) throws Exception {
        RecyclerView rv = list(main, listId);
        waitFor("item " + position, () -> rv.getLayoutManager().findViewByPosition(position) != null);
        View item = rv.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
