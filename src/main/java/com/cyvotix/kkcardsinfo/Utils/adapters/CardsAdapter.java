/*
 * Binds CardInfo records to cardview_standard tiles in a RecyclerView, showing the identifier, a
 * ribbon for cards whose card_forbidden value is nonzero, and the card image through Picasso.
 * Before each image load it asks SharedData whether a network is available and picks the
 * placeholder from the answer. Offline users therefore see the no-wifi placeholder while Picasso
 * attempts the load.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
    List<CardInfo> cards;
    Context mContext;

    public CardsAdapter(List<CardInfo> cards, Context context)
    {
        this.cards = cards;
        mContext = context;
    }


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

        // Both branches set both ribbon views, because a recycled holder would otherwise keep the
        // previous card's ribbon. With card_forbidden 0 both views are hidden; any other value
        // shows tv_ribbon, while imageViewBanned is hidden either way.
        if (cards.get(i).card_forbidden == 0) {
            cardViewHolder.imageViewBanned.setVisibility(View.GONE);
            cardViewHolder.tv_ribbon.setVisibility(View.GONE);
        }
        else
        {
            cardViewHolder.imageViewBanned.setVisibility(View.GONE);
            cardViewHolder.tv_ribbon.setVisibility(View.VISIBLE);

            // A null or empty label falls back to BANNED. For example, card_forbidden 1 with label
            // "" shows BANNED, while with label Limited it shows Limited.
            if (cards.get(i).card_label == null)
            {
                cardViewHolder.tv_ribbon.setText("BANNED");
            }
            else
            if (cards.get(i).card_label.equals(""))
            {
                cardViewHolder.tv_ribbon.setText("BANNED");
            }
            else
            {
                cardViewHolder.tv_ribbon.setText(cards.get(i).card_label);
            }
        }

        if (mContext != null)
        {
            Log.e("KKAPP","loading image "+cards.get(i).card_img);
            // Checked on every bind, so tiles bound after connectivity changes use the other
            // placeholder.
            boolean online = SharedData.getSingletonInstance(mContext).isNetworkAvailable();

            if (online) {
                // fit() resizes the image to the ImageView's measured bounds, so Picasso waits
                // until the view has been laid out before decoding.
                Picasso.with(mContext).load(cards.get(i).card_img).fit().placeholder(R.drawable.placeholder_square).into(cardViewHolder.imageView);
            }
            else
            {
                Picasso.with(mContext).load(cards.get(i).card_img).fit().placeholder(R.drawable.no_wifi_square).into(cardViewHolder.imageView);

            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Caches the views of cardview_standard, the same layout ProfileCardsAdapter inflates; an id
     * missing from it leaves the field null.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView tv_title;
        ImageView imageView;
        ImageView imageViewBanned;
        TextView tv_ribbon;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card);
            tv_title = (TextView)itemView.findViewById(R.id.tv_title);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            imageViewBanned = (ImageView)itemView.findViewById(R.id.imageViewBanned);
            tv_ribbon = (TextView)itemView.findViewById(R.id.tv_ribbon);
        }
    }
}
