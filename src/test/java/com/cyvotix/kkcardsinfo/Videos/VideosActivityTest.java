package com.cyvotix.kkcardsinfo.Videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class VideosActivityTest extends AppTestBase {

    @Test
    public void eachTabListsItsVideos() throws Exception {
        Activity a = videos();
        RecyclerView rv = list(a, R.id.rv_set, 3);
        assertEquals("0", fetches("fetch_videos").get(0).get("VideoListOnly"));
        ((ViewGroup) a.findViewById(R.id.nts_top)).getChildAt(1).performClick();
        waitFor("videos only", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("1", fetches("fetch_videos").get(1).get("VideoListOnly"));
    }

    @Test
    public void aVideoPlays() throws Exception {
        Activity a = videos();
        tap(list(a, R.id.rv_set, 3), 0);
        assertTrue(player(startedBy(a)).contains("youtube.com/embed/DRhowto0001?fs=0"));
    }

    @Test
    public void playAllEmbedsThePlaylist() throws Exception {
        Activity a = videos();
        tap(list(a, R.id.rv_set, 3), 2);
        dialog("Action").getActionButton(DialogAction.POSITIVE).performClick();
        Intent i = startedBy(a);
        assertTrue(i.getBooleanExtra("isPlaylist", false));
        assertTrue(player(i).contains("embed/videoseries?list=PLchampionship2024"));
    }

    @Test
    public void showVideosListsThePlaylistAndEachPlays() throws Exception {
        Activity a = videos();
        tap(list(a, R.id.rv_set, 3), 2);
        dialog("Action").getActionButton(DialogAction.NEGATIVE).performClick();
        Activity p = Robolectric.buildActivity(VideosPlaylistActivity.class, startedBy(a)).setup().get();
        assertEquals("Championship 2024 matches", ((TextView) p.findViewById(R.id.tv_playlist_title)).getText().toString());
        tap(list(p, R.id.rv_playlist_videos, 3), 1);
        assertEquals("3", fetches("fetch_videos").get(1).get("playlist_id"));
        assertTrue(player(startedBy(p)).contains("embed/CHsemifin32?fs=0"));
    }

    @Test
    public void unknownPlaylistShowsAnError() throws Exception {
        Intent i = new Intent().putExtra("playlist_title", "Gone").putExtra("playlist_id", 99);
        Robolectric.buildActivity(VideosPlaylistActivity.class, i).setup();
        waitFor("error", () -> dialog("Error") != null);
        assertEquals("Could not connect to server...", dialog("Error").getContentView().getText().toString());
    }

    @Test
    public void advertOpensItsLink() throws Exception {
        Activity a = videos();
        waitFor("advert", () -> advert() != null);
        assertEquals("VIDEOS", fetches("fetch_ad").get(0).get("section"));
        ImageView image = (ImageView) advert().getCustomView().findViewById(R.id.iv_ad);
        waitFor("advert image", () -> image.getDrawable() instanceof BitmapDrawable);
        advert().getActionButton(DialogAction.POSITIVE).performClick();
        Intent view = startedBy(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.videoserver.example/channel", view.getDataString());
    }

    @Test
    public void noAdvertOffline() throws Exception {
        setOnline(false);
        Activity a = videos();
        RecyclerView rv = list(a, R.id.rv_set, 3);
        ((ViewGroup) a.findViewById(R.id.nts_top)).getChildAt(1).performClick();
        waitFor("videos only", () -> rv.getAdapter().getItemCount() == 2);
        assertTrue(fetches("fetch_ad").isEmpty());
        assertNull(advert());
    }

    private Activity videos() {
        return Robolectric.buildActivity(VideosActivity.class).setup().get();
    }

    private static RecyclerView list(Activity a, int id, int size) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        waitFor(size + " videos", () -> rv.getAdapter().getItemCount() == size);
        return rv;
    }

    private static void tap(RecyclerView rv, int position) throws Exception {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        View item = rv.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("tap", () -> true);
    }

    private static String player(Intent intent) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        return shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static MaterialDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString())) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private static MaterialDialog advert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View custom = d instanceof MaterialDialog ? ((MaterialDialog) d).getCustomView() : null;
            if (custom != null && custom.findViewById(R.id.iv_ad) != null && d.isShowing()) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private static List<Map<String, String>> fetches(String method) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : StubServer.requests()) {
            if (method.equals(r.get("method"))) {
                found.add(r);
            }
        }
        return found;
    }
}
