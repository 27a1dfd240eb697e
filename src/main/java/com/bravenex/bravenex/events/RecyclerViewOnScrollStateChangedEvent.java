/*
 * Pairs a RecyclerView with an int scroll state, the same shape as
 * OnScrollListener.onScrollStateChanged, whose states are constants such as
 * RecyclerView.SCROLL_STATE_IDLE. Both values are set only in the constructor.
 */
package com.bravenex.bravenex.events;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewOnScrollStateChangedEvent {

    private RecyclerView recyclerView;
    private int newState;

    public RecyclerViewOnScrollStateChangedEvent(RecyclerView recyclerView, int newState) {
        this.recyclerView = recyclerView;
        this.newState = newState;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getNewState() {
        return newState;
    }
}
