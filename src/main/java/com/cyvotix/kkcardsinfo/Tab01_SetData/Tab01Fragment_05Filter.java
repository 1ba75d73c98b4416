package com.cyvotix.kkcardsinfo.Tab01_SetData;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.FilterAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.FilterInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The card list's filter screen: one cell per attribute of the series and a continue cell last.
 * Tapping an attribute picks its values, stored in AppPreference under the attribute's key (e.g.
 * "attr_2") as a quoted list such as "'red','blue'", which DatabaseDataSource turns into an IN
 * clause. Continue broadcasts "filterNotificationEvent" and returns to the card list.
 */
public class Tab01Fragment_05Filter extends Fragment {
    /**
     * Key for the series' attributes (the JSON text of series_attributes) in the arguments.
     */
    private static final String ATTRIBUTES_KEY = "seriesAttributes";
    private RecyclerView mRecyclerView;
    private FilterAdapter mAdapter;

    public Tab01Fragment_05Filter() {

    }

    public static Tab01Fragment_05Filter newInstance(JSONArray attributes) {
        Tab01Fragment_05Filter fragment = new Tab01Fragment_05Filter();
        Bundle args = new Bundle();
        args.putString(ATTRIBUTES_KEY, attributes.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab01_fragment_05filter, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_filter);

        int columns = SharedData.getSingletonInstance(getActivity()).get_columns(getResources().getConfiguration().orientation, getResources());
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));

        // One FilterInfo per attribute ({attr, name, values}); an entry that does not parse is
        // left out. The continue item comes last.
        List<FilterInfo> filters = new ArrayList<>();
        try {
            JSONArray attributes = new JSONArray(getArguments().getString(ATTRIBUTES_KEY));
            for (int i = 0; i < attributes.length(); i++) {
                try {
                    filters.add(new FilterInfo(attributes.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("KKAPP", "Error parsing filter " + e.toString());
                }
            }
        } catch (JSONException e) {
            Log.e("KKAPP", "Error parsing filters " + e.toString());
        }
        filters.add(new FilterInfo(true));

        mAdapter = new FilterAdapter(filters, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                FilterInfo filter = mAdapter.getObjectAtPosition(position);
                if (filter.isSearchButton) {
                    applyFilters();
                } else {
                    chooseValues(filter, position);
                }
            }
        }));

        return view;
    }

    /**
     * Lets the user tick any of the attribute's values, with the stored ones ticked. OK stores the
     * ticked values as a quoted list (a ' inside a value is doubled); none ticked stores "", which
     * means no filter on this attribute.
     */
    private void chooseValues(final FilterInfo filter, final int position) {
        String stored = AppPreference.getString(getActivity(), filter.attr);
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < filter.values.length; i++) {
            if (stored != null && ("," + stored + ",").contains("," + quote(filter.values[i]) + ",")) {
                selected.add(i);
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(filter.name)
                .theme(Theme.LIGHT)
                .items(filter.values)
                .itemsCallbackMultiChoice(selected.toArray(new Integer[selected.size()]), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        StringBuilder list = new StringBuilder();
                        for (Integer index : which) {
                            if (list.length() > 0) list.append(",");
                            list.append(quote(filter.values[index]));
                        }
                        AppPreference.saveString(getActivity(), list.toString(), filter.attr);
                        mAdapter.notifyItemChanged(position);
                        return true;
                    }
                })
                .positiveText(R.string.msg_ok)
                .negativeText(R.string.msg_cancel)
                .show();
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The card list reloads with the stored filters; the title extra is only logged there and must
     * not be null.
     */
    private void applyFilters() {
        Intent filterEvent = new Intent("filterNotificationEvent");
        filterEvent.putExtra("title", getString(R.string.filter));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(filterEvent);

        getActivity().onBackPressed();
    }
}
