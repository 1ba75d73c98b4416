/*
 * Shows one card's image full size. newInstance packs a CardInfo into the arguments, and
 * onCreateView reads it back and loads card_img into the single ImageView with Picasso. The
 * options menu hides the filter, card and report items, and the activity's search is hidden too.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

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

public class Tab02Fragment_04CardImage extends Fragment {	
	/**
	 * Written by newInstance and read in onCreateView, so both must use the same key.
	 */
	private static final String DESCRIBABLE_KEY = "cardInfoItem";	
	
    private ImageView mImageView;
    private CardInfo card;
	
	/**
	 * The card travels in the arguments Bundle, so it survives recreation.
	 */
	public static Tab02Fragment_04CardImage newInstance(CardInfo cardInfo) {
		Tab02Fragment_04CardImage fragment = new Tab02Fragment_04CardImage();
		Bundle args = new Bundle();
		args.putSerializable(DESCRIBABLE_KEY, cardInfo);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu runs for this fragment and hides the items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);			
    }
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);	
		// All three items are hidden here, so the image screen has no menu actions.
		menu.findItem(R.id.action_filter).setVisible(false);
		menu.findItem(R.id.action_card).setVisible(false);
		menu.findItem(R.id.action_report).setVisible(false);
		((MainActivity)getActivity()).showSearch(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments holds the card only when the fragment was built with newInstance.
		card = (CardInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
	    
	    // Inflate the layout for this fragment
	    View rootView = inflater.inflate(R.layout.tab01_fragment_04card_image, container, false);
	    
	    /*Display*/
        mImageView = (ImageView)rootView.findViewById(R.id.imageView);
		
		// Skips the load when the fragment is not attached to an activity.
		if(getActivity()!=null) {
			Picasso.with(getActivity()).load(card.card_img).into(mImageView);
		}
	
        return rootView;
	}

}
