// Stand-in for the YouTube player library's view (the library is served by no registry): a WebView
// that loads the YouTube watch page and keeps the player's own clock, with the members the app
// calls.
package com.jaedongchicken.ytplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaedongchicken.ytplayer.model.PlayerParams;

public class YoutubePlayerView extends WebView {

    public enum STATE { UNSTARTED, PLAYING, PAUSED }

    public interface YouTubeListener {
        void onReady();
        void onError(String error);
        void onCurrentSecond(double second);
        void onStateChange(STATE state);
        void onApiChange(String message);
        void onPlaybackQualityChange(String message);
        void onPlaybackRateChange(String message);
        void logs(String message);
        void onDuration(double duration);
    }

    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private YouTubeListener listener;
    private String query = "";
    private boolean playing = false;
    private double positionSeconds = 0;
    private long playStartedAt;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (playing && listener != null) {
                listener.onCurrentSecond(getCurrentTimeMillis() / 1000.0);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public YoutubePlayerView(Context context) {
        super(context);
        init();
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onReady();
                    listener.onStateChange(STATE.UNSTARTED);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null)
                    listener.onError(description);
            }
        });
    }

    /** A 16:9 player as wide as the screen. */
    public void setAutoPlayerHeight(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        setLayoutParams(height(width * 9 / 16));
    }

    /** Fills the screen's height, for a landscape player. */
    public void setAutoPlayerHeightLandscape(Context context) {
        setLayoutParams(height(context.getResources().getDisplayMetrics().heightPixels));
    }

    private ViewGroup.LayoutParams height(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.height = height;
        return params;
    }

    public void initialize(String url, PlayerParams.PlayerParamsBuilder params, YouTubeListener listener) {
        this.listener = listener;
        this.query = params.toQuery();
        positionSeconds = 0;
        loadUrl(url + (url.contains("?") ? "&" : "?") + query);
    }

    public void loadVideo(String videoId, float startSeconds) {
        pauseClock();
        positionSeconds = startSeconds;
        loadUrl(WATCH_URL + videoId + "&t=" + (int) startSeconds + "s&" + query);
    }

    public void pause() {
        if (!playing)
            return;
        pauseClock();
        if (listener != null)
            listener.onStateChange(STATE.PAUSED);
    }

    public void play() {
        if (playing)
            return;
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        if (listener != null)
            listener.onStateChange(STATE.PLAYING);
        handler.post(ticker);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(float seconds) {
        positionSeconds = seconds;
        playStartedAt = SystemClock.uptimeMillis();
        if (listener != null)
            listener.onCurrentSecond(seconds);
    }

    public long getCurrentTimeMillis() {
        double seconds = positionSeconds;
        if (playing)
            seconds += (SystemClock.uptimeMillis() - playStartedAt) / 1000.0;
        return (long) (seconds * 1000);
    }

    private void pauseClock() {
        positionSeconds = getCurrentTimeMillis() / 1000.0;
        playing = false;
        handler.removeCallbacks(ticker);
    }

    @Override
    public void destroy() {
        pauseClock();
        listener = null;
        super.destroy();
    }
}
