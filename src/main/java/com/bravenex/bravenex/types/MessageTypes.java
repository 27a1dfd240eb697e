/*
 * Integer codes for a message's outcome: 0 for error, 1 for success.
 */
package com.bravenex.bravenex.types;

public class MessageTypes {
    public static final int ERROR = 0;
    public static final int SUCCESS = 1;
}
