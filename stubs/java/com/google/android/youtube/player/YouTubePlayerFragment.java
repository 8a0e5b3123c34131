// Stand-in for the YouTube Android Player API (not served by any registry): a fragment whose view
// is a WebView showing the YouTube watch page. It accepts any developer key and keeps the player's
// state (video, position, playing) itself, telling the listeners as the app expects.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private WebView webView;
    private Player player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        return webView;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null;
        if (player == null)
            player = new Player();
        listener.onInitializationSuccess(this, player, restored);
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private int positionMillis;
        private boolean playing;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        /**
         * Empty in this stub, where the real player changes its fullscreen behaviour.
         */
        @Override
        public void setFullscreenControlFlags(int controlFlags) {
        }

        /**
         * Ignored in this stub, where the real player shows or hides its fullscreen button.
         */
        @Override
        public void setShowFullscreenButton(boolean showFullscreenButton) {
        }

        /**
         * Leaves the video paused, unlike the real loadVideo, which starts playing it.
         */
        @Override
        public void loadVideo(String videoId, int startMillis) {
            this.videoId = videoId;
            positionMillis = startMillis;
            playing = false;
            if (stateListener != null)
                stateListener.onLoading();
            if (webView != null)
                webView.loadUrl("https://www.youtube.com/watch?v=" + videoId + "&t=" + startMillis / 1000 + "s");
            if (stateListener != null)
                stateListener.onLoaded(videoId);
        }

        @Override
        public void seekToMillis(int millis) {
            positionMillis = millis;
            if (playbackListener != null)
                playbackListener.onSeekTo(millis);
        }

        @Override
        public void play() {
            if (videoId == null || playing)
                return;
            playing = true;
            if (stateListener != null)
                stateListener.onVideoStarted();
            if (playbackListener != null)
                playbackListener.onPlaying();
        }

        @Override
        public void release() {
            if (playing && playbackListener != null)
                playbackListener.onStopped();
            playing = false;
            player = null;
        }
    }
}
