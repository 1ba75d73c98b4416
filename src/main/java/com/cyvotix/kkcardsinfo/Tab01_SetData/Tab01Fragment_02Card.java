/*
 * Shows the cards of one series in a grid, with search and attribute filters. The series arrives
 * as a Serializable SeriesInfo in the arguments set by newInstance. onCreateView reads it and
 * installs an empty adapter, and onStart posts loadCards. loadCards queries the local database by
 * series id and the current search text, toggles the no-data image, restores the saved scroll
 * position and parses the series attributes into jsonArrayAttr. Two local broadcasts, one for
 * filters and one for search, rerun loadCards. The filter menu hands the series id and
 * jsonArrayAttr to MainActivity. loadCards2 is a server-backed path that fills the same grid.
 */
package com.cyvotix.kkcardsinfo.Tab01_SetData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.Database.CardObject;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardsAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.SeriesInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab01Fragment_02Card extends Fragment {
    private View mView;
    private RecyclerView mRecyclerView;
    private ImageView iv_nodata;
    private CardsAdapter mAdapter;
    private SeriesInfo serie;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Starts empty and is replaced only by the search broadcast. Every later loadCards call, and
     * loadCards2, uses the latest value.
     */
    String search = "";


    /**
     * On "filterNotificationEvent" this logs the "title" extra and reloads the cards with the
     * current search text.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String title = intent.getStringExtra("title");
            Log.e("KKAPP", title);

            loadCards();
        }
    };

    /**
     * The query is stored in the field before reloading, so it stays in effect for later reloads
     * from onStart or the filter broadcast.
     */
    private BroadcastReceiver mSearchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            search = intent.getStringExtra("query");

            loadCards();
        }
    };


    /**
     * The bundle key shared by newInstance, which writes the series, and onCreateView, which reads
     * it back.
     */
    private static final String DESCRIBABLE_KEY = "serieInfoItem";

    /**
     * The series goes into the arguments bundle, not a field, because Android keeps arguments when
     * it recreates the fragment.
     */
    public static Tab01Fragment_02Card newInstance(SeriesInfo serie) {


        Tab01Fragment_02Card fragment = new Tab01Fragment_02Card();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, serie);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Both receivers are registered here and unregistered in onDestroy. They therefore stay
        // active while the fragment object exists, even when its view is not shown.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("filterNotificationEvent"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSearchMessageReceiver, new IntentFilter("searchNotificationEvent"));

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSearchMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //set visibility of the menuitems:
        menu.findItem(R.id.action_filter).setVisible(true);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showSearch(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_filter) {
            // The shared filters are cleared before the filter screen opens. The screen opens only
            // once jsonArrayAttr has been parsed. Otherwise the tap is still consumed but does
            // nothing.
            SharedData.getSingletonInstance(getActivity()).clearCardFilters();

            MainActivity mainActivity = (MainActivity) getActivity();
            if (jsonArrayAttr != null) mainActivity.FilterBtnClick(serie.series_id, jsonArrayAttr);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        // This uses get_columns_multiple, the same column rule as onCreateView, so rotation keeps
        // the card grid's density consistent.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(config.orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

    }

    /**
     * A public no-argument constructor is needed for re-instantiation. Arguments must come through
     * newInstance.
     */
    public Tab01Fragment_02Card() {

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retrieve the series passed in the arguments
        serie = (SeriesInfo) getArguments().getSerializable(DESCRIBABLE_KEY);


        // getArguments is non-null only when the fragment was built through newInstance, so serie
        // would otherwise fail to load above.
        mView = inflater.inflate(R.layout.tab01_fragment_02card, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rv_card);
        iv_nodata = (ImageView) mView.findViewById(R.id.iv_nodata);

        int orientation = getResources().getConfiguration().orientation;
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(orientation, getResources());

        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);


        // This is a placeholder with no items, so taps before the first load find nothing.
        // loadCards, posted from onStart, replaces it.
        Provider_02Card provider = new Provider_02Card();
        mAdapter = new CardsAdapter(provider.getData(), getActivity());
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The tapped position is saved before leaving, so loadCards scrolls back to it
                // when this screen starts again. Tapping the twelfth card stores 11.
                AppPreference.saveInt(getActivity(), position, "scrollPosition");

                ((MainActivity) getActivity()).CardClick(position, mAdapter.getObjectAtPosition(position));
            }
        }));


        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Handler is created on the main thread. Posting defers loadCards until the current
        // onStart work has finished, and the reload still runs on the main thread each time the
        // fragment starts.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                loadCards();
            }
        });
    }

    private void loadCards(){

        SharedData.getSingletonInstance(getContext());
        // The search text is passed through as it is, so an empty string is what the database call
        // receives when no search is active.
        List<CardObject> allCards = SharedData.datasource.getAllCardsForCategory(serie.series_id, false, search);
        Log.e("KKAPP", "cards found " + allCards.size());

        Provider_02Card provider = new Provider_02Card();
        mAdapter = new CardsAdapter(provider.convertData(allCards), getActivity());
        mRecyclerView.setAdapter(mAdapter);

        //check if there are any cards
        if(allCards.size() == 0){
            iv_nodata.setVisibility(View.VISIBLE);
        }
        else {
            iv_nodata.setVisibility(View.GONE);
        }

        //scroll
        int scrollPosition = AppPreference.getInt(getActivity(), "scrollPosition");
        // -1 is the stored position that means "don't scroll", written by the series fragment. Any
        // other value is handed to the layout manager as it stands.
        if (scrollPosition != -1) {
            mRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);
        }

        //get attr
        try {
            // The attributes are parsed again on every load. If parsing fails, the previous array
            // stays, and if no parse ever succeeded it stays null and the filter button does
            // nothing.
            jsonArrayAttr = new JSONArray(serie.series_attributes);
        } catch (JSONException e) {
            // keep the previous attributes
        }
    }

    /**
     * Shared by loadCards, loadCards2 and the filter menu. Whichever path ran last decides the
     * attributes passed to MainActivity.
     */
    JSONArray jsonArrayAttr;
    private void loadCards2() {
        // Nothing is sent unless a series was read from the arguments. The request always asks for
        // the "th" language.
        if (serie != null) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.loading)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .show();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", serie.series_id);
            params.put("search", search);
            params.put("lang", "th");

            // Attribute filters are sent only when no search text is set. Keys attr_0 to attr_50
            // are checked, 51 in all, and null or empty ones are skipped, so a stored attr_3 of
            // "x" adds only attr_3=x.
            if (search.length() == 0 || search.equals("")) {
                for (int i = 0; i <= 50; i++) {
                    String item = AppPreference.getString(getActivity(), "attr_" + Integer.toString(i));
                    if (item != null && !item.isEmpty())
                        params.put("attr_" + Integer.toString(i), item);
                }
            }


            client.post("http://www.cardserver.example/index.php/api/fetch_cards", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    Log.e("KKAPP", "onstart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");

                        try {
                            JSONObject json = new JSONObject(response);

                            // On success both "cards" and "attr" are required. If either is
                            // missing, getJSONArray throws, and the catch below shows the error in
                            // the dialog.
                            if (json.getInt("error") == 0) {
                                JSONArray jsonArray = json.getJSONArray("cards");
                                jsonArrayAttr = json.getJSONArray("attr");

                                Provider_02Card provider = new Provider_02Card();
                                mAdapter = new CardsAdapter(provider.getDataFromJson(jsonArray), getActivity());
                                mRecyclerView.setAdapter(mAdapter);

                                // close the progress dialog
                                try {
                                    // Dismissing and restoring the scroll share one try block, so
                                    // an exception in either is swallowed, and the scroll is
                                    // skipped if the dismiss throws.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    int scrollPosition = AppPreference.getInt(getActivity(), "scrollPosition");
                                    if (scrollPosition != -1) {
                                        Log.i("KKAPP", "overall Y  = " + scrollPosition);

                                        mRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);
                                    }

                                } catch (final Exception e) {
                                    // ignore
                                }

                            } else {
                                Log.e("KKAPP", "From server");
                                dialog.setTitle(R.string.error);
                                // When the server reports an error, the dialog stays open with the
                                // no-cards message.
                                dialog.setContent(R.string.errorNoCards);
                            }

                        } catch (JSONException e) {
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
                    // The dialog is not dismissed here. The user sees the status code until they
                    // close it.
                    dialog.setTitle(R.string.error);
                    dialog.setContent("Code " + statusCode);
                }

                @Override
                public void onRetry(int retryNo) {
                    Log.e("KKAPP", "onRetry");
                    dialog.setTitle(R.string.retry);

                    // called when request is retried
                }

            });
        }

    }


}
