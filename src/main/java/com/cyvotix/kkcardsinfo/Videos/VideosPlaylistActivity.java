/*
 * Shows the playlist in a grid that starts empty, then fills it from the server. loadVideos posts
 * the playlist id with loopj. On a reply whose error is 0, it builds a new VideosAdapter from the
 * reply's videos array and YouTube key and swaps it into the list. The tap listener reads the
 * mAdapter field each time it fires, so taps index whichever adapter is current. A progress dialog
 * covers the request and is dismissed only on that success path.
 */
package com.cyvotix.kkcardsinfo.Videos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * Lists the videos of one playlist (extras playlist_title, playlist_id). A tap plays the video in
 * VideoPlayerActivity.
 */
public class VideosPlaylistActivity extends AppCompatActivity {

    private Context mContext;
    private RecyclerView mRecyclerView;
    private VideosAdapter mAdapter;
    /**
     * Read from the extras with 0 when missing, and sent to the server as a decimal string.
     */
    private int playlist_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videos_playlist);

        mContext = this;

        playlist_id = getIntent().getIntExtra("playlist_id", 0);
        ((TextView) findViewById(R.id.tv_playlist_title)).setText(getIntent().getStringExtra("playlist_title"));

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_playlist_videos);
        // The column count comes from SharedData.get_columns for the current orientation, and is
        // worked out again on each onCreate.
        int span = SharedData.getSingletonInstance(mContext).get_columns(getResources().getConfiguration().orientation, getResources());
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, span));

        // An empty adapter is attached at once, so the list has an adapter before the reply
        // arrives.
        mAdapter = new VideosAdapter(new VideosProvider().getData(), mContext);
        mRecyclerView.setAdapter(mAdapter);

        loadVideos();

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // mAdapter is read at tap time, so after the swap in onSuccess the position refers
                // to the loaded videos.
                VideoInfo video = mAdapter.getObjectAtPosition(position);

                Intent intent = new Intent(mContext, VideoPlayerActivity.class);

                intent.putExtra("video_title", video.video_title);
                intent.putExtra("video_youtube_id", video.video_youtube_id);
                intent.putExtra("api_key", video.api_key);
                // The extra holds the text form of the videos value, not the object, so the player
                // gets it as a String.
                intent.putExtra("videos", video.videos.toString());
                intent.putExtra("isPlaylist", video.isPlaylist);

                startActivity(intent);
            }
        }));
    }

    private void loadVideos() {

        // The dialog is indeterminate (progress true, max 0). On any error path it stays open, and
        // only its title and content change to show the error.
        final MaterialDialog mDialog = new MaterialDialog.Builder(mContext)
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.add("playlist_id", Integer.toString(playlist_id));

        // loopj calls these handlers on the thread that made the request, here the main thread, so
        // they can touch the views and dialog directly.
        client.post("http://www.videoserver.example/index.php/api/fetch_videos", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                Log.e("KKAPP", "onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The body bytes are decoded as UTF-8 before JSON parsing.
                    String responseString = new String(response, "UTF-8");
                    try {
                        JSONObject responseJSON = new JSONObject(responseString);
                        // Only 0 counts as success; any other value shows a fixed message. A
                        // missing key makes getInt throw, which ends in the JSONException branch
                        // with that exception's message.
                        if (responseJSON.getInt("error") == 0) {

                            String youtubeApiKey = responseJSON.getString("youtube_api_key");
                            JSONArray jsonArray = responseJSON.getJSONArray("videos");

                            // A new adapter replaces the old one instead of updating it, and the
                            // field is reassigned so the tap listener sees the loaded list.
                            mAdapter = new VideosAdapter(new VideosProvider().getDataFromJson(jsonArray, youtubeApiKey), mContext);
                            mRecyclerView.setAdapter(mAdapter);

                            try {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            } catch (final Exception e) {

                            }

                        } else {
                            mDialog.setTitle(R.string.error);
                            mDialog.setContent("Could not connect to server...");
                        }
                    } catch (final JSONException e) {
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
                mDialog.setTitle(R.string.error);
                // Only the HTTP status code is shown.
                mDialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
                // A retry changes only the title; the content keeps its last text.
                mDialog.setTitle(R.string.retry);
            }
        });
    }

}
