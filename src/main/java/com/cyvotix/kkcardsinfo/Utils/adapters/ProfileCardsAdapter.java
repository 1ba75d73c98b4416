/*
 * Shows CardInfo records as cardview_standard tiles in a RecyclerView: the identifier, the image
 * loaded by Picasso with no placeholder or fit, and imageViewBanned shown for any nonzero
 * card_forbidden. Unlike CardsAdapter, it never touches the layout's ribbon view.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileCardsAdapter extends RecyclerView.Adapter<ProfileCardsAdapter.CardViewHolder> {
    List<CardInfo> cards;
    Context mContext;

    public ProfileCardsAdapter(List<CardInfo> cards, Context context)
    {
        this.cards = cards;
        mContext = context;
    }


    /**
     * Returns the card at an adapter position; outside 0..getItemCount()-1 the list throws
     * IndexOutOfBoundsException.
     */
    public CardInfo getObjectAtPosition(int position)
    {
        return cards.get(position);
    }



    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_standard, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {


        cardViewHolder.tv_title.setText(cards.get(i).card_identifier);

        // Both branches set visibility so a recycled tile doesn't keep the previous card's banned
        // mark; for example, card_forbidden 2 shows it and 0 hides it.
        if (cards.get(i).card_forbidden == 0) {
            cardViewHolder.imageViewBanned.setVisibility(View.GONE);
        }
        else
        {
            cardViewHolder.imageViewBanned.setVisibility(View.VISIBLE);
        }

        if (mContext != null)
        {
            // Without fit(), Picasso decodes the image at its own size and leaves scaling to the
            // ImageView.
            Picasso.with(mContext).load(cards.get(i).card_img).into(cardViewHolder.imageView);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * tv_title is cast to MyCustomTextViewBold, so the tv_title view in cardview_standard must be
     * that type, or this constructor throws ClassCastException.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        MyCustomTextViewBold tv_title;
        ImageView imageView;
        ImageView imageViewBanned;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card);
            tv_title = (MyCustomTextViewBold)itemView.findViewById(R.id.tv_title);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            imageViewBanned = (ImageView)itemView.findViewById(R.id.imageViewBanned);
        }
    }
}
