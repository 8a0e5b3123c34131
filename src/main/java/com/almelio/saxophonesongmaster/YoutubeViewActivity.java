/*
 * Shows, in fullscreen, a YouTube video whose id comes from MyApplication.videoPath, using the
 * YoutubePlayerView library at 720p quality. The player is set up once in onCreate, paused in
 * onPause and destroyed in onDestroy; its callbacks only log.
 */
package com.almelio.saxophonesongmaster;

import android.os.Bundle;
import android.util.Log;

import com.jaedongchicken.ytplayer.YoutubePlayerView;
import com.jaedongchicken.ytplayer.model.PlayerParams;

public class YoutubeViewActivity extends FullscreenActivity {
    private static final String TAG = "YVAct";

    private YoutubePlayerView playerView;

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bails out before the layout is set if the application state is not ready, so playerView
        // stays null; the later lifecycle methods check for that.
        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        getSupportActionBar().hide();

        setContentView(R.layout.activity_youtube_view);

        // The id is added straight into the watch URL below, so it must be a bare video id.
        videoId = MyApplication.videoPath;

        // Any failure while finding or setting up the player closes the activity rather than
        // showing a broken screen.
        try {
            playerView = (YoutubePlayerView) findViewById(R.id.youtubePlayerView);
            playerView.setAutoPlayerHeight(this);

            PlayerParams.PlayerParamsBuilder params = new PlayerParams.PlayerParamsBuilder();
            params.setQuality(PlayerParams.VideoQuality.hd720);

            playerView.initialize("https://www.youtube.com/watch?v=" + videoId, params, new YoutubePlayerView.YouTubeListener() {
                @Override
                public void onReady() {
                    Log.i(TAG, "onReady()");
                }

                @Override
                public void onError(String error) {
                    Log.i(TAG, error);
                }

                @Override
                public void onStateChange(YoutubePlayerView.STATE state) {
                    Log.i(TAG, "onStateChange(" + state + ")");
                }

                @Override
                public void onCurrentSecond(double v) {

                }

                @Override
                public void onPlaybackQualityChange(String s) {

                }

                @Override
                public void onDuration(double v) {
                    Log.i(TAG, "onDuration(" + v + ")");
                }

                @Override
                public void onApiChange(String jsonData) {

                }

                @Override
                public void onPlaybackRateChange(String s) {

                }

                @Override
                public void logs(String s) {

                }
            });
        } catch(Exception e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playerView is null when setup ended early, so the check keeps destruction from
        // dereferencing it.
        if (playerView != null)
            playerView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null)
            playerView.pause();
    }
}
