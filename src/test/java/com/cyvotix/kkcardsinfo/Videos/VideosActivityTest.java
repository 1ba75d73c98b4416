package com.cyvotix.kkcardsinfo.Videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests the video screens against the server's fetch_videos and fetch_ad answers: the tabbed list,
 * playing a single video or a playlist, the playlist screen, its error case and the advert dialog.
 * Robolectric does not run the activities a screen starts, so each test takes the started intent
 * and builds the next activity itself. The player's result is read from the HTML that its WebView
 * was given.
 */
public class VideosActivityTest extends AppTestBase {

    @Test
    public void eachTabListsItsVideos() throws Exception {
        Activity a = videos();
        RecyclerView rv = list(a, R.id.rv_set, 3);
        // With VideoListOnly 0 the server lists videos and playlists alike.
        assertEquals("0", requests("fetch_videos").get(0).get("VideoListOnly"));
        ((ViewGroup) a.findViewById(R.id.nts_top)).getChildAt(1).performClick();
        // The server leaves playlists out when VideoListOnly is 1, so the second tab shows two
        // items. getAdapter is read on each poll, so a replaced adapter also counts.
        waitFor("videos only", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("1", requests("fetch_videos").get(1).get("VideoListOnly"));
    }

    @Test
    public void aVideoPlays() throws Exception {
        Activity a = videos();
        // A single video is expected to start the player at once, with no dialog in between.
        tapItem(list(a, R.id.rv_set, 3), 0);
        assertTrue(player(startedBy(a)).contains("youtube.com/embed/DRhowto0001?fs=0"));
    }

    @Test
    public void playAllEmbedsThePlaylist() throws Exception {
        Activity a = videos();
        tapItem(list(a, R.id.rv_set, 3), 2);
        // Item 2 is the playlist; tapping it opens an Action dialog whose positive button plays
        // the whole list.
        shownDialog("Action").getActionButton(DialogAction.POSITIVE).performClick();
        Intent i = startedBy(a);
        assertTrue(i.getBooleanExtra("isPlaylist", false));
        assertTrue(player(i).contains("embed/videoseries?list=PLchampionship2024"));
    }

    @Test
    public void showVideosListsThePlaylistAndEachPlays() throws Exception {
        Activity a = videos();
        tapItem(list(a, R.id.rv_set, 3), 2);
        // The negative button opens the playlist's own list screen instead of playing.
        shownDialog("Action").getActionButton(DialogAction.NEGATIVE).performClick();
        Activity p = Robolectric.buildActivity(VideosPlaylistActivity.class, startedBy(a)).setup().get();
        assertEquals("Championship 2024 matches", text(p, R.id.tv_playlist_title));
        tapItem(list(p, R.id.rv_playlist_videos, 3), 1);
        // The playlist screen's request is the second fetch_videos call; a non-zero playlist_id
        // makes the server return only that playlist's items.
        assertEquals("3", requests("fetch_videos").get(1).get("playlist_id"));
        assertTrue(player(startedBy(p)).contains("embed/CHsemifin32?fs=0"));
    }

    @Test
    public void unknownPlaylistShowsAnError() throws Exception {
        Intent i = new Intent().putExtra("playlist_title", "Gone").putExtra("playlist_id", 99);
        Robolectric.buildActivity(VideosPlaylistActivity.class, i).setup();
        // For a playlist id it lacks, the server answers error 1 with its own message, yet the app
        // is expected to show its generic connection error.
        waitFor("error", () -> shownDialog("Error") != null);
        assertEquals("Could not connect to server...", shownDialog("Error").getContentView().getText().toString());
    }

    @Test
    public void showsTheVideosAdvert() throws Exception {
        videos();
        waitFor("advert", () -> advert() != null);
        // section selects which advert the server returns from its adverts data.
        assertEquals("VIDEOS", requests("fetch_ad").get(0).get("section"));
    }

    @Test
    public void noAdvertOffline() throws Exception {
        setOnline(false);
        Activity a = videos();
        RecyclerView rv = list(a, R.id.rv_set, 3);
        ((ViewGroup) a.findViewById(R.id.nts_top)).getChildAt(1).performClick();
        waitFor("videos only", () -> rv.getAdapter().getItemCount() == 2);
        assertTrue(requests("fetch_ad").isEmpty());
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

    /**
     * Checks the intent's target, builds the player from it and returns the HTML last passed to
     * loadDataWithBaseURL, which holds the embed URL.
     */
    private static String player(Intent intent) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        return shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Finds a shown MaterialDialog whose custom view contains iv_ad and that is still showing.
     * Gives null when there is none, as before the advert request returns.
     */
    private static MaterialDialog advert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View custom = d instanceof MaterialDialog ? ((MaterialDialog) d).getCustomView() : null;
            if (custom != null && custom.findViewById(R.id.iv_ad) != null && d.isShowing()) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }
}
