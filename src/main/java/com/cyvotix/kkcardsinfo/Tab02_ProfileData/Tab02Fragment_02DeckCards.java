/*
 * Shows the cards of one deck in a grid inside MainActivity. newInstance stores the DeckInfo in
 * the fragment arguments, and onCreateView reads it back and feeds deck.cards to a
 * ProfileDecksCardsAdapter. Taps on a card go to MainActivity with their position and adapter
 * item. SharedData supplies the column count for the current orientation, and the count is
 * recomputed on configuration changes.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.ProfileDecksCardsAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;

public class Tab02Fragment_02DeckCards extends Fragment {
    /**
     * newInstance and onCreateView share this Bundle key, so the deck is found only if both use
     * it.
     */
    private static final String DESCRIBABLE_KEY = "deckInfoItem";
    private View mView;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private ProfileDecksCardsAdapter mAdapter;
    private DeckInfo deck;

    /**
     * onCreateView reads the arguments without a null check, so the fragment must be created here
     * and not through the plain constructor.
     */
    public static Tab02Fragment_02DeckCards newInstance(DeckInfo deck) {
        Tab02Fragment_02DeckCards fragment = new Tab02Fragment_02DeckCards();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, deck);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("KKAPP", "Return to Deck Cards: onCreate");
        // Without this call, onCreateOptionsMenu is not invoked, and the search view, action bar
        // and menu items keep whatever state they had.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.e("KKAPP", "Return to Deck Cards: onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The cast means this fragment works only inside MainActivity. The three items must exist
        // in the menu, because the findItem results are used without a null check.
        MainActivity activity = (MainActivity) getActivity();
        activity.showSearch(false);
        activity.getSupportActionBar().show();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the columns from the new orientation and swaps in a fresh grid manager. This
        // relies on onCreateView having set mRecyclerView first.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(newConfig.orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle args = getArguments();
        deck = (DeckInfo) args.getSerializable(DESCRIBABLE_KEY);
        mView = inflater.inflate(R.layout.tab01_fragment_02card, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rv_card);
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(getResources().getConfiguration().orientation, getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mAdapter = new ProfileDecksCardsAdapter(deck.cards, getActivity());
        mRecyclerView.setAdapter(mAdapter);
        // Card taps go to MainActivity.ProfileDeckCardClick with the position and the adapter's
        // object at that position, so the reaction to a tap is decided there.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ((MainActivity) getActivity()).ProfileDeckCardClick(position, mAdapter.getObjectAtPosition(position));
                    }
                })
        );
        return mView;
    }
}
