package com.bravenex.bravenex.player.MediaPlayer;

/**
 * Listener contracts of the demo player, in the form of android.media.MediaPlayer's.
 */
public class DemoPlayer {

    public interface OnPreparedListener {
        void onPrepared(DemoPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(DemoPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(DemoPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(DemoPlayer player, int percent);
    }
}
