/*
 * Integer codes for post media kinds, with -1 for a post loaded from a URL.
 */
package com.bravenex.bravenex.types;

public class PostTypes {
    public static final int MUSIC=0;
    public static final int IMAGE=1;
    public static final int VIDEO=2;
    public static final int FROM_URL=-1;
}
