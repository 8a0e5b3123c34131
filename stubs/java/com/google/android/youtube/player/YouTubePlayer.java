// Stand-in for the YouTube Android Player API (not served by any registry), with the members the
// app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int millis);
        void onStopped();
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onVideoStarted();
        void onVideoEnded();
        void onAdStarted();
        void onLoaded(String videoId);
        void onError(ErrorReason reason);
    }

    /**
     * ErrorReason has no constants in this stub, unlike the real API, which names each error.
     */
    enum ErrorReason { }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void setFullscreenControlFlags(int controlFlags);
    void setShowFullscreenButton(boolean showFullscreenButton);
    void loadVideo(String videoId, int startMillis);
    void seekToMillis(int millis);
    void play();
    void release();
}
