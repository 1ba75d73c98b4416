/*
 * Shows a card's image alone. The CardInfo arrives through the arguments Bundle, and onCreateView
 * loads its card_img into the single ImageView with Picasso. The menu hides the filter, add and
 * report actions and the search, so this screen offers no actions.
 */
package com.cyvotix.kkcardsinfo.Tab03_BannedSetData;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

public class Tab03Fragment_04CardImage extends Fragment {
	
	/**
	 * Must match the key newInstance writes, because onCreateView reads the card back under it.
	 */
	private static final String DESCRIBABLE_KEY = "cardInfoItem";
	private CardInfo card;
	
    private ImageView mImageView;

    public static Tab03Fragment_04CardImage newInstance(CardInfo cardInfo) {
    	Tab03Fragment_04CardImage fragment = new Tab03Fragment_04CardImage();
       
        Bundle args = new Bundle();
        // The card travels in this fragment's own arguments Bundle;
        // MainActivity.BannedCardDetailClick hands the CardInfo in.
        args.putSerializable(DESCRIBABLE_KEY, cardInfo);
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Needed so onCreateOptionsMenu runs and can hide actions that another screen may have
    	// made visible.
    	setHasOptionsMenu(true);
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	menu.findItem(R.id.action_filter).setVisible(false);
    	menu.findItem(R.id.action_card).setVisible(false);
    	menu.findItem(R.id.action_report).setVisible(false);
    	((MainActivity)getActivity()).showSearch(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	// Read from the arguments rather than kept from newInstance, because the Bundle survives
    	// recreation while fields don't.
    	card = (CardInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
    	
        View view = inflater.inflate(R.layout.tab01_fragment_04card_image, container, false);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        
        // Skipped when the fragment is not attached to an activity.
        if(getActivity() != null) Picasso.with(getActivity()).load(card.card_img).into(mImageView);
        
        return view;
    }
    
}
