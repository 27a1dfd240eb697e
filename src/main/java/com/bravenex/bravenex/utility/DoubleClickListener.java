/*
 * Click listener that calls onDoubleClick when a click comes within 300 ms of the one before it,
 * and onSingleClick otherwise; subclasses override either. The first click of a double click still
 * fires onSingleClick.
 */
package com.bravenex.bravenex.utility;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        } else{
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public void onDoubleClick(View v) {
    }

    public void onSingleClick(View v) {
    }
}
