/*
 * Shows the cards of a deck as a RecyclerView list, each with its identifier, copy count, image
 * and a banned marker. It reuses the cardview_standard layout, and the holder resolves the views
 * once. onBindViewHolder then fills them per position from the CardInfo list that the constructor
 * keeps by reference.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileDecksCardsAdapter extends RecyclerView.Adapter<ProfileDecksCardsAdapter.CardViewHolder> {

    Context mContext;
    /**
     * Must be non-null, since getItemCount calls size() on it and each bind reads it by index.
     */
    List<CardInfo> cards;


    public ProfileDecksCardsAdapter(List<CardInfo> cards, Context mContext){
        this.cards = cards;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public CardInfo getObjectAtPosition(int position) {
        return cards.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_standard, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        // The title joins the identifier and the count, so identifier "X12" with copies 2 becomes
        // "X12 (x2)".
        cardViewHolder.tv_title.setText(cards.get(i).card_identifier + " (x"+cards.get(i).copies+")");

        // Both branches set visibility because holders are recycled. A card_forbidden of 0 hides
        // the marker, and any other value, such as 1 or -1, shows it.
        if (cards.get(i).card_forbidden == 0) {
            cardViewHolder.imageViewBanned.setVisibility(View.GONE);
        } else {
            cardViewHolder.imageViewBanned.setVisibility(View.VISIBLE);
        }

        if(mContext!=null){
            // fit() scales the image to the ImageView's measured bounds, and no image is requested
            // when the context is null.
            Picasso.with(mContext).load(cards.get(i).card_img)
                    .fit()
                    .into(cardViewHolder.imageView);
        }
        }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView tv_title;
        ImageView imageView;
        ImageView imageViewBanned;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            // Unlike the other holders on this layout, the banned marker is not hidden here,
            // because onBindViewHolder sets its visibility on every bind.
            imageViewBanned = (ImageView) itemView.findViewById(R.id.imageViewBanned);

        }
    }

}
