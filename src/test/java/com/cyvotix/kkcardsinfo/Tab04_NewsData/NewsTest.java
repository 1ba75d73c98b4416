package com.cyvotix.kkcardsinfo.Tab04_NewsData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.adapters.NewsAdapter;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class NewsTest extends AppTestBase {
    private MainActivity main;

    @Before
    public void facebook() {
        FacebookSdk.sdkInitialize(app); // the manifest's FacebookInitProvider does not run under Robolectric
    }

    @Test
    public void newsFetchedWithLocationThenDetailSharedByMailOrFacebook() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7563);
        here.setLongitude(100.5018);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Map<String, String> asked = openNews();
        assertEquals("13.7563", asked.get("lat"));
        assertEquals("100.5018", asked.get("lon"));
        NewsAdapter list = (NewsAdapter) ((RecyclerView) main.findViewById(R.id.rv_news)).getAdapter();
        assertEquals(2, list.getObjectAtPosition(0).news_id);
        assertEquals(3, list.getObjectAtPosition(2).news_id);

        tap(0);
        assertEquals("Sky Pirates booster on sale", text(R.id.textViewTitle));
        assertEquals("2025-07-01", text(R.id.textViewDate));
        String longText = list.getObjectAtPosition(0).news_content_long;
        assertEquals(longText, text(R.id.textViewInfo));

        share("E-Mail");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sky Pirates booster on sale", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(longText, mail.getStringExtra(Intent.EXTRA_TEXT));

        share("Facebook");
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("http://www.app-host.example/index.php/api/news_share/2", facebook
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    @Test
    public void withoutLocationNewsAsksForZeroZero() throws Exception {
        Map<String, String> asked = openNews();
        assertEquals("0.0", asked.get("lat"));
        assertEquals("0.0", asked.get("lon"));
    }

    private Map<String, String> openNews() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_news).performClick();
        waitFor("the news", () -> main.findViewById(R.id.rv_news) != null
                && ((RecyclerView) main.findViewById(R.id.rv_news)).getAdapter().getItemCount() == 3);
        List<Map<String, String>> requests = StubServer.requests();
        assertEquals("fetch_news", requests.get(requests.size() - 1).get("method"));
        return requests.get(requests.size() - 1);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void share(String how) throws Exception {
        main.findViewById(R.id.imageButton).performClick();
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        int i = options.getItems().indexOf(how);
        RecyclerView rv = options.getRecyclerView();
        waitFor("the share options", () -> rv.findViewHolderForAdapterPosition(i) != null);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) throws Exception {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv_news);
        waitFor("item " + position, () -> rv.getLayoutManager().findViewByPosition(position) != null);
        View item = rv.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
