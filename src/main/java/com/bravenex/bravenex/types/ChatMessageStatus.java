/*
 * Integer codes 0 to 5 for a chat message's delivery state, from sent through received, seen and
 * read, plus two more markers.
 */
package com.bravenex.bravenex.types;

public class ChatMessageStatus {
    public final static int SENT=0;
    public final static int RECEIVED=1;
    public final static int WAS_SEEN=2;
    public final static int WAS_READ=3;
    public final static int WAS_SEND_DISPLAYED_MARKER=4;
    public final static int UNDEFINED=5;
}
