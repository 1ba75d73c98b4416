/*
 * Binds NewsInfo items into the cardview_calendar layout that CalendarAdapter also uses.
 * news_title goes in the bold first line, news_date in the second, news_content_long in the third,
 * and news_img is loaded by Picasso. The list is held by reference and indexed directly by adapter
 * position.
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
import com.cyvotix.kkcardsinfo.Utils.objects.NewsInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsAdapter  extends RecyclerView.Adapter<NewsAdapter.CardViewHolder> {
    List<NewsInfo> newsItems;
    Context mContext;


    public NewsAdapter(List<NewsInfo> newsItems, Context context)
    {
        this.newsItems = newsItems;
        mContext = context;
    }


    /**
     * Returns the item at an adapter position; outside 0..getItemCount()-1 the list throws
     * IndexOutOfBoundsException.
     */
    public NewsInfo getObjectAtPosition(int position)
    {
        return newsItems.get(position);
    }



    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    @Override
    public NewsAdapter.CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Reuses the calendar card layout, so the ids card, tv_title1, tv_title2, tv_title3 and
        // imageView must stay in it for both adapters.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_calendar, viewGroup, false);
        return new NewsAdapter.CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsAdapter.CardViewHolder cardViewHolder, int i) {


        cardViewHolder.tv_title1.setText(newsItems.get(i).news_title);
        cardViewHolder.tv_title2.setText(newsItems.get(i).news_date);
        cardViewHolder.tv_title3.setText(newsItems.get(i).news_content_long);

        // Picasso needs a Context; without one the text still binds, but the image view keeps its
        // previous picture.
        if (mContext != null)
        {
            Picasso.with(mContext).load(newsItems.get(i).news_img).into(cardViewHolder.imageView);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Same view lookups as CalendarAdapter's holder, applied to the shared layout.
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
