/*
 * Callbacks that let code follow an AudioPlayer through preparation, errors, completion, pause,
 * stop and resume, plus position and length updates that pass bare ints instead of the player.
 */
package com.almelio.saxophonesongmaster;

/**
 * Events of a seekable single-track AudioPlayer; progress and duration are in milliseconds.
 */
public interface DownloadListener {
    void onPlayerPrepared(AudioPlayer player);
    void onPlayerProgress(int position);
    void onPlayerError(AudioPlayer player);
    void onPlayerCompleted(AudioPlayer player);
    void onPlayerPaused(AudioPlayer player);
    void onPlayerStopped(AudioPlayer player);
    void onPlayerResumed(AudioPlayer player);
    void onPlayerDuration(int duration);
}
