/*
 * Carries a single int position, set once at construction and read through getPosition.
 */
package com.bravenex.bravenex.events;

public class ScrollToPositionEvent {
    private int position;

    public ScrollToPositionEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
