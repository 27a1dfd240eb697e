/*
 * Carries one value of the MP.RepeatModes enum, set at construction and returned by getRepeatMode.
 */
package com.bravenex.bravenex.events.player;

import com.bravenex.bravenex.player.MP;

public class MPRepeatModeChangedEvent {

    private MP.RepeatModes repeatMode;

    public MPRepeatModeChangedEvent(MP.RepeatModes repeatMode) {
        this.repeatMode = repeatMode;
    }

    public MP.RepeatModes getRepeatMode() {
        return repeatMode;
    }
}
