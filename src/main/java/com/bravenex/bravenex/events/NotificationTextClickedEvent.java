/*
 * Carries one list position, set at construction and read back through getPosition.
 */
package com.bravenex.bravenex.events;

public class NotificationTextClickedEvent {

    /**
     * The -1 initializer is always replaced, because the only constructor assigns this field.
     */
    private int position = -1;

    public NotificationTextClickedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
