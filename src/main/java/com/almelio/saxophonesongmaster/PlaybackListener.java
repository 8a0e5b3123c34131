package com.almelio.saxophonesongmaster;

public interface PlaybackListener {
    void onEventO(AudioPlayer player);
    void onEventS(AudioPlayer player);
    void onEventE(AudioPlayer player);
    void onEventK(AudioPlayer player);
}
