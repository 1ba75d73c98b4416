/*
 * Lists the banned cards of the series passed to newInstance. The series travels as a Serializable
 * argument. onCreateView reads it back, queries SharedData.datasource for that series with the
 * banned flag set, converts the rows through Provider_02Card and fills a CardsAdapter grid.
 * onCreate clears the stored filters before the view runs its query, so the query sees none. The
 * options menu hides the filter, card and report items and the search field, and a placeholder
 * image replaces an empty result.
 */
package com.cyvotix.kkcardsinfo.Tab03_BannedSetData;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Provider_02Card;
import com.cyvotix.kkcardsinfo.Utils.Database.CardObject;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardsAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.SeriesInfo;

import java.util.List;

/**
 * The banned tab's card list: only the banned cards (card_forbidden=1) of one series, newest
 * first. A tap opens Tab03Fragment_03CardDetails through MainActivity.CardClick.
 */
public class Tab03Fragment_02Cards extends Fragment {
    /**
     * Argument key that newInstance writes the series under and onCreateView reads it back from.
     */
    private static final String DESCRIBABLE_KEY = "serieInfoItem";
    private SeriesInfo serie;
    private RecyclerView mRecyclerView;
    private ImageView iv_nodata;
    private CardsAdapter mAdapter;

    public Tab03Fragment_02Cards() {

    }

    /**
     * The series goes in the arguments Bundle rather than a constructor, because arguments survive
     * the fragment being recreated by the system.
     */
    public static Tab03Fragment_02Cards newInstance(SeriesInfo serie) {
        Tab03Fragment_02Cards fragment = new Tab03Fragment_02Cards();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, serie);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The attribute filters are stored for the sets tab's card list, and the database applies
        // them to every card query; this list has no filter, so they are cleared.
        SharedData.getSingletonInstance(getActivity()).clearCardFilters();

        // Without this call, onCreateOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These items come from the menu MainActivity inflates and do not apply to this list;
        // search is hidden through MainActivity.showSearch.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        serie = (SeriesInfo) getArguments().getSerializable(DESCRIBABLE_KEY);

        // Reuses the sets tab's card-list layout, so rv_card and iv_nodata must stay in
        // tab01_fragment_02card.
        View view = inflater.inflate(R.layout.tab01_fragment_02card, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_card);
        iv_nodata = (ImageView) view.findViewById(R.id.iv_nodata);

        // The column count comes from SharedData for the current orientation and is worked out
        // again each time the view is created.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(getResources().getConfiguration().orientation, getResources());
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));

        // With no search text and no attribute filter, the database orders them newest first.
        List<CardObject> bannedCards = SharedData.datasource.getAllCardsForCategory(serie.series_id, true, "");
        // Provider_02Card converts the database rows into the objects CardsAdapter displays.
        mAdapter = new CardsAdapter(new Provider_02Card().convertData(bannedCards), getActivity());
        mRecyclerView.setAdapter(mAdapter);

        // An empty result shows the placeholder; the grid is still attached, just with no items.
        if (bannedCards.size() == 0) {
            iv_nodata.setVisibility(View.VISIBLE);
        } else {
            iv_nodata.setVisibility(View.GONE);
        }

        // getObjectAtPosition maps the tapped position to its card. getActivity is cast, so this
        // fragment must be hosted by MainActivity.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((MainActivity) getActivity()).CardClick(position, mAdapter.getObjectAtPosition(position));
            }
        }));

        return view;
    }
}
