/*
 * States a paged data load can be in: idle, failed, loading, or at the end.
 */
package com.bravenex.bravenex.types;

public enum DataLoadingState {
    IDLE, IN_ERROR, IS_LOADING, REACHED_END
}
