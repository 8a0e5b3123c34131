// Stand-in for the YouTube Android Player API (not served by any registry), with the members the
// app calls under the names it calls them: i: load a video at a time in ms, j: seek to ms,
// k: play, d: release, c and f: player options. The listener methods are named as the app names
// them too.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** a: playing, b: paused, e: stopped. */
    interface PlaybackEventListener {
        void a();
        void b();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int millis);
        void e();
    }

    /** e: loading, d: video started, c: video ended, b: ad started. */
    interface PlayerStateChangeListener {
        void e();
        void d();
        void c();
        void b();
        void onLoaded(String videoId);
        void onError(ErrorReason reason);
    }

    enum ErrorReason { }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void f(int controlFlags);
    void c(boolean showFullscreenButton);
    void i(String videoId, int startMillis);
    void j(int millis);
    void k();
    void d();
}
