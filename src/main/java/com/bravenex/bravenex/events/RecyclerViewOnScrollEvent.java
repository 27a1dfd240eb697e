/*
 * Bundles a RecyclerView with its horizontal and vertical scroll deltas, dx and dy. This matches
 * the argument shape of RecyclerView.OnScrollListener.onScrolled, and all three values are fixed
 * at construction.
 */
package com.bravenex.bravenex.events;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewOnScrollEvent {
    private RecyclerView recyclerView;
    private int dx, dy;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getDx() {
        return dx;
    }

    public int getDy() {
        return dy;
    }

    public RecyclerViewOnScrollEvent(RecyclerView recyclerView, int dx, int dy) {
        this.recyclerView = recyclerView;
        this.dx = dx;
        this.dy = dy;
    }
}
