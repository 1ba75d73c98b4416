/*
 * Stand-in for com.gigamole.navigationtabstrip.NavigationTabStrip (the tab strip control of
 * com.github.devlight.navigationtabstrip), which no registry here serves. Only the members the app
 * calls are here: a plain row of title tabs without animation. The titles come from the layout's
 * android:entries (a string array).
 */
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavigationTabStrip extends LinearLayout {

    /**
     * Told when a tab is chosen: first onStartTabSelected, then onEndTabSelected, with the tab's
     * title and index.
     */
    public interface OnTabStripSelectedIndexListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    private static final int SELECTED_BACKGROUND = 0xFF1A4F8B;
    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int NORMAL_BACKGROUND = 0xFFDDE3EA;
    private static final int NORMAL_TEXT = 0xFF333333;

    private OnTabStripSelectedIndexListener listener;
    private int tabIndex = -1;

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] titles = a.getTextArray(0);
        a.recycle();
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                addTab(titles[i], i);
            }
        }
        updateTabs();
    }

    private void addTab(CharSequence title, final int index) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabIndex(index, false);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Selects the tab at index and tells the listener. Choosing the tab that is already selected
     * does nothing unless force is true.
     */
    public void setTabIndex(int index, boolean force) {
        if (index == tabIndex && !force) {
            return;
        }
        TextView tab = (TextView) getChildAt(index);
        tabIndex = index;
        updateTabs();
        if (listener != null) {
            String title = tab.getText().toString();
            listener.onStartTabSelected(title, index);
            listener.onEndTabSelected(title, index);
        }
    }

    public void setOnTabStripSelectedIndexListener(OnTabStripSelectedIndexListener listener) {
        this.listener = listener;
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == tabIndex;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
            tab.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
        }
    }
}
