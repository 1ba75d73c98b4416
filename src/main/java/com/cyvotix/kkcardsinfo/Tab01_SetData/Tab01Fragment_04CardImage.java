/*
 * Shows the image of one card, loaded with Picasso from the card_img of a CardInfo passed through
 * newInstance, and hides the filter and card menu items and the search while it is on screen.
 */
package com.cyvotix.kkcardsinfo.Tab01_SetData;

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

public class Tab01Fragment_04CardImage extends Fragment {
    private CardInfo card;
    private static final String DESCRIBABLE_KEY = "cardInfoItem";
    private ImageView mImageView;


    public Tab01Fragment_04CardImage(){

    }

    /**
     * Stores the CardInfo in the arguments Bundle so onCreateView can read it after the fragment
     * is recreated.
     */
    public static Tab01Fragment_04CardImage newInstance(CardInfo cardInfo) {
        Tab01Fragment_04CardImage f = new Tab01Fragment_04CardImage();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, cardInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.findItem(R.id.action_filter).setVisible(false);
        // action_report is not touched here, so it keeps the visibility it already had.
        menu.findItem(R.id.action_card).setVisible(false);
        ((MainActivity)getActivity()).showSearch(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Requires the arguments set by newInstance; without them getArguments is null.
        card = (CardInfo)getArguments().getSerializable(DESCRIBABLE_KEY);

        View view = inflater.inflate(R.layout.tab01_fragment_04card_image, container, false);

        mImageView = (ImageView)view.findViewById(R.id.imageView);

        // Picasso needs a Context, so the image is only requested while the fragment has an
        // activity.
        if(getActivity()!=null) {

            Picasso.with(getActivity())
                    .load(card.card_img)
                    .into(mImageView);
        }

        return view;
    }
}
