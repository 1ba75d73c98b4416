/*
 * Builds a grid of news items and refreshes it from the server. onCreateView sizes a
 * GridLayoutManager from the column count SharedData gives for the current orientation, then
 * attaches a NewsAdapter built from NewsProvider's initial data, then calls loadNews. When the
 * network is up, loadNews shows a progress dialog and posts the device's latitude and longitude.
 * If the reply's "error" field is 0, it swaps in a new adapter built from the "news" array and
 * dismisses the dialog. In every other outcome the dialog stays open and only its title and text
 * change. Item clicks go to MainActivity.NewsClick, which is given the item read from whichever
 * adapter mAdapter holds at click time.
 */
package com.cyvotix.kkcardsinfo.Tab04_NewsData;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.NewsAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a grid of news items: an empty list (NewsProvider.getData()) appears at once and is
 * replaced by the server list when the fetch succeeds.
 */
public class Tab04Fragment_01News extends Fragment {

    /**
     * Holds the inflated layout that onCreateView returns.
     */
    private View mView;
    /**
     * Set only in onCreateView, so onConfigurationChanged and the response handler rely on
     * onCreateView having run first.
     */
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Reassigned when a fetch succeeds; the click listener reads this field on each click, so
     * positions map onto the list currently on screen.
     */
    private NewsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment contributes to the options menu
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    //region Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the filter, card and report actions and asks the activity to hide search; the cast
        // means this fragment only works inside MainActivity.
        super.onCreateOptionsMenu(menu, inflater);
        // hide all actions
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);
    }

    /**
     * Handles the filter action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //find out which menu item was pressed
        if (item.getItemId() == R.id.action_filter) {
            // Returning true after the dialog marks the event consumed, so other handlers do not
            // also act on it.
            new MaterialDialog.Builder(getActivity())
                    .title("Filter pressed")
                    .theme(Theme.LIGHT)
                    .content("Message")
                    .positiveText("Ok")
                    .show();
            return true;
        } else {
            //for all other menu items
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    // we need this to rebuild the grid layout manager if we change orientation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The count is taken from newConfig.orientation rather than the current resources, so the
        // grid matches the orientation being switched to.
        int col = SharedData.getSingletonInstance(getActivity()).get_columns(newConfig.orientation, getResources());
        // A new manager is built rather than changing the span count on the old one; setting it
        // makes the RecyclerView lay out the existing adapter again.
        mGridLayoutManager = new GridLayoutManager(getContext(), col);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mView = inflater.inflate(
                R.layout.tab04_fragment_01news, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rv_news);

        int col = SharedData.getSingletonInstance(getActivity()).get_columns(getResources().getConfiguration().orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), col);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        //initialize the recycler view
        mAdapter = new NewsAdapter(new NewsProvider().getData(), getActivity());
        // The adapter is attached before loadNews(), so an empty list shows while the request
        // runs, and stays if there is no network.
        mRecyclerView.setAdapter(mAdapter);

        loadNews();

        //When a item in the Recycler View is pressed...
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            // position indexes mAdapter as it is at the moment of the click, which may be the
            // adapter loadNews installed.
            @Override
            public void onItemClick(View view, int position) {
                //let the activity handle the clicked news item
                ((MainActivity) getActivity())
                        .NewsClick(position, mAdapter.getObjectAtPosition(position));
            }
        }));
        return mView;
    }

    /**
     * Sends one request; its result arrives later on the handler callbacks, not when this method
     * returns.
     */
    private void loadNews() {
        // With no network it returns before any dialog is created, leaving the initial adapter in
        // place.
        if(!SharedData.getSingletonInstance(getActivity()).isNetworkAvailable()) {
            return;
        }
        // progress(true, 0) gives an indeterminate spinner; the dialog is final so the callbacks
        // can retitle or dismiss it.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0).show();
        // Both stay 0 when the GPS helper cannot give a location, so the server then receives
        // lat=0 and lon=0.
        double myLon =0 , myLat = 0;
        MainActivity activity = (MainActivity) getActivity();
        if (activity.gps.canGetLocation()) {
            myLat = activity.gps.getLatitude();
            myLon = activity.gps.getLongitude();
        }
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("lat", myLat);
        params.put("lon", myLon);

        client.post("https://www.app-host.example/index.php/api/fetch_news", params,
        new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                Log.e("KKAPP", "onstart");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when the request succeeds
                try {
                    // Decodes the raw body as UTF-8; the checked UnsupportedEncodingException is
                    // handled by the outer catch.
                    String json = new String(response, "UTF-8");
                    try {
                        JSONObject jObject = new JSONObject(json);
                        // A body such as {"error":0,"news":[...]} takes this branch; a missing
                        // "error" key throws JSONException, which the inner catch handles.
                        if ( jObject.getInt("error") == 0 ) {
                            JSONArray jArray = jObject.getJSONArray("news");
                            NewsProvider np = new NewsProvider();
                            // A new adapter replaces the old one instead of updating it, and the
                            // field is reassigned so later clicks use the new list.
                            mAdapter = new NewsAdapter(np.getDataFromJson(jArray), getActivity());
                            mRecyclerView.setAdapter(mAdapter);
                            try {
                                // Any exception from dismissing is swallowed so it cannot escape
                                // the callback.
                                if(dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                            } catch (final Exception e) {
                                // ignore
                            }

                        } else {
                            // A non-zero error leaves the dialog showing, now with error text.
                            Log.e("KKAPP", "From server");
                            dialog.setTitle(R.string.error);
                            dialog.setContent("Could not connect to server...");
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing "news" array shows the parser's message in
                        // the dialog.
                        dialog.setTitle(R.string.error);
                        dialog.setContent(e.getLocalizedMessage());
                        Log.e("KKAPP", "Error parsing data " + e.toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    dialog.setTitle(R.string.error);
                    dialog.setContent(e.getLocalizedMessage());
                    Log.e("KKAPP", e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // The HTTP status goes into the dialog text; for example, 500 shows "Code 500".
                Log.e("KKAPP", "onFailure " + statusCode);
                dialog.setTitle(R.string.error);
                dialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
                // Only the title changes; the dialog text stays as it was.
                Log.e("KKAPP", "onRetry");
                dialog.setTitle(R.string.retry);
            }
        });
    }
}
