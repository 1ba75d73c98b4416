/*
 * Binds CalendarInfo entries to cardview_calendar cards in a RecyclerView, putting the title, date
 * and content into three text views and loading calendar_img with Picasso. The list is held by
 * reference, so the RecyclerView shows changes to it only after this adapter is notified.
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
import com.cyvotix.kkcardsinfo.Utils.objects.CalendarInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CardViewHolder> {
    List<CalendarInfo> entries;
    Context mContext;


    public CalendarAdapter(List<CalendarInfo> entries, Context context)
    {
        this.entries = entries;
        mContext = context;
    }


    /**
     * Returns the entry at an adapter position; outside 0..getItemCount()-1 the list throws
     * IndexOutOfBoundsException.
     */
    public CalendarInfo getObjectAtPosition(int position)
    {
        return entries.get(position);
    }



    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_calendar, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {


        // tv_title2 and tv_title3 receive the date and the content, not further titles.
        cardViewHolder.tv_title1.setText(entries.get(i).calendar_title);
        cardViewHolder.tv_title2.setText(entries.get(i).calendar_date);
        cardViewHolder.tv_title3.setText(entries.get(i).calendar_content);

        // Picasso needs a Context; without one the text still binds, but a recycled holder's image
        // view keeps the picture it last showed.
        if (mContext != null)
        {
            Picasso.with(mContext).load(entries.get(i).calendar_img).into(cardViewHolder.imageView);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Caches the views of one cardview_calendar item; findViewById returns null for an id absent
     * from the layout, leaving that field null.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        MyCustomTextViewBold tv_title1;
        MyCustomTextView tv_title2;
        MyCustomTextView tv_title3;
        ImageView imageView;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card);
            tv_title1 = (MyCustomTextViewBold)itemView.findViewById(R.id.tv_title1);
            tv_title2 = (MyCustomTextView)itemView.findViewById(R.id.tv_title2);
            tv_title3 = (MyCustomTextView)itemView.findViewById(R.id.tv_title3);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
        }
    }

}
