package com.cyvotix.kkcardsinfo.Utils.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's bold text: titles and names, always in the system's bold font.
 */
public class MyCustomTextViewBold extends TextView {

    public MyCustomTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
