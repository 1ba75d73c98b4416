/*
 * Shows a list of DeckInfo entries as cards in a RecyclerView, each card holding the deck name and
 * an image. onCreateViewHolder inflates the shared cardview_standard layout and the holder looks
 * up its views once. onBindViewHolder then fills a recycled holder with the deck at a given
 * position. The list passed to the constructor is kept by reference and read on every count and
 * bind, so it is shared with the caller.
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
import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileDecksAdapter extends RecyclerView.Adapter<ProfileDecksAdapter.CardViewHolder> {

    Context mContext;
    /**
     * Read by getItemCount, getObjectAtPosition and onBindViewHolder, so it must be non-null
     * because size() is called on it directly.
     */
    List<DeckInfo> decks;


    public ProfileDecksAdapter(List<DeckInfo> decks, Context mContext){
        this.decks = decks;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return decks.size();
    }

    public DeckInfo getObjectAtPosition(int position) {
        // As with List.get, a position outside 0..size()-1 throws IndexOutOfBoundsException.
        return decks.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_standard, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        cardViewHolder.tv_title.setText(decks.get(i).deck_name);

        // A null or empty deck_image falls back to the bundled placeholder drawable, so each bound
        // card gets an image request. With a null context neither branch loads anything.
        if (decks.get(i).deck_image != null && !decks.get(i).deck_image.isEmpty()) {
            if(mContext!=null){
                Picasso.with(mContext).load(decks.get(i).deck_image)
                        .into(cardViewHolder.imageView);

            }
        } else {
            if(mContext!=null){
                Picasso.with(mContext).load(R.drawable.placeholder_square)
                        .into(cardViewHolder.imageView);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        MyCustomTextViewBold tv_title;
        ImageView imageView;
        ImageView imageViewBanned;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card);
            tv_title = (MyCustomTextViewBold) itemView.findViewById(R.id.tv_title);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            imageViewBanned = (ImageView) itemView.findViewById(R.id.imageViewBanned);
            // The banned marker in the shared layout is hidden once here, and this adapter never
            // shows it again.
            imageViewBanned.setVisibility(View.GONE);
        }
    }

}
