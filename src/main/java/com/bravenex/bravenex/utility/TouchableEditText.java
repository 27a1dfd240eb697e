/*
 * An edit text whose performClick still runs the normal click handling but always reports the
 * click as handled.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class TouchableEditText extends AppCompatEditText {

    public TouchableEditText(Context context) {
        super(context);
    }

    public TouchableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean performClick() {
        // The result from super, which is false when no click listener is set, is dropped and true
        // is returned instead.
        super.performClick();
        return true;
    }
}
