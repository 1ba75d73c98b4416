/*
 * Shows a grid of books fetched from a server. onCreate styles the status bar and wires a back
 * button. It then sets up a grid whose span is twice the column count SharedData gives for the
 * current orientation, attaches an adapter built from BooksProvider.getData(), and calls
 * loadBooks. loadBooks shows a progress dialog and posts to the books endpoint. If the JSON reply
 * has error 0, it builds a new adapter from the "books" array and swaps it in; otherwise it turns
 * the dialog into an error message. onConfigurationChanged rebuilds the grid span for the new
 * orientation.
 */
package com.cyvotix.kkcardsinfo.Books;

import android.content.Context;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.BooksAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing books in a grid. The grid starts empty and is filled with the list fetched from
 * the server.
 */
public class BooksActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private BooksAdapter mAdapter;
    private Context mContext;
    /**
     * Held so the grid's span can be replaced; onCreate and onConfigurationChanged each assign a
     * fresh manager here.
     */
    private GridLayoutManager mGridLayoutManager;
    private Toolbar toolbar;
    private ImageButton btnToolbarBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Clearing translucent status and enabling system bar backgrounds lets the
        // setStatusBarColor call below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        try {
            // setStatusBarColor exists only from Lollipop, so older devices keep their default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_books);
        mContext = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnToolbarBack = (ImageButton) findViewById(R.id.btnToolbarBack);
        // The listener consumes every touch event by returning true, and it closes the screen on
        // the first finger-down without waiting for release.
        btnToolbarBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
                return true;
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_set);
        // The span is doubled: if get_columns reports 3 for this orientation, the grid lays out 6
        // spans per row.
        mRecyclerView.setLayoutManager(mGridLayoutManager = new GridLayoutManager(mContext,
                SharedData.getSingletonInstance(mContext).get_columns(getResources().getConfiguration().orientation, getResources()) * 2));
        // The grid starts empty while the request is in flight. A successful response replaces the
        // adapter.
        BooksProvider booksProvider = new BooksProvider();
        mAdapter = new BooksAdapter(booksProvider.getData(), mContext);
        mRecyclerView.setAdapter(mAdapter);
        // loadBooks runs after the placeholder adapter is attached, so the grid already has an
        // adapter while the request is pending.
        loadBooks();
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                    }
                })
        );
        // Passes the "EBOOKS" key to the shared singleton's advertisement lookup.
        SharedData.getSingletonInstance(this).getAdvertisement("EBOOKS");
    }

    /**
     * The dialog is dismissed only on the success path. Every error path leaves it open with an
     * error title and message in place of the loading text.
     */
    private void loadBooks() {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(mContext)
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The request carries no parameters.
        RequestParams requestParams = new RequestParams();
        asyncHttpClient.post("http://www.books-host.example/index.php/api/fetch_books", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                Log.e("KKAPP", "onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 before parsing; if the encoding is unsupported,
                    // the outer catch reports it in the dialog.
                    String response = new String(responseBody, "UTF-8");
                    Log.e("APP", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // getInt throws JSONException when "error" is missing or not numeric, and
                        // the catch below turns that into the dialog message.
                        if (obj.getInt("error") == 0) {

                            JSONArray booksArray = obj.getJSONArray("books");

                            BooksProvider booksProvider = new BooksProvider();
                            // A new adapter replaces the placeholder rather than the old adapter's
                            // data being updated.
                            mAdapter = new BooksAdapter(booksProvider.getDataFromJson(booksArray), mContext);
                            mRecyclerView.setAdapter(mAdapter);

                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            // A non-zero error code from the server ends here with a fixed
                            // message.
                            progressDialog.setTitle(R.string.error);
                            progressDialog.setContent("Could not connect to server...");
                        }
                    } catch (JSONException jsonex) {
                        progressDialog.setTitle(R.string.error);
                        progressDialog.setContent(jsonex.getLocalizedMessage());
                    }
                } catch (UnsupportedEncodingException e) {
                    progressDialog.setTitle(R.string.error);
                    progressDialog.setContent(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.setTitle(R.string.error);
                // Shows the HTTP status code in the dialog, e.g. "Code 500".
                progressDialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
                // Only the title changes on retry; the content keeps whatever text it already had.
                progressDialog.setTitle(R.string.retry);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives the activity an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the span from the new orientation, since landscape may report a different
        // column count, and installs a fresh manager.
        mRecyclerView.setLayoutManager(mGridLayoutManager = new GridLayoutManager(mContext,
                SharedData.getSingletonInstance(mContext).get_columns(newConfig.orientation, getResources()) * 2));
    }

}
