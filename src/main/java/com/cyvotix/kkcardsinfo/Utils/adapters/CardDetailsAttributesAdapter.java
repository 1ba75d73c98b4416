/*
 * Feeds a grid of name/value cells, one per entry in attrNames, and shows the touched cell's pair
 * in a SharedData popup when the finger lifts.
 */
package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

/**
 * Grid adapter that pairs attrNames[i] as the name with attrValues[i] as the value. The
 * count comes from attrNames alone, so attrValues must be at least as long.
 */
public class CardDetailsAttributesAdapter extends BaseAdapter {

    private final String[] attrNames;
    private final String[] attrValues;

    private Context context;

    public CardDetailsAttributesAdapter(Context context, String[] attrNames, String[] attrValues) {
        this.context = context;
        this.attrNames = attrNames;
        this.attrValues = attrValues;
        // Java arrays don't override toString, so these lines log each array's type and identity
        // hash, not its contents.
        Log.e("KKAPP", attrNames.toString());
        Log.e("KKAPP", this.attrValues.toString());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View cellView;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the recycled cell when one is passed in and inflates gridview_card_attributes
        // only for a null convertView. Inflating with a null root drops the layout root's own
        // layout_ attributes.
        if (convertView == null) {

            cellView = layoutInflater.inflate(R.layout.gridview_card_attributes, null);

        } else {
            cellView = convertView;
        }

        ((TextView)cellView.findViewById(R.id.textViewName)).setText(attrNames[position]);

        ((TextView)cellView.findViewById(R.id.textViewValue)).setText(attrValues[position]);
        cellView.setOnTouchListener(null);
        // A listener is created on every bind and captures the current position, so a recycled
        // cell pops up the pair it now shows.
        cellView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    SharedData.getSingletonInstance(context).displayPopupMessage(attrNames[position], attrValues[position]);
                }
                // Returning true consumes every touch on the cell, including down and move, so
                // neither the cell nor the grid treats the touch as a click.
                return true;
            }
        });

        return cellView;
    }

    @Override
    public int getCount() {
        return attrNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; the pairs are read only through the arrays given to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
