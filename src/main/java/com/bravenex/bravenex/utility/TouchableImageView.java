/*
 * An image view that reports every click as handled, whether or not a click listener ran.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TouchableImageView extends AppCompatImageView {

    public TouchableImageView(Context context) {
        super(context);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean performClick() {
        super.performClick();
        // The result of super.performClick, false when no click listener is set, is dropped, so
        // callers always get true.
        return true;
    }
}
