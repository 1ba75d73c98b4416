/*
 * Shows all card series in a grid and passes a tapped series to MainActivity. On creation it
 * clears the shared card filters and stores -1 as the saved scroll position. onCreateView sets the
 * column count from the screen orientation, installs a first adapter, and then loadSeries replaces
 * it with the categories read from the local database. loadSeries2 is a second path: it posts to
 * the server, shows a progress dialog, and fills the grid from the "series" array in the reply.
 */
package com.cyvotix.kkcardsinfo.Tab01_SetData;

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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.Database.CategoryObject;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.SeriesAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab01Fragment_01Set extends Fragment {
    private View mView;
    private RecyclerView mRecyclerView;
    private SeriesAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;

    /**
     * The filters and scroll position are reset here, each time this screen is created, so the
     * card screen opened from it starts clean. Tab01Fragment_02Card.loadCards skips scrolling when
     * the stored position is -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //reset values
        SharedData.getSingletonInstance(getActivity()).clearCardFilters();
        AppPreference.saveInt(getActivity(), -1, "scrollPosition");

        // Without this flag the fragment would never receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //set visibility of the menuitems:
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showSearch(false);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The filter item is hidden on this screen, so it is consumed with no action.
        if (id == R.id.action_filter) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        // This rebuilds the grid with the column count for the new orientation. It needs
        // mRecyclerView, so onCreateView must already have run.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns(config.orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public Tab01Fragment_01Set() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.tab01_fragment_01set, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rv_set);


        int orientation = getResources().getConfiguration().orientation;
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns(orientation, getResources());

        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // The first adapter lets the RecyclerView have one from the start. loadSeries swaps in the
        // database data straight after.
        Provider_01Set provider = new Provider_01Set();
        mAdapter = new SeriesAdapter(provider.getData(), getActivity());
        mRecyclerView.setAdapter(mAdapter);


        loadSeries();



        // The listener reads the mAdapter field at tap time, so it always uses the adapter
        // installed last, not the one present when the listener was added.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                ((MainActivity) getActivity()).SetClick(position, mAdapter.getObjectAtPosition(position));
            }
        }));

        return mView;
    }

    private void loadSeries(){
        // The returned instance is discarded. The call runs before the static
        // SharedData.datasource field is read on the next line.
        SharedData.getSingletonInstance(getContext());
        List<CategoryObject> allSeries = SharedData.datasource.getAllCategories();

        Provider_01Set provider = new Provider_01Set();
        // A new adapter is built rather than the old one updated, so the tap listener sees this
        // list through the mAdapter field.
        mAdapter = new SeriesAdapter(provider.convertData(allSeries), getActivity());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadSeries2() {

        // The indeterminate progress dialog stays open until a successful reply dismisses it.
        // Error paths only change its title and text.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The POST sends no parameters.
        client.post("http://www.cardserver.example/index.php/api/fetch_series", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                Log.e("KKAPP", "onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    // The body is decoded as UTF-8 before JSON parsing. A decoding failure lands
                    // in the outer catch.
                    response = new String(responseBody, "UTF-8");

                    try {
                        JSONObject json = new JSONObject(response);

                        // The server reports success with "error" equal to 0, and the series list
                        // arrives under "series". Any other value leaves the dialog open showing
                        // an error.
                        if(json.getInt("error") == 0){
                            JSONArray jsonArray = json.getJSONArray("series");

                            Provider_01Set provider = new Provider_01Set();
                            mAdapter = new SeriesAdapter(provider.getDataFromJson(jsonArray), getActivity());
                            mRecyclerView.setAdapter(mAdapter);

                            // close the progress dialog
                            try {
                                // Dismissing is wrapped so that an exception here, for example
                                // from a dialog whose window is gone, is ignored and the new
                                // adapter stays in place.
                                if(dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            } catch(final Exception e) {
                                // ignore
                            }

                        }
                        else {
                            Log.e("KKAPP", "From server");
                            dialog.setTitle(R.string.error);
                            dialog.setContent("Could not connect to server...");
                        }

                    } catch (JSONException e) {
                        // A malformed reply, or a missing "error" or "series" key, shows the
                        // parser message in the dialog.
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("KKAPP", "onFailure " + statusCode);
                // The HTTP status code is shown so the failure can be told apart in the dialog.
                dialog.setTitle(R.string.error);
                dialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo){
                Log.e("KKAPP", "onRetry");
                // Only the title changes on a retry. The content keeps its last text.
                dialog.setTitle(R.string.retry);

                // called when request is retried
            }

        });


    }
}
