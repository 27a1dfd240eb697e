/*
 * Declares an empty public class in the player package, with no members.
 */
package com.bravenex.bravenex.player;

public class PlayerService {
}
