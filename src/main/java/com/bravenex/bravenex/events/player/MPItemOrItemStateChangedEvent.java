/*
 * Wraps one Post, given at construction and returned unchanged by getPost. There is no setter.
 */
package com.bravenex.bravenex.events.player;

import com.bravenex.bravenex.models.Post;

public class MPItemOrItemStateChangedEvent {

    private Post post;

    public MPItemOrItemStateChangedEvent(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
}
