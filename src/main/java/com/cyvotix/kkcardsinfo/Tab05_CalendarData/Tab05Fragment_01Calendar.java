/*
 * Shows calendar entries from a remote service in a grid and lets the user narrow them by distance
 * or category through menu dialogs. Every filter choice writes the distance or category_id field
 * and then calls loadCalendars. loadCalendars posts both values with the device position and
 * locale, and on a good reply replaces the adapter and the category lists. The category dialog
 * reads categoryNames and categoryIds, so it can only open after a load has filled them. Item taps
 * pass the tapped entry to MainActivity.
 */
package com.cyvotix.kkcardsinfo.Tab05_CalendarData;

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
import com.cyvotix.kkcardsinfo.Utils.adapters.CalendarAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab05Fragment_01Calendar extends Fragment {

    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private CalendarAdapter mAdapter;
    private View mView;
    /**
     * Filter values sent on every load. The clear option resets both to 0. Each keeps its value
     * across loads until changed, so a distance choice and a category choice combine in one
     * request.
     */
    int distance = 0, category_id = 0;
    private JSONArray jsonArrayCategories;
    /**
     * Rebuilt from the categories array on each successful load. Index i of the names matches
     * index i of the ids, and the category dialog relies on that pairing.
     */
    private String[] categoryNames;
    private int[] categoryIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked, and the filter item would do nothing.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Of these actions only the filter action stays visible, because it drives the dialogs
        // below; search is hidden through MainActivity.
        menu.findItem(R.id.action_card).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);
        menu.findItem(R.id.action_report).setVisible(false);
    }

    private void showCategoryFilter() {
        // No load has succeeded yet, so there are no categories to choose from.
        if (categoryIds == null) {
            return;
        }
        // Lists the categories in the order the server sent them, with the first one preselected.
        // Picking one replaces category_id, keeps the current distance, then reloads.
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.filter))
                .theme(Theme.LIGHT)
                .itemsIds(categoryIds)
                .items(categoryNames)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // -1 means nothing was selected; fall back to the first entry
                        which = which == -1 ? 0 : which;
                        category_id = categoryIds[which];
                        loadCalendars();
                        return true;
                    }
                })
                .positiveText(R.string.msg_ok)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_filter) {
            // Menu entries map by position to the codes 1, 2 and 3: clear all filters, pick a
            // category, pick a distance.
            final String[] list_array = {getActivity().getString(R.string.filter_clear), getActivity().getString(R.string.filter_set), getActivity().getString(R.string.filter_distance)};
            final int[] myFilterValues = {1, 2, 3};
            new MaterialDialog.Builder(getActivity())
                    .title(getActivity().getString(R.string.filter))
                    .theme(Theme.LIGHT)
                    .items(list_array)
                    .itemsIds(myFilterValues)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View v, int pos, CharSequence txt) {
                            dialog.dismiss();
                            if (myFilterValues[pos] == 1) {
                                // Clearing resets both filters together, so the single reload
                                // below sends both as 0.
                                distance = 0;
                                category_id = 0;
                                loadCalendars();
                            }
                            if (myFilterValues[pos] == 2) {
                                showCategoryFilter();
                            }
                            if (myFilterValues[pos] == 3) {
                                String[] distance_array = {getActivity().getString(R.string.distance_filter_all), getActivity().getString(R.string.distance_filter_5km), getActivity().getString(R.string.distance_filter_10km), getActivity().getString(R.string.distance_filter_25km), getActivity().getString(R.string.distance_filter_50km)};
                                // Parallel to distance_array by index. Picking the third entry,
                                // for example, sends distance 10 while category_id stays as it
                                // was.
                                final int[] distance_values = {0, 5, 10, 25, 50};
                                new MaterialDialog.Builder(getActivity())
                                        .title(getActivity().getString(R.string.filter))
                                        .theme(Theme.LIGHT)
                                        .itemsIds(distance_values)
                                        .items(distance_array)
                                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                // Same fallback to the first entry, which here is 0,
                                                // the same value the clear option restores.
                                                which = which == -1 ? 0 : which;
                                                distance = distance_values[which];
                                                loadCalendars();
                                                return true;
                                            }
                                        })
                                        .positiveText(R.string.msg_ok)
                                        .show();
                            }
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count depends on the new orientation, so the grid gets a fresh layout
        // manager. The adapter and its data stay as they are.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns(newConfig.orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tab05_fragment_01calendar, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rv_calendar);
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns(getResources().getConfiguration().orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // Starts with the provider's local data so the grid is not empty while the network request
        // runs. A successful load then swaps in a new adapter.
        CalendarProvider calendarProvider = new CalendarProvider();
        mAdapter = new CalendarAdapter(calendarProvider.getData(), getActivity());
        mRecyclerView.setAdapter(mAdapter);
        loadCalendars();

        // Reads mAdapter at tap time, so after a reload the position is looked up in the newest
        // data rather than in the adapter set here.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((MainActivity) getActivity()).CalendarClick(position, mAdapter.getObjectAtPosition(position));
            }
        }));
        return mView;
    }

    private void loadCalendars() {
        // With no network the method returns silently, and the current list and filters stay
        // unchanged.
        if (!SharedData.getSingletonInstance(getActivity()).isNetworkAvailable()) {
            return;
        }
        // Indeterminate progress dialog. Only the success path dismisses it; the error and failure
        // paths rewrite its title and content and leave it on screen.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(R.string.loading).theme(Theme.LIGHT).content(R.string.please_wait).progress(true, 0).show();
        MainActivity activity = ((MainActivity) getActivity());
        final double lat, lon;
        // When no location fix is available, the user is shown the location settings prompt and
        // the request is sent with latitude and longitude 0.
        if (activity.gps.canGetLocation()) {
            lat = activity.gps.getLatitude();
            lon = activity.gps.getLongitude();
        } else {
            activity.gps.showSettingsAlert();
            lat = 0;
            lon = 0;
        }
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("distance", distance);
        requestParams.put("category_id", category_id);
        // Sends the country code of the default locale, such as US, not its language code.
        requestParams.put("lang", Locale.getDefault().getCountry());
        requestParams.put("lat", lat);
        requestParams.put("lon", lon);
        client.post("https://www.calendar-service.example/index.php/api/fetch_calendar", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                Log.e("KKAPP", "onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 and must be a JSON object whose error field is
                    // 0 for the list to be shown. Any other value is treated as a server error.
                    String jsonStr = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        int error_code = jsonObject.getInt("error");
                        if (error_code == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("calendar");
                            // If the calendar or categories array is missing, a JSONException is
                            // thrown. It is caught below, which shows the error in the dialog and
                            // keeps the old list.
                            jsonArrayCategories = jsonObject.getJSONArray("categories");
                            if (jsonArrayCategories != null) {
                                categoryNames = new String[jsonArrayCategories.length()];
                                categoryIds = new int[jsonArrayCategories.length()];
                                for (int i = 0; i < jsonArrayCategories.length(); i++) {
                                    JSONObject c;
                                    // A bad entry is only logged, so the rest still load. That
                                    // slot's id stays 0 and its name may stay null.
                                    try {
                                        c = jsonArrayCategories.getJSONObject(i);
                                        categoryNames[i] = c.getString("category_name");
                                        categoryIds[i] = c.getInt("category_id");
                                    } catch (JSONException e) {
                                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                                    }
                                }
                            }
                            CalendarProvider calendarProvider = new CalendarProvider();
                            // A fresh adapter replaces the previous one outright rather than
                            // updating it, which is why the click listener looks up mAdapter on
                            // each tap.
                            mAdapter = new CalendarAdapter(calendarProvider.getDataFromJson(jsonArray), getActivity());
                            mRecyclerView.setAdapter(mAdapter);
                            try {
                                // Guarded because the dialog may already be gone; any exception
                                // raised while dismissing is ignored.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (final Exception ignore) {
                            }
                        } else {
                            Log.e("KKAPP", "From server");
                            dialog.setTitle(R.string.error);
                            dialog.setContent("Could not connect to server...");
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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e("KKAPP", "onFailure " + statusCode);
                dialog.setTitle(R.string.error);
                // The status code is shown in the still-open dialog in place of the progress text.
                dialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
                Log.e("KKAPP", "onRetry");
                // Only the title changes; the dialog keeps waiting for the retried request.
                dialog.setTitle(R.string.retry);
            }
        });

    }
}
