/*
 * Holds no data, so an instance carries meaning only through its class.
 */
package com.bravenex.bravenex.events;

public class ProfileEditedEvent {
}
