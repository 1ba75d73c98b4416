/*
 * Shows the video list in a grid and lets the user open a video or a playlist. A tab strip sets
 * VideoListOnly, and loadVideos posts it to the server and replaces the adapter with the entries
 * from the answer. onCreate first installs an adapter from VideosProvider.getData() and then
 * starts the first load. Tapping a single video opens VideoPlayerActivity; tapping a playlist asks
 * whether to play it all there or open VideosPlaylistActivity. The column count comes from
 * SharedData for the current orientation and is recomputed on configuration changes.
 */
package com.cyvotix.kkcardsinfo.Videos;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.VideosAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.VideoInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivity extends AppCompatActivity {

    // Context holder
    private Context mContext;

    // Views
    private RecyclerView mRecyclerView;
    private VideosAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;
    private ImageButton btnToolbarBack;
    private Toolbar toolbar;
    private NavigationTabStrip mNavigationTabStrip;

    /**
     * Index of the selected tab, sent as the VideoListOnly request parameter. Each tab switch
     * writes it before loadVideos runs, and each response compares its captured copy against it.
     */
    int VideoListOnly = 0;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_TRANSLUCENT_STATUS must be off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on for a
        // status bar colour to show. The colour itself is set only on API 21 and up, where
        // setStatusBarColor exists.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Any exception from the colour lookup or the call is swallowed, so the screen still opens
        // with the default bar colour.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        } catch (Exception e) {
            // Do nothing...
        }

        setContentView(R.layout.activity_videos);

        mContext = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        btnToolbarBack = (ImageButton) findViewById(R.id.btnToolbarBack);
        // Finishes on the first ACTION_DOWN, before the finger lifts, and consumes every touch.
        btnToolbarBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        finish();
                        break;
                    }
                }
                return true;
            }
        });

        mNavigationTabStrip = (NavigationTabStrip) findViewById(R.id.nts_top);
        // The listener is attached after this call, so selecting tab 0 here cannot trigger a load.
        // The explicit loadVideos() further down makes the first request.
        mNavigationTabStrip.setTabIndex(0, true);
        mNavigationTabStrip.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            // Every tab start stores its index and sends a new request. Quick switching can leave
            // earlier requests in flight; onSuccess discards their answers by comparing indexes.
            @Override
            public void onStartTabSelected(String title, int index) {
                Log.e("KKAPP", "onStartTabSelected");
                VideoListOnly = index;
                loadVideos();
            }

            @Override
            public void onEndTabSelected(String title, int index) {
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_set);

        // Set span of grid
        int span = SharedData.getSingletonInstance(mContext).get_columns(getResources().getConfiguration().orientation, getResources());
        // get_columns gets the current orientation, so an activity started in landscape gets its
        // column count from the start; onConfigurationChanged repeats this after rotation.
        mGridLayoutManager = new GridLayoutManager(mContext, span);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // Initialize data
        VideosProvider videosProvider = new VideosProvider();

        // Initialize adapter
        mAdapter = new VideosAdapter(videosProvider.getData(), mContext);
        // This adapter shows whatever VideosProvider.getData() returns until the first successful
        // response replaces it.
        mRecyclerView.setAdapter(mAdapter);

        // VideoListOnly still holds its initial 0 here, so the first request is for the first tab.
        loadVideos();

        // Set on clicks listener
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // mAdapter is read at click time, so position refers to the adapter installed by
                // the most recent successful load.
                final VideoInfo video = mAdapter.getObjectAtPosition(position);

                // Playlists get a two-choice dialog; single videos open the player directly.
                if (video.isPlaylist) {

                    new MaterialDialog.Builder(mContext)
                            .title("Action")
                            .positiveText("Play all")
                            .negativeText("Show videos")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    // Play all passes the entry as-is. The player sees isPlaylist
                                    // true and embeds video_youtube_id as a playlist id.
                                    Intent playlistIntent = new Intent(mContext, VideoPlayerActivity.class);

                                    playlistIntent.putExtra("video_title", video.video_title);
                                    playlistIntent.putExtra("video_youtube_id", video.video_youtube_id);
                                    playlistIntent.putExtra("api_key", video.api_key);
                                    playlistIntent.putExtra("videos", video.videos.toString());
                                    playlistIntent.putExtra("isPlaylist", video.isPlaylist);

                                    startActivity(playlistIntent);

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    Intent intent2playlist = new Intent(mContext, VideosPlaylistActivity.class);

                                    intent2playlist.putExtra("playlist_title", video.video_title);
                                    // The playlist screen gets the numeric video_id under the key
                                    // playlist_id, not the YouTube id.
                                    intent2playlist.putExtra("playlist_id", video.video_id);

                                    startActivity(intent2playlist);

                                }
                            })
                            .show();

                } else {
                    Intent intent = new Intent(mContext, VideoPlayerActivity.class);

                    intent.putExtra("video_title", video.video_title);
                    intent.putExtra("video_youtube_id", video.video_youtube_id);
                    intent.putExtra("api_key", video.api_key);
                    // A single video still passes its videos array as JSON text, and its
                    // isPlaylist is false, so the player builds a plain embed path.
                    intent.putExtra("videos", video.videos.toString());
                    intent.putExtra("isPlaylist", video.isPlaylist);

                    startActivity(intent);
                }
            }
        }));


        // Requests the VIDEOS advertisement through SharedData once the list and its listeners are
        // set up.
        SharedData.getSingletonInstance(VideosActivity.this).getAdvertisement("VIDEOS");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Runs only when the activity handles configuration changes itself instead of being recreated.
     * A new GridLayoutManager applies the span computed for newConfig.orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int span = SharedData.getSingletonInstance(mContext).get_columns(newConfig.orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(mContext, span);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

    }

    /**
     * Fetches the list for the current tab. On a good answer it replaces the adapter and closes
     * the progress dialog. On any error the same dialog stays open, with its title and text
     * changed to describe the error.
     */
    private void loadVideos() {

        // progress(true, 0) makes an indeterminate spinner. The dialog is shown before the request
        // starts, and every callback path below updates or dismisses it.
        final MaterialDialog mDialog = new MaterialDialog.Builder(mContext)
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();

        // AsyncHttpResponseHandler posts its callbacks to the looper of the thread that created
        // it, here the main thread, so the callbacks may touch views.
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.add("VideoListOnly", Integer.toString(VideoListOnly));
        // listOnly captures the tab at send time; onSuccess compares it with the field's value
        // when the answer arrives.
        final int listOnly = VideoListOnly;

        // The body is form-encoded with the single field VideoListOnly, for example
        // VideoListOnly=1 for the second tab.
        client.post("http://www.videoserver.example/index.php/api/fetch_videos", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                Log.e("KKAPP", "onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // An answer for a tab that is no longer selected is dropped.
                if (listOnly != VideoListOnly) {
                    mDialog.dismiss();
                    return;
                }
                String responseString;

                try {
                    // UTF-8 is always supported by Java, but the checked
                    // UnsupportedEncodingException still has to be caught.
                    responseString = new String(response, "UTF-8");

                    try {
                        JSONObject responseJSON = new JSONObject(responseString);
                        // The response needs an integer error field. 0 means success, any other
                        // value shows the connect error text, and a missing field lands in the
                        // JSONException branch.
                        int error = responseJSON.getInt("error");
                        if (error == 0) {

                            // The key is read once per response and passed to getDataFromJson
                            // together with the videos array.
                            String youtubeApiKey = responseJSON.getString("youtube_api_key");
                            JSONArray jsonArray = responseJSON.getJSONArray("videos");

                            // Initialize data
                            VideosProvider videosProvider = new VideosProvider();

                            // Initialize adapter
                            mAdapter = new VideosAdapter(videosProvider.getDataFromJson(jsonArray, youtubeApiKey), mContext);
                            // A new adapter replaces the old one instead of updating it. The click
                            // listener reads mAdapter, so it follows the swap.
                            mRecyclerView.setAdapter(mAdapter);

                            // isShowing is checked and any exception swallowed, so a dialog that
                            // is already closed does not crash the callback.
                            try {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            } catch (final Exception e) {

                            }

                        } else {
                            // The dialog is retitled but left showing.
                            mDialog.setTitle(R.string.error);
                            mDialog.setContent("Could not connect to server...");
                        }

                    } catch (final JSONException e) {
                        // Malformed JSON or a missing key puts the parser's message into the
                        // dialog.
                        mDialog.setTitle(R.string.error);
                        mDialog.setContent(e.getLocalizedMessage());
                    }

                } catch (UnsupportedEncodingException e) {
                    mDialog.setTitle(R.string.error);
                    mDialog.setContent(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                mDialog.setTitle(R.string.error);
                // The dialog shows the HTTP status, for example Code 500, and stays open.
                mDialog.setContent("Code " + statusCode);
            }

            // Only the title changes; the spinner keeps running while the library retries the
            // request.
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                mDialog.setTitle(R.string.retry);
            }
        });

    }

}
