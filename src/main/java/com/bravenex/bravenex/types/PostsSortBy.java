/*
 * String keys for sorting posts by listens, likes or comments.
 */
package com.bravenex.bravenex.types;

public class PostsSortBy {
    public final static String LISTENS="listens",LIEKS="likes",COMMENTS="comments";
}
