/*
 * Lists VideoInfo entries in a RecyclerView as cards with a title, a description and a small
 * preview image, using the cardview_video layout. The holder finds its views by video-specific ids
 * once. onBindViewHolder fills them for the entry at each position from the list the constructor
 * stores by reference, and starts a Picasso load for the image when a context is available.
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
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.VideoInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.CardViewHolder> {

    Context mContext;
    /**
     * Read on every count and bind; size() is called on it directly, so it must be non-null.
     */
    List<VideoInfo> videos;

    public VideosAdapter(List<VideoInfo> videos, Context mContext) {
        this.videos = videos;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public VideoInfo getObjectAtPosition(int position) {
        return videos.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_video, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        // Title and description are both set on every bind, so a recycled card never keeps text
        // from its previous entry.
        cardViewHolder.tv_video_title.setText(videos.get(i).video_title);
        cardViewHolder.tv_video_description.setText(videos.get(i).video_description);

        if (mContext != null) {
            // Only video_image_small is loaded here, and with a null context the image view is
            // left untouched.
            Picasso.with(mContext).load(videos.get(i).video_image_small)
                    .into(cardViewHolder.iv_video_image);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        MyCustomTextViewBold tv_video_title;
        MyCustomTextView tv_video_description;
        ImageView iv_video_image;


        CardViewHolder(View itemView) {
            super(itemView);
            // This layout's CardView id is cv, like cardview_book; the other layouts use card.
            cv = (CardView) itemView.findViewById(R.id.cv);
            // These ids belong to cardview_video; the holders built on the other layouts look up
            // tv_title and imageView instead.
            tv_video_title = (MyCustomTextViewBold) itemView.findViewById(R.id.tv_video_title);
            tv_video_description = (MyCustomTextView) itemView.findViewById(R.id.tv_video_description);
            iv_video_image = (ImageView) itemView.findViewById(R.id.iv_video_image);
        }
    }

}
