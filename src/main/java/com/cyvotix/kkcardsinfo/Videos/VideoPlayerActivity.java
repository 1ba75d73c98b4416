/*
 * Plays one YouTube video or a whole playlist inside a WebView. It does this by loading a small
 * HTML page holding a full-size embed iframe. onCreate takes the YouTube id from the launching
 * Intent, or from the saved state after recreation, and always reads isPlaylist from the Intent.
 * onSaveInstanceState copies the Intent extras into the Bundle so a recreated activity finds them,
 * and onDestroy tears the WebView down. The back button closes the screen on the first touch.
 */
package com.cyvotix.kkcardsinfo.Videos;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cyvotix.kkcardsinfo.R;

public class VideoPlayerActivity extends AppCompatActivity {

    private Context mContext;
    private WebView mWebView;
    private ImageButton btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        mContext = this;

        mWebView = (WebView) findViewById(R.id.webView);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        // Finishing on ACTION_DOWN closes the screen as the finger lands, before release.
        // Returning true consumes every touch, so no click event follows.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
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

        String video_title;
        String video_youtube_id;
        String api_key;

        // A null savedInstanceState means a fresh launch, so values come from the Intent. With no
        // extras at all, video_youtube_id is null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                video_youtube_id = null;
            } else {
                video_title = extras.getString("video_title");
                video_youtube_id = extras.getString("video_youtube_id");
                api_key = extras.getString("api_key");
            }
        } else {
            video_title = savedInstanceState.getString("video_title");
            video_youtube_id = savedInstanceState.getString("video_youtube_id");
            api_key = savedInstanceState.getString("api_key");
        }

        // A playlist entry's video_youtube_id is the playlist's id: embed the whole series.
        boolean isPlaylist = getIntent().getBooleanExtra("isPlaylist", false);
        // For an id abc, a single video gives the embed path abc?fs=0, while a playlist gives
        // videoseries?list=abc&fs=0. Uri.encode escapes characters such as & or spaces so the id
        // cannot break the query or the attribute. The zero margins and 100% sizes let the iframe
        // fill the whole WebView.
        String frameVideo = "<html><style>html,body{margin:0;padding:0;height:100%;width:100%}</style><body><iframe class=\"youtube-player\" " +
                "style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\" " +
                "id=\"ytplayer\" " +
                "type=\"text/html\" " +
                "src=\"" + "http://www.youtube.com/embed/" + (isPlaylist ? "videoseries?list=" + Uri.encode(video_youtube_id) + "&fs=0" : Uri.encode(video_youtube_id) + "?fs=0") + "\" " +
                "frameborder=\"0\">\n</iframe></html></body>\n";

        mWebView.setWebChromeClient(new WebChromeClient() {

        });

        // The embedded player runs on JavaScript, so this has to be enabled before the page is
        // loaded.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page is built from a string and the iframe uses an absolute src, so the base URL and
        // history URL are left empty.
        mWebView.loadDataWithBaseURL("", frameVideo, "text/html", "UTF-8", "");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // isPlaylist is not stored; onCreate reads it from getIntent(), which a recreated activity
        // still returns.
        super.onSaveInstanceState(outState);
        // onCreate reads these back from here when the activity is created again.
        outState.putString("video_title", getIntent().getStringExtra("video_title"));
        outState.putString("video_youtube_id", getIntent().getStringExtra("video_youtube_id"));
        outState.putString("api_key", getIntent().getStringExtra("api_key"));
    }

    @Override
    protected void onDestroy() {
        Log.e("KKAPP", "onDestroy Called");
        // Teardown order is: clear history and cache, blank the page, free memory, pause timers,
        // destroy. Nulling the field afterwards keeps later calls away from a destroyed view.
        if (mWebView != null) {
            mWebView.clearHistory();
            // Passing true also deletes the cache files on disk, not only the in-memory cache.
            mWebView.clearCache(true);

            // Loading a blank page ensures that the WebView isn't doing anything when it is destroyed.
            mWebView.loadUrl("about:blank");
            mWebView.freeMemory();
            // pauseTimers pauses JavaScript and layout timers for every WebView in the process,
            // not just this one.
            mWebView.pauseTimers();
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        Log.e("", "touched");
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
