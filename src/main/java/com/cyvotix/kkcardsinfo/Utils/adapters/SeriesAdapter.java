/*
 * Lists SeriesInfo entries in a RecyclerView as cards with a title and an image, using the
 * cardview_series layout. The holder looks up its three views once. onBindViewHolder then sets the
 * title and starts an image load for the entry at each position, reading the list that the
 * constructor stores by reference.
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

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.SeriesInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.CardViewHolder> {

    Context mContext;
    /**
     * Must be non-null, as size() and get() are called on it without checks.
     */
    List<SeriesInfo> series;

    public SeriesAdapter(List<SeriesInfo> series, Context mContext) {
        this.series = series;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return series.size();
    }

    public SeriesInfo getObjectAtPosition(int position) {
        return series.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_series, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        cardViewHolder.tv_title.setText(series.get(i).series_title);

        // Logs the image value at error level under the KKAPP tag on each bind, so scrolling
        // writes one log line per card shown.
        Log.e("KKAPP", "loading image "+series.get(i).series_img);
        // Without a context no image load starts for this card, and only the title is set.
        if (mContext != null) {
            Picasso.with(mContext).load(series.get(i).series_img)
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


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card);
            // tv_title and imageView are used on every bind, so cardview_series must supply both
            // ids.
            tv_title = (MyCustomTextViewBold) itemView.findViewById(R.id.tv_title);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

}
