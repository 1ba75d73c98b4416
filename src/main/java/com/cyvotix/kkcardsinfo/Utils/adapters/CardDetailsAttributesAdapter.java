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
 * Grid adapter that pairs mobileValues[i] as the name with mobileOSValues[i] as the value. The
 * count comes from mobileValues alone, so mobileOSValues must be at least as long.
 */
public class CardDetailsAttributesAdapter extends BaseAdapter {

    private final String[] mobileValues;
    private final String[] mobileOSValues;

    private Context context;

    public CardDetailsAttributesAdapter(Context context, String[] mobileValues, String[] mobileOSValues) {
        this.context = context;
        this.mobileValues = mobileValues;
        this.mobileOSValues = mobileOSValues;
        Log.e("KKAPP", mobileValues.toString());
        Log.e("KKAPP", this.mobileOSValues.toString());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View gridView;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled cell is reused as is. A new layout is inflated only when the grid passes no
        // convertView.
        if (convertView == null) {

            gridView = new View(context);

            gridView = layoutInflater.inflate(R.layout.gridview_card_attributes, null);

        } else {
            gridView = (View) convertView;
        }

        ((TextView)gridView.findViewById(R.id.textViewName)).setText(mobileValues[position]);

        ((TextView)gridView.findViewById(R.id.textViewValue)).setText(mobileOSValues[position]);
        gridView.setOnTouchListener(null);
        // The listener is replaced on every bind so a reused cell opens the popup for its current
        // position, not an earlier one.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    SharedData.getSingletonInstance(context).displayPopupMessage(mobileValues[position], mobileOSValues[position]);
                }
                // Returning true consumes the whole gesture. The popup opens only on ACTION_UP, so
                // one tap shows one popup.
                return true;
            }
        });

        return gridView;
    }

    @Override
    public int getCount() {
        return mobileValues.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
