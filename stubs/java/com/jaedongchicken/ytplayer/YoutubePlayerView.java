// Stand-in for the YouTube player library's view (the library is served by no registry): a WebView
// that loads the YouTube watch page and keeps the player's own clock, with the members the app
// calls under the names it calls them. g: initialise with a URL, j: load a video at a second,
// k: pause, l: play, h: is playing, m: seek, i: release. The listener e_2 hears a: ready,
// b: error, c: current second, d: state, i: duration.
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

    public enum d_2 { UNSTARTED, PLAYING, PAUSED }

    public interface e_2 {
        void a();
        void b(String error);
        void c(double second);
        void d(d_2 state);
        void e(String message);
        void f(String message);
        void g(String message);
        void h(String message);
        void i(double duration);
    }

    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private e_2 listener;
    private String query = "";
    private boolean playing = false;
    private double positionSeconds = 0;
    private long playStartedAt;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (playing && listener != null) {
                listener.c(getCurrentTimeMillis() / 1000.0);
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
                    listener.a();
                    listener.d(d_2.UNSTARTED);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null)
                    listener.b(description);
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

    public void g(String url, PlayerParams.PlayerParamsBuilder params, e_2 listener) {
        this.listener = listener;
        this.query = params.toQuery();
        positionSeconds = 0;
        loadUrl(url + (url.contains("?") ? "&" : "?") + query);
    }

    public void j(String videoId, float startSeconds) {
        pauseClock();
        positionSeconds = startSeconds;
        loadUrl(WATCH_URL + videoId + "&t=" + (int) startSeconds + "s&" + query);
    }

    public void k() {
        if (!playing)
            return;
        pauseClock();
        if (listener != null)
            listener.d(d_2.PAUSED);
    }

    public void l() {
        if (playing)
            return;
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        if (listener != null)
            listener.d(d_2.PLAYING);
        handler.post(ticker);
    }

    public boolean h() {
        return playing;
    }

    public void m(float seconds) {
        positionSeconds = seconds;
        playStartedAt = SystemClock.uptimeMillis();
        if (listener != null)
            listener.c(seconds);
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
