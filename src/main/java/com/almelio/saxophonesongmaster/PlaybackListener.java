/*
 * Narrower callbacks for an AudioPlayer's preparation, stop, error and completion, each of which
 * receives the player.
 */
package com.almelio.saxophonesongmaster;

public interface PlaybackListener {
    void onPrepared(AudioPlayer player);
    void onStopped(AudioPlayer player);
    void onError(AudioPlayer player);
    void onCompleted(AudioPlayer player);
}
