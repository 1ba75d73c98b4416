/*
 * Lists ShopInfo entries as text-only cards in a RecyclerView, using the cardview_shops layout
 * with name, distance and address fields. Unlike the other adapters, it holds no Context and loads
 * no images. onBindViewHolder fills the three text views of a recycled holder from the entry at
 * each position.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.ShopInfo;

import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.CardViewHolder> {

    /**
     * Kept by reference from the constructor and must be non-null, as getItemCount calls size() on
     * it.
     */
    List<ShopInfo> shops;

    public ShopAdapter(List<ShopInfo> shops){
        this.shops = shops;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    public ShopInfo getObjectAtPosition(int position) {
        return shops.get(position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_shops, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        cardViewHolder.tv_title.setText(shops.get(i).shop_name);

        cardViewHolder.tv_distance.setText(shops.get(i).shop_distance);

        // A non-null phone is put above the address, joined by "\r\n", so phone "P" and address
        // "A" give "P\r\nA". An empty but non-null phone still adds the line break, leaving a
        // blank first line. A null phone shows the address alone.
        if(shops.get(i).shop_phone!=null)
            cardViewHolder.tv_address.setText(shops.get(i).shop_phone+"\r\n"+shops.get(i).shop_address);
        else
            cardViewHolder.tv_address.setText(shops.get(i).shop_address);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        MyCustomTextViewBold tv_title;
        MyCustomTextView tv_distance;
        MyCustomTextView tv_address;

        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card);
            // Each of these three text views is written on every bind, so cardview_shops must
            // provide all three ids.
            tv_title = (MyCustomTextViewBold) itemView.findViewById(R.id.tv_title);
            tv_distance = (MyCustomTextView) itemView.findViewById(R.id.tv_distance);
            tv_address = (MyCustomTextView) itemView.findViewById(R.id.tv_address);
        }
    }

}
