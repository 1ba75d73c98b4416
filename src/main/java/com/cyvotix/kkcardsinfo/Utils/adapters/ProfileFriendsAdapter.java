/*
 * Shows a profile's friends as cards in a RecyclerView, each with a name and an avatar image. It
 * shares the cardview_standard layout with the deck adapters. The holder finds its views once and
 * hides the parts this list does not use. onBindViewHolder then sets the name and starts an avatar
 * load for the ProfileFriendsInfo at each position.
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
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.ProfileFriendsInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileFriendsAdapter extends RecyclerView.Adapter<ProfileFriendsAdapter.CardViewHolder> {

    Context mContext;
    /**
     * Kept by reference from the constructor; size() and get() are called on it without null
     * checks.
     */
    List<ProfileFriendsInfo> friends;


    public ProfileFriendsAdapter(List<ProfileFriendsInfo> friends, Context mContext){
        this.friends = friends;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public ProfileFriendsInfo getObjectAtPosition(int position) {
        return friends.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_standard, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        cardViewHolder.tv_title.setText(friends.get(i).name);
        // Unlike deck images, no placeholder is chosen here; the avatar value goes straight to
        // Picasso, and nothing is loaded when the context is null.
        if(mContext!=null){
            Picasso.with(mContext).load(friends.get(i).avatar)
                    .into(cardViewHolder.imageView);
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
        TextView tv_ribbon;

        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card);
            tv_title = (MyCustomTextViewBold) itemView.findViewById(R.id.tv_title);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            // The layout must contain tv_ribbon and imageViewBanned, since setVisibility is called
            // on both right away.
            tv_ribbon = (TextView) itemView.findViewById(R.id.tv_ribbon);
            imageViewBanned = (ImageView) itemView.findViewById(R.id.imageViewBanned);
            // Both are hidden once at creation, and onBindViewHolder never touches either view, so
            // they stay hidden on every recycled row.
            imageViewBanned.setVisibility(View.GONE);
            tv_ribbon.setVisibility(View.GONE);
        }
    }

}
