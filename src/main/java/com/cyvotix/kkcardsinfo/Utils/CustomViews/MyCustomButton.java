package com.cyvotix.kkcardsinfo.Utils.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button. It keeps the system font; the profile's segment buttons switch between
 * bold and normal with setTypeface.
 */
public class MyCustomButton extends Button {

    public MyCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
