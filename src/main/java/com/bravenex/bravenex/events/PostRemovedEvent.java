/*
 * Wraps the Post given at construction so that receivers can read it back through getPost.
 */
package com.bravenex.bravenex.events;

import com.bravenex.bravenex.models.Post;

public class PostRemovedEvent {
    private Post post;

    public PostRemovedEvent(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
}
