/*
 * Bundles a Post with three int durations, buffered, current and total. All are fixed at
 * construction and exposed by getters, with no setters.
 */
package com.bravenex.bravenex.events.player;

import com.bravenex.bravenex.models.Post;

public class MPDurationsUpdatedEvent {

    private Post post;
    /**
     * No unit conversion or range check happens here, so each int is stored exactly as it was
     * passed in.
     */
    private int bufferedDuration, currentDuration, totalDuration;

    public MPDurationsUpdatedEvent(Post post, int bufferedDuration, int currentDuration,
                                   int totalDuration) {
        this.post = post;
        this.bufferedDuration = bufferedDuration;
        this.currentDuration = currentDuration;
        this.totalDuration = totalDuration;
    }

    public Post getPost() {
        return post;
    }

    public int getBufferedDuration() {
        return bufferedDuration;
    }

    public int getCurrentDuration() {
        return currentDuration;
    }

    public int getTotalDuration() {
        return totalDuration;
    }
}
