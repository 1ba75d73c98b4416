/*
 * Renders filter rows in a RecyclerView from FilterInfo records. Each row shows a filter name and
 * the value AppPreference returns for that record's attr key. A record flagged isSearchButton is
 * drawn instead as a primary-coloured continue tile, with the name and value views hidden. Values
 * are read from preferences at bind time, so a row shows a changed preference only after the
 * adapter is notified.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.FilterInfo;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.CardViewHolder> {
    List<FilterInfo> filters;
    Context mContext;

    public FilterAdapter(List<FilterInfo> filters, Context context)
    {
        this.filters = filters;
        mContext = context;
    }


    public FilterInfo getObjectAtPosition(int position)
    {
        return filters.get(position);
    }



    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gridview_filter_item, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {

        // Both branches set every view's visibility and the background colour, since one holder
        // may be recycled between a search-button row and a normal row.
        if (filters.get(i).isSearchButton)
        {
            // INVISIBLE rather than GONE keeps the hidden name and value views taking their layout
            // space in the tile.
            cardViewHolder.tv_name.setVisibility(View.INVISIBLE);
            cardViewHolder.tv_value.setVisibility(View.INVISIBLE);
            cardViewHolder.tv_continue.setVisibility(View.VISIBLE);
            cardViewHolder.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        }
        else
        {
            cardViewHolder.tv_name.setVisibility(View.VISIBLE);
            cardViewHolder.tv_value.setVisibility(View.VISIBLE);
            // GONE removes the continue label from the layout entirely on normal rows.
            cardViewHolder.tv_continue.setVisibility(View.GONE);
            cardViewHolder.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            cardViewHolder.tv_name.setText(filters.get(i).name);

            // The record's attr field is used as the preference key; a null or empty result shows
            // an empty value.
            String value = AppPreference.getString(mContext, filters.get(i).attr);

            if (value != null && !value.isEmpty()) {
                cardViewHolder.tv_value.setText(value);
            }
            else
            {
                // Cleared explicitly so a recycled holder doesn't keep another filter's value.
                cardViewHolder.tv_value.setText("");
            }
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Caches the views of one gridview_filter_item; llMain is the view whose background colour
     * marks the search tile.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        LinearLayout llMain;
        MyCustomTextViewBold tv_name;
        MyCustomTextViewBold tv_continue;
        MyCustomTextView tv_value;


        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card);
            llMain = (LinearLayout)itemView.findViewById(R.id.llMain);
            tv_name = (MyCustomTextViewBold)itemView.findViewById(R.id.tv_name);
            tv_continue = (MyCustomTextViewBold)itemView.findViewById(R.id.tv_continue);
            tv_value = (MyCustomTextView)itemView.findViewById(R.id.tv_value);
        }
    }
}
