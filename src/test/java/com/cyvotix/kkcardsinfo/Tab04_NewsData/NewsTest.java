/*
 * Robolectric tests of the news tab. They check that fetch_news carries the device location, or
 * 0.0 for each coordinate without one, that three items are listed, and that the first opens a
 * detail shared through an e-mail chooser or the Facebook share dialog. openNews builds
 * MainActivity into the field main, which share and the asserts read, so openNews runs first in
 * each test.
 */
package com.cyvotix.kkcardsinfo.Tab04_NewsData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.adapters.NewsAdapter;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class NewsTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void newsFetchedWithLocationThenDetailSharedByMailOrFacebook() throws Exception {
        // The GPS fix is set before the activity starts, so the first fetch already carries it,
        // sent as these decimal strings.
        setLocation(LocationManager.GPS_PROVIDER, 13.7563, 100.5018);
        Map<String, String> asked = openNews();
        assertEquals("13.7563", asked.get("lat"));
        assertEquals("100.5018", asked.get("lon"));
        NewsAdapter list = (NewsAdapter) ((RecyclerView) main.findViewById(R.id.rv_news)).getAdapter();
        // Position 0 holds news 2 and position 2 holds news 3; the detail and share link below are
        // for news 2.
        assertEquals(2, list.getObjectAtPosition(0).news_id);
        assertEquals(3, list.getObjectAtPosition(2).news_id);

        tapItem((RecyclerView) main.findViewById(R.id.rv_news), 0);
        assertEquals("Sky Pirates booster on sale", text(main, R.id.textViewTitle));
        assertEquals("2025-07-01", text(main, R.id.textViewDate));
        // The expected body is read from the adapter item, so the test checks that the long
        // content is shown, not a fixed text.
        String longText = list.getObjectAtPosition(0).news_content_long;
        assertEquals(longText, text(main, R.id.textViewInfo));

        share("E-Mail");
        // E-Mail starts a chooser that wraps an ACTION_SEND with the title as subject and the long
        // content as body.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sky Pirates booster on sale", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(longText, mail.getStringExtra(Intent.EXTRA_TEXT));

        share("Facebook");
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The share dialog's link is the news_share address ending in the item's id, 2.
        assertEquals("http://www.app-host.example/index.php/api/news_share/2", facebook
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    @Test
    public void withoutLocationNewsAsksForZeroZero() throws Exception {
        Map<String, String> asked = openNews();
        // With no fix both coordinates go out as 0.0.
        assertEquals("0.0", asked.get("lat"));
        assertEquals("0.0", asked.get("lon"));
    }

    private Map<String, String> openNews() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_news).performClick();
        // The wait needs the list to exist and hold exactly 3 items before the last recorded
        // request is read.
        waitFor("the news", () -> main.findViewById(R.id.rv_news) != null
                && ((RecyclerView) main.findViewById(R.id.rv_news)).getAdapter().getItemCount() == 3);
        List<Map<String, String>> requests = StubServer.requests();
        // Only the newest recorded request is returned, and it must be the news fetch.
        assertEquals("fetch_news", requests.get(requests.size() - 1).get("method"));
        return requests.get(requests.size() - 1);
    }

    private void share(String how) throws Exception {
        main.findViewById(R.id.imageButton).performClick();
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Share options are picked by their label's position in the dialog's items.
        clickDialogItem(options, options.getItems().indexOf(how));
    }
}
