/*
 * Carries a hashtag string and a mention string, both fixed at construction and read only through
 * getters, with no setters.
 */
package com.bravenex.bravenex.events;

public class HashTagAndMentionClickedEvent {

    private String hashTag;
    private String mention;

    public HashTagAndMentionClickedEvent(String hashTag, String mention) {
        this.hashTag = hashTag;
        this.mention = mention;
    }

    public String getHashTag() {
        return hashTag;
    }

    public String getMention() {
        return mention;
    }
}
